package com.zennora;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zennora.connection.DeviceInfo;

import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The hotspot before Android 8 (an open network named mytestap-model, through the hidden
 * WifiManager calls), and the clients that have handshaken with this host.
 */
public class WifiApAdmin {

	public static Map<Socket, DeviceInfo> clientSockets = Collections.synchronizedMap(new HashMap<Socket, DeviceInfo>());

	private static WifiApAdmin instance = null;

	private final WifiManager wifiManager;
	private final WifiConfiguration apConfig = new WifiConfiguration();

	private WifiApAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		apConfig.SSID = "mytestap-" + Build.MODEL;
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	}

	public static synchronized WifiApAdmin getInstance(Context context) {
		if (instance == null) {
			instance = new WifiApAdmin(context);
		}
		return instance;
	}

	public WifiConfiguration getApConfig() {
		return apConfig;
	}

	public void createWifiAp() {
		wifiManager.setWifiEnabled(false);
		setWifiApEnabled(apConfig, true);
		for (WifiEventListener listener : WifiManagerHelper.listeners) {
			listener.onApCreated();
		}
	}

	public void closeWifiAp() {
		setWifiApEnabled(null, false);
	}

	public boolean isApCreated() {
		return WifiManagerHelper.isWifiApEnabled(wifiManager);
	}

	private void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
					.invoke(wifiManager, config, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
