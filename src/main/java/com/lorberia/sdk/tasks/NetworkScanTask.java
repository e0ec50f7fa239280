package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.NetworkResultFactory;

/** Task that does a network scan in the background. */
public class NetworkScanTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	//
	// Member variables.
	//
	/** Call back handler for the processing of the network scan. */
	private INetworkScanTaskHandler _handler = null;
	/** True if we need to do a complete scan (not just fetch current info). */
	private boolean _first = false;
	
	
	/** Constructor.
	 * @param handler The handler to call while the task is in progress.
	 * @param first Do we need to start the network scan process?
	 */
	public NetworkScanTask( INetworkScanTaskHandler handler, boolean first )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_first = first;
		_handler = handler;
	}

	
	//
	// Operator overrides.
	//
	
	/*
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground( IHardwareManager... params )
	{
		final IHardwareManager mgr = params[ 0 ];
		// Only the first request starts a scan; later ones just read current results.
		if( _first )
		{
			mgr.startNetworkScan();
			try
			{
				// Gives the device a second to collect results before the first read.
				Thread.sleep( 1000 );
			}
			catch( InterruptedException e )
			{
				// On interrupt, returns without reading results or calling the handler.
				return true;
			}
		}
		// The handler is called on the background thread, not the UI thread; a null blob means no
		// callback at all.
		String blob = mgr.getNetworkScanResults();
		if( blob != null )
		{
			// An exact locked-status reply is still parsed, but reported as locked.
			if( blob.equals( "<status>locked</status>" ) )
			{
				_handler.handleNetworks( NetworkResultFactory.createNetworkResults( blob ), _first, true );
			}
			else
			{
				_handler.handleNetworks( NetworkResultFactory.createNetworkResults( blob ), _first, false);
			}
		}
		return true;
	}
}
