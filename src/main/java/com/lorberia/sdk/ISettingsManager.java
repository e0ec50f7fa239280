/*
 * Declares a device settings holder. It has setters for SSID, channel, timeout, side link and AP
 * mode, plus change and restart checks, revert and save markers, and getters for version, model,
 * card, feature, security, battery, side-link client and stored-error data.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.SideLinkClientStatus;
import com.lorberia.sdk.data.StoredError;

public interface ISettingsManager {
	boolean hasChanged();
	boolean shouldRestart();
	
	boolean setSSID(String value);
	boolean hasSSIDChanged();
	boolean hasChannelChanged();
	void setWiFiChannel(int channel);
	void setTimeout(int timeout);
	boolean hasTimeoutChanged();

	void setSideLink(boolean value);
	void setAPMode(boolean value);
	boolean isValid();
	void revert();
	void revertSSID();
	void saved();
	void setRestartFlag();

	/**
	 * Of the getters below, only SSID, channel, AP mode, side link and timeout have matching
	 * setters in this interface. The rest are read-only here.
	 */
	String getSSID();
	int getWiFiChannel();
	boolean getAPMode();
	boolean getUSBMode();
	boolean getSideLink();
	int getNumberOfCards();
	String getHost();
	String getVersionName();
	String getExpectedAppVersion();
	int getVersionCode();
	String getModelName();
	String getBuildModel();
	String getMACAddress();
	CardStatus getCard(int cardNumber);
	int getModel();
	DeviceFeatures getFeatures();
	SecuritySettings getSecurity();
	BatterySettings getBattery();
	SideLinkClientStatus getSideLinkClient();
	StoredError getLastError();
	int getTimeout();
	long getVideoBitrateWarn();
	long getVideoBitrateError();
	String getOldSSID();
}
