package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.NetworkResult;

/** Task used to save preferred networks */
public class SavePreferredNetworkTask extends AsyncTask<IHardwareManager, Void, Integer>
{
	//
	// Member variables
	//
	
	/** The handler for callbacks from this task */
	private ISavePreferredNetworkTaskHandler _handler = null;
	
	/** The network used in the operation */
	private NetworkResult _network = null;
	
	
	/** Constructor
	 * @param handler The handler where callbacks are invoked
	 * @param ap The NetworkResult used in this work
	 */
	public SavePreferredNetworkTask( ISavePreferredNetworkTaskHandler handler, NetworkResult ap )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
		// doInBackground reads _network, so ap must not be null.
		_network = ap;
	}

	
	//
	// Overrides
	//
	
	@Override
	protected void onPostExecute( Integer result )
	{
		// Device result codes: 0 saved, 1 list full, any other value failed.
		if( result == 0 )
			fireSuccess();
		else if( result == 1 )
			fireFull();
		else
			fireFail();
	}
	

	/** Fire the success event */
	private synchronized void fireSuccess()
	{
		if( _handler != null )
			_handler.savePreferredNetworkSuccess( _network );
	}
	
	
	/** Fire the full preferred network event */
	private synchronized void fireFull()
	{
		if( _handler != null )
			_handler.savePreferredNetworkFull( _network );
	}
	
	
	/** Fire the fail event */
	private synchronized void fireFail()
	{
		if( _handler != null )
			_handler.savePreferredNetworkFailure( _network );
	}
	
	
	@Override
	protected Integer doInBackground( IHardwareManager... params )
	{
		final IHardwareManager mgr = params[ 0 ];
		final String ssid = _network.getName();
		// The security int is sent in the device's string form.
		return mgr.savePreferredNetwork( ssid, _network.getPassword(), securityToString( _network.getSecurity() ) );
	}
	
	
	
	/** Convert from security int to parameter string */
	private String securityToString( int security )
	{
		// Codes 0, 1 and 2 map to none, wep and wpa; any other value sends an empty string.
		String s;
   		switch( security )
   		{
   			case 0:
   				s = "none";
   				break;
   			case 1:
   				s = "wep";
   				break;
   			case 2:
   				s = "wpa";
   				break;
   			default:
   				s = "";
   				break;
   		}
		return s;
	}
}
