/*
 * Shows a preference screen for the connected device's Wi-Fi password, along with a read-only
 * notice. The lifecycle callbacks register this activity as the application's current activity and
 * forward pause and resume to a ConnectivityHelper. resumeCore loads the device settings into
 * _settings and only then styles the two preferences, so the password preference gets its click
 * handler there. Clicking it opens a dialog whose Save button does one of two things. A non-empty
 * entry stores it as the WPA2 password, copied to the side-link password when the device reports
 * security support. An empty entry turns security off. Either way the summary is refreshed.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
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
import com.lorberia.sdk.data.SideLinkSecuritySettings;
import com.lorberia.sdk.data.WiFiSecuritySettings;

public class SettingsSecurityActivity extends SherlockPreferenceActivity implements
                                                                         IConnectivityHandler
{
    /**
     * Device settings fetched in resumeCore. They stay null until that callback runs, and the
     * dialog and summary code read them without a null check, so they rely on it having run first.
     */
    private ISettingsManager _settings = null;
    /**
     * Receives this activity both as its activity and as its IConnectivityHandler; disconnected
     * and resumeCore below are the callbacks of that interface.
     */
    private ConnectivityHelper _connectivity = null;

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loads the preference tree holding the passwordPref and noticePref keys that are looked
        // up later.
        addPreferencesFromResource(R.xml.settings_security);
        ((IAirCruzerApplication)getApplication()).setCurrentActivity(this);
        _connectivity = new ConnectivityHelper((IAirCruzerApplication)getApplication(), this, this);
        // Shows the up arrow; its taps arrive as android.R.id.home in onOptionsItemSelected.
        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onStop()
    {
        ((IAirCruzerApplication)getApplication()).setCurrentActivity(null);
        // The application's current activity has just been cleared, so it no longer points at this
        // screen while stopped; a garbage collection is then requested.
        System.gc();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    public void onRestart()
    {
        super.onRestart();
        IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        // onCreate does not run again on a restart, so this is what re-registers the activity
        // after onStop set the current activity to null.
        app.setCurrentActivity(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    protected void onPause()
    {
        if (_connectivity != null)
        {
            // The helper is paused before the superclass call, mirroring onResume, where it
            // resumes after the superclass call.
            _connectivity.onPause();
        }

        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Override")
    @Override
    protected void onResume()
    {
        super.onResume();

        if (_connectivity != null)
        {
            _connectivity.onResume();
        }
    }

    /**
     * Nothing is done on disconnect; _settings keeps the object it last held.
     */
    @Override
    public void disconnected()
    {
    }

    @Override
    public void resumeCore(boolean fromReconnect)
    {
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
        // Re-fetched on every call, including reconnects, so the dialog and summaries work on the
        // current device's settings; fromReconnect is not consulted.
        _settings = app.getCurrentDevice().getDeviceSettings();
        updateEncryptionPassword();
        updateNotice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defaults to handled; only items other than home take the superclass result.
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // The up arrow behaves exactly like the back button.
                onBackPressed();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Returns the text as white, bold spans over its full length, or null for null or empty text,
     * so an unset title or summary stays unset.
     */
    private Spannable createSpanForSettingsText(CharSequence text)
    {
        Spannable spannableText = null;
        if (text != null && text.length() != 0)
        {
            spannableText = new SpannableString(text);
            // Inclusive-inclusive flags make the styling also cover characters inserted at either
            // end of the text.
            spannableText.setSpan(new ForegroundColorSpan(Color.WHITE),
                0,
                spannableText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0,
                spannableText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannableText;
    }

    /**
     * Same as createSpanForSettingsText but with a fixed RGB colour instead of white; it also
     * returns null for null or empty input.
     */
    private Spannable createBlueSpanForSettingsText(CharSequence text)
    {
        Spannable spannableText = null;
        if (text != null && text.length() != 0)
        {
            spannableText = new SpannableString(text);
            spannableText.setSpan(new ForegroundColorSpan(Color.rgb(29, 171, 252)),
                0,
                spannableText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0,
                spannableText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannableText;
    }

    /**
     * Builds the password dialog from the wifi_password_alert layout, prefilled with the stored
     * Wi-Fi password. The preference argument is not read, and _settings must already be set.
     */
    private void displayWifiPasswordBox(Preference preference)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View wepPasswordLayout = layoutInflater.inflate(R.layout.wifi_password_alert, null);
        final CheckBox showPassword = (CheckBox)wepPasswordLayout.findViewById(R.id.showPassword);
        final EditText input = (EditText)wepPasswordLayout.findViewById(R.id.passwordField);
        final CheckBox savePassword = (CheckBox)wepPasswordLayout.findViewById(R.id.savePassword);
        // The layout's save-password checkbox plays no part in this dialog, so it is removed from
        // the layout flow.
        savePassword.setVisibility(View.GONE);

        alert.setView(wepPasswordLayout);
        showPassword.setText(R.string.showPassword);
        alert.setTitle(R.string.settingsEncryptionPassTitle);
        // The message is the string resource plus the SSID in parentheses, for example "...
        // (HomeNet)".
        String dialogMessage = getResources().getString(R.string.settingsEncryptionDialogMessageSideLink) + " (" + _settings.getSSID() + ")";
        alert.setMessage(dialogMessage);
        input.setHint(R.string.password);
        // The field starts masked; the show-password checkbox switches it between this and plain
        // text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setText(_settings.getSecurity().getWiFiPassword());
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked == true)
                {
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else
                {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        alert.setPositiveButton(
            R.string.save,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,
                                    int whichButton)
                {
                    SecuritySettings security = _settings.getSecurity();

                    String value = input.getText().toString();

                    // Non-empty input is tried as a WPA2 password; empty input switches Wi-Fi
                    // security off.
                    if (value != null && !value.isEmpty())
                    {
                        // A false return means the value was rejected for WPA2. Only an error
                        // dialog follows; this branch stores nothing further and leaves the
                        // password dialog to close through the button.
                        if (security.setWiFiPassword(value, WiFiSecuritySettings.WFS_WPA2) == false)
                        {
                            // Bad password
                            AlertDialog ad = new AlertDialog.Builder(SettingsSecurityActivity.this).create();
                            ad.setCancelable(false); // This blocks the 'BACK' button
                            ad.setIcon(android.R.drawable.ic_dialog_alert);
                            ad.setTitle(getResources().getString(R.string.settingsEncryptionBadPassTitle));
                            ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWPA));
                            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                                getResources().getString(R.string.okay),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                            // show can throw BadTokenException when the activity's window is no
                            // longer valid; it is logged instead of being allowed to crash the
                            // app.
                            try
                            {
                                ad.show();
                            }
                            catch (WindowManager.BadTokenException ex)
                            {
                                Log.e("Air Cruzer",
                                    "SettingsDirectLinkActivity::displayWifiPasswordBox() - Bad window handle showing dialog -->"
                                        + ex);
                            }
                        }
                        else
                        {

                            // On acceptance the mode is set to WPA2 and the password is stored
                            // again under it. On devices reporting security support, the side-link
                            // gets the same password with SLS_All.
                            _settings.getSecurity().setWiFiSecurity(WiFiSecuritySettings.WFS_WPA2);
                            _settings.getSecurity().setWiFiPassword(value, WiFiSecuritySettings.WFS_WPA2);
                            if (_settings.getFeatures().hasSecurity())
                            {
                                _settings.getSecurity().setSideLinkSecurity(SideLinkSecuritySettings.SLS_All);
                                _settings.getSecurity().setSideLinkPassword(value, SideLinkSecuritySettings.SLS_All);
                            }

                            // Good password
                            dialog.dismiss();
                        }
                    }
                    else
                    {
                        // Disabling path: Wi-Fi security becomes WFS_None, side-link security is
                        // set to SLS_None only when the device reports security support, and the
                        // stored password is then cleared.
                        security.setWiFiPassword(null, WiFiSecuritySettings.WFS_None);
                        if (_settings.getFeatures().hasSecurity())
                        {
                            security.setSideLinkSecurity(SideLinkSecuritySettings.SLS_None);
                        }
                        security.clearWiFiPassword();
                    }

                    // Runs after every Save outcome, so the summary shows Yes or No according to
                    // the mode now stored.
                    updateEncryptionPassword();
                }
            });

        alert.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,
                                    int whichButton)
                {
                    dialog.dismiss();
                }
            });

        alert.show();
    }

    /**
     * Styles the password preference's title and picks its summary from the Wi-Fi security mode.
     * It also attaches the handler that opens the password dialog. It is called from resumeCore
     * and after each Save, so the listener is replaced each time rather than added twice.
     */
    private void updateEncryptionPassword()
    {
        Preference pref = (Preference)findPreference("passwordPref");
        if (pref != null)
        {
            pref.setTitle(createSpanForSettingsText(pref.getTitle()));

            // Only WFS_None counts as no password; every other mode shows the Yes summary.
            if (_settings.getSecurity().getWiFiSecuritySettings() == WiFiSecuritySettings.WFS_None)
            {
                pref.setSummary(createSpanForSettingsText(getString(
                    R.string.settingsEncryptionPassSummaryNo)));
            }
            else
            {
                pref.setSummary(createSpanForSettingsText(getString(
                    R.string.settingsEncryptionPassSummaryYes)));
            }

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    // Dialog code reads _settings, which this method's callers have already set.
                    displayWifiPasswordBox(preference);/* This brings up the Wi-Fi password dialogue */
                    return true;
                }
            });
        }
        else
        {
            // A missing key is only logged; the rest of the screen still works.
            Log.e("Air Cruzer", "SettingsDirectLinkActivity::updateEncryptionPassword() - Can't find passwordPref");
        }
    }

    /**
     * Colours the notice summary and makes the preference non-selectable so it reads as plain
     * text. An empty summary comes back null from the span helper and stays empty.
     */
    private void updateNotice()
    {
        Preference pref = (Preference)findPreference("noticePref");
        if (pref != null)
        {
            pref.setSummary(createBlueSpanForSettingsText(pref.getSummary()));
            pref.setSelectable(false);
        }
        else
        {
            Log.e("Air Cruzer", "SettingsDirectLinkActivity::updateNotice() - Can't find noticePref");
        }
    }
}
