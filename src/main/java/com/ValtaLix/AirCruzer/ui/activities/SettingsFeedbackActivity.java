/*
 * A feedback settings screen built from the settings_feedback preference XML, with a single
 * analytics checkbox. Each onResume runs resumeCore, which looks the checkbox up, styles its title
 * white and bold, and loads its state from the application's client settings. It also installs a
 * listener that saves every change back. The activity marks itself as the application's current
 * activity from onCreate and onRestart until onStop.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsFeedbackActivity extends SherlockPreferenceActivity
{
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    
	    this.addPreferencesFromResource(R.xml.settings_feedback);
	    		    
	    IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
	    // Set straight after the preferences load; onStop clears it and onRestart sets it again.
	    app.setCurrentActivity(this);
	    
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
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebinds on every resume, so the checkbox matches settings changed while the screen was
		// away.
		resumeCore(false);
	}
	
	public void disconnected()
	{
	}
	
	/**
	 * wasDisconnected is ignored, and each call replaces the previous change listener.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
		updateAnalytics();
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
	 * Returns null for null or empty text, leaving the title blank; otherwise the whole text is
	 * white and bold, inclusive at both ends.
	 */
	private Spannable createSpanForSettingsText(CharSequence text)
	{
		Spannable span = null;
		
		// Build spanned string for title
		if(text != null && text.length() != 0)
		{
			span = new SpannableString(text);
			
			span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return span;
	}
	
	@SuppressLint("NewApi")
	private void updateAnalytics()
	{
		// Specify the action.
		CheckBoxPreference p = (CheckBoxPreference)this.findPreference("analyticsPref");
		if(p != null)
		{
			IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		    
			p.setTitle(this.createSpanForSettingsText(p.getTitle()));
		    p.setChecked(app.getClientSettings().analytics());
			
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				// The analytics choice is saved immediately, and returning true lets the checkbox
				// show its new state.
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
				    boolean isChecked = (Boolean)newValue;

				    IAirCruzerApplication app = (IAirCruzerApplication)SettingsFeedbackActivity.this.getApplication();
					app.getClientSettings().setAnalytics(isChecked);
					
				    return true;
				}
	        });
		}
		else
		{
			// A missing key is only logged, so the screen still opens without the checkbox.
			Log.e("Air Cruzer","SettingsFeedbackActivity::updateAnalytics() - Can't find analyticsPref");
		}		
	}
}
