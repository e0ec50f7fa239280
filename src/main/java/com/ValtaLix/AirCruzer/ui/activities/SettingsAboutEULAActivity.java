/*
 * Shows the end-user licence text read-only with an up button, and marks itself as the
 * application's current activity between start and stop. When a device is selected at creation, it
 * builds a ConnectivityHelper and forwards onPause and onResume to it; otherwise onResume calls
 * resumeCore(false) directly. The IConnectivityHandler methods, disconnected and resumeCore, have
 * empty bodies here.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsAboutEULAActivity extends SherlockActivity implements IConnectivityHandler
{
	/**
	 * Stays null when no current device existed in onCreate, which is why onPause and onResume
	 * check it before use.
	 */
	private ConnectivityHelper _connectivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_about_eula);

		// Store this activity as the current activity.
		((IAirCruzerApplication)this.getApplication()).setCurrentActivity(this);
		
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		
		Log.d("Air Cruzer", "SettingsAboutEULAActivity::onCreate() - Initialized.");

		setTitle(R.string.settingsAboutEULATitle);
		
		getEULAText().setFocusable(false);
		getEULAText().setText(R.string.eulaText);
		
		if(app.getCurrentDevice() != null)
		{
			_connectivity = new ConnectivityHelper((IAirCruzerApplication)this.getApplication(), this, this);
		}
		
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public void onStop()
    {
		// Put in null activity.
    	((IAirCruzerApplication)this.getApplication()).setCurrentActivity(null);
    	System.gc();
		super.onStop();
    }
	
	@Override
	public void onRestart()
	{
		super.onRestart();

		// Store this activity as the current activity.
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		app.setCurrentActivity(this);
	}
	
	private TextView getEULAText()
	{
		return ((TextView)this.findViewById(R.id.eulaText));
	}
		
	@Override
    protected void onPause()
	{
		// The pause is forwarded before the framework's own pause, while onResume forwards after
		// super, so the helper's active span sits inside the activity's.
		if(_connectivity != null)
		{
			_connectivity.onPause();
		}
		
		super.onPause();
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
		
		if(_connectivity != null)
		{
			_connectivity.onResume();
		}
		else
		{
			this.resumeCore(false);
		}
	}
	
	public void disconnected()
	{
	}
	
	/**
	 * wasDisconnected is ignored, since this screen has nothing to refresh.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId()) 
        {
        // Up in the action bar behaves like Back rather than navigating to a parent activity.
        case android.R.id.home:
        	onBackPressed();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }	
}
