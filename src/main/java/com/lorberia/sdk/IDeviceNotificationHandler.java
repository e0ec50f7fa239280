package com.lorberia.sdk;

import com.lorberia.sdk.data.SmartDeviceList;

/**
 * IDeviceNotificationHandler - 
 * listen for device list change notifications.
 **/
public interface IDeviceNotificationHandler {
	/**
	 * The list arrives with the call, so handlers need not fetch it again.
	 */
	void deviceListChanged(SmartDeviceList deviceList);
}
