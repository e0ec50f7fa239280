/*
 * Runs on a background thread and calls enableSideLink on the first manager given to execute. It
 * then waits two seconds. Back on the UI thread, it reports the requested state to the handler, if
 * one was given.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;

public class SideLinkEnableTask extends AsyncTask<IHardwareManager, Void, Boolean> {

	private boolean _enable = false;
	private ISideLinkEnableTaskHandler _handler = null;
	
	/**************************************************************************
	 * Constructor
	 */
	public SideLinkEnableTask(ISideLinkEnableTaskHandler handler, boolean enable) {
		super();
		_enable = enable; 
		_handler = handler;
	}
	
	/**************************************************************************
	 * Called on UI Thread when done.
	 */
	@Override
	protected void onPostExecute(Boolean ret) {
		// This reports the requested value in _enable, not a state read back from the device. The
		// Boolean result is always true and is ignored here.
		if(_handler != null) _handler.sideLinkStatusChanged(_enable);
    }
	
	/**************************************************************************
	 * Called on a background thread
	 */
	@Override
	protected Boolean doInBackground(IHardwareManager... hms) {
		IHardwareManager mgr = hms[0];
		mgr.enableSideLink(_enable);
		try { Thread.sleep(2000); } catch (InterruptedException e) {}
		return(true);
	}	
}
