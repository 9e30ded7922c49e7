/*
 * Keeps static handles to the application context and one Settings, both set in onCreate, so code
 * without a Context, such as ImageProcessing, can reach them; both stay null until onCreate has
 * run.
 */
package ru.alrolor.tlen;

import android.app.Application;
import android.content.Context;

import ru.alrolor.tlen.data.Settings;

/**
 * Holds the application context and the one Settings of the process. Settings reads its
 * preferences through getContext, so it is made after the context is set.
 */
public class TlenApp extends Application {

	private static Context context;
	private static Settings settings;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		settings = new Settings();
	}

	public static Context getContext() {
		return context;
	}

	public static Settings getSettings() {
		return settings;
	}

	public static boolean pro() {
		return getSettings().isPro();
	}
}
