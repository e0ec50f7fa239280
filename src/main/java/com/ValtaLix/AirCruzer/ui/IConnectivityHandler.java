/*
 * Callbacks for resuming work with an active flag and for handling a disconnection.
 */
package com.ValtaLix.AirCruzer.ui;

public interface IConnectivityHandler {

	void resumeCore(boolean isActive);
	
	void disconnected();
	
}
