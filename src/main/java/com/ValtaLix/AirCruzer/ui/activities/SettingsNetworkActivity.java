/*
 * Shows and edits a connected device's network name (SSID) and Wi-Fi password on a preference
 * screen, and shows a notice that depends on the device's features. onCreate inflates the
 * preferences from XML, registers the activity with the application and builds a
 * ConnectivityHelper; onPause and onResume forward to that helper. resumeCore fetches the device's
 * ISettingsManager into _settings and then styles each preference and binds its listeners.
 * _settings is assigned only in resumeCore, so every update method and every listener bound here
 * depends on resumeCore having run first. Edits go straight to the settings manager, and alert
 * dialogs report values it rejects.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.WiFiSecuritySettings;

//=============================================================================
/**
 * Settings Activity class for Direct Link radio module.
 *
 */
//=============================================================================
public class SettingsNetworkActivity extends SherlockPreferenceActivity
                                     implements IConnectivityHandler
{
   /** Device settings.*/
   private ISettingsManager   _settings     = null;
   
   /** Class for handling connectivity to DX. */
   private ConnectivityHelper _connectivity = null;
//-----------------------------------------------------------------------------
// Public Methods
   //--------------------------------------------------------------------------
   /**
    * Called when the activity is first created.
    *
    * @param savedInstanceState    If the activity is being re-initialized 
    * after previously being shut down then this Bundle contains the data it most
    * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is 
    * null.
    */
   //--------------------------------------------------------------------------
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      // super.onCreate runs before addPreferencesFromResource so the preference framework is set
      // up before settings_network is inflated; the update methods below look up keys such as
      // "namePref", "passwordPref", "noticePref", "mainGroup" and "noticeHeaderPref" in that
      // resource and log an error for each one they cannot find.
      super.onCreate( savedInstanceState );
      addPreferencesFromResource( R.xml.settings_network );
      
      ((IAirCruzerApplication)getApplication())
         .setCurrentActivity( this );
      
      // Registers this activity as the application's current activity; onStop sets it back to null
      // and onRestart registers it again, so it is set only while the activity is started.
      final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
      app.setCurrentActivity( this );
      
      // The activity is passed twice, once as the activity and once as the IConnectivityHandler
      // whose disconnected and resumeCore methods this class implements; onPause and onResume
      // below forward to this helper.
      _connectivity = 
         new ConnectivityHelper( (IAirCruzerApplication)getApplication(), 
                                 this, this );
      
      // Shows the up arrow in the action bar; a tap arrives in onOptionsItemSelected as
      // android.R.id.home and is handled as Back.
      getSherlock().getActionBar()
                   .setDisplayHomeAsUpEnabled( true );
   }
   //--------------------------------------------------------------------------
   /**
    * Called when the activity is no longer visible.
    */
   //--------------------------------------------------------------------------
   @Override
   public void onStop()
   {
      ((IAirCruzerApplication)getApplication()).setCurrentActivity( null );
      
      // Requests a garbage collection from the VM after the application's current-activity
      // reference has been cleared, then lets the superclass finish stopping.
      System.gc();
      super.onStop();
   }
   //--------------------------------------------------------------------------
   /**
    * Called with the activity is re-initialized. This doesn't occur while a 
    * config change requiring activity destruction is taking place, but can
    * occur after an activity has finished and the activity stack is popped.
    */
   //--------------------------------------------------------------------------
   @Override
   public void onRestart()
   {
      // onCreate is not called again on a restart, so the registration cleared by onStop has to be
      // made again here.
      super.onRestart();
      
      final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
      app.setCurrentActivity( this );
   }
   //--------------------------------------------------------------------------
   /**
    * Pauses connectivity handling.
    */
   //--------------------------------------------------------------------------
   @Override
   protected void onPause()
   {
      // The helper is paused before super.onPause and resumed after super.onResume, so it is
      // active only between those two points of the lifecycle.
      if( _connectivity != null )
      {
         _connectivity.onPause();
      }
      
      super.onPause();
   }
   //--------------------------------------------------------------------------
   /**
    * Restore any transient state.
    */
   //--------------------------------------------------------------------------
   @Override
   protected void onResume()
   {
      super.onResume();
      if( _connectivity != null )
      {
         // Resuming the helper comes after the superclass resume, the mirror of the order used in
         // onPause.
         _connectivity.onResume();
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Stuff to do when device is disconnected.
    */
   //--------------------------------------------------------------------------
   public void disconnected()
   {
   }
   //--------------------------------------------------------------------------
   /**
    * Does work needed when the activity is resumed.
    */
   //--------------------------------------------------------------------------
   public void resumeCore( boolean fromReconnect )
   {
      // The settings are fetched again on each call, so a newly current device replaces the old
      // one's settings before any preference is refreshed; getCurrentDevice must return a device
      // here, since its result is dereferenced at once.
      final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
      _settings = app.getCurrentDevice()
                     .getDeviceSettings();

      // Each update method looks up its preference again and sets its listeners, and a setter
      // replaces the previous listener, so repeated resumeCore calls do not stack listeners.
      updateName();
      // Can remove passwordPref from the screen when the device features report security, and in
      // that case no password listener is bound.
      updateEncryptionPassword();
      updateNotice();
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
      // Defaults to false, but every path through the switch assigns it before the return.
      boolean retval = false;
      
      switch( item.getItemId() )
      {
         // The up arrow behaves exactly like the Back key; returning true stops further handling
         // of the item.
         case android.R.id.home:
         {
            onBackPressed();
            retval = true;
            break;
         }
         default:
         {
            // Any other item is left to the superclass, and its result is passed on unchanged.
            retval = super.onOptionsItemSelected( item );
         }
      }
      
      return retval;
   }
//-----------------------------------------------------------------------------
// Private Methods
   //-----------------------------------------------------------------------------
   /**
    * Create a span for the Settings Screen Summaries.
    * 
    * @param text    Text to convert
    * @return Span representing the summary.
    */
   //-----------------------------------------------------------------------------
   private Spannable createSpanForSettingsText( CharSequence text )
   {
      // Returns null when the text is null or empty, so callers then set a null title or summary.
      // For "Name" the span covers indices 0 to 4 in white bold; SPAN_INCLUSIVE_INCLUSIVE makes
      // text inserted at either end take the same style.
      Spannable span = null;
      if( (text != null) && (text.length() != 0) )
      {
         // A new SpannableString is built, so the caller's CharSequence itself is not restyled.
         span = new SpannableString( text );
         span.setSpan( new ForegroundColorSpan( Color.WHITE ),
                       0, 
                       span.length(), 
                       Spannable.SPAN_INCLUSIVE_INCLUSIVE );
         // Colour and bold are two separate spans over the same full range.
         span.setSpan( new StyleSpan( Typeface.BOLD ),
               0, 
               span.length(), 
               Spannable.SPAN_INCLUSIVE_INCLUSIVE );
      }
      
      return( span );
   }
   
   //-----------------------------------------------------------------------------
   /**
    * Create a span for the Settings Screen Summaries.
    * 
    * @param text    Text to convert
    * @return Span representing the summary.
    */
   //-----------------------------------------------------------------------------
   private Spannable createBlueSpanForSettingsText( CharSequence text )
   {
      // Works the same way as createSpanForSettingsText, but uses the colour rgb(29, 171, 252)
      // instead of white; updateNotice uses it for the notice summary.
      Spannable span = null;
      if( (text != null) && (text.length() != 0) )
      {
         span = new SpannableString( text );
         span.setSpan( new ForegroundColorSpan( Color.rgb( 29, 171, 252 ) ),
             0, 
             span.length(), 
             Spannable.SPAN_INCLUSIVE_INCLUSIVE );
         span.setSpan( new StyleSpan( Typeface.BOLD ),
               0, 
               span.length(), 
               Spannable.SPAN_INCLUSIVE_INCLUSIVE );
      }
      
      return( span );
   }
   
   //-----------------------------------------------------------------------------
   /**
    * Updates the current Name preference with the device name and binds the onclick
    * listeners.
    */
   //-----------------------------------------------------------------------------
   private void updateName()
   {
      // The lookup result is cast, so namePref must be an EditTextPreference in the XML; the
      // listeners below also rely on that type.
      final EditTextPreference pref = (EditTextPreference)findPreference( "namePref" );
      if( pref != null )
      {
         // The title is rebuilt from its current text each time, so restyling it on a later
         // resumeCore keeps the same text.
         pref.setTitle( createSpanForSettingsText( pref.getTitle() ) );
         // The summary is settingsSSIDSummary formatted with the SSID the settings manager
         // reports, not with the value stored for the preference.
         pref.setSummary( createSpanForSettingsText( getString( R.string.settingsSSIDSummary,
                           _settings.getSSID() ) ) );
         
         // When the preference is clicked, the dialog's edit field is filled with the device's
         // current SSID, so the dialog starts from the device value rather than the last saved
         // text.
         pref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
                                            {
                                               @Override
                                               public boolean onPreferenceClick( Preference preference )
                                               {
                                                  // Set the dialog default name to the current radio name
                                                  EditTextPreference namePref = (EditTextPreference)preference;
                                                  namePref.getEditText()
                                                          .setText( _settings.getSSID() );
                                                  
                                                  return( true );
                                               }
                                            } );
         
         // The return value decides whether the preference framework accepts the new value: false,
         // returned when setSSID refuses the name, leaves the stored preference unchanged.
         pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                                             {
                                                public boolean onPreferenceChange( Preference preference, Object newValue )
                                                {
                                                    // Update the radio name with the new name
                                                   boolean result = false;
                                                   // newValue is cast to String, which holds because an
                                                   // EditTextPreference reports its text as the new
                                                   // value.
                                                   String  ssid   = (String)newValue;
                                                   // setSSID both validates and applies the name; on
                                                   // refusal the user gets a non-cancelable alert whose
                                                   // only button just dismisses it, and the method
                                                   // returns false.
                                                   if( !_settings.setSSID( ssid ) )
                                                   {
                                                      // Inform the user of a bad SSID name
                                                      AlertDialog ad = new AlertDialog.Builder( SettingsNetworkActivity.this )
                                                         .create();
                                                      
                                                      ad.setCancelable( false );
                                                      ad.setIcon( android.R.drawable.ic_dialog_alert );
                                                      ad.setTitle( getResources().getString( R.string.settingsSSIDTitle ) );
                                                      ad.setMessage( getResources().getString( R.string.settingsErrorBadSsid ) );
                                                      ad.setButton( AlertDialog.BUTTON_POSITIVE, 
                                                                    getResources().getString( R.string.okay ),
                                                                    new DialogInterface.OnClickListener() 
                                                                    {
                                                                        public void onClick( DialogInterface dialog, int which ) 
                                                                        {
                                                                           dialog.dismiss();
                                                                        }
                                                                    } );
                                                      
                                                      // BadTokenException is thrown when the activity's
                                                      // window is no longer valid for a dialog, for
                                                      // example while it is finishing; it is logged so the
                                                      // change handler does not crash.
                                                      try
                                                      {
                                                         ad.show();
                                                      }
                                                      catch( WindowManager.BadTokenException ex )
                                                      {
                                                         Log.e( "Air Cruzer", 
                                                                "SettingsDirectLinkActivity::updateName() - Bad window handle showing dialog -->" + ex );
                                                      }
                                                   }
                                                   else
                                                   {
                                                      // If the SSID has changed, and the Security Setting is WFS_WPA or WFS_WPA2 then warn the user the Password has changed
                                                      if( _settings.hasSSIDChanged() && ((_settings.getSecurity()
                                                                                                   .getWiFiSecuritySettings() == WiFiSecuritySettings.WFS_WPA)
                                                                                         ||
                                                                                        (_settings.getSecurity()
                                                                                                  .getWiFiSecuritySettings() == WiFiSecuritySettings.WFS_WPA2)) )
                                                      {
                                                         // SSID has changed and WFS_WPA{2} is selected, warn the user
                                                         AlertDialog ad = new AlertDialog.Builder( SettingsNetworkActivity.this )
                                                            .create();
                                                         
                                                         // Non-cancelable, so OK is the only way to close it,
                                                         // and OK always leads on to the password prompt.
                                                         ad.setCancelable( false );
                                                         ad.setIcon( android.R.drawable.ic_dialog_alert );
                                                         ad.setTitle( getResources().getString( R.string.settingsSSIDTitle ) );
                                                         ad.setMessage( getResources().getString( R.string.settingsSSIDChangedWPAWarning ) );
                                                         ad.setButton( AlertDialog.BUTTON_POSITIVE, 
                                                                       getResources().getString( R.string.okay ),
                                                                       new DialogInterface.OnClickListener() 
                                                                       {
                                                                           public void onClick( DialogInterface dialog, int which ) 
                                                                           {
                                                                              dialog.dismiss();
                                                                              // Opens the same password prompt that the password
                                                                              // preference's own click opens, so the user can
                                                                              // enter a password for the renamed network right
                                                                              // away.
                                                                              Preference pref = findPreference( "passwordPref" );
                                                                              
                                                                              displayWifiPasswordBox( pref );
                                                                           }
                                                                 } );
                                                         
                                                         try
                                                         {
                                                            // show does not block, so the code after this call
                                                            // updates the summary and returns true while the
                                                            // warning is still on screen.
                                                            ad.show();
                                                         }
                                                         catch( WindowManager.BadTokenException ex )
                                                         {
                                                            Log.e( "Air Cruzer", 
                                                                   "SettingsDirectLinkActivity::updateName() - Bad window handle showing dialog -->" + ex );
                                                         }
                                                      }
                                                      
                                                      // The summary is rebuilt from getSSID after the
                                                      // change, so it shows whatever the settings manager
                                                      // now holds.
                                                      pref.setSummary( createSpanForSettingsText( getString( R.string.settingsSSIDSummary,
                                                                       _settings.getSSID() ) ) );
                                                      result = true;
                                                   }
                                                   
                                                   return( result );
                                                }
                                             } );
      }
      else
      {
         // With no namePref nothing is bound, and the SSID cannot be edited from this screen.
         Log.e( "Air Cruzer", 
                "SettingsDirectLinkActivity::updateName() - Can't find namePref" );
      }
   }
   
   //-----------------------------------------------------------------------------
   /**
    * Displays the Wi-Fi encryption password prompt
    */
   //-----------------------------------------------------------------------------
   private void displayWifiPasswordBox( Preference preference )
   {
      // The dialog content comes from wifi_password_alert, which must contain showPassword,
      // passwordField and savePassword, since the views found here are used without null checks.
      AlertDialog.Builder alert = new AlertDialog.Builder( SettingsNetworkActivity.this );
      View                wepPasswordLayout = (View)LayoutInflater.from( SettingsNetworkActivity.this )
                                                                  .inflate( R.layout.wifi_password_alert, null );
      final CheckBox      showPasswordBox   = (CheckBox)wepPasswordLayout.findViewById( R.id.showPassword );
      final EditText      input             = (EditText)wepPasswordLayout.findViewById( R.id.passwordField );
      CheckBox            savePasswordBox   = (CheckBox)wepPasswordLayout.findViewById( R.id.savePassword );
      
      // The save-password checkbox from the shared layout is hidden, so it is never offered in
      // this prompt.
      savePasswordBox.setVisibility( View.GONE );
      
      alert.setView( wepPasswordLayout ); 
      showPasswordBox.setText( R.string.showPassword );
      alert.setTitle( R.string.settingsEncryptionPassTitle );
      // The message ends with the current SSID in parentheses; an SSID of "Cruzer" gives the
      // message text followed by " (Cruzer)".
      alert.setMessage( getResources().getString( R.string.settingsEncryptionDialogMessageWPA ) + 
                        " (" + _settings.getSSID() + ")" );
      input.setHint( R.string.password );
      // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD masks the characters; the field
      // starts with the password currently stored in the security settings.
      input.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD |
                             InputType.TYPE_CLASS_TEXT );
      input.setText( _settings.getSecurity()
                              .getWiFiPassword() );
      
      // Ticking "show password" switches the field to plain text, and unticking restores the
      // masked type; input is final so the listener can reach it.
      showPasswordBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                                                  {
                                                     @Override
                                                     public void onCheckedChanged( CompoundButton checkbox, boolean isChecked )
                                                     {
                                                        if( isChecked )
                                                        {
                                                           input.setInputType( InputType.TYPE_CLASS_TEXT );
                                                        }
                                                        else
                                                        {
                                                           input.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                                                        InputType.TYPE_CLASS_TEXT );
                                                        }
                                                     }
                                                  } );
      
      // Save either applies a WPA2 password or turns security off, and in both cases it then
      // refreshes the password preference through updateEncryptionPassword.
      alert.setPositiveButton( R.string.save, new DialogInterface.OnClickListener() 
                               {
                                   public void onClick( DialogInterface dialog, int whichButton ) 
                                   {
                                      SecuritySettings security = _settings.getSecurity();
                                      String           password = input.getText()
                                                                       .toString();
                                      // An empty field means no encryption: "" goes to the else
                                      // branch, which sets WFS_None and clears the stored
                                      // password.
                                      if( (password != null) && !password.isEmpty() )
                                      {
                                         // The password is always applied as WFS_WPA2, whatever
                                         // type was set before; if the settings manager refuses
                                         // it, the rejection alert explains why.
                                         if( !security.setWiFiPassword( password, 
                                                                        WiFiSecuritySettings.WFS_WPA2 ) )
                                         {
                                            // Inform the user of a bad password
                                            AlertDialog ad = new AlertDialog.Builder( SettingsNetworkActivity.this )
                                               .create();
                                            
                                            ad.setCancelable( false );
                                            ad.setIcon( android.R.drawable.ic_dialog_alert );
                                            ad.setTitle( getResources().getString( R.string.settingsEncryptionBadPassTitle ) );
                                            ad.setMessage( getResources().getString( R.string.settingsErrorBadEncryptionPassWPA ) );
                                            ad.setButton( AlertDialog.BUTTON_POSITIVE, 
                                                          getResources().getString( R.string.okay ),
                                                          new DialogInterface.OnClickListener() 
                                                          {
                                                              public void onClick( DialogInterface dialog, int which ) 
                                                              {
                                                                 dialog.dismiss();
                                                              }
                                                          } );
                                            
                                            // Same window-token guard as in updateName, because
                                            // this alert is shown from inside another dialog's
                                            // button handler.
                                            try
                                            {
                                               ad.show();
                                            }
                                            catch( WindowManager.BadTokenException ex )
                                            {
                                               Log.e( "Air Cruzer", 
                                                      "SettingsDirectLinkActivity::displayWifiPasswordBox() - Bad window handle showing dialog -->" + ex );
                                            }
                                         }
                                         else
                                         {
                                            // Dismisses the prompt once the password has been
                                            // accepted.
                                            dialog.dismiss();
                                         }
                                      }
                                      else
                                      {
                                         // Sets the security type to WFS_None first and then
                                         // clears the stored password, so the settings afterwards
                                         // hold neither a type nor a password.
                                         security.setWiFiPassword( null, 
                                                                   WiFiSecuritySettings.WFS_None );
                                         security.clearWiFiPassword();
                                      }
                                      
                                      // Runs on every Save path, including a refused password, so
                                      // the summary switches between the Yes and No strings to
                                      // match the current security setting.
                                      updateEncryptionPassword();
                                   }
                               } );
      
      // Cancel only closes the dialog and leaves the security settings unchanged.
      alert.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() 
                               {
                                   public void onClick( DialogInterface dialog, int whichButton ) 
                                   {
                                      dialog.dismiss();
                                   }
                               } );
      
      // Built and shown in one step; if the window is no longer valid this show call is not
      // guarded the way the alerts are.
      alert.show();
   }
   
   //-----------------------------------------------------------------------------
   /**
    * Updates the current Encryption Password preference and binds the onclick
    * listeners.
    */
   //-----------------------------------------------------------------------------
   private void updateEncryptionPassword()
   {
      // Only the base Preference type is needed, because the click listener below opens its own
      // dialog.
      Preference pref = (Preference)findPreference( "passwordPref" );
      if( pref != null )
      {
         // If the features report security then remove the preference from the group
         if( _settings.getFeatures()
                      .hasSecurity() )
         {
            PreferenceGroup group = (PreferenceGroup)findPreference( "mainGroup" );
            if( group != null )
            {
               group.removePreference( pref );
               return;
            }
         }
         
         // The title is restyled only when the preference stays on screen.
         pref.setTitle( createSpanForSettingsText( pref.getTitle() ) );
         // WFS_None gives the settingsEncryptionPassSummaryNo summary; any other setting, such as
         // WPA or WPA2, gives settingsEncryptionPassSummaryYes.
         if( _settings.getSecurity()
                      .getWiFiSecuritySettings() == WiFiSecuritySettings.WFS_None )
         {
            pref.setSummary( createSpanForSettingsText( getString( R.string.settingsEncryptionPassSummaryNo ) ) );
         }
         else
         {
            pref.setSummary( createSpanForSettingsText( getString( R.string.settingsEncryptionPassSummaryYes ) ) );
         }
         
         // A click opens the custom password prompt, and returning true marks the click as
         // handled.
         pref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
                                            {
                                               @Override
                                               public boolean onPreferenceClick( Preference preference )
                                               {
                                                  displayWifiPasswordBox( preference );
                                                  
                                                  return( true );
                                               }
                                            } );
      }
      else
      {
         Log.e( "Air Cruzer", 
                "SettingsDirectLinkActivity::updateEncryptionPassword() - Can't find passwordPref" );
      }
   }
   
   //-----------------------------------------------------------------------------
   /**
    * Updates the current Notice preference.
    */
   //-----------------------------------------------------------------------------
   private void updateNotice()
   {
      // The notice content is taken from its summary in the XML.
      Preference pref = (Preference)findPreference( "noticePref" );
      if( pref != null )
      {
         // If the features report security then remove the notice
         if( _settings.getFeatures()
               .hasSecurity() )
         {
            // Remove the header of the NOTICE preference
            PreferenceGroup group = (PreferenceGroup)findPreference( "noticeHeaderPref" );
            // The header is removed from the screen's root, so noticeHeaderPref must be a direct
            // child of the preference screen for the removal to take effect.
            if( group != null )
            {
               getPreferenceScreen().removePreference( group );
            }
         }
         else
         {
            // The summary from the XML is recoloured blue and bold; an empty summary becomes null.
            pref.setSummary( createBlueSpanForSettingsText( pref.getSummary() ) );
            // Not selectable, so the notice is shown as read-only text and does not respond to
            // taps.
            pref.setSelectable( false );
         }
      }
      else
      {
         // Logged like the other missing keys, and the screen is otherwise left as inflated.
         Log.e( "Air Cruzer", 
                "SettingsDirectLinkActivity::updateNotice() - Can't find noticePref" );
      }
   }
}
