/*
 * Checks in the background whether the device can reach the internet. It first requires an active,
 * connected network, then opens a fixed HTTP address and counts only a 200 response as success.
 * The boolean result returns to the UI thread in onPostExecute, which passes it to the handler's
 * internetCheckComplete.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Checks for internet connectivity in the background. */
public class InternetCheckTask extends AsyncTask<Context, Void, Boolean>
{
	//
	// Member variables
	//
	private IInternetCheckTaskHandler _handler = null;

	
	//
	// Constructor.
	//
	
	/** Constructor.
	 * @param handler The callback handler for this task.
	 */
	public InternetCheckTask( IInternetCheckTaskHandler handler )
	{
		// A null handler is rejected here, so the fire methods always have a handler to call.
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
	}

	
	//
	// Operator overrides.
	//

	/*
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( Boolean result )
	{
		if( result )
			fireSuccess();
		else
			fireFail();
	}


	//
	// Internal methods
	//

	/** Fire the success event. */
	private synchronized void fireSuccess()
	{
		if( _handler != null )
			_handler.internetCheckComplete( true );
	}


	/** Fire the fail event. */
	private synchronized void fireFail()
	{
		if( _handler != null )
			_handler.internetCheckComplete( false );
	}

	
	/*
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Boolean doInBackground( Context... params )
	{
		// Only the first context is used, and execute must be given at least one.
		final Context context = params[ 0 ];
	    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    if( cm == null )
	    	return false;

	    // Check for an active network first.
	    final NetworkInfo ni = cm.getActiveNetworkInfo();
	    // With no active network, or one not yet connected, the result is false without any HTTP
	    // attempt.
	    if( ni == null )
	    	return false;
	    
	    if( !ni.isConnected() )
	    	return false;

	    HttpURLConnection urlc = null;
	    try
	    {
		    final URL url = new URL( "http://www.google.com" );
		    urlc = ( HttpURLConnection ) url.openConnection();
		    urlc.setRequestProperty( "User-Agent", "Test" );
		    urlc.setRequestProperty( "Connection", "close" );
		    // Only connecting is limited to 1.5 seconds; no read timeout is set, so
		    // getResponseCode can wait longer.
		    urlc.setConnectTimeout( 1500 );
		    urlc.connect();
		    // Any status other than 200 counts as offline.
		    return ( urlc.getResponseCode() == 200 );
	    }
	    catch( IOException e )
	    {
	    	// Unknown hosts, refused connections and timeouts are IOExceptions, so they report
	    	// offline instead of escaping the task.
	    	return false;
	    }
	    finally
	    {
	    	// Runs on every path out of the try, including the early returns.
	    	if( urlc != null )
	    		urlc.disconnect();
	    }
	}
}
