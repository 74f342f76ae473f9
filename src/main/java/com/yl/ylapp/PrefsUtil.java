package com.yl.ylapp;

import android.content.SharedPreferences;

/**
 * Each key lives in its own preferences file named after the key, opened in mode 0 (private).
 */
public class PrefsUtil {

	public static boolean savePreference(String key, String value) {
		SharedPreferences.Editor editor = YLApplication.requireInstance().getBaseContext().getSharedPreferences(key, 0).edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}

	public static String getPreference(String key) {
		SharedPreferences settings = YLApplication.requireInstance().getBaseContext().getSharedPreferences(key, 0);
		// Returns "" for a key that was never saved.
		String text = settings.getString(key, "");
		return text;
	}

}
