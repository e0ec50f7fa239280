/*
 * Enumerates Wi-Fi security modes, from none through WPA2, plus an invalid value.
 */
package com.lorberia.sdk.data;

public enum WiFiSecuritySettings {
	WFS_None,
	WFS_WEP,
	WFS_WPA,
	WFS_WPA2,
	WFS_Invalid
}
