package com.ValtaLix.AirCruzer.ui.activities;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

//=============================================================================
/**
 * Activity for Android Settings quick start guide.
 * 
 */
//=============================================================================
public class SettingsQuickStartActivity extends SherlockActivity 
                                        implements IConnectivityHandler
{
   /**
    * Called when the activity is first created.
    * 
    * @param savedInstanceState If the activity is being re-initialized after
    *           previously being shut down then this Bundle contains the data it
    *           most recently supplied in onSaveInstanceState(Bundle). Note:
    *           Otherwise it is null.
    */
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.settings_quick_start );
      
      ( (IAirCruzerApplication)getApplication() ).setCurrentActivity( this );
      Log.d( "Air Cruzer",
             "SettingsQuickStartActivity::onCreate() - Initialized." );
      setTitle( R.string.settingsQuickStart );
      
      // The quick start guide is loaded from assets/<lang>/qsg.html. An empty language code falls
      // back to "en".
      String lang = Locale.getDefault()
                          .getLanguage();
      
      if( (lang == null) || (lang.length() == 0) )
      {
         lang = "en";
      }
      else
      {
         // Only the first two letters are kept, in lower case.
         lang = lang.substring( 0, 2 )
                    .toLowerCase( Locale.US );
         // Chinese uses language and country as the folder name, so variants get their own
         // guides: default locale zh_TW gives "zh_TW/qsg.html".
         if( lang.equals( "zh" ) )
         {
            String country = Locale.getDefault()
                                   .getCountry();
            if( (country != null) && (country.length() > 0) )
            {
               lang = lang + "_" + country;
            }
         }
      }
      
      getSherlock().getActionBar()
                   .setDisplayHomeAsUpEnabled( true );
      
      // Fall back to the English guide if no localized one exists
      String path = "file:///android_asset/" + lang + "/qsg.html";
      AssetManager assets = getResources().getAssets();
      
      try
      {
         // The asset is opened only to check that it exists, then closed at once.
         InputStream file = assets.open( lang + "/qsg.html" );
         file.close();
      }
      catch( IOException e )
      {
         // If no guide exists for the language, the English guide is used.
         path = "file:///android_asset/en/qsg.html";
      }
      
      getWebView().loadUrl( path );
   }
   
   /**
    * Called when the activity is no longer visible.
    */
   @Override
   public void onStop()
   {
      ( (IAirCruzerApplication)getApplication() ).setCurrentActivity( null );
      
      System.gc();
      super.onStop();
   }
   
   /**
    * Called with the activity is re-initialized. This doesn't occur while a
    * config change requiring activity destruction is taking place, but can
    * occur after an activity has finished and the activity stack is popped.
    */
   @Override
   public void onRestart()
   {
      super.onRestart();
      
      final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
      app.setCurrentActivity( this );
   }
   
   //--------------------------------------------------------------------------
   /**
    * Gets a reference to the WebView on the activity.
    * 
    * @return View
    */
   //--------------------------------------------------------------------------
   private WebView getWebView()
   {
      //-----------------------------------------------------------------------
      return( (WebView)this.findViewById( R.id.webView ) );
   }

   //--------------------------------------------------------------------------
   /**
    * Stuff to do when device is disconnected.
    */
   //--------------------------------------------------------------------------
   @Override
   public void disconnected()
   {
   }

   //--------------------------------------------------------------------------
   /**
    * Does any core work needed on resume. Nothing is needed here.
    */
   //--------------------------------------------------------------------------
   @Override
   public void resumeCore( boolean fromReconnect )
   {
      //-----------------------------------------------------------------------
      // Do nothing.
   }

   //--------------------------------------------------------------------------
   /**
    * Called when the user comes back to this app. Called after onCreate.
    */
   //--------------------------------------------------------------------------
   @Override
   protected void onResume()
   {
      super.onResume();
      // resumeCore does nothing here. It is called directly on resume, and no connectivity helper
      // is involved.
      resumeCore( false );
   }

   //-----------------------------------------------------------------------------
   /**
    * Handles menu item selections
    * 
    * @param item    The selected MenuItem
    * @return True if user selection was handled, false otherwise.
    */
   //-----------------------------------------------------------------------------
   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean retval = false;
      
      switch( item.getItemId() )
      {
         case android.R.id.home:
         {
            onBackPressed();
            retval = true;
            break;
         }
         default:
         {
            retval = super.onOptionsItemSelected( item );
         }
      }
      
      return retval;
   }
}
