/*
 * Shows the legal notices and, when a device with a hardware manager is present, fetches extra
 * license text from it with a LicenseTask. A progress bar stays visible while the fetch is
 * pending. licenseSuccess appends the returned text to the base notices, and licenseFailed only
 * hides the bar. Like the other settings screens, it registers as the application's current
 * activity between start and stop, and forwards pause and resume to a ConnectivityHelper when one
 * was created.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.tasks.ILicenseTaskHandler;
import com.lorberia.sdk.tasks.LicenseTask;

public class SettingsAboutLegalActivity extends SherlockActivity implements IConnectivityHandler, ILicenseTaskHandler
{
	/**
	 * Null when no device was current in onCreate; onPause and onResume test it before forwarding.
	 */
	private ConnectivityHelper _connectivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_about_legal);

		// Store this activity as the current activity.
		((IAirCruzerApplication)this.getApplication()).setCurrentActivity(this);
		
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		
		Log.d("Air Cruzer", "SettingsAboutLegalActivity::onCreate() - Initialized.");

		setTitle(R.string.settingsAboutLegalTitle);
		
		getLegalText().setFocusable(false);
		getLegalText().setText(R.string.legalText);
				
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(app.getCurrentDevice() != null)
		{
			_connectivity = new ConnectivityHelper((IAirCruzerApplication)this.getApplication(), this, this);
		}
		
		// If the device is connected, retrieve the licenses
		if(app.getCurrentDevice() != null && app.getCurrentDevice().getHardwareManager() != null)
		{
			LicenseTask task = new LicenseTask(this);
			task.execute(app.getCurrentDevice().getHardwareManager());
			// Made visible only after the task is started, and hidden again by either license
			// callback.
			getLoadingProgress().setVisibility(View.VISIBLE);
		}
		else
		{
			getLoadingProgress().setVisibility(View.GONE);
		}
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
	
	private TextView getLegalText()
	{
		return ((TextView)this.findViewById(R.id.legalText));
	}
	
	private ProgressBar getLoadingProgress()
	{
		return ((ProgressBar)this.findViewById(R.id.loadingProgress));
	}
	
	@Override
    protected void onPause()
	{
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
	 * wasDisconnected is ignored, and the license fetch is not repeated on resume.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	onBackPressed();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Rebuilds from the resource string each time instead of appending to the view's current text,
	 * so a second call replaces rather than stacks. Example: notices "A" and license "B" give
	 * "A\n\nB". A null or empty license keeps the base text.
	 */
	public void licenseSuccess(String license) 
	{
		getLoadingProgress().setVisibility(View.GONE);
		if(license != null && license.length() != 0)
		{
			String newText = this.getResources().getString(R.string.legalText);
			newText += "\n\n";
			newText += license;
			
			getLegalText().setText(newText);
		}
	}

	/**
	 * The base notices set in onCreate stay in place.
	 */
	public void licenseFailed() 
	{
		getLoadingProgress().setVisibility(View.GONE);
	}	
}
