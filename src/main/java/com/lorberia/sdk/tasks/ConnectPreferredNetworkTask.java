package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.NetworkResult;

import java.io.UnsupportedEncodingException;

/**
 * Asynchronous task to issue the API call to connect to a preferred network. After
 * the API call completes, the device needs to be polled to determine if the device
 * was able to connect.
 */
public class ConnectPreferredNetworkTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	// Fields
	private IConnectPreferredNetworkTaskHandler _handler = null;
	/**
	 * The network is not null-checked. A null network throws NullPointerException in
	 * doInBackground.
	 */
	private NetworkResult _network = null;
	
	/**
	 * Constructor
	 * @param handler Handler to receive event callbacks
	 * @param network The network to connect to
	 */
	public ConnectPreferredNetworkTask(IConnectPreferredNetworkTaskHandler handler, NetworkResult network)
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
			_handler.connectPreferredNetworkSuccess(_network);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.connectPreferredNetworkFailure(_network);
		}
	}
	
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Extract the only parameter
		IHardwareManager mgr = params[0];
		
		try
		{
			// Connect to the preferred network
			String ssid = new String(_network.getNameRaw(), "ISO-8859-15");
			if (mgr.connectPreferredNetwork(ssid))
			{
				// Wait a second for a chance to connect
				sleepWithCancel(2);
				if (isCancelled()) return false;
				
				// Time to start polling to ensure we are connected.
				// We will poll up to 6 times.
				try
				{
					int count = 0;
					while (true)
					{
						// Get the list of settings
						ISettingsManager settings = mgr.getSettings();
						// Success needs side link on, a connected client and an IP other than
						// 0.0.0.0.
						if (settings != null && settings.isValid())
						{
							// Make sure we are now connected to the SSID, and
							// have an IP address.
							if (settings.getSideLinkClient() != null &&
								settings.getSideLink() &&
								settings.getSideLinkClient().isConnected() &&
								!settings.getSideLinkClient().getIP().equalsIgnoreCase("0.0.0.0"))
							{
								return (true);
							}
						}
						
						// Check to see if the maximum attempts has been reached
						if (++count == 6) return false;
						
						// Not connected, yet. Sleep 5 seconds and try again.
						sleepWithCancel(10);
						
						// Check for cancellation
						if (isCancelled()) return false;
					}
				}
				catch (Exception e)
				{
					// Any polling error falls through to the final return of false.
					Log.e("Wearable", "ConnectPreferredNetworkTask::doInBackground() - Error addign sidelink network --> " + e);
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Wearable", "ConnectPreferredNetworkTask::doInBackground() - Error encoding ssid string for connect --> " + e);
		}
		return false;
	}
	
	/**
	 * Helper to sleep for the given time allowing for thread cancellation checks.
	 * 
	 * @param numBlocks Number of 500ms blocks to sleep
	 */
	private void sleepWithCancel(int numBlocks)
	{
        // An interrupt ends the wait early, and the caller then checks isCancelled.
        while (numBlocks-- > 0)
        {
	        try
	        {
	        	Thread.sleep(500);
	        	if (isCancelled()) return;
	        }
	        catch (InterruptedException e)
	        {
	        	break;
	        }
        }
	}
}
