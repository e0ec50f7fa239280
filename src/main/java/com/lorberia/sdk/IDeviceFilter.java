package com.lorberia.sdk;

import com.lorberia.sdk.data.DeviceResult;

/**
 * IWearableApplication extends this, so the application object decides which devices appear in the
 * list.
 */
public interface IDeviceFilter {
	// check the capabilities of the device and return
	// true to allow the device in the user's device list.
	boolean allowDevice(DeviceResult deviceResult);
}
