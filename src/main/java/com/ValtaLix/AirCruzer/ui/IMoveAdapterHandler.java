/*
 * Callback that gives a move adapter its Context and receives tapped entries.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;

import com.lorberia.sdk.data.FileEntry;

public interface IMoveAdapterHandler {
	
	Context getActivityContext();
	
	void doNavigation(FileEntry entry);

}
