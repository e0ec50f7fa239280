package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;

/**
 * This task is used to create a directory
 */
public class CreateDirectoryTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	// Fields
	ICreateDirectoryTaskHandler _handler = null;
	String _path = null;
	
	/**
	 * Constructor
	 * @param handler Event handler to receive progress and notifications
	 * @param path The path of the directoy to create
	 */
	public CreateDirectoryTask(ICreateDirectoryTaskHandler handler, String path)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		// Only null is rejected. An empty path is passed on to the manager.
		if (path == null) throw new IllegalArgumentException("path");
		
		// Save values
		_handler = handler;
		_path = path;
		
		// Done
		return;
	}
	
	/**
	 * When the async task completes, this will be invoked on the UI thread.
	 * This will call into the success/failure method of the handler that was supplied
	 * to this task (so the client is notified).
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}
	
	/**
	 * Called on UI thread to fire success to the handler
	 */
	private synchronized void fireSuccess()
	{
		if (_handler != null)
		{
			// The handler gets the same path on success and on failure.
			_handler.createDirectorySuccessful(_path);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.createDirectoryFailed(_path);
		}
	}
	
	/**
	 * Called on background thread to do the actual work in the background
	 */
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Extract the only parameter
		IHardwareManager mgr = params[0];
		
		// Create the directory
		if (mgr.doCreateDirectory(_path))
		{
			// Return success
			Log.d("Wearable", "CreateDirectoryTask::doInBackground() - Directory create returned: OK");
			
			// Wait 2 seconds for the directory creation to settle
			try
			{
				// Success is reported only after a fixed 2 s delay, and the worker thread stays
				// busy that long.
				Thread.sleep(2 * 1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt cuts the wait short but still reports success.
				Log.d("Wearable", "CreateDirectoryTask::doInBackground() - Thread interrupted when waiting for directory creation to settle.");
			}
			
	        // Done
			return (true);
		}
		Log.d("Wearable", "CreateDirectoryTask::doInBackground() - Directory create returned: error.");
		return (false);
	}
}
