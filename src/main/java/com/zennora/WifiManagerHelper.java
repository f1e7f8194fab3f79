/*
 * Wraps the system WifiManager in a lazily built singleton. Its constructor registers one receiver
 * for Wi-Fi state, network state and scan broadcasts on the application context, and forwards each
 * broadcast to every entry in the static listeners list. The receiver object is not kept anywhere,
 * so it stays registered for as long as the process runs. The remaining methods are thin helpers
 * around the radio: a reusable Wi-Fi lock, switching Wi-Fi on and off, scan results that are never
 * null, and reading addresses from DHCP info or the kernel's ARP table.
 */
package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's Wi-Fi for the clone screens, and the registry of their listeners, which it tells of
 * the system's Wi-Fi broadcasts.
 */
public class WifiManagerHelper {

	/** Read from network threads while screens add and remove themselves. */
	public static List<WifiEventListener> listeners = new CopyOnWriteArrayList<WifiEventListener>();

	private static WifiManagerHelper instance = null;

	private final WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock = null;

	private WifiManagerHelper(Context context) {
		// The application context is used, so the singleton keeps no reference to the Activity
		// that happened to create it.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The copy-on-write list is iterated over a snapshot, so a listener that removes
				// itself inside its callback does not disturb the loop.
				for (WifiEventListener listener : listeners) {
					if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
						listener.onWifiStateChanged();
					} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
						listener.onNetworkStateChanged();
					} else {
						listener.onScanResultsAvailable();
					}
				}
			}
		}, filter);
	}

	/**
	 * Only the first call's context is used; later callers get the same instance whatever context
	 * they pass.
	 */
	public static synchronized WifiManagerHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WifiManagerHelper(context);
		}
		return instance;
	}

	/** The address as WifiInfo and DhcpInfo hold it, first octet in the lowest byte. */
	public static String intToIp(int ip) {
		return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	public DhcpInfo getDhcpInfo() {
		return wifiManager.getDhcpInfo();
	}

	public void acquireWifiLock() {
		// The lock is created once and reused by every later acquire.
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "clone");
		}
		// Wi-Fi locks are reference-counted by default, so checking isHeld keeps repeated calls
		// from stacking up acquisitions that a single release would not undo.
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	/** Releases the lock, so that the next acquire takes a fresh one. */
	public void renewWifiLock() {
		// Calling this before any acquire, or twice in a row, does nothing.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	public void enableWifi() {
		wifiManager.setWifiEnabled(true);
	}

	public void disableWifi() {
		wifiManager.setWifiEnabled(false);
	}

	/** Whether this phone's own hotspot is on, through the hidden WifiManager call. */
	public static boolean isWifiApEnabled(WifiManager manager) {
		try {
			// The reflected call's result is unboxed from Boolean. Any failure, such as a missing
			// method or a refused invocation, reports the hotspot as off.
			return (Boolean) manager.getClass().getMethod("isWifiApEnabled").invoke(manager);
		} catch (Exception e) {
			return false;
		}
	}

	public List<ScanResult> getScanResults() {
		List<ScanResult> results = wifiManager.getScanResults();
		// Callers can iterate the result without a null check.
		return results == null ? new ArrayList<ScanResult>() : results;
	}

	/** The IP addresses in the phone's ARP table. */
	public static ArrayList<String> getArpIpAddresses() {
		ArrayList<String> addresses = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			// The first line of the table is the column header.
			reader.readLine();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Columns are separated by runs of spaces, and the first column holds the IP
				// address.
				addresses.add(line.split(" +")[0]);
			}
		} catch (Exception e) {
			// On a read failure, whatever was collected so far is returned, which may be an empty
			// list.
			e.printStackTrace();
		}
		return addresses;
	}
}
