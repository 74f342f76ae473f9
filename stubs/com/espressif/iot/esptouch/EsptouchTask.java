// Stand-in for the EspTouch library's configuration task, EsptouchTask. This is not the EspTouch
// library and sends nothing over the air: it hands the Wi-Fi settings to a box on this machine in
// one UDP datagram to 127.0.0.1:PORT, made of the SSID, the BSSID and the password, each UTF-8,
// separated by '\n'. The box answers with any datagram to the address the settings came from. A
// test or a run plays the box with its own UDP socket on PORT.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class EsptouchTask {

	/** The UDP port on 127.0.0.1 where the box listens. */
	public static final int PORT = 18266;
	/** How long executeForResult() waits for the box's answer, in milliseconds. */
	public static final int WAIT_MS = 3000;

	private final String ssid;
	private final String bssid;
	private final String password;
	private DatagramSocket socket;
	private boolean cancelled;

	public EsptouchTask(String ssid, String bssid, String password, boolean hidden, Context context) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.password = password;
	}

	/**
	 * Sends the settings to the box and blocks until it answers (success), interrupt() is called
	 * (cancelled) or WAIT_MS pass (failure).
	 */
	public IEsptouchResult executeForResult() {
		DatagramSocket s;
		synchronized (this) {
			if (cancelled) {
				return result(false, true);
			}
			try {
				socket = new DatagramSocket();
			} catch (IOException e) {
				return result(false, false);
			}
			s = socket;
		}
		try {
			byte[] data = (ssid + "\n" + bssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
			s.setSoTimeout(WAIT_MS);
			s.receive(new DatagramPacket(new byte[512], 512));
			return result(true, false);
		} catch (IOException e) {
			// A timeout, or interrupt() closed the socket to end the wait.
			return result(false, isCancelled());
		} finally {
			s.close();
		}
	}

	/** Cancels executeForResult() from another thread. */
	public synchronized void interrupt() {
		cancelled = true;
		if (socket != null) {
			socket.close();
		}
	}

	private synchronized boolean isCancelled() {
		return cancelled;
	}

	private static IEsptouchResult result(final boolean success, final boolean cancelled) {
		return new IEsptouchResult() {
			@Override
			public boolean isSuc() {
				return success;
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}
		};
	}
}
