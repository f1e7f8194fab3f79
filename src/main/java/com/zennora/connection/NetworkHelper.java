/*
 * Holds the process-wide local and remote DeviceInfo in static fields. The local record starts
 * with the device model as its name and an IP of 0, and refreshIp fills in its address. The remote
 * record is whatever the client last received from the host.
 */
package com.zennora.connection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkHelper {
	static private DeviceInfo localInfo = new DeviceInfo();
	static private DeviceInfo remoteInfo = null;

	static {
		localInfo.setName(getDeviceModel());
		localInfo.setIp(0);
		localInfo.setInfo("");
	}

	// Packs the first octet into the lowest byte, the same order as WifiInfo.getIpAddress()
	static public int ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");
		int num = (Integer.parseInt(addrArray[3]) << 24) + (Integer.parseInt(addrArray[2]) << 16)
				+ (Integer.parseInt(addrArray[1]) << 8);
		return Integer.parseInt(addrArray[0]) + num;
	}

	static public DeviceInfo getLocalInfo() {
		return localInfo;
	}

	static public void refreshIp(Context context) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// With Wi-Fi off, the address comes from the network interfaces; an empty result
			// leaves the stored IP unchanged.
			if (!wifiManager.isWifiEnabled()) {
				try {
					String ipInfo = getLocalIpAddress();
					if (ipInfo != null && ipInfo.length() > 0) {
						localInfo.setIp(ipToInt(ipInfo));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					// getIpAddress uses the same byte order as ipToInt, so both branches store
					// comparable values.
					localInfo.setIp(wifiInfo.getIpAddress());
				}
			}
	}

	static public void setRemoteInfo(DeviceInfo info) {
		remoteInfo = info;
	}

	static public DeviceInfo getRemoteInfo() {
		return remoteInfo;
	}

	static public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Returns the first non-loopback IPv4 address in the enumeration order, or an empty string if
	 * none is found or a SocketException occurs.
	 */
	private static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
