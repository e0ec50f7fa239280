package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.SideLinkSecuritySettings;
import com.lorberia.sdk.impl.WearableApplication;

/** Task used to save new settings on the server in the background */
public class SaveSettingsTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	//
	// Member variables
	//

	/** The handler for any save settings events. */
	private ISaveSettingsTaskHandler _handler = null;
	
	/** If the settings saved affect the wifi configuration of the server.*/
	private boolean _updateWifi;
	
	
	/** Constructor
	 * @param handler Callback handler
	 */
	public SaveSettingsTask( ISaveSettingsTaskHandler handler )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
	}


	//
	// Overrides
	//

	@Override
	protected void onPostExecute( Boolean result )
	{
		if( result )
			fireSuccess();
		else
			fireFail();
	}
	

	/** Fire the success event */
	private synchronized void fireSuccess()
	{
		if( _handler != null )
			_handler.settingsSavedSuccessful( _updateWifi );
	}
	
	
	/** Fire the fail event */
	private synchronized void fireFail()
	{
		if( _handler != null )
			_handler.settingsSavedFailed();
	}

	
	@Override
	protected Boolean doInBackground( IHardwareManager... params )
	{
		final IHardwareManager mgr = params[ 0 ];
		final ISettingsManager settings = mgr.getDeviceSettings();
		final SecuritySettings security = settings.getSecurity();
		final String oldSSID = settings.getOldSSID();
		
		// If the Wi-Fi password has changed, clear out the old password.
		try
		{
			// The stored Wi-Fi password is cleared before saving, so it stays cleared even if the
			// save fails; any error here is ignored and the save goes ahead.
			if( security.hasWiFiSecurityChanged() )
			{
				final IWearableApplication app = WearableApplication.getApplication();
				app.getClientSettings().setWifiPassword( settings.getMACAddress(), null );
			}
		}
		catch( Exception e )
		{
			
		}
		
		if( mgr.doSaveSettings() )
		{
			settings.setRestartFlag();
			boolean tempFlag = false;
			final IWearableApplication app = WearableApplication.getApplication();
			Log.d( "Wearable", "SaveSettingsTask::doInBackground() - Settings Saved" );
			if( security.hasSideLinkSecurityChanged() )
			{
				// The temp flag is read before the old entries are cleared, then carried over to
				// the new entry.
				tempFlag = app.getClientSettings().getSideLinkPasswordTemp(oldSSID, settings.getMACAddress(), "owner");
				security.clearSecurityForAirStash( oldSSID, settings.getMACAddress(), "owner" );
				// Entries under both the old and new SSID are cleared; a new one is stored only
				// when SideLink security is SLS_All.
				security.clearSecurityForAirStash(settings.getSSID(), settings.getMACAddress(), "owner");
				if( security.getSideLinkSecuritySettings() == SideLinkSecuritySettings.SLS_All )
					security.setSecurityForAirStash( settings.getSSID(), settings.getMACAddress(), "owner", security.getSideLinkPassword(), tempFlag );
			}

			// Must be read before revert(), which makes old and new settings equal.
			_updateWifi = security.hasWiFiSecurityChanged();
			if( _updateWifi )
				app.getClientSettings().setWifiPassword( settings.getMACAddress(), security.getWiFiPassword() );
			settings.revert();		// Important - set the "old" settings to the same as new settings.
			mgr.getSettings();		// Go right back to the server and get up-to-date settings.
			return true;
		}
		// On failure the settings are not reverted, so the unsaved changes remain pending.
		Log.d( "Wearable", "SaveSettingsTask::doInBackground() - Error saving settings." );
		return false;
	}
}
