/*
 * Tests the Wi-Fi setup screen that sends network credentials to a box. setUp fakes a connected
 * network named Home with a fixed BSSID through the WifiManager and ConnectivityManager shadows,
 * then creates the activity for box SN100 named Gate. The SSID field follows connectivity
 * broadcasts. Saving needs a non-empty SSID and a connected access point; it then shows a progress
 * dialog while a worker sends the SSID, BSSID and password over UDP and waits for a reply. A reply
 * opens the device screen and finishes this one; a cancel or no answer leaves the form in place.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.espressif.iot.esptouch.EsptouchTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NetConfigActivityTest {
	private static final String BSSID = "aa:bb:cc:dd:ee:01";
	private Application app;
	private WifiInfo info;
	private NetConfigActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID(BSSID);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		setConnected(true);
		Intent intent = new Intent(app, NetConfigActivity.class).putExtra("sn", "SN100").putExtra("boxname", "Gate");
		activity = Robolectric.buildActivity(NetConfigActivity.class, intent).create().get();
	}

	private void setConnected(boolean connected) {
		// Replaces the Wi-Fi network state and broadcasts CONNECTIVITY_ACTION. Idling the main
		// looper makes the activity's receiver run before the caller reads the field.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void save(String password) {
		field(R.id.password).setText(password);
		activity.findViewById(R.id.new_device_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 s. Each pass idles the main looper so the
	 * worker's result, posted to the UI thread, gets delivered. The method then requires the
	 * dialog to be hidden.
	 */
	private void awaitResult() throws InterruptedException {
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Formats the same string resource the activity uses, so the expected text follows the
	 * resources.
	 */
	private void assertToast(int id, Object... args) {
		assertEquals(activity.getString(id, args), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ssidFollowsConnectionAndSaveNeedsSsidAndAccessPoint() {
		assertEquals("Home", field(R.id.ssid).getText().toString());
		// Changing the SSID in the shadow is not enough; the field updates only after the next
		// connectivity broadcast.
		shadowOf(info).setSSID("Office");
		setConnected(true);
		assertEquals("Office", field(R.id.ssid).getText().toString());

		setConnected(false);
		assertEquals("", field(R.id.ssid).getText().toString());
		assertToast(R.string.esp_esptouch_connection_hint);
		field(R.id.ssid).setText("Office");
		// The SSID is typed by hand while disconnected, so there is no access point and the toast
		// names the typed SSID.
		save("secret");
		assertToast(R.string.esp_esptouch_cannot_find_ap_hing, "Office");
		field(R.id.ssid).setText("");
		save("secret");
		assertToast(R.string.esp_esptouch_connection_hint);
		// Neither rejected save reached the progress dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void boxThatAnswersGetsSettingsAndDeviceScreenOpens() throws Exception {
		String[] received = new String[1];
		// The fake box listens on loopback at the port the task sends to. The 5 s timeout keeps
		// receive from blocking forever, and the one-element array lets the thread hand back what
		// it received.
		try (DatagramSocket box = new DatagramSocket(EsptouchTask.PORT, InetAddress.getByName("127.0.0.1"))) {
			box.setSoTimeout(5000);
			Thread thread = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					box.receive(p);
					received[0] = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
					// A one-byte reply sent to the sender's address is enough for the app to count
					// as an answer.
					box.send(new DatagramPacket(new byte[] {1}, 1, p.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.start();
			// The SSID differs from the connected network's name, and saving still goes ahead,
			// because the access point comes from the connection.
			field(R.id.ssid).setText("Home 5G");
			save("pass word");
			awaitResult();
			thread.join(5000);
		}
		// The payload is the SSID, the BSSID and the password, in that order, joined by newlines
		// in UTF-8, with spaces kept.
		assertEquals("Home 5G\n" + BSSID + "\npass word", received[0]);
		assertToast(R.string.esp_esptouch_result_suc);
		Intent device = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("SN100", device.getStringExtra("sn"));
		assertEquals("Gate", device.getStringExtra("boxname"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelOrNoAnswerKeepsTheForm() throws Exception {
		save("secret");
		// Cancelling shows the cancel toast at once. awaitResult then checks that the background
		// attempt ending later does not replace it with another toast.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertToast(R.string.esp_esptouch_result_cancel);
		awaitResult();
		assertToast(R.string.esp_esptouch_result_cancel);

		// Nothing listens on the port this time, so the attempt ends without an answer and the
		// failed toast is shown.
		save("secret");
		awaitResult();
		assertToast(R.string.esp_esptouch_result_failed);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
