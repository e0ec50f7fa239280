package com.lorberia.sdk;

/**
 * IConnectionNotificationHandler - 
 * listen for connection notifications.
 **/
public interface IConnectionNotificationHandler {
	/**
	 * connectionStatusChanged - called when the connection status changes
	 */
	void connectionStatusChanged(boolean connected, boolean reconnecting);
}
