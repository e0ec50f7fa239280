/*
 * Shows the splash layout, initialises the client and records any file handed to the app, taken
 * from a view intent's data URI or from a share intent's stream extra. A SplashThread is created
 * and started on every resume and told to close on every pause. switchToApp posts the switch to
 * StartActivity onto the UI thread and finishes the splash.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.SplashThread;
import com.actionbarsherlock.app.SherlockActivity;

public class SplashActivity extends SherlockActivity
{
    private SplashThread _thread = null;

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        // Client initialisation runs on every creation, before the incoming intent is examined.
        app.clientInit(2);

        Uri filePathToImport = getIntent().getData();
        // A data URI takes precedence; the share stream extra is checked only when there is none.
        if (filePathToImport != null)
        {
            app.setIntentFile(filePathToImport);
        }
        else
        {
            if (Intent.ACTION_SEND.equals(getIntent().getAction()))
            {
                // getExtras returns null for an intent without extras, so that is checked before
                // looking up the stream key.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(Intent.EXTRA_STREAM))
                {
                    Uri fileImportURI = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
                    app.setIntentFile(fileImportURI);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onStop()
    {
        System.gc();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onResume()
    {
        super.onResume();
        // A fresh thread is started on each resume because onPause flags the previous one to
        // close.
        _thread = new SplashThread(this);
        _thread.start();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onPause()
    {
        super.onPause();
        // Relies on onResume having run first; _thread is only assigned there.
        _thread.setCloseFlag();
    }

    /**
     * Can be called from a non-UI thread; starting the next activity and finishing run on the UI
     * thread.
     */
    public void switchToApp()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(getBaseContext(), StartActivity.class);
                startActivity(intent);
                // Finishing removes the splash, so pressing back from StartActivity does not
                // return here.
                finish();
            }
        });
    }
}
