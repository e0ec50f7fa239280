package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.NetworkResultFactory;

/** Task used to get preferred networks */
public class PreferredNetworkTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	//
	// Member variables
	//
	
	/** The handler for the preferred network task */
	private IPreferredNetworkTaskHandler _handler = null;
	
	
	/** Constructor
	 * @param handler The handler where callbacks are sent
	 */
	public PreferredNetworkTask( IPreferredNetworkTaskHandler handler )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
	}

	
	//
	// Overrides
	//
	
	@Override
	protected Boolean doInBackground( IHardwareManager... params )
	{
		final IHardwareManager mgr = params[ 0 ];
		// The handler runs on the background thread; a null reply skips the callback, so the
		// caller hears nothing.
		final String blob = mgr.getPreferredNetworks();
		if( blob != null )
			_handler.handlePreferredNetworks( NetworkResultFactory.createNetworkResults( blob ) );
		// The result is unused, since there is no onPostExecute.
		return true;
	}
}
