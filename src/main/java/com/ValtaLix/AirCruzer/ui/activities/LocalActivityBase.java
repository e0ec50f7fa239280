/*
 * Runs the flow that reaches a smart device and loads its settings before handing control to a
 * subclass, and also saves settings back to it. connectToAirCruzer either loads straight away from
 * an already connected device or scans for 5 seconds, picks a device (automatically or from a
 * list), and startConnection then joins the device's Wi-Fi network or uses Side Link, asking for a
 * password when none is stored or the stored one fails the check. loadSettings runs a SettingsTask
 * whose callbacks end in startConnectedTask, the hook subclasses override, or in an error box. The
 * flow keeps its state in fields (the cancel flag, pending task, last device list, timer and
 * progress dialogs), and cleanupAfterConnectedTask undoes a connection this activity made itself.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.actionbarsherlock.app.SherlockActivity;
import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.ISaveSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SaveSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LocalActivityBase.java
 *	
 * Base class for local activities that connect to a device to load and save its settings.
 *
 *************************************************************************/
public class LocalActivityBase extends SherlockActivity implements ISettingsTaskHandler, IConnectionNotificationHandler, IDeviceNotificationHandler, ISaveSettingsTaskHandler 
{
  /**
   * Pending settings load started by loadSettings, kept so onBackPressed can cancel it; it is
   * cleared again in settingsSuccessful and settingsFailed.
   */
  private SettingsTask _settingsTask = null;
  /**
   * Checked by loadSettings and processDeviceList, so a timer or connection callback that arrives
   * after the user left starts no further work.
   */
  private boolean _cancelled = false;                      // set when the user backs out of the activity
  /**
   * Set by both password prompts and cleared only in settingsSuccessful; settingsFailed reads it
   * to choose the bad-password box over the generic error box.
   */
  private boolean _justSetPassword = false;                // used to display the correct error message on a failed connection
  
  // connection progress dialogs
  private ProgressDialog _connectingBox = null;            // displayed when connecting to an AP
  /**
   * Dismissed by processDeviceList when the scan window ends, or by its own Cancel button.
   */
  private ProgressDialog _scanningBox = null;              // displayed when scanning for smart device APs
  /**
   * Volatile so that a list written by deviceListChanged on whatever thread delivers it is seen by
   * processDeviceList on the UI thread; each new list replaces the previous one.
   */
  private volatile SmartDeviceList _lastDeviceList = null; // last submitted device list (or null)
  /**
   * One-shot timer; it is cancelled and cleared by processDeviceList, onBackPressed or the
   * scanning box's Cancel button, whichever comes first.
   */
  private Timer _scanningTimer = null;                     // timer used to scan for devices to connect to
  /**
   * True when the device was already connected before this activity tried to connect;
   * cleanupAfterConnectedTask then leaves the device and the Wi-Fi network as they are.
   */
  protected boolean _wasAlreadyConnected = false;
  
  /**
   * Null whenever no transfer progress box is shown; showSaveDialog creates it, and hideSaveDialog
   * or the box's cancel listener clear it.
   */
  protected FileTransferDialog _uploadBox = null;

  /**
   * Returns the activity itself for callers that need a Context.
   */
  public Context getActivityContext()
  {
    return (this);
  }

  /**
   * Lets subclasses find out whether the user has backed out, so they can skip work that would
   * otherwise follow a late callback.
   */
  public boolean isCancelled() 
  {
    return(_cancelled);
  }

  /**
   * Tears down every stage that may be running before the activity closes. The flag is set first
   * so any callback still in flight finds it and does nothing.
   */
  @Override
  public void onBackPressed() 
  {
    // cleanup if necessary
    // cancel any pending settings task operation
    _cancelled = true;

    // The task reference is dropped whether or not it was running, so a later settings callback
    // cannot reach it through this field.
    if(_settingsTask != null)
      _settingsTask.cancel(true);
    _settingsTask = null;

    // The device list handler is removed only here, because connectToAirCruzer registers it
    // together with creating the timer.
    if(_scanningTimer != null)
    {
      _scanningTimer.cancel();
      _scanningTimer = null;
      ((IAirCruzerApplication) getApplication()).getConnectivityProxy().removeDeviceListHandler(this);
    }
    // Dropping the list means a timer callback that was already queued finds nothing to process.
    _lastDeviceList = null;

    // All three dialogs are hidden; each hide method does nothing if its dialog is not shown.
    hideSaveDialog();
    hideConnectingDialog();
    hideScanningDialog();
    super.onBackPressed();
  }
  
  /**
   * Stops connection status callbacks while the activity is not in the foreground; switchWifi is
   * what registers this handler.
   */
  @Override
  protected void onPause() 
  {
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

    // stop receiving network status updates from ConnectivityProxy
    ConnectivityProxy proxy = app.getConnectivityProxy();
    // The proxy is checked for null here, unlike the other call sites, so pausing never throws if
    // the proxy is missing.
    if(proxy != null)
      proxy.removeHandler(this); //remove connection handler
    
    super.onPause();  
  }  
  
  /**
   * When a device is already connected on return to the activity, its settings are loaded again
   * with a handler that does nothing, so no dialog or connected task follows from this load.
   */
  @Override
  protected void onResume() 
  {
    super.onResume();
    
    final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    if(app.getCurrentDevice() != null && app.getCurrentDevice().isConnected())
    {
      // Marks the connection as one this activity did not make, so cleanupAfterConnectedTask will
      // not disconnect it.
      _wasAlreadyConnected = true;
      SettingsTask task = new SettingsTask(app.getCurrentDevice().getAddress(), app.getCurrentDevice().getPort(), true, new ISettingsTaskHandler() 
      {
          public void settingsSuccessful(ISettingsManager settings)
          {
          }

          public void settingsFailed()
          {
          }
      });
      task.execute(app.getCurrentDevice().getHardwareManager());
    }
  }
  
  /*
   * protected void showMessageBox()
   */
  protected void showMessageBox(final int iconId, final int titleId, final int message, final DialogInterface.OnClickListener listener)
  {
    // Builds a non-cancelable alert with a single OK button. With a null listener OK only
    // dismisses the box; otherwise the caller's listener runs and must dismiss the dialog itself,
    // as doSettingsSavedSuccess does.
    AlertDialog ad = new AlertDialog.Builder(this).create();
    ad.setCancelable(false);
    ad.setCanceledOnTouchOutside(false);
    ad.setIcon(iconId);
    ad.setTitle(this.getResources().getString(titleId));
    ad.setMessage(this.getResources().getString(message));
    
    if(listener == null)
    {
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int which) 
        {
          dialog.dismiss();
        }
      });
    }
    else
    {
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);
    }
    // A BadTokenException means the activity's window is no longer valid; it is logged and no
    // dialog appears.
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalActivityBase::showMessageBox() - Bad window handle showing dialog -->" + ex);
    }
  }
  
  /*
   * protected void updateSaveDialog()
   */
  protected void updateSaveDialog(long bytesConfirmed)
  {
    // Does nothing unless showSaveDialog has created the progress box.
    if (_uploadBox != null) 
    {
      _uploadBox.updateFileProgress(bytesConfirmed);
    }
  }
  
  
  /**
   * Clears the keep-screen-on flag set by showSaveDialog before dismissing. An
   * IllegalArgumentException from a detached window is logged, and the field is cleared either
   * way.
   */
  protected void hideSaveDialog()
  {
    if (_uploadBox != null) 
    {
      try 
      {
        this.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        _uploadBox.dismiss();
      } 
      catch (IllegalArgumentException e) 
      {
        Log.e("Air Cruzer", "MainActivity::hideSaveBox() - Exception closing save progress box: " + e.toString());
      }
      _uploadBox = null;
    }
  }
  
  
  /*
   * protected void showSaveDialog()
   */
  @SuppressLint("NewApi")
  protected void showSaveDialog(int fileCount, long totalBytes)
  {
    // Only one progress box exists at a time, so a second call while it is shown is ignored, even
    // when it passes other counts.
    if (_uploadBox == null) 
    {

      _uploadBox = new FileTransferDialog(this, true, fileCount, totalBytes);
      _uploadBox.setCancelable(true);
      // Cancelling the box with the back key removes the keep-screen-on flag, calls the
      // cancelConnectedTask hook so a subclass can stop its transfer, and clears the field so the
      // next transfer builds a fresh box.
      _uploadBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
      {
        public void onCancel(DialogInterface dialog) 
        {
    	  getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
          cancelConnectedTask();
          _uploadBox = null;
        }
      });
      _uploadBox.setCanceledOnTouchOutside(false);
      try 
      {
        _uploadBox.show();
      } 
      catch (android.view.WindowManager.BadTokenException ex) 
      {
        Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex);
      } 
      catch (NullPointerException ex) 
      {
        Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Error setting dialog format -->" + ex);
      }

      // Keeps the screen on for the length of the transfer; the flag is added even if showing the
      // box failed, and hideSaveDialog or the cancel listener remove it.
      this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
  
  
  /*
   * protected void cancelConnectedTask()
   */
  protected void cancelConnectedTask()
  {
    // override to terminate task
  }
  
  /*
   * protected void startConnectedTask()
   */
  protected void startConnectedTask()
  {
    // override to start connected task
    hideConnectingDialog();
  }
  
  
  /*
   * protected void cleanupAfterConnectedTask()
   */
  protected void cleanupAfterConnectedTask()
  {
	// Undoes only a connection this activity made: it forgets the current device, stops connection
	// status callbacks and returns Wi-Fi to its earlier network. A device that was connected
	// beforehand stays connected.
	if(!_wasAlreadyConnected)
	{
      IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
      app.setCurrentDevice(null);
      app.getConnectivityProxy().removeHandler(this);
      app.getConnectivityProxy().revertWifi();
	}
  }
  
  /*
   * protected void connectToAirCruzer()
   */
  protected void connectToAirCruzer()
  {
    // scan for device to connect to
    
    final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    // Entry point of the connection flow. A device that is already connected skips scanning and
    // has its settings loaded at once.
    if(app.getCurrentDevice() != null && app.getCurrentDevice().isConnected())
    {
      _wasAlreadyConnected = true;
      loadSettings();
    }
    else
    {
      _wasAlreadyConnected = false;

      // The scanning box is shown before the timer exists, but its Cancel button cannot be handled
      // until this method has returned on the UI thread, by which time the timer is set.
      showScanningDialog();

      // enable wifi if it's not already enabled
      if(!app.getConnectivityProxy().isWifiEnabled())
        app.getConnectivityProxy().enableWifi();

      // start connection manager scanning for devices
      app.getConnectivityProxy().addDeviceListHandler(this);  // add handler to report device list changes

      // scan for 5 seconds
      _scanningTimer = new Timer();
      // After 5000 ms the scan ends: the handler is removed so no newer list arrives, and
      // processDeviceList uses whatever list was last received. Lists delivered after that point
      // are ignored.
      _scanningTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          // Timer tasks run on the timer's own thread, and dialogs and activity state must be
          // touched on the UI thread, so the work is posted there.
          runOnUiThread(new Runnable()
          {
          public void run()
          {
              IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
              app.getConnectivityProxy().removeDeviceListHandler(LocalActivityBase.this);
              processDeviceList();
          }
        });
        }
      }, 5000);
    }
  }

  
  /*
   * private void selectAPForUpload()
   */
  private void selectAPForUpload(final List<DeviceResult> devices)
  {
    // Lets the user choose one of several devices. Names are added in the same order as the
    // devices, so the tapped index n maps straight back to devices.get(n).
    AlertDialog.Builder apSelectBox = new AlertDialog.Builder(this);

    ArrayList<String> items = new ArrayList<String>();
    for(DeviceResult rx : devices)
      items.add(rx.getName());
                   
    String[] aps = new String[items.size()];
    // Because the array passed in has the exact size, toArray fills and returns that same array.
    String []aps1 = items.toArray(aps);

    // Item 0 starts checked, but nothing happens until the user taps an item; the tap dismisses
    // the list, stores the device as current and starts connecting to it.
    apSelectBox.setSingleChoiceItems(aps1, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface d, int n)
            {
              d.dismiss();
              IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
              DeviceResult item = devices.get(n);
              app.setCurrentDevice(item);
                
              startConnection();
            }
        }
    );

    // cancel button
    apSelectBox.setNegativeButton(R.string.cancel, null);
    apSelectBox.setTitle(R.string.selectUploadAPTitle);
    // Not cancelable, so the back key does not close the list; the user must pick a device or
    // press Cancel.
    apSelectBox.setCancelable(false);

    apSelectBox.show();
  }


  /**
   * private void startConnection()
   */
  private void startConnection()
  {
    // A null current device, left by an earlier cancel or disconnect, ends the attempt through
    // cleanup instead of connecting.
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    if(app.getCurrentDevice() == null)
    {
      // previous connection or cancellation prevents the connection process
      cleanupAfterConnectedTask();
    }
    else
    {
      // connect to selected device and start loading settings
      app.getCurrentDevice().connect(false);

      // When connect(false) did not connect and Side Link is not supported, the phone has to join
      // the device's own Wi-Fi network; otherwise settings load over the existing link once the
      // Side Link password has been checked.
      if(!app.getCurrentDevice().isConnected() && !app.getCurrentDevice().isSideLinkSupported())
      {
        String ssid = app.getCurrentDevice().getName();
        if(app.getCurrentDevice().isSecure())
        {
          // secured, use the cached password or ask for it
          String mac = app.getCurrentDevice().getMAC();
          // Wi-Fi passwords are cached per device MAC address, so a device whose name changed
          // still finds its password.
          String password = app.getClientSettings().getWifiPassword(mac);
          if(password == null)
          {
            // no cached password, prompt user for it
            getPasswordForAP(ssid);
          }
          else
          {
            // switch to client wifi using saved password
            switchWifi(ssid, password);
          }
        }
        else
        {
          // not secured
          switchWifi(ssid, null);
        }
      }
      else
      {
        // show password prompt if needed
        if(app.getCurrentDevice().getDeviceSettings() != null)
        {
          // The password check applies only when the device already has settings loaded, reports
          // security support and says that its security may require a password.
          String ssid = app.getCurrentDevice().getName();
          SecuritySettings security = app.getCurrentDevice().getDeviceSettings().getSecurity();
          DeviceFeatures features = app.getCurrentDevice().getDeviceSettings().getFeatures();
          if(features.hasSecurity() && security.securityMayRequirePassword())
          {
            // With no stored owner password for this name and MAC, the user is asked for one, and
            // loading waits for that prompt.
            if(!security.hasSecurityForAirStash(ssid, app.getCurrentDevice().getMAC(), "owner"))
            {
              // no stored password, need to enter password to connect to this device in Side Link mode
              getPasswordForSideLink(ssid);
              return;
            }

            String mac = app.getCurrentDevice().getMAC();
            String hash = app.getCurrentDevice().getDeviceSettings().getSecurity().getAuthHash();
            // The device's auth hash is compared with one generated from the stored password; a
            // null or empty device hash skips the comparison, so the stored password is used as it
            // is.
            String myHash = SecuritySettings.generateAuthHash("owner", ssid, 
                                                              app.getCurrentDevice().getDeviceSettings().getSecurity().securityPasswordForAirStash(ssid, mac, "owner"), true);
            if(hash != null && hash.length() > 0 && !hash.equals(myHash))
            {
              // stored password doesn't match, need to enter password again
              getPasswordForSideLink(ssid);
              return;
            }
          }
        }

        // The connecting box stays up until settings arrive, when the base startConnectedTask
        // hides it, or until settingsFailed hides it.
        showConnectingDialog();
        loadSettings();
      }
    }
  }


  /*
   * private void getPasswordForSideLink()
   */
  private void getPasswordForSideLink(final String ssid)
  {
    // Asks for the Side Link password. A value that fails validateWPAPassword leads to an error
    // box that reopens this prompt; a valid value whose hash differs from the device's reopens the
    // prompt at once; a match is stored and the settings are loaded.
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    LayoutInflater inflater = LayoutInflater.from(this);
    View wepPasswordLayout = inflater.inflate(R.layout.wifi_password_alert, null);

    final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.showPassword);
    final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.savePassword);
    final EditText input = (EditText) wepPasswordLayout.findViewById(R.id.passwordField);

    alert.setView(wepPasswordLayout);
    showPasswordBox.setText(R.string.showPassword);
    // The remember box starts checked, so the password is kept unless the user unchecks it.
    rememberPasswordBox.setChecked(true);

    alert.setTitle(R.string.settingsEncryptionPassTitle);
    alert.setMessage(getResources().getString(R.string.settingsEncryptionDialogMessageSideLink) + " (" + ssid + ")");
    input.setHint(R.string.password);
    // The password variation masks the typed characters while no-suggestions keeps the keyboard
    // from offering guesses.
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    // show or hide the password depending on the state of the showPassword checkbox
    showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) 
        {
          // Toggling swaps only the text variation between visible and masked, keeping the class
          // and the no-suggestions flag.
          if(isChecked)
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          else
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    });

    alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        dialog.dismiss();

        String value = input.getText().toString();
        if(SecuritySettings.validateWPAPassword(value))
        {
          IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
          String mac = app.getCurrentDevice().getMAC();
          String currentSsid = app.getCurrentDevice().getName();
          String hash = app.getCurrentDevice().getDeviceSettings().getSecurity().getAuthHash();
          // The hash is rebuilt from the typed value the same way startConnection builds it from
          // the stored one, so both checks agree on what a match is.
          String myHash = SecuritySettings.generateAuthHash("owner", currentSsid, value, true);
          if(hash == null || hash.length() <= 0 || hash.equals(myHash))
          {
            // store the password locally
            app.getCurrentDevice().getDeviceSettings().getSecurity().setSecurityForAirStash(currentSsid, mac, "owner", value, !rememberPasswordBox.isChecked());
            // Marks the attempt so that a failed load shows the bad-password box instead of the
            // generic error.
            _justSetPassword = true;

            // connect to the device and load its settings
            showConnectingDialog();
            loadSettings();
          }
          else
          {
            // password doesn't match, ask for it again
            getPasswordForSideLink(currentSsid);
          }
        }
        else
        {
          // The box reuses the ssid given to this prompt, not the current device's name.
          showBadSideLinkPassword(ssid);
        }
      }
    });
    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          // Cancelling gives up the connection attempt entirely through the shared cleanup.
          cleanupAfterConnectedTask();
          dialog.dismiss();
        }
    });

    // show the dialog
    alert.show();
  }


  /*
   * private void showBadSideLinkPassword()
   */
  private void showBadSideLinkPassword(final String ssid)
  {
    // Tells the user the Side Link password was rejected; OK reopens the Side Link prompt for the
    // same name.
    AlertDialog ad = new AlertDialog.Builder(this).create();
    ad.setCancelable(false);
    ad.setIcon(android.R.drawable.ic_dialog_alert);
    ad.setTitle(getResources().getString(R.string.settingsEncryptionBadPassTitle));
    ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassSideLink));
    ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss();
        getPasswordForSideLink(ssid);
      }
    });
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalActivityBase::showBadSideLinkPassword() - Bad window handle showing dialog -->" + ex);
    }
  }


  /*
   * private void getPasswordForAP()
   */
  private void getPasswordForAP(final String ssid)
  {
    // Asks for the Wi-Fi password of the device's network. A value accepted by isValidPassword is
    // optionally cached by MAC and then used to join the network; anything else leads to
    // showBadPassword, which reopens this prompt.
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    LayoutInflater inflater = LayoutInflater.from(this);
    View wepPasswordLayout = inflater.inflate(R.layout.wifi_password_alert, null);

    final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.showPassword);
    final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.savePassword);
    final EditText input = (EditText) wepPasswordLayout.findViewById(R.id.passwordField);

    alert.setView(wepPasswordLayout);
    showPasswordBox.setText(R.string.showPassword);
    rememberPasswordBox.setChecked(true);

    alert.setTitle(R.string.settingsEncryptionPassTitle);
    alert.setMessage(getResources().getString(R.string.settingsEncryptionDialogMessageWPA) + " (" + ssid + ")");
    input.setHint(R.string.password);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    // show or hide the password depending on the state of the showPassword checkbox
    showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) 
        {
          if(isChecked)
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          else
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    });

    alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        dialog.dismiss();

        String value = input.getText().toString();
        if(isValidPassword(value))
        {
          // When the remember box is unchecked nothing is stored here, so the cache for this MAC
          // is left unchanged.
          if(rememberPasswordBox.isChecked())
          {
            // store the WiFi password
            IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
            String mac = app.getCurrentDevice().getMAC();
            app.getClientSettings().setWifiPassword(mac, value);
          }

          // Set before switching so that a failed connection is reported as a wrong password.
          _justSetPassword = true;
          switchWifi(ssid, value);
        }
        else
        {
          showBadPassword(ssid);
        }
      }
    });
    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          dialog.dismiss();
          // Cancelling gives up the connection attempt and restores the earlier Wi-Fi state
          // through cleanup.
          cleanupAfterConnectedTask();
        }
    });

    // show the dialog
    alert.show();
  }

  
  /*
   * private void loadSettings()
   */
  private void loadSettings()
  {
    // Needs a current device, since its address, port and hardware manager are read without a null
    // check. If the user has already backed out, the connecting box is hidden and the connection
    // undone instead of starting a load.
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

    // load settings from device
    if(_cancelled)
    {
      hideConnectingDialog();
      cleanupAfterConnectedTask();
    }
    else
    {
      // Results come back through settingsSuccessful or settingsFailed on this activity; the task
      // is kept in the field so onBackPressed can cancel it.
      _settingsTask = new SettingsTask(app.getCurrentDevice().getAddress(), app.getCurrentDevice().getPort(), true, this);
      _settingsTask.execute(app.getCurrentDevice().getHardwareManager());
    }
  }

  
  /*
   * public void settingsSuccessful()
   */
  public void settingsSuccessful(ISettingsManager settings)
  {
    // completed loading settings from device, start the connected task
    _settingsTask = null;
    // Resets the load state, tells the application that the current device has changed, and hands
    // over to the subclass. The base startConnectedTask is what hides the connecting box.
    _justSetPassword = false;
    
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    app.currentDeviceUpdated();
    
    startConnectedTask();
  }

  
  /*
   * public void settingsFailed()
   */
  public void settingsFailed()
  {
    // Reached from the settings task and from connectionStatusChanged when joining the network
    // fails. The connecting box is hidden first so the error box is not covered.
    hideConnectingDialog();
    _settingsTask = null;

    if(_justSetPassword)
    {
      showConnectionFailedBadPasswordBox();
    }
    else
    {
      // Unhandled error retrieving and parsing settings, display an error dialog the user can click on to exit
      showConnectionFailedBox();
    }
  }

  /**
   * Generic connection error; OK undoes the connection through cleanup.
   */
  private void showConnectionFailedBox()
  {
    AlertDialog ad = new AlertDialog.Builder(LocalActivityBase.this).create();
    ad.setCancelable(false);
    ad.setIcon(android.R.drawable.ic_dialog_alert);
    ad.setTitle(getResources().getString(R.string.connectionErrorTitle));
    ad.setMessage(getResources().getString(R.string.connectionErrorMessage));
    ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss();

        cleanupAfterConnectedTask();
      }
    });
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalStorageActivity::showConnectionFailedBox() - Bad window handle showing dialog -->" + ex);
    }
  }


  /**
   * Shown when a load fails right after the user typed a password. OK reopens the Wi-Fi password
   * prompt for the current device, or cleans up if there is no current device.
   */
  private void showConnectionFailedBadPasswordBox()
  {
    AlertDialog ad = new AlertDialog.Builder(LocalActivityBase.this).create();
    ad.setCancelable(false);
    ad.setIcon(android.R.drawable.ic_dialog_alert);
    ad.setTitle(getResources().getString(R.string.connectionErrorBadPasswordTitle));
    ad.setMessage(getResources().getString(R.string.connectionErrorBadPasswordMessage));
    ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss(); 

        // The current device is looked up through WearableApplication's static accessor rather
        // than the activity's application object.
        final IWearableApplication app = WearableApplication.getApplication();
        if(app.getCurrentDevice() != null)
        {
          final String ssid = app.getCurrentDevice().getName();
          getPasswordForAP(ssid);
        }
        else
        {
          cleanupAfterConnectedTask();
        }
      }
    });
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalStorageActivity::showConnectionFailedBadPasswordBox() - Bad window handle showing dialog -->" + ex);
    }
  }


  /*
   * private void switchWifi()
   */
  private void switchWifi(final String ssid, final String password)
  {
    // The handler is registered before selecting and connecting, so the connectionStatusChanged
    // callback for this attempt has a receiver. A null password is passed for an open network.
    showConnectingDialog();
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    app.getConnectivityProxy().addHandler(this);
    app.getConnectivityProxy().selectNetwork(ssid, password);
    app.getConnectivityProxy().connect(true);
    app.resetFileData();
  }


  /*
   * private void showBadPassword()
   */
  private void showBadPassword(final String ssid)
  {
    // Tells the user the Wi-Fi password was rejected; OK reopens the Wi-Fi prompt for the same
    // name.
    AlertDialog ad = new AlertDialog.Builder(this).create();
    ad.setCancelable(false);
    ad.setIcon(android.R.drawable.ic_dialog_alert);
    ad.setTitle(getResources().getString(R.string.settingsEncryptionBadPassTitle));
    ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWPA));
    ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss(); 
        getPasswordForAP(ssid);
      }
    });
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalStorageActivity::showBadWEPPassword() - Bad window handle showing dialog -->" + ex);
    }
  }


  /*
   * private boolean isValidPassword()
   */
  private boolean isValidPassword(String pass)
  {
    // Accepts 8 to 63 characters inclusive, the WPA passphrase length range: a value of 8
    // characters passes, 7 or 64 characters fail, and null fails.
    boolean ret = false;
    
    if(pass != null)
    {
      int length = pass.length();
      if( length >= 8 && length <= 63)
        ret = true;
    }
    
    return(ret);
  }

  
  /*
   * private void cancelConnection()
   */
  private void cancelConnection()
  {
    // Run from the connecting box's Cancel button; it stops the network attempt, stops connection
    // callbacks and forgets the current device.
    hideConnectingDialog();

    // stop trying to connect
    IWearableApplication app = WearableApplication.getApplication();
    app.getConnectivityProxy().disableCurrentDeviceNetwork();
    app.getConnectivityProxy().removeHandler(this);
    app.setCurrentDevice(null);
  }


  /*
   * private void showConnectingDialog()
   */
  private void showConnectingDialog()
  {
    // Only one connecting box exists at a time; a second call while it is shown is ignored.
    if (_connectingBox == null) 
    {
      _connectingBox = new ProgressDialog(this);
      _connectingBox.setTitle(R.string.pleaseWait);
      _connectingBox.setMessage(getResources().getString(R.string.connecting));
      // Neither the back key nor an outside touch closes it, so its Cancel button is the only way
      // out for the user.
      _connectingBox.setCancelable(false);
      _connectingBox.setCanceledOnTouchOutside(false);
      
      _connectingBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), 
                                      new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int button) 
        {
          dialog.dismiss();
          cancelConnection();
          // Cleared so that a later showConnectingDialog builds a new box instead of finding this
          // dismissed one.
          _connectingBox = null;
        }
      });
      try 
      {
        _connectingBox.show();
      }
      catch (android.view.WindowManager.BadTokenException ex) 
      {
        Log.e("Air Cruzer", "LocalStorageActivity::showConnectingDialog() - Bad window handle to show dialog -->" + ex.getMessage());
      }
    }
  }


  /*
   * private void hideConnectingDialog()
   */
  private void hideConnectingDialog()
  {
    // Does nothing when no box is shown. An IllegalArgumentException from a detached window is
    // logged and the field is cleared anyway.
    if (_connectingBox != null) 
    {
      try 
      {
        _connectingBox.dismiss();
      } 
      catch (IllegalArgumentException e) 
      {
        Log.e("Air Cruzer", "LocalStorageActivity::hideConnectingDialog() - Exception closing connecting progress box: " + e.toString());
      }
      _connectingBox = null;
    }
  }


  /*
   * private void showScanningDialog()
   */
  private void showScanningDialog()
  {
    // Only one scanning box exists at a time. Its Cancel button stops list updates and cancels the
    // timer, so processDeviceList never runs for this scan.
    if (_scanningBox == null) 
    {
      _scanningBox = new ProgressDialog(this);
      _scanningBox.setTitle(R.string.pleaseWait);
      _scanningBox.setMessage(getResources().getString(R.string.scanning));
      _scanningBox.setCancelable(false);
      _scanningBox.setCanceledOnTouchOutside(false);
      
      _scanningBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), 
                                      new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int button) 
        {
          dialog.dismiss();
          IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
          app.getConnectivityProxy().removeDeviceListHandler(LocalActivityBase.this);
          _scanningTimer.cancel();
          _scanningTimer = null;
          // Cleared so a later scan builds a new box.
          _scanningBox = null;
        }
      });
      try 
      {
        _scanningBox.show();
      }
      catch (android.view.WindowManager.BadTokenException ex) 
      {
        Log.e("Air Cruzer", "LocalStorageActivity::showScanningDialog() - Bad window handle to show dialog -->" + ex.getMessage());
      }
    }
  }


  /*
   * private void hideScanningDialog()
   */
  private void hideScanningDialog()
  {
    // Safe to call when no box is shown, as onBackPressed and processDeviceList do.
    if (_scanningBox != null) 
    {
      try 
      {
        _scanningBox.dismiss();
      } 
      catch (IllegalArgumentException e) 
      {
        Log.e("Air Cruzer", "LocalStorageActivity::showScanningDialog() - Exception closing connecting progress box: " + e.toString());
      }
      _scanningBox = null;
    }
  }


  /*
   * public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout)
   * 
   * IConnectionNotificationHandler interface method, gets called when the wifi connection to AirCruzer changes.
   */
  public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout)
  {
    // Called by the connectivity proxy after switchWifi. On success it waits for DNS before
    // loading, so the device's address can resolve; on failure it reports the error and turns the
    // device network off.
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

    if(isConnectedToDevice)
    {
      // connected to AirCruzer wifi AP, wait for DNS entry to get populated and start loading settings
      app.getConnectivityProxy().waitForDNS();
      loadSettings();
    }
    else
    {
      // connection error connecting to AirCruzer wifi AP, report the failure
      settingsFailed();        
      app.getConnectivityProxy().disableCurrentDeviceNetwork();
    }
  }
  
  
  /*
   * public void deviceListChanged(SmartDeviceList list)
   * 
   * IDeviceNotificationHandler interface method, provides the connect manager with the latest list of smart devices.
   */
  public void deviceListChanged(SmartDeviceList list)
  {
    // Only the latest list is kept; processDeviceList reads it once the 5-second scan window ends.
    _lastDeviceList = list;
  }
  
  
  /*
   * private void processDeviceList()
   * 
   * If a single smart device is found, that device is used. If multiple devices are found, a dialog is shown for the user to choose
   * one of the devices. If no smart devices are found, an error dialog is displayed.
   */
  private void processDeviceList()
  {
    // Runs on the UI thread when the scan timer fires, and only acts when the user has not backed
    // out and at least one list has arrived.
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

    hideScanningDialog();
    // The timer has already fired at this point. It is cancelled so its thread ends, and the
    // reference is cleared.
    if(_scanningTimer != null)
      _scanningTimer.cancel();
    // The timer has already fired, so cancelling it only ends its thread, and the field is
    // cleared.
    _scanningTimer = null;

    if(_cancelled || _lastDeviceList == null)
    {
      // no smart device list was received or scanning was cancelled, nothing to do
    }
    else
    {
      final List<DeviceResult> items = _lastDeviceList.getDeviceResults(true, app);
      // A null or empty result shows a message and undoes any Wi-Fi change made for scanning;
      // exactly one device is used without asking; two or more open the chooser.
      if(items == null || items.size() == 0)
      {
        // display a message to the user saying no devices where found and clean up
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.noDeviceFoundTitle, R.string.noDeviceFoundMessage, null);
        cleanupAfterConnectedTask();
      }
      else
      if(items.size() == 1)
      {
        // only one smart device was found, no need to prompt the user which one to use
        DeviceResult item = items.get(0);
        app.setCurrentDevice(item);
        startConnection();
      }
      else
      {
        // more than one smart device was found, ask the user to choose one
        selectAPForUpload(items);
      }
    }
  }
  
  
  /*
   * protected void saveSettings()
   */
  protected void saveSettings()
  {
    // Needs a current device. Results come back through settingsSavedSuccessful or
    // settingsSavedFailed, which hand off to the UI thread.
    IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
    SaveSettingsTask task = new SaveSettingsTask(this);
    task.execute(app.getCurrentDevice().getHardwareManager());
  }
  
  
  /*
   * public void settingsSavedSuccessful(final boolean updateWiFi)
   */
  public void settingsSavedSuccessful(final boolean updateWiFi)
  {
    // runOnUiThread runs the code at once when already on the UI thread and posts it otherwise, so
    // the dialog is always built on the UI thread.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        doSettingsSavedSuccess(updateWiFi);
      }
    });
  }

  
  /*
   * private void doSettingsSavedSuccess(boolean updateWiFi)
   */
  private void doSettingsSavedSuccess(final boolean updateWiFi)
  {
    // The message depends on whether the Wi-Fi settings changed. After OK, a Wi-Fi change clears
    // the cached password for the device's MAC and turns the device network off, and then the
    // settings are read back through this activity, so success runs startConnectedTask again.
    showMessageBox(android.R.drawable.ic_dialog_info, R.string.settingsSave, (updateWiFi ? R.string.settingsSaveWiFiUpdate : R.string.settingsSaveComplete), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        
        if(updateWiFi)
        {
          // Forget the old wifi password for the old mac address, since it may have changed.
          // Shutdown the current wifi connection
          IClientSettingsManager clientSettings = app.getClientSettings();
          if(clientSettings != null)
          {
            ISettingsManager mgr = app.getCurrentDevice().getDeviceSettings();
            // A null MAC leaves the cache untouched.
            String mac = mgr.getMACAddress();
            if(mac != null)
              clientSettings.setWifiPassword(mac, null);
          }

          app.getConnectivityProxy().disableCurrentDeviceNetwork();
        }
        
        // read the settings back from the device
        if(app.getCurrentDevice() != null)
        {
          SettingsTask task = new SettingsTask(app.getCurrentDevice().getAddress(), app.getCurrentDevice().getPort(), true, LocalActivityBase.this);
          task.execute(app.getCurrentDevice().getHardwareManager());
        }
      }
    });
  }
  
  
  /*
   * public void settingsSavedFailed()
   */
  public void settingsSavedFailed()
  {
    // Posted to the UI thread for the same reason as settingsSavedSuccessful.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        doSettingsSavedFailed();
      }
    });
  }
  
  
  /*
   * private void doSettingsSavedFailed()
   */
  private void doSettingsSavedFailed()
  {
    // Offers Retry, which runs saveSettings again, and Cancel, which calls revert on the current
    // device's settings. Neither an outside touch nor the back key closes the box.
    AlertDialog ad = new AlertDialog.Builder(this).create();
    ad.setCancelable(false);
    ad.setCanceledOnTouchOutside(false);
    ad.setIcon(android.R.drawable.ic_dialog_alert);
    ad.setTitle(getResources().getString(R.string.settingsSave));
    ad.setMessage(getResources().getString(R.string.settingsSaveError));

    ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss(); 
        saveSettings();
      }
    });
    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
        dialog.dismiss(); 

        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        app.getCurrentDevice().getDeviceSettings().revert();
      }
    });
    try
    {
      ad.show();
    }
    catch(android.view.WindowManager.BadTokenException ex)
    {
      Log.e("Air Cruzer", "LocalActivityBase::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
    }
  }
  
}
