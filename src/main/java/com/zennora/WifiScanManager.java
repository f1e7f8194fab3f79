/*
 * Drives the new phone's discovery of clone hosts and its joining of one, as a singleton whose
 * state lives in plain fields. scan() switches Wi-Fi on if needed, starts a system scan and
 * re-arms a five-second timeout on the main looper; when it fires, listeners hear onScanTimeout
 * unless setHostFound(true) came first. connectAp adds and enables a network and records its SSID.
 * The constructor's network-state receiver then reports onConnectResult(true) once, for the first
 * connected broadcast whose current connection carries that SSID. disconnectAp clears the pending
 * connection and removes the network it added. The handler and the receiver both run on the main
 * thread, where the flags are read.
 */
package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The new phone's search for clone hosts and its joining of one. Listeners hear onScanTimeout
 * when a scan finds no host within SCAN_TIMEOUT, and onConnectResult(true) once the phone is on
 * the host's network.
 */
public class WifiScanManager {

	/**
	 * Delay in milliseconds, so 5000 means the timeout fires five seconds after the most recent
	 * scan().
	 */
	private static final long SCAN_TIMEOUT = 5000;

	private static WifiScanManager instance = null;

	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean scanning = false;
	private boolean hostFound = false;
	private boolean connecting = false;
	private String targetSsid = null;
	/**
	 * -1 means this class has no added network; disconnectAp checks for it before removing
	 * anything.
	 */
	private int networkId = -1;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// hostFound is read when the timeout fires, not when it is armed, so a host reported
			// at any time during the wait suppresses the timeout.
			if (!hostFound) {
				for (WifiEventListener listener : WifiManagerHelper.listeners) {
					listener.onScanTimeout();
				}
			}
		}
	};

	private WifiScanManager(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// The connection's SSID comes back quoted, so the stored name is wrapped in quotes
				// to compare: "AndroidShare_4821" is matched against "\"AndroidShare_4821\"". The
				// connecting flag is cleared right after, so later broadcasts for the same network
				// do not report again.
				if (connecting && info != null && info.isConnected() && wifiInfo != null
						&& ("\"" + targetSsid + "\"").equals(wifiInfo.getSSID())) {
					connecting = false;
					for (WifiEventListener listener : WifiManagerHelper.listeners) {
						listener.onConnectResult(true);
					}
				}
			}
		}, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public static synchronized WifiScanManager getInstance(Context context) {
		if (instance == null) {
			instance = new WifiScanManager(context);
		}
		return instance;
	}

	public void scan() {
		// This flag is only raised here; nothing in this class reads it, and callers lower it
		// through setScanning.
		scanning = true;
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();
		// The old timeout is removed before posting a new one, so repeated scans leave a single
		// pending timeout, measured from the last call.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, SCAN_TIMEOUT);
	}

	public void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public boolean isScanning() {
		return scanning;
	}

	public void setHostFound(boolean found) {
		hostFound = found;
	}

	/** Whether the last scan saw a clone host's network. */
	public boolean hasTargetAp() {
		List<ScanResult> results = wifiManager.getScanResults();
		for (int i = 0; results != null && i < results.size(); i++) {
			// This is a substring match on either marker: "mytestap-Nexus" and "AndroidShare_4821"
			// both count as hosts, while "HomeWifi" does not.
			if (results.get(i).SSID.contains("mytestap-") || results.get(i).SSID.contains("AndroidShare")) {
				return true;
			}
		}
		return false;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Joins the network, open when password is null. */
	public void connectAp(String ssid, String password) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes a plain SSID wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		// An empty password is also treated as an open network, not only null.
		if (password == null || password.isEmpty()) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
		}
		// The target is recorded before the network is enabled, so a connected broadcast that
		// arrives right away can already be matched.
		connecting = true;
		targetSsid = ssid;
		networkId = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(networkId, true);
	}

	public void disconnectAp() {
		connecting = false;
		// Disconnecting and removing happen only for a network that connectAp added, and the id is
		// then reset so a second call does nothing.
		if (networkId != -1) {
			wifiManager.disconnect();
			wifiManager.removeNetwork(networkId);
			networkId = -1;
		}
		// With targetSsid cleared and connecting false, the receiver ignores any later connected
		// broadcasts.
		targetSsid = null;
	}
}
