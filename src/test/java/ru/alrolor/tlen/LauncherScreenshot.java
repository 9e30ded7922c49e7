/*
 * Runs the app's launcher activity under Robolectric as a JUnit test and saves its rendered window
 * as a PNG.
 */
package ru.alrolor.tlen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README), not a test: starts the manifest's launcher activity as
 * Android does and writes its screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenshot {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.alrolor.tlen");
		// The class comes from the manifest's launch intent, so changing the launcher needs no
		// change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives create, start, resume and visible, so the decor view is measured and laid
		// out before it is drawn.
		View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream needs the target
		// folder to exist already.
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
