// Stand-in for the Huawei push SDK's agent (com.huawei.android.hms.agent.HMSAgent). This is not the
// Huawei SDK and talks to no server. The Huawei service counts as running when its package
// (HMS_PACKAGE) is installed on the phone; where it is not, as on this machine, connect and
// getToken report RESULT_SERVICE_MISSING. Where it is, the token is one the stand-in makes once
// for the phone and keeps; it is delivered to the app's PushReceiver by a broadcast
// (PushReceiver.ACTION_TOKEN).
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.util.UUID;

public final class HMSAgent {

	public static final int RESULT_OK = 0;
	/** The Huawei service is not installed on this phone. */
	public static final int RESULT_SERVICE_MISSING = 1;
	/** init was not called first. */
	public static final int RESULT_NO_INIT = -1000;
	/** getToken came before a successful connect. */
	public static final int RESULT_NOT_CONNECTED = -1001;

	/** The package of the Huawei service that this stand-in looks for. */
	public static final String HMS_PACKAGE = "com.huawei.hwid";

	private static final String PREFS = "hms_standin";
	private static final String KEY_TOKEN = "token";

	private static Application application;
	private static boolean connected;

	private HMSAgent() {
	}

	public static boolean init(Application app) {
		application = app;
		connected = false;
		return true;
	}

	/** Connects to the Huawei service and reports the result to handler before returning. */
	public static void connect(Activity activity, ConnectHandler handler) {
		int code;
		if (application == null) {
			code = RESULT_NO_INIT;
		} else if (!serviceInstalled(activity)) {
			code = RESULT_SERVICE_MISSING;
		} else {
			code = RESULT_OK;
		}
		connected = code == RESULT_OK;
		if (handler != null) {
			handler.onConnect(code);
		}
	}

	private static boolean serviceInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static final class Push {

		private Push() {
		}

		/**
		 * Asks for this phone's push token and reports the result to handler before returning; on
		 * RESULT_OK the token follows as a broadcast to the app's PushReceiver.
		 */
		public static void getToken(GetTokenHandler handler) {
			int code;
			if (application == null) {
				code = RESULT_NO_INIT;
			} else if (!serviceInstalled(application)) {
				code = RESULT_SERVICE_MISSING;
			} else if (!connected) {
				code = RESULT_NOT_CONNECTED;
			} else {
				code = RESULT_OK;
			}
			if (handler != null) {
				handler.onResult(code);
			}
			if (code == RESULT_OK) {
				Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
				intent.setPackage(application.getPackageName());
				intent.putExtra(PushReceiver.EXTRA_TOKEN, token());
				application.sendBroadcast(intent);
			}
		}

		private static String token() {
			SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String token = prefs.getString(KEY_TOKEN, "");
			if (token.equals("")) {
				token = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}
}
