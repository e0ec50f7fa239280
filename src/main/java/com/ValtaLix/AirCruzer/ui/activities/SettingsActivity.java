/*
 * Drives the device settings screen. It fills a preference tree from the application's current
 * device, its client settings and a ContactManager, and each entry is shown white and active or
 * greyed and disabled. onCreate starts a SettingsTask when a device is present. The first
 * successful result runs a full refresh through resumeCore; later results come from a battery poll
 * and redraw only the battery entry. Two self-rescheduling one-shot Timers drive the battery poll
 * and a four-frame charging animation, and both of them, like settingsSuccessful, only act while
 * _shouldCareAboutSettings is set, which is between resumeCore and onPause. Leaving with changed
 * device settings opens a save/cancel/revert dialog.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.WhitePreferenceCategory;
import com.ValtaLix.AirCruzer.ui.dialogs.DownloadDirectoryPickerDialog;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactBackupsLoadedHandler;
import com.lorberia.sdk.data.BatteryState;
import com.lorberia.sdk.data.NetworkResult;
import com.lorberia.sdk.data.SideLinkSecuritySettings;
import com.lorberia.sdk.data.WiFiSecuritySettings;
import com.lorberia.sdk.tasks.IPreferredNetworkTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.PreferredNetworkTask;
import com.lorberia.sdk.tasks.SettingsTask;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for managing and displaying the device settings.
 */
public class SettingsActivity extends SherlockPreferenceActivity
                                      implements IConnectivityHandler,
                                                 IPreferredNetworkTaskHandler,
                                                 ISettingsTaskHandler,
                                                 IContactBackupsLoadedHandler {
    /**
     * Fills the preference tree and registers this screen as the app's current activity before any
     * device work. Only with a current device does it build the ConnectivityHelper and set
     * _shouldCareAboutSettings. Without a device both stay unset, and onResume then falls back to
     * resumeCore(false), which draws the greyed, disconnected state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        app.setCurrentActivity(this);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

        // Created here so the contact entries in resumeCore have a manager to query. The contact
        // click handlers later clear this field, and resumeCore rebuilds it.
        _contacts = new ContactManager(this, getResources().getString(R.string.contactsFolderName));

        // Check to see if we need to show the special warning.

        if (app.getCurrentDevice() != null) {
            _connectivity = new ConnectivityHelper(app, this, this);
            _shouldCareAboutSettings = true;

            ISettingsManager mgr = app.getCurrentDevice().getDeviceSettings();
            // The warning appears only when every test passes: the device is connected over
            // SideLink, it supports security, Wi-Fi security is something other than WFS_None, and
            // SideLink security is SLS_None. A null manager, feature set or security object skips
            // the warning without error.
            if ((mgr != null) &&
                (app.getCurrentDevice() != null) &&
                (mgr.getFeatures() != null) &&
                (app.getCurrentDevice().isConnectedViaSideLink() == true) &&
                (mgr.getFeatures().hasSecurity() == true) &&
                (mgr.getSecurity() != null) &&
                (mgr.getSecurity().getWiFiSecuritySettings() != WiFiSecuritySettings.WFS_None) &&
                (mgr.getSecurity().getSideLinkSecuritySettings() == SideLinkSecuritySettings.SLS_None)) {
                showSecurityMessage();
            }

            // NOTE: Force the settings to be reloaded if they aren't already.
            boolean updateState = false;
            // updateState is true only when the device has no settings loaded yet; the periodic
            // battery poll in startBatteryTimer always passes false.
            if (app.getCurrentDevice().getDeviceSettings() == null) {
                updateState = true;
            }
            // This activity is passed as the task's ISettingsTaskHandler, so results come back
            // through settingsSuccessful or settingsFailed below.
            SettingsTask task = new SettingsTask(app.getCurrentDevice().getAddress(),
                                                 app.getCurrentDevice().getPort(),
                                                 updateState,
                                                 this);
            task.execute(app.getCurrentDevice().getHardwareManager());
        }
    }

    // Get the free memory of the device.
    public long freeMemoryInternal(){
        // Adds root and data free space, but when both report the same value it is counted once.
        // Examples: root 0 and data 500 gives 500; root 300 and data 500 gives 800; root 500 and
        // data 500 gives 500; data 0 returns root unchanged.
        long rootMem = freeMemoryRootInternal();
        long dataMem = freeMemoryDataInternal();

        if(dataMem != 0) {
            if(rootMem == 0) {
                rootMem = dataMem;
            } else {
                if(!(rootMem == dataMem)) {
                    rootMem += dataMem;
                }
            }
        }

        return rootMem;
    }

    // Returns the free space in the root (system) directory.
    @SuppressLint("NewApi")
    private long freeMemoryRootInternal() {
        // StatFs on the system root path; the result is available blocks times block size, in
        // bytes.
        File root = Environment.getRootDirectory();
        StatFs stat = new StatFs(root.getAbsolutePath());

        long avail;
        // The getAvailableBlocksLong() API is only available from Android 4.3 (API 18).
        if (Build.VERSION.SDK_INT >= 18) {
            avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            // Casting to long before multiplying keeps the product out of int range: 2,000,000
            // blocks of 4096 bytes is 8,192,000,000, well past the int limit of 2,147,483,647.
            avail = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        return avail;
    }

    // Returns the free space in the data partition.
    @SuppressLint("NewApi")
    private long freeMemoryDataInternal() {
        // Same calculation as freeMemoryRootInternal, applied to the data directory.
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getAbsolutePath());

        long avail;
        // The getAvailableBlocksLong() API is only available from Android 4.3 (API 18).
        if (Build.VERSION.SDK_INT >= 18) {
            avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            // Same long widening as in freeMemoryRootInternal.
            avail = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        return avail;
    }

    // Returns whether the device has an SDCard.
    public boolean hasSDCard() {
        String state = Environment.getExternalStorageState();
        // A card mounted read-only also counts, so a true result does not mean the card is
        // writable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Returns the free space on the SD card.
    @SuppressLint("NewApi")
    public long freeMemorySDCard() {
        // Measures the external storage directory; this method does not consult hasSDCard itself.
        File root = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(root.getAbsolutePath());

        long avail;
        // The getAvailableBlocksLong() API is only available from Android 4.3 (API 18).
        if (Build.VERSION.SDK_INT >= 18) {
            avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            // Same long widening as in freeMemoryRootInternal.
            avail = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        return avail;
    }

    /**
     * Clears the current-activity reference set in onCreate and onRestart, then requests a garbage
     * collection before the superclass stop.
     */
    @Override
    public void onStop() {
        // Remove this activity as the "current" activity.
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        app.setCurrentActivity(null);
        Runtime.getRuntime().gc();

        super.onStop();
    }

    /**
     * A restarted activity does not pass through onCreate again, so the current-activity reference
     * cleared in onStop is restored here.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Set that this is the current activity.
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        app.setCurrentActivity(this);
    }

    /**
     * The flag is cleared first so that any timer tick or settings result already queued for the
     * UI thread does nothing. Both Timers are then cancelled and nulled, so resumeCore starts
     * fresh ones.
     */
    @Override
    protected void onPause() {
        _shouldCareAboutSettings = false;

        if (_connectivity != null) {
            _connectivity.onPause();
        }

        if (_batteryTimer != null) {
            _batteryTimer.cancel();
            _batteryTimer = null;
        }

        if (_chargingTimer != null) {
            _chargingTimer.cancel();
            _chargingTimer = null;
        }

        super.onPause();
    }

    /**
     * With no device or no loaded settings the back press goes through normally. Otherwise the
     * current settings object is passed to the hardware manager before hasChanged is checked, so
     * that hand-off happens whether or not the dialog is shown.
     */
    @Override
    public void onBackPressed() {
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

        if ((app.getCurrentDevice() == null) ||
            (app.getCurrentDevice().getDeviceSettings() == null)) {
            super.onBackPressed();
        } else {
            final ISettingsManager settings = app.getCurrentDevice().getDeviceSettings();
            IHardwareManager hw = app.getCurrentDevice().getHardwareManager();
            hw.setDeviceSettings(settings);

            if (settings.hasChanged() == true) {
                // The dialog is not cancelable, so the back key cannot dismiss it; one of the
                // three buttons must be chosen.
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setCancelable(false);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(getResources().getString(R.string.settingsChangedTitle));
                ad.setMessage(getResources().getString(R.string.settingsChangedMessage));

                // Save only dismisses and finishes; the settings were already handed to the
                // hardware manager above.
                ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save),
                             new DialogInterface.OnClickListener(){
                                 public void onClick(DialogInterface dialog, int which) {
                                     dialog.dismiss();
                                     finish();
                                 }
                             });

                // Cancel only dismisses, keeping the user on this screen with the changes still in
                // place.
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Revert calls revert() on the same settings object passed to setDeviceSettings
                // above, then finishes.
                ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.revert),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                settings.revert();
                                finish();
                            }
                        });

                // show() can throw BadTokenException when the activity's window is no longer
                // valid; the error is logged instead of crashing.
                try {
                    ad.show();
                } catch (WindowManager.BadTokenException ex) {
                    Log.e("Air Cruzer", "SettingsActivity::onBackPressed() - Bad window handle showing dialog -->" + ex);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * When a ConnectivityHelper exists, its onResume handles the resume. Without one, meaning no
     * device at creation, resumeCore runs directly with reconnected set to false.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (_connectivity != null) {
            _connectivity.onResume();
        } else {
            // This usually means that no device is connected.
            resumeCore(false);
        }
    }

    /**
     * Required by IConnectivityHandler; this screen does nothing on disconnect.
     */
    @Override
    public void disconnected() {
    }

    /**
     * Rebuilds every entry from current state. It is called from onResume, from the first
     * settingsSuccessful, from contactBackupsLoaded, and as the IConnectivityHandler callback. The
     * flag is set before anything else so that the timers started at the end are allowed to act.
     */
    @Override
    public void resumeCore(boolean reconnected) {
        _shouldCareAboutSettings = true;

        // Recreates the manager after a contact click handler passed it to another activity and
        // cleared the field; updateContactBackup and updateContactRestore use it without a null
        // check.
        if (_contacts == null) {
            _contacts = new ContactManager(this, getResources().getString(R.string.contactsFolderName));
        }

        // Each update method looks up its own preference by key and logs when the key is missing,
        // so an entry removed earlier just skips its update.
        updateNetwork();
        updateSecurity();
        updateTimeout();
        updateBattery();
        updatePreferredNetworks();
        updateCopyUrl();
        updateContactBackup();
        updateContactRestore();
        updateDownloads();
        updateReset();
        updateAbout();
        updateQuickStart();
        updateWhatsNew();

        // Keep updating the battery.
        startBatteryTimer();
        // Starts the charging animation when the battery is charging, and otherwise stops any
        // running one.
        updateChargingTimer();
    }

    /**
     * Polls only when the device reports a battery state. The Timer fires once after 10000 ms and
     * launches a SettingsTask on the UI thread. The loop continues because settingsSuccessful
     * calls this method again when the result arrives. A failure reaches the empty settingsFailed,
     * so polling then stops until the next resumeCore.
     */
    private void startBatteryTimer() {
        final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

        if ((app.getCurrentDevice() != null) &&
            (app.getCurrentDevice().getDeviceSettings() != null) &&
            (app.getCurrentDevice().getDeviceSettings().getBattery().hasBatteryState() == true)) {
            // Cancelling the earlier Timer keeps at most one poll pending when both resumeCore and
            // settingsSuccessful restart it.
            if (_batteryTimer != null) {
                _batteryTimer.cancel();
            }
            _batteryTimer = new Timer();
            _batteryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the work is posted to the UI
                    // thread, where the flag check drops ticks that land after onPause.
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (_shouldCareAboutSettings) {
                                if (app.getCurrentDevice() != null) {
                                    try {
                                        // The state from before the request is saved so
                                        // settingsSuccessful can compare it with the fresh result
                                        // and redraw only on a change.
                                        _lastBatteryState = app.getCurrentDevice().getDeviceSettings().getBattery().getBatteryState();

                                        SettingsTask task = new SettingsTask(app.getCurrentDevice().getAddress(),
                                                                             app.getCurrentDevice().getPort(),
                                                                             false,
                                                                             SettingsActivity.this);
                                        task.execute(app.getCurrentDevice().getHardwareManager());
                                    } catch (Exception ex) {
                                        // If the exception stops the task from being launched, no
                                        // settingsSuccessful follows, and the poll is not
                                        // rescheduled.
                                        Log.e("Air Cruzer", "SettingsActivity::startBatteryTimer() - Exception updating battery timer --> " + ex.toString());
                                    }
                                }
                            }
                        }
                    });
                }
            }, 10000L);
        }
    }

    /**
     * The action bar's home item is handled exactly like the back key, so the unsaved-changes
     * dialog applies to it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * Runs the charging animation as a chain of one-shot Timers. Each tick advances _chargingState
     * 0, 1, 2, 3 and back to 0, redraws the battery entry, and schedules the next tick. The delay
     * is chosen from the state at scheduling time, so frame 3 stays 700 ms and frames 0 to 2 stay
     * 300 ms each, making one cycle 1600 ms.
     */
    private void updateChargingTimer() {
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

        if ((app.getCurrentDevice() != null) &&
            (app.getCurrentDevice().getDeviceSettings() != null) &&
            (app.getCurrentDevice().getDeviceSettings().getBattery().getBatteryState() == BatteryState.BS_Charging)) {
            // Pause longer on the last frame before restarting the animation.
            long delay = (_chargingState == 3) ? 700L : 300L;
            // Replacing any pending tick keeps a single chain alive when this runs from both a
            // tick and settingsSuccessful.
            if (_chargingTimer != null) {
                _chargingTimer.cancel();
                _chargingTimer = null;
            }

            _chargingTimer = new Timer();
            _chargingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The frame is advanced and redrawn on the UI thread, and only while the
                    // activity is not paused.
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (_shouldCareAboutSettings) {
                                _chargingState++;
                                // Wrapping at 4 keeps the value in 0..3. batteryStatusToResource
                                // maps 0 to 2 to frames and lets 3 fall through to its charging_3
                                // default.
                                if (_chargingState == 4) {
                                    _chargingState = 0;
                                }
                                // updateBattery draws the new frame first, then this call reads
                                // the battery state again to decide whether to continue.
                                updateBattery();
                                updateChargingTimer();
                            }
                        }
                    });
                }
            }, delay);
        } else {
            // When charging has ended, the next tick of a running chain lands here, cancels it and
            // resets the frame to 0. When no timer is running, _chargingState is left as it is.
            if (_chargingTimer != null) {
                _chargingTimer.cancel();
                _chargingTimer = null;
                _chargingState = 0;
            }
        }
    }

    /**
     * Returns null for null or empty input, so passing the result to setTitle or setSummary clears
     * that text. Otherwise the whole string is white and bold; the INCLUSIVE flags also cover text
     * later inserted at either end.
     */
    private Spannable createSpanForSettingsText(CharSequence text) {
        Spannable color = null;

        if ((text != null) &&
            (text.length() != 0)) {
            color = new SpannableString(text);
            color.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, color.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            color.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, color.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return color;
    }

    /**
     * Grey counterpart used for disconnected entries, with the same null rule.
     */
    private Spannable createGreySpanForSettingsText(CharSequence text) {
        Spannable color = null;

        if ((text != null) &&
            (text.length() != 0)) {
            color = new SpannableString(text);
            color.setSpan(new ForegroundColorSpan(android.graphics.Color.GRAY), 0, color.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            color.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, color.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return color;
    }

    /**
     * Connected: white title, a state icon and a summary chosen by BatteryState, except
     * BS_Unknown, which removes the entry. Disconnected: grey title and icon, disabled, with the
     * not-connected summary. The title is re-wrapped from its own current value on each call.
     */
    @SuppressLint("NewApi")
    private void updateBattery() {
        Preference pref = findPreference("batteryPref");

        if (pref != null) {
            IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            // Set the title.
            if ((app.getCurrentDevice() != null) &&
                (app.getCurrentDevice().getDeviceSettings() != null)) {
                pref.setTitle(createSpanForSettingsText(pref.getTitle()));

                // Preference.setIcon exists from Honeycomb (API 11), so older devices show no icon
                // here or in the other entries.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // NOTE: Scaling the image can run out of memory; fall back to the unscaled resource.
                    try {
                        // The icon is scaled to 70 by 35 pixels, and the cast expects a
                        // BitmapDrawable resource. If scaling runs out of memory, the unscaled
                        // resource id is used instead.
                        Drawable dr = getResources().getDrawable(batteryStatusToResource());
                        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 35, true));
                        pref.setIcon(d);
                    } catch (OutOfMemoryError e) {
                        pref.setIcon(batteryStatusToResource());
                    }
                }

                pref.setEnabled(true);
                pref.setSelectable(true);

                // Read again here instead of reusing _lastBatteryState, because settingsSuccessful
                // copies the fresh state into the device settings before calling this method.
                BatteryState state = app.getCurrentDevice().getDeviceSettings().getBattery().getBatteryState();
                if (state == BatteryState.BS_Unknown) {
                    // NOTE: Hide the battery option when the state is unknown.
                    WhitePreferenceCategory screen = (WhitePreferenceCategory)findPreference("mainGroup");
                    // The cast expects mainGroup to be a WhitePreferenceCategory. Once the entry
                    // is removed, findPreference no longer reaches it, so later calls take the log
                    // branch at the end.
                    screen.removePreference(pref);
                } else {
                    switch (state) {
                    case BS_Critical:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryCritical)));
                        break;
                    case BS_Low:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryLow)));
                        break;
                    case BS_Medium:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryMedium)));
                        break;
                    case BS_High:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryHigh)));
                        break;
                    case BS_Charging:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryCharging)));
                        break;
                    case BS_Charged:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.batteryCharged)));
                        break;
                    default:
                        // Passes an empty string, for which createSpanForSettingsText returns
                        // null, so the summary is cleared.
                        pref.setSummary(createSpanForSettingsText(""));
                        break;
                    }
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // NOTE: Scaling the image can run out of memory; fall back to the unscaled resource.
                    try {
                        // Same scaling and out-of-memory fallback as the connected icon, using the
                        // grey battery drawable.
                        Drawable dr = getResources().getDrawable(R.drawable.battery_grey);
                        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 35, true));
                        pref.setIcon(d);
                    } catch (OutOfMemoryError e) {
                        pref.setIcon(R.drawable.battery_grey);
                    }
                }
                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setEnabled(false);
                pref.setSelectable(false);
                pref.setSummary(createGreySpanForSettingsText(getString(R.string.notConnected)));
            }
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateBattery() - Can't find batteryPref");
        }
    }

    /**
     * Same connected and disconnected pattern as updateBattery. A timeout of -1 removes the entry
     * from prefScreen. 0, 15, 30 and 60 get fixed summaries, and any other value keeps whatever
     * summary was already there.
     */
    @SuppressLint("NewApi")
    private void updateTimeout() {
        final ListPreference pref = (ListPreference) findPreference("timeoutPref");

        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            // Set the title.
            if ((app.getCurrentDevice() != null) &&
                (app.getCurrentDevice().getDeviceSettings() != null)) {
                pref.setTitle(createSpanForSettingsText(pref.getTitle()));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_timer);
                }

                pref.setEnabled(true);
                pref.setSelectable(true);

                int timeout = app.getCurrentDevice().getDeviceSettings().getTimeout();
                if (timeout == -1) {
                    // NOTE: Hide the timeout option when the device reports no timeout.
                    PreferenceScreen screen = (PreferenceScreen)findPreference("prefScreen");
                    screen.removePreference(pref);

                } else {
                    // The list stores string values, so a timeout of 30 becomes "30" both as the
                    // selected value and as the default.
                    pref.setValue(Integer.valueOf(timeout).toString());

                    // Also use the current timeout as the default value.
                    pref.setDefaultValue(Integer.valueOf(timeout).toString());

                    switch (timeout) {
                    case 0:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout0)));
                        break;
                    case 15:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout15)));
                        break;
                    case 30:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout30)));
                        break;
                    case 60:
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout60)));
                        break;
                    default:
                        break;
                    }

                    // A new listener is installed on every refresh. The new entry value arrives as
                    // a String, is parsed to int and written into the device settings, which
                    // onBackPressed later hands to the hardware manager. Returning true lets the
                    // ListPreference keep the new value.
                    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // parseInt throws on a non-numeric value, so the list's entry values
                            // must be integer strings.
                            final int timeout = Integer.parseInt((String) newValue);
                            app.getCurrentDevice().getDeviceSettings().setTimeout(timeout);

                            switch (timeout) {
                            case 0:
                                pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout0)));
                                break;
                            case 15:
                                pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout15)));
                                break;
                            case 30:
                                pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout30)));
                                break;
                            case 60:
                                pref.setSummary(createSpanForSettingsText(getString(R.string.settingsTimeout60)));
                                break;
                            default:
                                break;
                            }

                            return true;
                        }
                    });
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_timer_grey);
                }
                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setEnabled(false);
                pref.setSelectable(false);
                pref.setSummary(createGreySpanForSettingsText(getString(R.string.notConnected)));
            }
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateTimeout() - Can't find timeoutPref");
        }
    }

    /**
     * When the manager reports no contact support, the whole contactGroup is taken off the screen.
     * The rest of the method still sets the icon, title, summary and handler on the detached
     * entry.
     */
    @SuppressLint("NewApi")
    private void updateContactBackup() {
        Preference pref = findPreference("contactBackupPref");
        if (pref != null) {
            if (_contacts.getSupportsContacts() == false) {
                PreferenceGroup group = (PreferenceGroup)findPreference("contactGroup");
                if (group != null) {
                    getPreferenceScreen().removePreference(group);
                    group.removePreference(pref);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.contacts_backup);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            // Set the summary.
            String lastBackupInfo = _contacts.getLastBackupInfo();

            // No stored info shows the "never" summary. Otherwise the info is split on a literal
            // '|' (escaped, since split takes a regex), and the first two pieces fill the string's
            // two arguments. For example, "A|B" gives "A" and "B". The info must contain at least
            // one '|'.
            if (lastBackupInfo == null) {
                pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsContactBackupNever)));
            } else {
                String[] parts = lastBackupInfo.split("\\|");
                pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsContactBackupLast, parts[0], parts[1])));
            }
            
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Log.d("Air Cruzer", "SettingsActivity::updateContactBackup() - Switching to contact backup view.");
                    Intent intent = new Intent();
                    intent.setClass(SettingsActivity.this, ContactBackupPickerActivity.class);
                    // The manager travels in the Intent as an extra, so its type must be one
                    // putExtra accepts. The field is then cleared, and resumeCore builds a fresh
                    // manager when this screen resumes.
                    intent.putExtra("CONTACT_MANAGER_DATA", _contacts);
                    startActivityForResult(intent, 0);

                    _contacts = null;

                    return true;
                }
            });
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateContactBackup() - Can't find contactBackupPref");
        }
    }

    /**
     * The summary and click behaviour follow the loading state. Before hasLastBackupInfo is true,
     * the entry shows a loading text with no handler. After loading, it shows either the newest
     * backup's short date and time with a handler that opens the restore picker, or a "none" text
     * with the handler removed. contactBackupsLoaded reruns resumeCore so the entry leaves the
     * loading state.
     */
    @SuppressLint("NewApi")
    private void updateContactRestore() {
        Preference pref = findPreference("contactRestorePref");
        if (pref != null) {
            if (_contacts.getSupportsContacts() == false) {
                PreferenceGroup group = (PreferenceGroup)findPreference("contactGroup");
                if (group != null) {
                    getPreferenceScreen().removePreference(group);
                    group.removePreference(pref);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.contacts_restore);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            if (_contacts.hasLastBackupInfo() == true) {
                // Set the summary and click handler.
                if (_contacts.hasAtLeastOneBackup() == true) {
                    ContactBackup backup = _contacts.getMostRecentContactBackup();
                    pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsContactRestoreLast, backup.getShortDate(), backup.getShortTime())));
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            Log.d("Air Cruzer", "SettingsActivity::updateContactRestore() - Switching to contact restore view.");
                            Intent intent = new Intent();
                            intent.setClass(SettingsActivity.this, ContactRestorePickerActivity.class);
                            intent.putExtra("CONTACT_MANAGER_DATA", _contacts);
                            startActivityForResult(intent, 0);

                            _contacts = null;

                            return true;
                        }
                    });
                } else {
                    pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsContactRestoreNone)));
                    // Clearing the listener removes a handler left by an earlier call, when a
                    // backup still existed.
                    pref.setOnPreferenceClickListener(null);
                }
            } else {
                // Set the summary and click handler.
                pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsContactRestoreLoading)));
                // No handler while loading, so a click cannot open the restore picker before
                // backups are known.
                pref.setOnPreferenceClickListener(null);
            }
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateContactRestore() - Can't find contactRestorePref");
        }
    }

    /**
     * The summary shows the local downloads folder from client settings. A click opens a directory
     * picker seeded with that folder. Select stores the chosen path, then reads the folder back
     * from client settings for the summary, so the summary shows what the settings kept.
     */
    @SuppressLint("NewApi")
    private void updateDownloads() {
        final Preference pref = findPreference("resetDownloadsPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.settings_downloads);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            // Set the summary and click handler.
            pref.setSummary(createSpanForSettingsText(app.getClientSettings().getLocalDownloadsFolder()));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference pref) {
                    final DownloadDirectoryPickerDialog dlg = new DownloadDirectoryPickerDialog(SettingsActivity.this, app.getClientSettings().getLocalDownloadsFolder());
                    dlg.getSelectButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();

                            app.getClientSettings().setLocalDownloadsFolder(dlg.getSelectedPath());
                            pref.setSummary(createSpanForSettingsText(app.getClientSettings().getLocalDownloadsFolder()));
                        }
                    });

                    // Same BadTokenException guard as the other dialogs; the click still counts as
                    // handled when the dialog cannot be shown.
                    try {
                        dlg.show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("Air Cruzer", "SettingsActivity::updateDownloads() - Bad window handle showing dialog -->" + ex);
                    }

                    return true;
                }
            });
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateDownloads() - Can't find resetDownloadsPref");
        }
    }

    /**
     * The click turns four client prompts back on and forgets the last device, then confirms with
     * a dialog. Device settings are not touched.
     */
    @SuppressLint("NewApi")
    private void updateReset() {
        Preference pref = findPreference("resetPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.settings_reset);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    app.getClientSettings().setShowDevicePickerPopup(true);
                    app.getClientSettings().setShowDirectLinkConnectionWarning(true);
                    app.getClientSettings().setShowWifiConnectMessage(true);
                    app.getClientSettings().setShowWifiDisconnectMessage(true);

                    app.getClientSettings().clearLastDevice();
                    showSettingsReset();

                    return true;
                }
            });
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateReset() - Can't find resetPref");
        }
    }

    /**
     * One-button, non-cancelable confirmation for the reset, with the same guarded show().
     */
    private void showSettingsReset() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.settingsResetTitle));
        ad.setMessage(getResources().getString(R.string.settingsResetMessage));

        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "SettingsActivity::showSettingsReset() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Connected: the entry is removed from mainGroup when the device lacks the security feature.
     * Otherwise its summary says whether Wi-Fi security is WFS_None, and a click opens the
     * security screen. Disconnected: greyed and disabled.
     */
    @SuppressLint("NewApi")
    private void updateSecurity() {
        Preference pref = findPreference("securityPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            if ((app.getCurrentDevice() != null) &&
                (app.getCurrentDevice().getDeviceSettings() != null)) {

                // getFeatures() is dereferenced directly here, unlike the null-checked chain in
                // onCreate.
                if (!app.getCurrentDevice().getDeviceSettings().getFeatures().hasSecurity()) {
                    PreferenceGroup group = (PreferenceGroup)findPreference("mainGroup");
                    if (group != null) {
                        group.removePreference(pref);
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        pref.setIcon(R.drawable.settings_security);
                    }

                    // Set the title.
                    pref.setTitle(createSpanForSettingsText(pref.getTitle()));
                    pref.setEnabled(true);
                    pref.setSelectable(true);

                    if (app.getCurrentDevice().getDeviceSettings().getSecurity().getWiFiSecuritySettings() == WiFiSecuritySettings.WFS_None) {
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsEncryptionPassSummaryNo)));
                    } else {
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsEncryptionPassSummaryYes)));
                    }

                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            switchToSecuritySettings();
                            return true;
                        }
                    });
                    pref.setSelectable(true);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_security_grey);
                }

                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setSummary(createGreySpanForSettingsText(getString(R.string.notConnected)));
                pref.setEnabled(false);
                pref.setSelectable(false);
            }
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateSecurity() - Can't find securityPref");
        }
    }

    /**
     * Connected: white title, and the device's name as summary. Disconnected: grey title with the
     * not-connected summary. The click handler is installed in both cases.
     */
    @SuppressLint("NewApi")
    private void updateNetwork() {
        Preference pref = findPreference("networkPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            if ((app.getCurrentDevice() == null) ||
                (app.getCurrentDevice().getDeviceSettings() == null)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_network_grey);
                }
                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setSummary(createGreySpanForSettingsText(getString(R.string.notConnected)));
                pref.setEnabled(false);
                pref.setSelectable(false);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_network);
                }

                // Set the title.
                pref.setTitle(createSpanForSettingsText(pref.getTitle()));
                pref.setEnabled(true);
                pref.setSelectable(true);

                pref.setSummary(createSpanForSettingsText(app.getCurrentDevice().getName()));
            }

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    switchToNetworkSettings();
                    return true;
                }
            });
            // Runs after either branch, so a disconnected entry ends up disabled but selectable.
            pref.setSelectable(true);
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateNetwork() - Can't find networkPref");
        }
    }

    /**
     * The summary starts as "none". Disconnected greys that text. Connected launches a
     * PreferredNetworkTask whose result later replaces the summary through
     * handlePreferredNetworks; a new task starts on every resumeCore.
     */
    @SuppressLint("NewApi")
    private void updatePreferredNetworks() {
        Preference pref = findPreference("preferredPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            // Set a default of none.
            pref.setSummary(createSpanForSettingsText(getString(R.string.settingsPreferredNetworksNone)));

            if ((app.getCurrentDevice() == null) ||
                (app.getCurrentDevice().getDeviceSettings() == null)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_sidelink_grey);
                }

                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setSummary(createGreySpanForSettingsText(pref.getSummary()));
                pref.setEnabled(false);
                pref.setSelectable(false);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_sidelink);
                }

                pref.setTitle(createSpanForSettingsText(pref.getTitle()));

                // This activity is the task's handler, so handlePreferredNetworks receives the
                // list.
                final PreferredNetworkTask task = new PreferredNetworkTask(this);
                task.execute(app.getCurrentDevice().getHardwareManager());

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        switchToSideLinkSettings();
                        return true;
                    }
                });
                pref.setEnabled(true);
                pref.setSelectable(true);
            }
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updatePreferredNetworks() - Can't find preferredPref");
        }
    }

    @SuppressLint("NewApi")
    private void updateCopyUrl() {
        Preference pref = findPreference("urlPref");
        if (pref != null) {
            final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

            if ((app.getCurrentDevice() == null) ||
                (app.getCurrentDevice().getDeviceSettings() == null)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_copy_url_dark);
                }

                pref.setTitle(createGreySpanForSettingsText(pref.getTitle()));
                pref.setSummary(createGreySpanForSettingsText(getString(R.string.notConnected)));
                pref.setEnabled(false);
                pref.setSelectable(false);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    pref.setIcon(R.drawable.settings_copy_url);
                }

                // Set the title.
                pref.setTitle(createSpanForSettingsText(pref.getTitle()));
                pref.setEnabled(true);
                pref.setSelectable(true);

                // Set the summary.
                String address = app.getCurrentDevice().getAddress();
                if (address.equals("airstash.")) {
                    address = "172.25.62.1";
                }
                // The formatted resource takes the full URL as its single argument.
                pref.setSummary(createSpanForSettingsText(getResources().getString(R.string.settingsBrowserAddressSummary, "http://" + address + "/wfd/")));

                // Set the click handler.
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // The address is read again at click time, so the copied URL follows the
                        // device current at the click, not the one at render time.
                        String address = app.getCurrentDevice().getAddress();
                        if (address.equals("airstash.")) {
                            address = "172.25.62.1";
                        }
                        copyText("http://" + address + "/wfd/");
                        return true;
                    }
                });
            }
        } else {
            Log.e("Air Cruzer", "DeviceSettingsActivity::updateCopyUrl() - Can't find urlPref");
        }
    }

    /**
     * Static entry that does not depend on the connection; a click opens the about screen.
     */
    @SuppressLint("NewApi")
    private void updateAbout() {
        Preference pref = findPreference("aboutPref");
        if (pref != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.settings_about);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            // Set the click handler.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    switchToAboutSettings();
                    return true;
                }
            });
            pref.setSelectable(true);
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateAbout() - Can't find aboutPref");
        }
    }

    /**
     * Static entry; a click opens the quick start guide.
     */
    @SuppressLint("NewApi")
    private void updateQuickStart() {
        Preference pref = findPreference("quickStartPref");
        if (pref != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.settings_guide);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    switchToQuickStartGuide();
                    return true;
                }
            });
            pref.setSelectable(true);
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateQuickStart() - Can't find quickStartPref");
        }
    }

    /**
     * Static entry; a click opens the what's-new screen.
     */
    @SuppressLint("NewApi")
    private void updateWhatsNew() {
        Preference pref = findPreference("whatsNewPref");
        if (pref != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                pref.setIcon(R.drawable.settings_star);
            }

            // Set the title.
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    switchToWhatsNew();
                    return true;
                }
            });
            pref.setSelectable(true);
        } else {
            Log.e("Air Cruzer", "SettingsActivity::updateWhatsNew() - Can't find whatsNewPref");
        }
    }

    /**
     * Maps the battery state to an icon resource. The starting value, charging_3, is kept for
     * BS_Charged, for charging frame 3 and for any unlisted state. With no device or settings it
     * returns -1 rather than a drawable id; updateBattery only calls it while connected.
     */
    private int batteryStatusToResource() {
        int resource = R.drawable.charging_3;
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

        if ((app.getCurrentDevice() != null) &&
            (app.getCurrentDevice().getDeviceSettings() != null)) {
            switch (app.getCurrentDevice().getDeviceSettings().getBattery().getBatteryState()) {
            case BS_Critical:
                resource = R.drawable.critical;
                break;
            case BS_Low:
                resource = R.drawable.low_white;
                break;
            case BS_Medium:
                resource = R.drawable.medium_white;
                break;
            case BS_High:
                resource = R.drawable.high_white;
                break;
            case BS_Charging:
                // Frames 0 to 2 pick their own drawable; frame 3 keeps the charging_3 start value,
                // completing the four-frame cycle.
                switch (_chargingState) {
                case 0:
                    resource = R.drawable.charging_0;
                    break;
                case 1:
                    resource = R.drawable.charging_1;
                    break;
                case 2:
                    resource = R.drawable.charging_2;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        } else {
            resource = -1;
        }

        return resource;
    }

    /**
     * Each switchTo method starts its screen with request code 0. No onActivityResult appears in
     * this class, so coming back refreshes through onRestart and onResume.
     */
    private void switchToAboutSettings() {
        Log.d("Air Cruzer", "SettingsActivity::switchToAboutSettings() - Switching to about settings view.");
        Intent intent = new Intent();
        intent.setClass(this, SettingsAboutActivity.class);
        SettingsActivity.this.startActivityForResult(intent, 0);
    }

    private void switchToNetworkSettings() {
        Log.d("Air Cruzer", "SettingsActivity::switchToNetworkSettings() - Switching to network settings view.");
        Intent intent = new Intent();
        intent.setClass(this, SettingsNetworkActivity.class);
        SettingsActivity.this.startActivityForResult(intent, 0);
    }

    private void switchToSecuritySettings() {
        Log.d("Air Cruzer", "SettingsActivity::switchToSecuritySettings() - Switching to security settings view.");
        Intent intent = new Intent();
        intent.setClass(this, SettingsSecurityActivity.class);
        SettingsActivity.this.startActivityForResult(intent, 0);
    }

    private void switchToQuickStartGuide() {
        Log.d("Air Cruzer", "SettingsActivity::switchToQuickStartGuide() - Switching to quick start guide view.");
        Intent intent = new Intent();
        intent.setClass(this, SettingsQuickStartActivity.class);
        SettingsActivity.this.startActivityForResult(intent, 0);
    }

    private void switchToWhatsNew() {
        Log.d("Air Cruzer", "SettingsActivity::switchToWhatsNew() - Switching to what's new view.");
        Intent intent = new Intent();
        intent.setClass(this, WhatsNewFragmentActivity.class);
        SettingsActivity.this.startActivityForResult(intent, 0);
    }

    /**
     * Opens the preferred networks screen that the preferredPref entry summarises.
     */
    private void switchToSideLinkSettings() {
        Log.d("Air Cruzer", "SettingsActivity::switchToSideLinkSettings() - Switching to side link settings view.");
        Intent intent = new Intent();
        intent.setClass(this, SettingsPreferredNetworksActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Picks the clipboard API by platform level. Before Honeycomb it uses the text-only
     * android.text.ClipboardManager; from Honeycomb on it sets a plain-text ClipData as the
     * primary clip.
     */
    @SuppressLint("NewApi")
    private void copyText(String text) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("AirStash URL", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Task callback, posted to the UI thread before touching preferences. The summary follows the
     * count: null or empty shows "none", one uses the singular string, and more passes the count,
     * for example 3, as the format argument. Unlike settingsSuccessful, it does not check
     * _shouldCareAboutSettings.
     */
    @Override
    public void handlePreferredNetworks(final List<NetworkResult> preferredNetworks) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Preference pref = findPreference("preferredPref");
                if (pref != null) {
                    if ((preferredNetworks == null) ||
                        (preferredNetworks.size() == 0)) {
                        pref.setSummary(createSpanForSettingsText(getString(R.string.settingsPreferredNetworksNone)));
                    } else {
                        if (preferredNetworks.size() == 1) {
                            pref.setSummary(createSpanForSettingsText(getString(R.string.settingsPreferredNetworksCount1)));
                        } else {
                            pref.setSummary(createSpanForSettingsText(getString(R.string.settingsPreferredNetworksCountN, preferredNetworks.size())));
                        }
                    }
                } else {
                    Log.e("Air Cruzer", "SettingsActivity::handlePreferredNetworks() - Can't find preferredPref");
                }
            }
        });
    }

    /**
     * The state and voltage are first copied into the current device's own settings, so
     * updateBattery and updateChargingTimer read the new values. The first result after creation,
     * with _batterySettingsOnly false, sets that flag and runs a full resumeCore, which also
     * starts the poll. Later results redraw only the battery, and only when its state differs from
     * _lastBatteryState, then reschedule the poll.
     */
    @Override
    public void settingsSuccessful(final ISettingsManager settings) {
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

        if (_shouldCareAboutSettings) {
            if (app.getCurrentDevice() != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
                        if ((app.getCurrentDevice() != null) &&
                            (app.getCurrentDevice().getDeviceSettings() != null)) {
                            app.getCurrentDevice().getDeviceSettings().getBattery().setBatteryState(settings.getBattery().getBatteryState());
                            app.getCurrentDevice().getDeviceSettings().getBattery().setVoltage(settings.getBattery().getVoltage());
                        }

                        // _batterySettingsOnly is never reset in this class, so only the first
                        // result causes a full refresh; later full refreshes come from onResume.
                        if (_batterySettingsOnly == false) {
                            _batterySettingsOnly = true;
                            resumeCore(false);
                        } else {
                            // Only update the screen if the state changed.
                            if (settings.getBattery().getBatteryState() != _lastBatteryState) {
                                // Leaving charging resets the frame to 0 so the next charge starts
                                // at the first frame. Entering charging starts the animation
                                // chain, which reads the state just copied into the device
                                // settings.
                                if (settings.getBattery().getBatteryState() != BatteryState.BS_Charging) {
                                    _chargingState = 0;
                                } else {
                                    updateChargingTimer();
                                }

                                updateBattery();
                            }

                            // Rescheduled on every result, changed or not, which keeps the poll
                            // loop running.
                            startBatteryTimer();
                        }
                    }
                });

                // Runs on the calling thread right after the runnable is posted, without waiting
                // for it to finish.
                app.currentDeviceUpdated();
            }
        }
    }

    /**
     * Empty: a failure neither retries nor reschedules the battery poll.
     */
    @Override
    public void settingsFailed() {
    }

    /**
     * Shown only from onCreate under the SideLink security condition; a single OK button dismisses
     * it, and it cannot be cancelled with back.
     */
    private void showSecurityMessage() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.settingsSecurityMessageTitle));
        ad.setMessage(getResources().getString(R.string.settingsSecurityMessage));

        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "SettingsActivity::showSecurityMessage() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Posts resumeCore to the UI thread so the restore entry leaves its loading state. It also
     * redraws every other entry and restarts both timers.
     */
    @Override
    public void contactBackupsLoaded() {
        runOnUiThread(new Runnable() {
            public void run() {
                resumeCore(false);
            }
        });
    }

    /**
     * Shared by both contact entries; null between a contact click and the next resumeCore.
     */
    private ContactManager _contacts;
    /**
     * Non-null only when a device was present in onCreate; it decides the paths taken in onResume
     * and onPause.
     */
    private ConnectivityHelper _connectivity = null;
    /**
     * Charging animation frame, kept in 0..3. Written by the charging tick, by updateChargingTimer
     * and by settingsSuccessful; read by batteryStatusToResource.
     */
    private int _chargingState = 0;
    /**
     * Pending one-shot battery poll. Replaced by startBatteryTimer, cancelled and nulled in
     * onPause.
     */
    private java.util.Timer _batteryTimer = null;
    /**
     * Current link of the charging animation chain; null when not charging or paused.
     */
    private java.util.Timer _chargingTimer = null;
    /**
     * False until the first settingsSuccessful; from then on results take the battery-only path.
     */
    private boolean _batterySettingsOnly = false;
    /**
     * State captured when a poll starts and compared in settingsSuccessful; starts as BS_Unknown.
     */
    private BatteryState _lastBatteryState = BatteryState.BS_Unknown;
    /**
     * Set on the UI thread by resumeCore and onPause, and read in settingsSuccessful before its
     * UI-thread hop; volatile makes each write visible to that read.
     */
    private volatile boolean _shouldCareAboutSettings = false;
}
