/*
 * Shows an about screen of read-only settings: device name, address, MAC, firmware, last error,
 * memory card details, app version and free internal storage, all written as bold white preference
 * text, plus links to EULA, legal, privacy, feedback and debug screens. Each resume ends in
 * resumeCore, either directly or through the connectivity helper. resumeCore fills every entry
 * from the application's current device, or, when there is no device or it has no settings,
 * removes the device and card groups and fills only the app-level entries. A tap sequence across
 * the storage, EULA and version entries, counted in _unlockCounter, turns on debug mode and
 * rebuilds the screen. The privacy link first probes the network on background threads, then
 * returns to the UI thread to open a web page or show a dialog.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.WindowManager;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.impl.WearableApplication;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as its own IConnectivityHandler, so the helper created in onCreate can call back into
 * disconnected and resumeCore.
 */
public class SettingsAboutActivity extends SherlockPreferenceActivity implements IConnectivityHandler
{
  /*
   * Data ----------------------------------------------------------------------------------------
   */

  private ConnectivityHelper _connectivity = null;
  /**
   * Progress through the debug unlock sequence, from 0 to 5; it is only advanced by taps on the
   * storage entry and by opening the EULA, and it is reset once debug mode is turned on.
   */
  private int                _unlockCounter= 0;

  /*
   * Public --------------------------------------------------------------------------------------
   */

  /*
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The XML preferences are loaded once here; later code finds entries by key and may remove
    // them from this loaded screen.
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings_about);

    ((IAirCruzerApplication) getApplication()).setCurrentActivity(this);

    // The helper is only built when a device is already known at creation time, so a null
    // _connectivity later means the screen runs in no-device mode for its whole life.
    IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
    if (ac.getCurrentDevice() != null)
      _connectivity= new ConnectivityHelper((IAirCruzerApplication) getApplication(), this, this);

    // Shows the up arrow, whose home item id is handled in onOptionsItemSelected as a back press.
    getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /*
   * ( non-Javadoc)
   * @see android.app.Activity#onStop()
   */
  @Override
  public void onStop()
  {
    ((IAirCruzerApplication) getApplication()).setCurrentActivity(null);
    System.gc();

    super.onStop();
  }

  /*
   * ( non-Javadoc)
   * @see android.app.Activity#onRestart()
   */
  @Override
  public void onRestart()
  {
    // The application's current activity is cleared in onStop, so it must be set again when the
    // activity comes back from the stopped state.
    super.onRestart();

    IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
    ac.setCurrentActivity(this);
  }

  @Override
  protected void onPause()
  {
    // Lets the helper pause its own work before the activity finishes pausing.
    if (_connectivity != null)
      _connectivity.onPause();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // With a helper, the refresh is handed to it, since it was given this activity as its handler;
    // without one, the no-device refresh runs at once with fromReconnect false.
    if (_connectivity != null)
      _connectivity.onResume();
    else
      resumeCore(false);
  }

  /*
   * (non-Javadoc)
   * @see com.ValtaLix.AirCruzer.ui.IConnectivityHandler#disconnected()
   */
  @Override
  public void disconnected()
  {
    // Do Nothing.
  }

  /*
   * (non-Javadoc)
   * @see com.ValtaLix.AirCruzer.ui.IConnectivityHandler#resumeCore(boolean)
   */
  @Override
  public void resumeCore(boolean fromReconnect)
  {
    // fromReconnect is not used here, so a reconnect and a plain resume refresh the screen the
    // same way.
    IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

    // Both the device and its settings must be present, because most update methods read values
    // through getDeviceSettings.
    if (ac.getCurrentDevice() != null && ac.getCurrentDevice().getDeviceSettings() != null)
    {
      updateDriveInfo();
      updateIPAddress();
      updateMACAddress();
      updateFirmwareInfo();
      updateLastError();
      updateAppVersion();
      updateAndroidFreeSpace();
      updateCardStatus();
      updateCardReadOnly();
      updateCardLabel();
      updateCardFree();
      updateCardUsed();
      updateCardTotal();
      updateCardFormat();
      updateCardSerial();
      updateEULA();
      updateLegal();
      updatePrivacy();
      updateFeedback();
      updateDebug();
    }
    else
    {
      // Removed groups stay removed until the screen is reloaded from its XML resource, which only
      // the debug unlock does.
      Preference pref= (Preference) findPreference("deviceGroup");
      if (pref != null)
        getPreferenceScreen().removePreference(pref);
      pref= (Preference) findPreference("cardGroup");
      if (pref != null)
        getPreferenceScreen().removePreference(pref);
      // These entries need only the application, not a device, so they are filled in both
      // branches.
      updateAppVersion();
      updateAndroidFreeSpace();
      updateEULA();
      updateLegal();
      updatePrivacy();
      updateFeedback();
      updateDebug();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retVal;

    // Only the action bar home item is handled here; every other item goes to the superclass and
    // its result is returned.
    switch (item.getItemId())
    {

      case android.R.id.home:
        onBackPressed();
        retVal= true;
        break;

      default:
        retVal= super.onOptionsItemSelected(item);
        break;
    }

    return retVal;
  }

  /**
   * Returns null for a null or empty source instead of an empty span, so a blank title or summary
   * stays blank.
   */
  private Spannable createSpanForSettingsText(CharSequence src)
  {
    Spannable spn= null;

    if (src != null && src.length() != 0)
    {
      spn= new SpannableString(src);
      // 0xFFFFFFFF is opaque white in ARGB; the colour and bold spans cover the whole text, and
      // INCLUSIVE_INCLUSIVE makes them extend to text inserted at either end.
      spn.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, spn.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      spn.setSpan(new StyleSpan(Typeface.BOLD), 0, spn.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    return spn;
  }

  /**
   * Sets the title to bold white and the summary to the current device's name, or the unknown
   * string when there is no device.
   */
  private void updateDriveInfo()
  {
    Preference pref= (Preference) findPreference("drivePref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      // The existing title text is read back and wrapped again on each refresh, so the XML title
      // stays the source of the words.
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null)
        summary= createSpanForSettingsText(dr.getName());
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateDriveInfo() - Can't find drivePref");
  }

  /**
   * Shows the side link client's IP, a no-address message when there is no client, or the unknown
   * string when there is no device.
   */
  private void updateIPAddress()
  {
    Preference pref= (Preference) findPreference("ipAddressPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null)
      {
        // Any exception while reading the settings or the client, including a null settings
        // object, is turned into the unknown string instead of ending the refresh.
        try
        {
          if (dr.getDeviceSettings().getSideLinkClient() != null)
            summary= createSpanForSettingsText(dr.getDeviceSettings().getSideLinkClient().getIP());
          else
            summary= createSpanForSettingsText(getString(R.string.settingsAboutNoIPAddress));
        }
        catch (Exception ex)
        {
          summary= createSpanForSettingsText(getString(R.string.unknown));
        }
      }
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateIPAddress() - Can't find ipAddressPref");
  }

  /**
   * The MAC is shown upper-cased with Locale.US so the device locale cannot change which letters
   * are produced.
   */
  private void updateMACAddress()
  {
    Preference pref= (Preference) findPreference("macAddressPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null)
        summary= createSpanForSettingsText(dr.getMAC().toUpperCase(Locale.US));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateMACAddress() - Can't find macAddressPref");
  }

  private void updateFirmwareInfo()
  {
    Preference pref= (Preference) findPreference("firmwarePref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      // Summary is "versionName (versionCode)" or, with a build model, "versionName (model
      // versionCode)"; for example name 2.1, model X and code 45 give "2.1 (X 45)".
      if (dr != null && dr.getDeviceSettings() != null)
      {
        if (dr.getDeviceSettings().getBuildModel() == null)
          summary= createSpanForSettingsText(dr.getDeviceSettings().getVersionName() + " (" + dr.getDeviceSettings().getVersionCode() + ")");
        else
          summary= createSpanForSettingsText(dr.getDeviceSettings().getVersionName() + " (" + dr.getDeviceSettings().getBuildModel() + " " + dr.getDeviceSettings().getVersionCode() + ")");
      }
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateFirmwareInfo() - Can't find firmwarePref");
  }

  private void updateLastError()
  {
    Preference pref= (Preference) findPreference("lastErrorPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();
      // The entry is only kept when a last error exists and has a description; its summary then
      // comes from summaryString rather than the description itself.
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getLastError() != null && dr.getDeviceSettings().getLastError().getDescription() != null)
        pref.setSummary(createSpanForSettingsText(dr.getDeviceSettings().getLastError().summaryString()));
      else
      {
        // Without an error the entry is removed from the device group rather than left blank.
        PreferenceGroup grp= (PreferenceGroup) findPreference("deviceGroup");
        if (grp != null)
          grp.removePreference(pref);
      }
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateLastError() - Can't find lastErrorPref");
  }

  /**
   * Besides showing the version, this decides whether the version entry can be tapped to finish
   * the debug unlock.
   */
  private void updateAppVersion()
  {
    Preference pref= (Preference) findPreference("appVerPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      // The version entry is tappable only with a root local directory, no current device and the
      // counter at 4 or 5; selectability is fixed at refresh time and is not re-evaluated after
      // each tap.
      if (ac.isRootLocalDirectory() && _unlockCounter >= 4 && _unlockCounter <= 5 && ac.getCurrentDevice() == null)
        pref.setSelectable(true);
      else
        pref.setSelectable(false);

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      Spannable summary= null;
      // In debug mode the summary gains a " Debug" suffix after "name (code)".
      if (ac.getClientSettings().isDebugMode())
        summary= createSpanForSettingsText(ac.getAppVersionName() + " (" + ac.getAppVersionCode() + ") Debug");
      else
        summary= createSpanForSettingsText(ac.getAppVersionName() + " (" + ac.getAppVersionCode() + ")");
      pref.setSummary(summary);

      // Set the listener on the pref and then decide what to do with it.
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {

        public boolean onPreferenceClick(Preference pref)
        {

          // Unlock debug mode once the tap sequence is complete
          IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
          // Debug mode is only turned on when the counter has reached 5; a tap at any other value
          // changes nothing.
          if (ac.isRootLocalDirectory() && _unlockCounter == 5)
          {
            // Turn on debug
            ac.getClientSettings().setDebugMode(true);
            _unlockCounter= 0;
            // Clearing and reloading the XML restores groups and entries removed earlier, and
            // resumeCore refills them so the debug group now stays visible.
            getPreferenceScreen().removeAll();
            addPreferencesFromResource(R.xml.settings_about);
            resumeCore(false);
          }
          else
            return false;

          return false;
        }
      });
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateAppVersion() - Can't find appVerPref");
  }

  /**
   * Reports the free bytes of the data directory to the app, returning 0 when the file system
   * query throws.
   */
  public static long getInternalAvailableSpace()
  {
    StatFs stat;
    long retVal= 0L;

    try
    {
      stat= new StatFs(Environment.getDataDirectory().getPath());
      stat.restat(Environment.getDataDirectory().getPath());
      // Both factors are cast to long before multiplying so large volumes do not overflow int; for
      // example 1,000,000 blocks of 4096 bytes gives 4,096,000,000, above Integer.MAX_VALUE.
      retVal= (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }
    catch (Exception ex)
    {
      Log.e("Air Cruzer", "SettingsAboutActivity::getInternalAvailableSpace() - Error getting internal free space.");
    }

    return retVal;
  }

  /**
   * Shows free internal storage and holds the first taps of the debug unlock sequence.
   */
  private void updateAndroidFreeSpace()
  {
    Preference pref= (Preference) findPreference("androidSpacePref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      // The storage entry is tappable at counter 0, to begin the sequence, and at 4, to take the
      // step after the EULA, in both cases only with a root local directory and no current device.
      if (ac.isRootLocalDirectory() && (_unlockCounter == 0 || _unlockCounter == 4) && ac.getCurrentDevice() == null)
        pref.setSelectable(true);
      else
        pref.setSelectable(false);

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      Spannable summary= null;
      // The size comes from getInternalAvailableSpace, so a failed query shows the formatted value
      // of 0.
      long freeSpace= getInternalAvailableSpace();
      summary= createSpanForSettingsText(WearableApplication.formatSize(freeSpace));
      pref.setSummary(summary);

      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference pref)
        {

          IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
          // Counter steps: taps at 0, 1 and 2 raise it to 3, opening the EULA at 3 moves it to 4,
          // a tap at 4 moves it to 5, and a tap at 3 or 5 resets it to 0.
          if (ac.isRootLocalDirectory())
          {
            if (_unlockCounter <= 2)
              _unlockCounter++;
            else if (_unlockCounter == 4)
              _unlockCounter= 5;
            else
              _unlockCounter= 0;
          }
          // Returns false so the click is reported as not handled.
          return false;
        }
      });

    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateAndroidFreeSpace() - Can't find androidSpacePref");
  }

  /**
   * Maps the card status codes 1 to 5 to string resources; any other value, including 0 or a
   * negative one, maps to the unknown status string.
   */
  private int resourceIdForStatus(int status)
  {
    int resource= 0;

    switch (status)
    {
      case 1:
        resource= R.string.settingsCardStatusUnsupported;
        break;
      case 2:
        resource= R.string.settingsCardStatusUnformatted;
        break;
      case 3:
        resource= R.string.settingsCardStatusMounted;
        break;
      case 4:
        resource= R.string.settingsCardStatusFSError;
        break;
      case 5:
        resource= R.string.settingsCardStatusError;
        break;
      default:
        resource= R.string.settingsCardStatusUnknown;
        break;
    }

    return resource;
  }

  private void updateCardStatus()
  {
    Preference pref= (Preference) findPreference("cardStatusPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      // Only the first card, index 0, is shown anywhere on this screen.
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(getString(resourceIdForStatus(dr.getDeviceSettings().getCard(0).getStatus())));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardStatus() - Can't find cardStatusPref");
  }


  /**
   * The read-only entry is kept only when card 0 reports a read-only flag; its summary is then the
   * yes or no string.
   */
  private void updateCardReadOnly()
  {
    Preference pref= (Preference) findPreference("readOnlyPref");
    if (pref != null)
    {
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      // Set the summary
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
      DeviceResult dr= ac.getCurrentDevice();

      // The checks run left to right and stop at the first true one, so the card is only read once
      // device, settings and card are all non-null.
      if (dr == null || dr.getDeviceSettings() == null || dr.getDeviceSettings().getCard(0) == null || !dr.getDeviceSettings().getCard(0).hasReadOnlyFlag())
      {
        PreferenceGroup grp= (PreferenceGroup) findPreference("cardGroup");
        if (grp != null)
          grp.removePreference(pref);
      }
      else
        pref.setSummary(createSpanForSettingsText((dr.getDeviceSettings().getCard(0).isReadOnly() ? getResources().getString(R.string.yes) : getResources().getString(R.string.no))));
    }
    else
      Log.e("Air Cruzer", "SetingsCardStatusActivity::updateStatus() - Can't find readOnlyPref");
  }

  /**
   * Shows card 0's label, or the unknown string when device, settings or card are missing.
   */
  private void updateCardLabel()
  {
    Preference pref= (Preference) findPreference("cardLabelPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(dr.getDeviceSettings().getCard(0).getLabel());
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardLabel() - Can't find cardLabelPref");
  }

  /**
   * Free, used and total card sizes are all formatted by WearableApplication.formatSize before
   * being styled.
   */
  private void updateCardFree()
  {
    Preference pref= (Preference) findPreference("cardFreePref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(WearableApplication.formatSize(dr.getDeviceSettings().getCard(0).getFree()));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardFree() - Can't find cardFreePref");
  }

  private void updateCardUsed()
  {
    Preference pref= (Preference) findPreference("cardUsedPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(WearableApplication.formatSize(dr.getDeviceSettings().getCard(0).getUsed()));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardUsed() - Can't find cardUsedPref");
  }

  private void updateCardTotal()
  {
    Preference pref= (Preference) findPreference("cardTotalPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(WearableApplication.formatSize(dr.getDeviceSettings().getCard(0).getTotal()));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardTotal() - Can't find cardTotalPref");
  }

  /**
   * The format text is built by the card itself with this activity as the context it is given.
   */
  private void updateCardFormat()
  {
    Preference pref= (Preference) findPreference("cardFormatPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();

      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(dr.getDeviceSettings().getCard(0).stringForFormat(this));
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardFormat() - Can't find cardFormatPref");
  }

  /**
   * Shows card 0's serial, or the unknown string when device, settings or card are missing.
   */
  private void updateCardSerial()
  {
    Preference pref= (Preference) findPreference("cardSerialPref");
    if (pref != null)
    {
      IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));
      DeviceResult dr= ac.getCurrentDevice();

      Spannable summary= null;
      if (dr != null && dr.getDeviceSettings() != null && dr.getDeviceSettings().getCard(0) != null)
        summary= createSpanForSettingsText(dr.getDeviceSettings().getCard(0).getSerial());
      else
        summary= createSpanForSettingsText(getString(R.string.unknown));
      pref.setSummary(summary);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateCardSerial() - Can't find cardSerialPref");
  }

  /**
   * Makes the EULA entry tappable; a tap opens the EULA screen and returns true as handled.
   */
  private void updateEULA()
  {
    Preference pref= (Preference) findPreference("eulaPref");
    if (pref != null)
    {
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {

        public boolean onPreferenceClick(Preference pref)
        {
          switchToEULA();
          return true;
        }
      });

      pref.setSelectable(true);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateEULA() - Can't find eulaPref");
  }

  /**
   * Besides opening the EULA screen, this takes the counter from 3 to 4, the middle step of the
   * debug unlock sequence.
   */
  private void switchToEULA()
  {
    Log.d("Air Cruzer", "SettingsAboutActivity::switchToEULA() - Switching to about EULA settings view.");

    Intent intent= new Intent();
    intent.setClass(this, SettingsAboutEULAActivity.class);
    startActivityForResult(intent, 0);

    // Returning from the EULA screen triggers onResume and so resumeCore, which then sees counter
    // 4 and makes the storage and version entries tappable.
    if (_unlockCounter == 3)
      _unlockCounter= 4;
  }

  /**
   * Makes the feedback entry tappable; a tap opens the feedback screen and returns true as
   * handled.
   */
  private void updateFeedback()
  {
    Preference pref= (Preference) findPreference("feedbackPref");

    if (pref != null)
    {
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {

        public boolean onPreferenceClick(Preference pref)
        {
          switchToFeedback();
          return true;
        }
      });

      pref.setSelectable(true);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateFeedback() - Can't find feedbackPref");

  }

  /**
   * The request code 0 is shared with the other launched screens, and no result handling is
   * defined in this class.
   */
  private void switchToFeedback()
  {
    Log.d("Air Cruzer", "SettingsAboutActivity::switchToFeedback() - Switching to about Feedback settings view.");

    Intent intent= new Intent();
    intent.setClass(this, SettingsFeedbackActivity.class);
    startActivityForResult(intent, 0);
  }

  /**
   * Makes the legal entry tappable; a tap opens the legal screen and returns true as handled.
   */
  private void updateLegal()
  {
    Preference pref= (Preference) findPreference("legalPref");

    if (pref != null)
    {
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {

        public boolean onPreferenceClick(Preference pref)
        {
          switchToLegal();
          return true;
        }
      });

      pref.setSelectable(true);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updateLegal() - Can't find legalPref");
  }

  /**
   * Depends on the client settings' debug flag: when on, the debug entry opens the debug screen;
   * when off, the whole debug group is removed.
   */
  public void updateDebug()
  {
    IAirCruzerApplication ac= (IAirCruzerApplication) getApplication();
    if (ac.getClientSettings().isDebugMode())
    {
      Preference pref= (Preference) findPreference("debugPref");
      if (pref != null)
      {
        pref.setTitle(createSpanForSettingsText(pref.getTitle()));

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

          public boolean onPreferenceClick(Preference pref)
          {
            switchToDebug();
            return true;
          }
        });
        pref.setSelectable(true);
      } else
        Log.e("Air Cruzer", "SettingsAboutActivity::updateDebug() - Can't find debugPref");
    }
    else
    {
      // Debug mode is off, so hide the debug group
      PreferenceCategory pref= (PreferenceCategory) findPreference("debugGroup");
      // Once removed, the group only comes back when the screen is reloaded, as the unlock step in
      // the version entry's listener does.
      if (pref != null)
      {
        getPreferenceScreen().removePreference(pref);
      }
    }
  }

  /**
   * Opens the debug settings screen with the same request code as the other launched screens.
   */
  private void switchToDebug()
  {
    Log.d("Air Cruzer", "SettingsAboutActivity::switchToDebug() - Switching to about Debug settings view.");

    Intent intent= new Intent();
    intent.setClass(this, SettingsDebugActivity.class);
    startActivityForResult(intent, 0);
  }

  /**
   * Opens the legal screen with the same request code as the other launched screens.
   */
  private void switchToLegal()
  {
    Log.d("Air Cruzer", "SettingsAboutActivity::switchToLegal() - Switching to about Legal settings view.");

    Intent intent= new Intent();
    intent.setClass(this, SettingsAboutLegalActivity.class);
    startActivityForResult(intent, 0);
  }

  /**
   * A tap on the privacy entry starts a network check with a one-second limit instead of opening
   * the page at once.
   */
  private void updatePrivacy()
  {
    Preference pref= (Preference) findPreference("privacyPref");

    if (pref != null)
    {
      pref.setTitle(createSpanForSettingsText(pref.getTitle()));

      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {

        public boolean onPreferenceClick(Preference pref)
        {
          showPrivacyIfHasNetwork(1 * 1000);/* wait 1 seconds max for network */
          return true;
        }
      });

      pref.setSelectable(true);
    }
    else
      Log.e("Air Cruzer", "SettingsAboutActivity::updatePrivacy() - Can't find privacyPref");
  }

  /**
   * Returns at once; the check runs on background threads, and the decision to open the privacy
   * page or show the no-internet dialog is always posted to the UI thread.
   */
  public void showPrivacyIfHasNetwork(final int waitTimeout)
  {

    Thread responseOrTimeoutChecker= new Thread()
    {
      // Volatile so the write from the request thread is seen by the polling loop in the outer
      // thread.
      private volatile boolean responded= false;

      @Override
      public void run()
      {

        Thread requestThread= new Thread()
        {
          @Override
          public void run()
          {
            // Any completed request counts as a reply, whatever its status code; only an exception
            // leaves responded false.
            HttpGet requestForTest= new HttpGet("http://m.google.com");
            DefaultHttpClient client= new DefaultHttpClient();

            try
            {
              client.execute(requestForTest);
              responded= true;
            }
            catch (Exception e) {}
            finally
            {
              // The connection manager is shut down whether the request succeeded or failed.
              client.getConnectionManager().shutdown();
            }
          }
        };
        requestThread.start();

        try
        {
          int waited= 0;

          // Polls every 100 ms until a reply or the limit; with 1000 ms the loop sleeps at most
          // about ten times.
          while (!responded && waited < waitTimeout)
          {
            sleep(100);/* check the response every 100ms */

            // waited only grows while no reply has arrived, so a reply during a sleep ends the
            // loop on the next check.
            if (!responded)
              waited+= 100;
          }
        }
        catch (InterruptedException e) {}
        finally
        {
          // Runs from finally so the UI is updated even if the sleep is interrupted; a request
          // that answers after the timeout is too late to change the result.
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              if (responded)
                switchToPrivacyInternal();
              else
                showMessageBox(android.R.drawable.ic_dialog_info, R.string.privacyNoInternetTitle, R.string.privacyNoInternetMessage);
            }
          });

        }
      }
    };
    responseOrTimeoutChecker.start();
  }

  /**
   * Opens the privacy policy address with ACTION_VIEW, letting the system choose the app that
   * shows it.
   */
  private void switchToPrivacyInternal()
  {
    Log.d("Air Cruzer", "SettingsAboutActivity::switchToPrivacy() - Switching to about Privacy settings view.");
    // *************************************
    // Launch Privacy URL
    // ************************************
    String sURL= "http://www.vendor.example/about/privacy-policy/";

    Intent i= new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(sURL));
    startActivity(i);
  }

  /**
   * Builds a one-button dialog from resource ids for icon, title and message.
   */
  private void showMessageBox(int icon, int header, int body)
  {
    AlertDialog ad= new AlertDialog.Builder(this).create();

    // Neither back nor a touch outside closes the dialog, so the OK button is the only way to
    // dismiss it.
    ad.setCancelable(false);
    ad.setCanceledOnTouchOutside(false);
    ad.setIcon(icon);
    ad.setTitle(getResources().getString(header));
    ad.setMessage(getResources().getString(body));
    ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });

    // The dialog may be shown after the network check finishes, when the activity window may no
    // longer be valid; BadTokenException is logged instead of crashing.
    try
    {
      ad.show();
    }
    catch (WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "SettingsAboutActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
    }
  }

}
