/*
 * Sends push broadcasts to the app's own receivers and checks what they do. An opened alert is
 * routed through MessageActivity to the main screen, with serials replaced by box names. A
 * received message asking for sound plays a ringtone chosen by locale. A Huawei token is saved,
 * and a Huawei open event cancels its notification. A locale change makes the app update the user
 * on the server. Every media player created is recorded, so assertPlaying can inspect the newest
 * one.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import apiserver.ApiServer;

import com.huawei.hms.support.api.push.PushReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		((AudioManager) app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Gives every data source a default MediaInfo so the shadow player accepts the raw
		// resources. The create listener collects each player's shadow in order.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private void send(Intent intent) {
		// setPackage limits delivery to this app's receivers. Idling runs their onReceive before
		// the caller asserts.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertPlaying(int raw) {
		// The expected source is the android.resource URI of the raw id. The STARTED state shows
		// that start was called, not only that the player was prepared.
		DataSource sound = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
		ShadowMediaPlayer last = players.get(players.size() - 1);
		assertEquals(sound, last.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
	}

	@Test
	public void jpushOpenedRelaysAlertWithBoxNameToMainScreen() {
		PrefsUtil.savePreference("username", "u1");
		// The stored list maps serials to titles, so SN200 maps to Shed for the alert below.
		PrefsUtil.savePreference("u1_viewlist", "[{\"ItemText\":\"SN100\",\"ItemTitle\":\"Gate\"},"
				+ "{\"ItemText\":\"SN200\",\"ItemTitle\":\"Shed\"}]");
		send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
				.putExtra("cn.jpush.android.ALERT", "Box SN200 was opened"));

		Intent message = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, message).create().get();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(SmartwifiActivity.class.getName(), main.getComponent().getClassName());
		// SN200 in the alert text is replaced by its box title, and the intent is marked as a
		// warning.
		assertEquals("Box Shed was opened", main.getStringExtra("content"));
		assertEquals("true", main.getStringExtra("warning"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void jpushReceivedPlaysRingtoneOfItsLocaleOnlyWithSound() {
		String extra = "cn.jpush.android.EXTRA";
		String received = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
		send(new Intent(received).putExtra(extra, "{\"local\":\"en_US\",\"sound\":\"0\"}"));
		// Sound "0" creates no player at all.
		assertEquals(0, players.size());
		send(new Intent(received).putExtra(extra, "{\"local\":\"en_US\",\"sound\":\"1\"}"));
		assertPlaying(R.raw.en);
		send(new Intent(received).putExtra(extra, "{\"local\":\"zh_TW\",\"sound\":\"1\"}"));
		// zh_TW picks the cn ringtone, while en_US picks en.
		assertPlaying(R.raw.cn);
	}

	@Test
	public void huaweiTokenIsSavedAndMessagePlaysItsSound() {
		send(new Intent(PushReceiver.ACTION_TOKEN).putExtra(PushReceiver.EXTRA_TOKEN, "tok-1"));
		assertEquals("tok-1", PrefsUtil.getPreference("huawei_push_token"));

		send(new Intent(PushReceiver.ACTION_MESSAGE)
				.putExtra(PushReceiver.EXTRA_MESSAGE, "{\"local\":\"fr_FR\",\"sound\":\"1\"}".getBytes()));
		// fr_FR gets the en ringtone.
		assertPlaying(R.raw.en);
	}

	@Test
	public void huaweiNotificationOpenedCancelsItsNotification() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		manager.notify(5, new Notification());
		send(new Intent(PushReceiver.ACTION_EVENT).putExtra(PushReceiver.EXTRA_EVENT, "NOTIFICATION_OPENED")
				.putExtra("pushNotifyId", 5));
		// The opened event carries notification id 5, and cancelling it leaves the manager with
		// none.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void localeChangeSendsTheUpdateToTheServer() throws Exception {
		// This test has no server rule, so it starts its own server and stops it at the end.
		ApiServer server = TestSupport.startServer();
		HttpUtils http = new HttpUtils(app);
		// The user is registered with the password "old", so a later login with the username as
		// password can only succeed after the update.
		http.runCommand("register", new String[]{"u2", "old"});
		http.runCommand("login", new String[]{"u2", "old"});
		PrefsUtil.savePreference("username", "u2");
		send(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// the update sets the password to the username, as start-up logs in
		TestSupport.waitFor(() -> http.runCommand("login", new String[]{"u2", "u2"}));
		server.stop();
	}
}
