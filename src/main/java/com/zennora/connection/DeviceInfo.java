/*
 * Device record exchanged as JSON between host and client, holding an accepted flag, a packed IPv4
 * address, a name and an info string. toString gives a readable line for logs.
 */
package com.zennora.connection;

import com.google.gson.annotations.SerializedName;
import com.zennora.WifiManagerHelper;

public class DeviceInfo {
	// JSON keys are kept short because the peer reads them by these names
	@SerializedName("d")
	private boolean accepted = false;
	@SerializedName("a")
	private int ip = 0;
	@SerializedName("b")
	private String name = "";
	@SerializedName("c")
	private String info = "";


	public DeviceInfo() {
		accepted = false;
	}

	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public String getName() {
		return name;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isAccepted() {
		return accepted;
	}

	@Override
	public String toString() {
		// A known address is shown in dotted form through WifiManagerHelper.intToIp, and an
		// unknown one is printed as plain 0.
		if (ip != 0) {
			return "name: " + name + " accept: " + String.valueOf(accepted)
					+ " ip: " + WifiManagerHelper.intToIp(ip);
		} else {
			return "name: " + name + " accept: " + String.valueOf(accepted)
					+ " ip: " + ip;
		}
	}
}
