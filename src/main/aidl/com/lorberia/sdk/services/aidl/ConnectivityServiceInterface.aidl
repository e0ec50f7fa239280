package com.lorberia.sdk.services.aidl;

/**
 * Binder interface of ConnectivityService. Keep the order: it fixes the transaction codes.
 */
interface ConnectivityServiceInterface
{
	boolean isWifiEnabled();
	boolean shouldDisableWifi();
	boolean enableWifi();
	boolean disableWifi();
	boolean isConnectedToDevice(String mac);
	void setRootDNSName(String name);
	boolean isConnected();
	void disableCurrentDeviceNetwork();
	boolean revertWifi();
	void cancel();
	void connect(boolean save);
	int getChannel();
	boolean waitForDNS();
	void selectNetwork(String ssid, String password);
	void startSearchingForDevices();
	void stopSearchingForDevices();
	int APIVersion();
	boolean isBonjourRunning(boolean determineUsingBssid);
	void upgradeService();
}
