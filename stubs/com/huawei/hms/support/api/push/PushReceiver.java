// Stand-in for the Huawei push SDK's receiver base class
// (com.huawei.hms.support.api.push.PushReceiver). This is not the Huawei SDK. It hands the
// broadcasts it receives to the methods below; the actions and extras are this stand-in's own
// (ACTION_* and EXTRA_*), and the manifest's filter for the app's subclass names the actions. The
// broadcast's extras are passed on as the Bundle.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class PushReceiver extends BroadcastReceiver {

	/** A push token for this phone, in EXTRA_TOKEN (String). */
	public static final String ACTION_TOKEN = "com.huawei.hms.support.api.push.action.TOKEN";
	/** A pass-through message, in EXTRA_MESSAGE (byte[]). */
	public static final String ACTION_MESSAGE = "com.huawei.hms.support.api.push.action.MESSAGE";
	/** A notification event, EXTRA_EVENT naming an Event (String). */
	public static final String ACTION_EVENT = "com.huawei.hms.support.api.push.action.EVENT";
	/** The push connection state, in EXTRA_STATE (boolean). */
	public static final String ACTION_STATE = "com.huawei.hms.support.api.push.action.STATE";

	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_EVENT = "event";
	public static final String EXTRA_STATE = "state";

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		String action = intent.getAction();
		if (ACTION_TOKEN.equals(action)) {
			onToken(context, extras.getString(EXTRA_TOKEN), extras);
		} else if (ACTION_MESSAGE.equals(action)) {
			byte[] msg = extras.getByteArray(EXTRA_MESSAGE);
			if (msg != null) {
				onPushMsg(context, msg, extras);
			}
		} else if (ACTION_EVENT.equals(action)) {
			Event event = null;
			for (Event e : Event.values()) {
				if (e.name().equals(extras.getString(EXTRA_EVENT))) {
					event = e;
				}
			}
			if (event != null) {
				onEvent(context, event, extras);
			} else {
				Log.w("PushReceiver", "no such event: " + extras.getString(EXTRA_EVENT));
			}
		} else if (ACTION_STATE.equals(action)) {
			onPushState(context, extras.getBoolean(EXTRA_STATE));
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	/** Returns whether the message was handled. */
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public void onPushState(Context context, boolean pushState) {
	}
}
