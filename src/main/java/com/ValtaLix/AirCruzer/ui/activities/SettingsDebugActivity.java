/*
 * A debug settings screen built from the settings_debug preference XML. Every onResume calls
 * resumeCore, which rebinds four preferences by key: a disable action, and checkboxes for showing
 * all devices, logging and extra logging. Each binder restyles the title, loads the checked state
 * from the application's client settings and installs a listener that writes changes back, so the
 * screen reflects settings changed elsewhere. Toggling logging re-runs the extra-logging binder,
 * which keeps that checkbox enabled only while logging is on. A key missing from the XML is logged
 * and skipped.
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

public class SettingsDebugActivity extends SherlockPreferenceActivity
{
    /**
     * Registers as the current activity here and again in onRestart; onStop clears it.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    
	    this.addPreferencesFromResource(R.xml.settings_debug);
	    
	    IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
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
		
		// Rebinding on every resume reloads each checkbox from client settings rather than relying
		// on stored preference values.
		resumeCore(false);
	}
		
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	public void disconnected()
	{
	}
	
	/**
	 * wasDisconnected is ignored. Every call rebinds all four preferences and replaces any
	 * listeners set earlier.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
		updateDisable();
		updateAllDevices();
		updateLogging();
		updateExtraLogging();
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
	 * Returns null for null or empty text, which leaves the preference without a title. Otherwise
	 * the whole text becomes white and bold, with spans inclusive at both ends so text added at
	 * either edge takes the style too.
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
	
	/**
	 * Same styling in grey, used for the extra-logging title while that checkbox is disabled.
	 */
	private Spannable createGreySpanForSettingsText(CharSequence text)
	{
		Spannable span = null;
		
		// Build spanned string for title
		if(text != null && text.length() != 0)
		{
			span = new SpannableString(text);
			
			span.setSpan(new ForegroundColorSpan(Color.GRAY), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return span;		
	}	
	
	@SuppressLint("NewApi")
	private void updateDisable()
	{
		// Specify the action.
		Preference p = this.findPreference("disablePref");
		if(p != null)
		{
			p.setTitle(this.createSpanForSettingsText(p.getTitle()));
			
			p.setEnabled(true);
			p.setSelectable(true);

			// A click turns debug mode off in client settings and leaves the screen via Back;
			// returning true marks the click as handled.
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					IAirCruzerApplication app = (IAirCruzerApplication)SettingsDebugActivity.this.getApplication();
				    app.getClientSettings().setDebugMode(false);
				    
				    SettingsDebugActivity.this.onBackPressed();

				    return true;
				}
	        });
		}
		else
		{
			Log.e("Air Cruzer","SettingsDebugActivity::updateDisable() - Can't find disablePref");
		}		
	}
	
	@SuppressLint("NewApi")
	private void updateAllDevices()
	{
		// Specify the action.
		CheckBoxPreference p = (CheckBoxPreference)this.findPreference("allDevicesPref");
		if(p != null)
		{
			IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		    
			p.setTitle(this.createSpanForSettingsText(p.getTitle()));
		    p.setChecked(app.getClientSettings().showAllDevices());
			
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
				    // The setting is saved at once, and returning true lets the checkbox keep its
				    // new state.
				    boolean isChecked = (Boolean)newValue;
				    
					IAirCruzerApplication app = (IAirCruzerApplication)SettingsDebugActivity.this.getApplication();
				    app.getClientSettings().setShowAllDevices(isChecked);
					
				    return true;
				}
	        });
		}
		else
		{
			Log.e("Air Cruzer","SettingsDebugActivity::updateAllDevices() - Can't find allDevicesPref");
		}		
	}
	
	@SuppressLint("NewApi")
	private void updateLogging()
	{
		// Specify the action.
		CheckBoxPreference p = (CheckBoxPreference)this.findPreference("loggingPref");
		if(p != null)
		{
			IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		    
			p.setTitle(this.createSpanForSettingsText(p.getTitle()));
		    p.setChecked(app.getClientSettings().isLogging());
			
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
				    boolean isChecked = (Boolean)newValue;
				    
					IAirCruzerApplication app = (IAirCruzerApplication)SettingsDebugActivity.this.getApplication();
				    app.getClientSettings().setLogging(isChecked);
				    
					// Must run after setLogging, because updateExtraLogging reads isLogging() to
					// enable or grey out its checkbox.
					SettingsDebugActivity.this.updateExtraLogging();
					
				    return true;
				}
	        });
		}
		else
		{
			Log.e("Air Cruzer","SettingsDebugActivity::updateLogging() - Can't find loggingPref");
		}		
	}	
	
	@SuppressLint("NewApi")
	private void updateExtraLogging()
	{
		// Specify the action.
		CheckBoxPreference p = (CheckBoxPreference)this.findPreference("extraLoggingPref");
		if(p != null)
		{
			IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		    
		    // Turning logging off disables the extra-logging box but leaves its stored value, so
		    // re-enabling logging shows the earlier choice.
		    if(app.getClientSettings().isLogging())
		    {
		    	p.setEnabled(true);
		    	p.setTitle(this.createSpanForSettingsText(p.getTitle()));
		    }
		    else
		    {
		    	p.setEnabled(false);
		    	p.setTitle(this.createGreySpanForSettingsText(p.getTitle()));
		    }
		    
		    // The checked state mirrors the stored value even while the box is disabled.
		    p.setChecked(app.getClientSettings().isExtraLogging());
			
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
				    boolean isChecked = (Boolean)newValue;
				    
					IAirCruzerApplication app = (IAirCruzerApplication)SettingsDebugActivity.this.getApplication();
				    app.getClientSettings().setExtraLogging(isChecked);
					
				    return true;
				}
	        });
		}
		else
		{
			Log.e("Air Cruzer","SettingsDebugActivity::updateExtraLogging() - Can't find extraLoggingPref");
		}		
	}	
}
