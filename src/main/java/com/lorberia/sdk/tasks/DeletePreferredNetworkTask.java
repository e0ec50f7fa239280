package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.NetworkResult;

/**
 * Asynchronous task to delete a preferred network
 */
public class DeletePreferredNetworkTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	// Fields
	private IDeletePreferredNetworkTaskHandler _handler = null;
	/**
	 * Not null-checked. A null network throws NullPointerException in doInBackground.
	 */
	private NetworkResult _network = null;
	
	/**
	 * Constructor
	 * @param handler Handler to receive event callbacks
	 * @param network The network to delete
	 */
	public DeletePreferredNetworkTask(IDeletePreferredNetworkTaskHandler handler, NetworkResult network)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		
		// Save values
		_handler = handler;
		_network = network;
	}
	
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
			_handler.deletePreferredNetworkSuccess();
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.deletePreferredNetworkFailure();
		}
	}
	
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Extract the only parameter
		IHardwareManager mgr = params[0];
		
		// Delete the preferred network
		String ssid = _network.getName();
		// Deletes by getName(), whereas the connect task decodes getNameRaw() itself.
		return (mgr.deletePreferredNetwork(ssid));
	}
}
