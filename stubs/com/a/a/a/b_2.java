// Stand-in for the EspTouch library's configuration task (named com.a.a.a.b_2 where the app calls
// it). This is not the EspTouch library and sends nothing over the air: it hands the Wi-Fi
// settings to a box on this machine in one UDP datagram to 127.0.0.1:PORT, made of the SSID, the
// BSSID and the password, each UTF-8, separated by '\n'. The box answers with any datagram to the
// address the settings came from. A test or a run plays the box with its own UDP socket on PORT.
package com.a.a.a;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class b_2 {

	/** The UDP port on 127.0.0.1 where the box listens. */
	public static final int PORT = 18266;
	/** How long b() waits for the box's answer, in milliseconds. */
	public static final int WAIT_MS = 3000;

	private final String ssid;
	private final String bssid;
	private final String password;
	private DatagramSocket socket;
	private boolean cancelled;

	public b_2(String ssid, String bssid, String password, boolean hidden, Context context) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.password = password;
	}

	/**
	 * Sends the settings to the box and blocks until it answers (success), a() is called
	 * (cancelled) or WAIT_MS pass (failure).
	 */
	public d_2 b() {
		DatagramSocket s;
		synchronized (this) {
			if (cancelled) {
				return new d_2(false, true);
			}
			try {
				socket = new DatagramSocket();
			} catch (IOException e) {
				return new d_2(false, false);
			}
			s = socket;
		}
		try {
			byte[] data = (ssid + "\n" + bssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
			s.setSoTimeout(WAIT_MS);
			s.receive(new DatagramPacket(new byte[512], 512));
			return new d_2(true, false);
		} catch (IOException e) {
			// A timeout, or a() closed the socket to end the wait.
			return new d_2(false, isCancelled());
		} finally {
			s.close();
		}
	}

	/** Cancels b() from another thread. */
	public synchronized void a() {
		cancelled = true;
		if (socket != null) {
			socket.close();
		}
	}

	private synchronized boolean isCancelled() {
		return cancelled;
	}
}
