package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;

/** Task used to retrieve the Wearable license text in the background. */
public class LicenseTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	//
	// Member variables
	//
	private ILicenseTaskHandler _handler = null;
	/**
	 * Set only by a successful doInBackground; stays empty otherwise.
	 */
	private String _license = "";

	
	/** Constructor.
	 * @param handler The callback handler for this task.
	 */
	public LicenseTask( ILicenseTaskHandler handler )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
	}


	//
	// Operator overrides.
	//

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( Boolean result )
	{
		// Runs on the UI thread after doInBackground, so the handler sees the _license written in
		// the background.
		if( result )
			fireSuccess();
		else
			fireFail();
	}


	//
	// Internal methods.
	//
	
	/** Fire the success event. */
	private synchronized void fireSuccess()
	{
		if( _handler != null )
			_handler.licenseSuccess( _license );
	}
	
	
	/** Fire the fail event. */
	private synchronized void fireFail()
	{
		if( _handler != null )
			_handler.licenseFailed();
	}
	

	/*
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground( IHardwareManager... params )
	{
		final IHardwareManager mgr = params[ 0 ];
		final String result = mgr.doGetLicenseText();
		// Only null means failure; an empty license string still counts as success.
		if( result != null )
		{
			_license = result;
			Log.d( "Wearable", "LicenseTask::doInBackground() - License text downloaded." );
			return true;
		}
		
		Log.d( "Wearable", "LicenseTask::doInBackground() - License text download error." );
		return false;
	}
}
