// Stand-in for the JPush SDK's entry class, JPushInterface.
// This is not the JPush SDK and talks to no server: it keeps this phone's alias and tags in its own
// preferences file on the phone. The notifications the service would deliver reach the app's
// JpushReceiver as broadcasts with the actions cn.jpush.android.intent.NOTIFICATION_RECEIVED and
// cn.jpush.android.intent.NOTIFICATION_OPENED and the extras cn.jpush.android.EXTRA and
// cn.jpush.android.ALERT; a test or a run sends those itself.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	public static final int RESULT_OK = 0;
	/** setAliasAndTags came before init. */
	public static final int RESULT_NOT_INITIALIZED = 1;

	private static final String PREFS = "jpush_standin";
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_TAGS = "tags";

	private static boolean debugMode;
	private static Context appContext;

	/** Debug mode: logs each call. */
	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** Init; must come before the alias and tags are set. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		log("init");
	}

	/**
	 * Sets this phone's alias and tags and reports the result to callback (when given) before
	 * returning. A null alias or null tags leave the kept ones as they are; "" and an empty set
	 * clear them.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		int code = RESULT_OK;
		if (appContext == null) {
			code = RESULT_NOT_INITIALIZED;
		} else {
			SharedPreferences.Editor editor = prefs(context).edit();
			if (alias != null) {
				editor.putString(KEY_ALIAS, alias);
			}
			if (tags != null) {
				editor.putStringSet(KEY_TAGS, new HashSet<String>(tags));
			}
			editor.commit();
		}
		log("set alias " + alias + " tags " + tags + ": " + code);
		if (callback != null) {
			callback.gotResult(code, alias, tags);
		}
	}

	/** The alias kept for this phone, null when none was set. */
	public static String getAlias(Context context) {
		String alias = prefs(context).getString(KEY_ALIAS, "");
		return alias.equals("") ? null : alias;
	}

	/** The tags kept for this phone, empty when none were set. */
	public static Set<String> getTags(Context context) {
		return new HashSet<String>(prefs(context).getStringSet(KEY_TAGS, new HashSet<String>()));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d("JPush", msg);
		}
	}
}
