/*
 * Handles Huawei push callbacks: storing the token, playing an alert sound for data messages, and
 * turning notification and connection events into "action.updateUI" intents for registered
 * IntentListener objects. The alert is a ringtone built from the app's cn or en raw resource. It
 * is cached in static fields along with the region it was built for, so later messages for the
 * same region reuse it.
 */
package com.yl.ylapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HuaweiReceiver extends PushReceiver {
	/**
	 * Static so the cached ringtone and its region outlive any one receiver instance. Region
	 * starts as "CN".
	 */
	private static Ringtone ringtone=null;
	private AudioManager audioManager;
	private static String region="CN";
	
	private static final Object lock = new Object();
	private static List<IntentListener> listeners = new ArrayList<IntentListener>();

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		PrefsUtil.savePreference("huawei_push_token", token);
		PrefsUtil.savePreference("firstsync", "");
	}
	/**
	 * Rebuilds the ringtone only when none is cached or the region has changed. Any value
	 * containing "en" picks en; otherwise CN, HK or TW pick cn, and anything else, including "",
	 * picks en. For example "zh_CN" gives cn and "fr_FR" gives en. Playback starts only if the
	 * ringtone is not already playing and transient ducking focus is granted, and focus is
	 * abandoned right after play() is called.
	 */
	public synchronized void playSound(Context context, String local) {
		if(ringtone==null||!local.equals(region)){
			region = local;
			String packageName = context.getPackageName();
			String uri = "android.resource://" + packageName + "/" + R.raw.cn;
			if(local.contains("en"))
				uri = "android.resource://" + packageName + "/" + R.raw.en;
			else if(local.contains("CN")||local.contains("HK")||local.contains("TW"))
				uri = "android.resource://" + packageName + "/" + R.raw.cn;
			else//国外用户听到英文
				uri = "android.resource://" + packageName + "/" + R.raw.en;
			Uri buzzUri = Uri.parse(uri);
			ringtone = RingtoneManager.getRingtone(context, buzzUri);
			if(ringtone==null) Log.w("ylapp", "mRingtone is null");
		}
		if(!ringtone.isPlaying()){
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if(audioManager==null) Log.w("ylapp", "mAudioManager is null");
			if (audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
			{ 
				Log.w("ylapp","start to play sound");
				ringtone.play();
			}
			else
			{
				Log.w("ylapp","failed to get focus grant");
			}
			audioManager.abandonAudioFocus(null);
		}
	}
	/**
	 * Decodes the payload as UTF-8 JSON. A non-empty object must carry both "local" and "sound".
	 * An empty one keeps the defaults "" and "1", so the en sound plays. Invalid JSON or a missing
	 * key is logged and no sound plays. It always returns false.
	 */
	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		try {
			String content = new String(msg, "UTF-8");
			String local = "",sound = "1";
			Log.w("ylapp",content);
			
			JSONObject object = new JSONObject(content);
			if(object.length()>0)
			{
				local = object.getString("local");
				sound = object.getString("sound");
			}
			if(sound.equals("1"))
			{
				Log.w("ylapp", "begin to playSound");
				playSound(context, local);
			}
		} catch (Exception e) {
			Log.w("ylapp", e.toString());
		}
		return false;
	}
	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		Intent intent = new Intent();
		intent.setAction("action.updateUI");
		int notifyId = 0;
		// Only opened notifications or clicked notification buttons with a non-zero pushNotifyId
		// cancel the notification. Every event is still reported, with notifyId 0 when nothing was
		// cancelled.
		if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			notifyId = extras.getInt("pushNotifyId", 0);
			if (0 != notifyId) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notifyId);
			}
		}
		String log = "Received event,notifyId:" + notifyId + " msg:" + extras.getString("pushMsg");
		intent.putExtra("log", log);
		dispatchIntent(intent);
		super.onEvent(context, event, extras);
	}
	@Override
	public void onPushState(Context context, boolean pushState) {
		Log.w("ylapp", "pushState: " + pushState);
		Intent intent = new Intent();
		intent.setAction("action.updateUI");
		String log = "The Push connection status is:" + pushState;
		intent.putExtra("log", log);
		dispatchIntent(intent);
	}
	 /**
	  * Calls each non-null listener in turn on the caller's thread while holding the lock.
	  */
	 private static void dispatchIntent(Intent intent) {
	        synchronized (lock) {
	            for (IntentListener listener : listeners)
	            {
	                if (listener != null)
	                {
	                	listener.onIntent(intent);
	                }
	            }
	        }
	    }
	 
	public interface IntentListener {
		void onIntent(Intent intent);
	}
}
