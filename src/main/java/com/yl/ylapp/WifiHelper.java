/*
 * Reads details of the current Wi-Fi connection from WifiManager and ConnectivityManager. Each
 * public getter first checks that connection info exists and that the Wi-Fi network is connected,
 * and otherwise returns null or 0.
 */
package com.yl.ylapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class WifiHelper {


	private final Context context;

	public WifiHelper(Context context) {
		this.context = context;
	}

	public String getSsid() {
		String ssid = null;
		WifiInfo info = getWifiInfo();

		if (info != null && isWifiConnected()) {
			// A quoted SSID such as "\"Home\"" has length 6, so substring(1, 5) gives Home; an
			// unquoted value passes through unchanged.
			int len = info.getSSID().length();
			if (info.getSSID().startsWith("\"")
					&& info.getSSID().endsWith("\"")) {
				ssid = info.getSSID().substring(1, len - 1);
			} else {
				ssid = info.getSSID();
			}
		}

		return ssid;
	}

	public String getBssid() {
		String bssid = null;
		WifiInfo info = getWifiInfo();
		if (info != null && isWifiConnected()) {
			bssid = info.getBSSID();
		}
		return bssid;
	}

	public int getFrequency() {
		WifiInfo info = getWifiInfo();
		int frequency = 0;
		// Build.VERSION.SDK is the API level as a string; it is parsed here to compare with
		// LOLLIPOP (21).
		int apiLevel = Integer.valueOf(Build.VERSION.SDK);
		if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
			// WifiInfo.getFrequency exists only from API 21, so older devices use the first scan
			// result whose SSID matches the connected one; no match gives 0.
			List<ScanResult> scanResults = getScanResults();
			if (info != null && isWifiConnected()) {
				int len = info.getSSID().length();
				String ssid = info.getSSID();
				if (info.getSSID().startsWith("\"")
						&& info.getSSID().endsWith("\"")) {
					ssid = info.getSSID().substring(1, len - 1);
				}
				for (int i = 0; i < scanResults.size(); i++) {
					if (scanResults.get(i).SSID.equals(ssid)) {
						return scanResults.get(i).frequency;
					}
				}
			}
		} else {
			if (info != null && isWifiConnected()) {
				frequency = info.getFrequency();
			}
		}
		return frequency;
	}

	private WifiInfo getWifiInfo() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	private List<ScanResult> getScanResults() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getScanResults();
	}

	private boolean isWifiConnected() {
		NetworkInfo networkInfo = getWifiNetworkInfo();
		// A missing Wi-Fi NetworkInfo counts as not connected.
		return networkInfo != null ? networkInfo.isConnected() : false;
	}

	private NetworkInfo getWifiNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}
}
