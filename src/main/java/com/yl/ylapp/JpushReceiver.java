/*
 * Handles JPush broadcasts and the system locale-change broadcast. A received notification may
 * play a cn or en alert sound chosen from its JSON extra. An opened notification starts
 * MessageActivity with the same extras. A locale change sends an "update" command for the saved
 * username from a separate thread. The ringtone is cached in static fields together with the
 * region it was built for.
 */
package com.yl.ylapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver {

	private static Ringtone ringtone=null;
	private static String region="CN";
	private AudioManager audioManager;
	
	/**
	 * Runs the network command off the main thread, where onReceive runs. The result is only
	 * logged.
	 */
	class LocaleChangeThread extends Thread
	{
		Context context;
		public LocaleChangeThread(Context context){
			this.context = context;
		}
		@Override
		public void run() {
			super.run();
			Log.w("test","local changed2:"+new HttpUtils(context).runCommand("update", new String[]{PrefsUtil.getPreference("username")}));	
		}
	}

	/**
	 * A region containing "en" picks en, then CN, HK or TW pick cn, and anything else picks en.
	 * The ringtone is built from the application context, which stays valid for the cached static
	 * after this broadcast ends. play() runs only when focus is granted, and focus is abandoned
	 * right after.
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
			ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), buzzUri);
		}
		if(!ringtone.isPlaying()){
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
			{ 
				ringtone.play();
			}
			audioManager.abandonAudioFocus(null);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			String local="",sound="1";
			try
			{
				// When the extra is empty, local stays "" and sound "1", so the en sound plays. A
				// non-empty object must have both keys, or the JSONException is logged and nothing
				// plays.
				String extraStr = bundle.getString("cn.jpush.android.EXTRA");
				if(!StringUtil.isEmpty(extraStr))
				{
					JSONObject object = new JSONObject(extraStr);
					if(object.length()>0)
					{
						local = object.getString("local");
						sound = object.getString("sound");
					}
				}
				if(sound.equals("1"))
				playSound(context, local);
			}
			catch(JSONException ex)
			{
				Log.w("smartlock",ex.toString());
			}
	        
	    } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction()))
	    {
	           Intent i = new Intent(context, MessageActivity.class);
	           i.putExtras(bundle);
	           // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP
	           // clears activities above an existing MessageActivity in the task.
	           i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	           context.startActivity(i);
	        
	    } else if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())){
	    	LocaleChangeThread lct = new LocaleChangeThread(context);
	    	lct.start();
	    }
	}
}
