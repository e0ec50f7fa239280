package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;

/**
 * Asynchronous task to enable (or disable) Wi-Fi AP mode
 */
public class APEnableTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	private boolean _enable = false;
	
	/**
	 * Constructor
	 */
	public APEnableTask(boolean enable)
	{
		_enable = enable;
	}
	
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Only the first manager is used. Executing with no arguments throws
		// ArrayIndexOutOfBoundsException.
		IHardwareManager mgr = params[0];
		mgr.enableAPMode(_enable);
		// Always reports true. Nothing from enableAPMode reaches the result.
		return true;
	}
}
