package com.yl.ylapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each key lives in its own preferences file named after the key, opened in private mode.
 */
public class PrefsUtil {

	public static boolean savePreference(String key, String value) {
		SharedPreferences.Editor editor = YLApplication.requireInstance().getBaseContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}

	public static String getPreference(String key) {
		SharedPreferences settings = YLApplication.requireInstance().getBaseContext().getSharedPreferences(key, Context.MODE_PRIVATE);
		// Returns "" for a key that was never saved.
		return settings.getString(key, "");
	}

}
