/*
 * Holds a signed-in VK session and stores its token and user id in the default shared preferences,
 * where commit writes synchronously before returning.
 */
package ru.alrolor.tlen;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The VK session that AuthActivity returns.
 */
public class Account {

	public String access_token;
	public long user_id;

	public void save(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("access_token", access_token)
			.putLong("user_id", user_id)
			.commit();
	}
}
