/*
 * Host contract used by FileListAdapter: it supplies the Context, receives taps and long presses,
 * and owns the selection state that rows read on every bind.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.view.WindowManager;

import com.lorberia.sdk.data.FileEntry;

public interface IFileAdapterHandler {
	
	Context getActivityContext();
	
	int getNumColumnsForDevice();
	
	WindowManager getWindowManager();
	
	void doNavigation(FileEntry entry);
	
	void doLongNavigation(FileEntry entry);

	void toggleSelect(FileEntry entry);

	boolean isEntrySelected(FileEntry entry);

	boolean isSelecting();
	
}
