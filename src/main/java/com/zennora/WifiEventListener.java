/*
 * Callback interface whose implementations sit in WifiManagerHelper.listeners. WifiManagerHelper
 * calls the broadcast methods, and WifiScanManager calls onScanTimeout and onConnectResult; only
 * onConnectResult has a default body.
 */
package com.zennora;

/**
 * Told of Wi-Fi, hotspot and handshake events. onApClosed also means a client's handshake
 * changed, and onWifiEnabledChanged carries the host's accept decision.
 */
public interface WifiEventListener {
	/**
	 * Fired for every WIFI_STATE_CHANGED_ACTION broadcast, without the new state, so implementers
	 * query it themselves.
	 */
	void onWifiStateChanged();

	void onWifiEnabledChanged(boolean enabled);

	void onScanResultsAvailable();

	void onScanTimeout();

	void onApCreated();

	void onApClosed();

	void onNetworkStateChanged();

	default void onConnectResult(boolean success) {
	}
}
