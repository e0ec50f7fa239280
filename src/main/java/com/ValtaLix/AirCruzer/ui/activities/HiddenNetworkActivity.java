/*
 * Collects the SSID, security type and password of a hidden network, checks them, and hands them
 * back to the launching activity as its result. onCreate wires the listeners: the security radio
 * group shows or hides the password fields, and the save button runs validate() and, only if that
 * passes, save(). save() writes the values as extras on the launching intent, sets it as the
 * result and finishes. The application's current-activity reference is set in onCreate and
 * onRestart and cleared in onStop, and the ConnectivityHelper follows the pause and resume calls.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HiddenNetworkActivity extends SherlockActivity implements IConnectivityHandler {

    /**
     * Created in onCreate, so the null checks in onResume and onPause cover any call that comes
     * before it exists.
     */
    private ConnectivityHelper _connectivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the getters below run, since each one looks up its
        // view with findViewById on every call.
        setContentView(R.layout.hidden_network);

        ((IAirCruzerApplication)this.getApplication()).setCurrentActivity(this);
        Log.d("Air Cruzer", "HiddenNetworkActivity::onCreate() - Initialized.");
        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize Connectivity Helper
        _connectivity = new ConnectivityHelper((IAirCruzerApplication) this.getApplication(), this, this);

        // Disable password
        getPassword().setEnabled(false);
        getPasswordLabel().setEnabled(false);
        getShowPasswordCheck().setEnabled(false);
        // INVISIBLE hides the password widgets but keeps their space in the layout, so the form
        // does not shift when they are shown again.
        getPassword().setVisibility(View.INVISIBLE);
        getPasswordLabel().setVisibility(View.INVISIBLE);
        getShowPasswordCheck().setVisibility(View.INVISIBLE);

        // Switching to plain TYPE_CLASS_TEXT shows the typed characters, and adding the password
        // variation masks them again. The box can only be toggled while WEP or WPA is selected,
        // because only then is it enabled.
        getShowPasswordCheck().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // show password
                    getPassword().setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // hide password
                    getPassword().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        getSaveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validate() shows its own error dialog when it fails, so a failed check leaves
                // the form open and unchanged.
                if (validate()) {
                    save();
                }
            }
        });

        getSecurityOptions().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The listener ignores checkedId and reads the selection again through
                // getSecurityType(). WEP (1) and WPA (2) reveal the password fields, while open
                // (0) or no selection (-1) hides them.
                switch (getSecurityType()) {
                    case 1:
                    case 2:
                        // Enable password
                        getPassword().setEnabled(true);
                        getPasswordLabel().setEnabled(true);
                        getShowPasswordCheck().setEnabled(true);
                        getPassword().setVisibility(View.VISIBLE);
                        getPasswordLabel().setVisibility(View.VISIBLE);
                        getShowPasswordCheck().setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Disable password
                        getPassword().setEnabled(false);
                        getPasswordLabel().setEnabled(false);
                        getShowPasswordCheck().setEnabled(false);
                        getPassword().setVisibility(View.INVISIBLE);
                        getPasswordLabel().setVisibility(View.INVISIBLE);
                        getShowPasswordCheck().setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onStop() {
        ((IAirCruzerApplication)this.getApplication()).setCurrentActivity(null);
        // Clearing the application's reference here and setting it again in onRestart means the
        // application points at this activity only while it is started.
        System.gc();
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        IAirCruzerApplication iAirCruzerApplication = (IAirCruzerApplication) this.getApplication();
        iAirCruzerApplication.setCurrentActivity(this);
    }

    private TextView getSSIDName() {
        return (TextView) findViewById(R.id.ssidName);
    }

    private Button getSaveButton() {
        return (Button) findViewById(R.id.saveButton);
    }

    private RadioGroup getSecurityOptions() {
        return (RadioGroup) findViewById(R.id.securityGroup);
    }

    private TextView getPasswordLabel() {
        return (TextView) findViewById(R.id.passwordLabel);
    }

    private TextView getPassword() {
        return (TextView) findViewById(R.id.passwordText);
    }

    private CheckBox getShowPasswordCheck() {
        return (CheckBox) findViewById(R.id.showPasswordBox);
    }

    @Override
    public void resumeCore(boolean fromRetry) {
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_connectivity != null) {
            _connectivity.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_connectivity != null) {
            _connectivity.onPause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
     * The SSID length is counted in Java chars, not bytes, and must be 1 to 32 inclusive. An empty
     * field or a 33-character name fails.
     */
    private boolean validateSSID()
    {
        boolean valid = false;
        String newSSID = getSSIDName().getText().toString();
        if(newSSID != null) {
            int len = newSSID.length();
            if((len >= 1) &&
                    (len <= 32)) {
                valid = true;
            }
        }
        return valid;
    }

    // 0 = open, 1 = WEP, 2 = WPA, -1 = nothing selected
    private int getSecurityType() {
        int security = -1;
        // The radio buttons do not map to codes in their id order: radio1 gives 2 (WPA) and radio2
        // gives 1 (WEP).
        switch (getSecurityOptions().getCheckedRadioButtonId()) {
            case R.id.radio0:
                security = 0;
                break;
            case R.id.radio1:
                security = 2;
                break;
            case R.id.radio2:
                security = 1;
                break;
        }
        return security;
    }

    /**
     * validate() passes the password field's text even while that field is hidden, so this method
     * accepts any text for open or unselected security.
     */
    private boolean isValidPassword(String pass) {
        int securityType = getSecurityType();
        boolean result = false;
        switch (securityType) {
            case 1:
                result = isValidWepPassword(pass);
                break;
            case 2:
                // WPA password must be between 8 and 63 characters
                result = isValidWpaPassword(pass);
                break;
            default:
                // the password can be anything for open or unselected mode
                result = true;
                break;
        }
        return result;
    }

    /**
     * Both bounds are inclusive: a 7-character passphrase is rejected, while 8 and 63 characters
     * are accepted.
     */
    private boolean isValidWpaPassword(String pass) {
        boolean result = false;
        if (pass != null) {
            int len = pass.length();
            if ((len >= 8) && (len <= 63)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Two key forms are accepted. A 5- or 13-character key must use only chars 0x01 to 0x7F. A 10-
     * or 26-character key must use only hex digits, in either case. Any other length returns
     * false. For example, "0123456789" passes as 10 hex digits, but "012345678g" fails at the 'g'.
     */
    private boolean isValidWepPassword(String pass) {
        boolean result = false;
        if (pass != null) {
            int len = pass.length();
            if ((len == 13) || (len == 5)) {
                for (int i = 0; i < len; i++) {
                    char c = pass.charAt(i);
                    if ((c < (char) 0x01) || (c > (char) 0x7F)) {
                        return result;
                    }
                }
                result = true;
            } else if ((len == 26) || (len == 10)) {
                // The index moves forward only in the hex-digit case, and any other character
                // returns false at once, so the loop always ends.
                for (int i = 0; i < len;) {
                    char c = pass.charAt(i);
                    switch (c) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                        case 'a':
                        case 'A':
                        case 'b':
                        case 'B':
                        case 'c':
                        case 'C':
                        case 'd':
                        case 'D':
                        case 'e':
                        case 'E':
                        case 'f':
                        case 'F':
                            i++;
                            break;
                        default:
                            return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The SSID is checked first and the password only if the SSID passes, so at most one
     * non-cancelable alert appears. The method returns true only when both checks pass. If a
     * dialog cannot be shown, the BadTokenException is logged, and the result stays false.
     */
    public boolean validate() {
        boolean result = false;
        if (!validateSSID()) {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setIcon(android.R.drawable.ic_dialog_alert);
            ad.setTitle(getResources().getString(R.string.settingsSideLinkNetwork));
            ad.setMessage(getResources().getString(R.string.settingsErrorBadSsid));
            ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "HiddenNetworkActivity::validate() - Bad window handle showing dialog -->" + ex);
            }
        } else if (!isValidPassword(getPassword().getText().toString())) {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setIcon(android.R.drawable.ic_dialog_alert);
            ad.setTitle(getResources().getString(R.string.settingsSideLinkNetwork));
            // isValidPassword returns true for every type except 1 and 2, so reaching the else
            // branch here means WPA is selected.
            if (getSecurityType() == 1) {
                ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWEP));
            } else {
                ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWPA));
            }
            ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "HiddenNetworkActivity::validate() - Bad window handle showing dialog -->" + ex);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The extras go onto the intent returned by getIntent(), which is the same object later passed
     * to setResult.
     */
    public void save() {
        Intent intent = getIntent();
        // When started in a forResult() type of intent, we have to
        // populate the results of the activity into parts of the intent.
        //
        String ssid = getSSIDName().getText().toString();
        byte[] ssidRaw = null;
        try {
            // The raw bytes are taken before decoding, so RESULT_SSID_RAW holds the text as typed
            // while RESULT_SSID holds the URL-decoded form. For example, "My%20Net" is returned as
            // "My Net", with the raw bytes of "My%20Net", and a '+' decodes to a space. If the
            // encoding is unsupported, the method returns without setting a result or finishing.
            ssidRaw = ssid.getBytes("ISO-8859-15");
            ssid = URLDecoder.decode(ssid, "ISO-8859-15");
        } catch (UnsupportedEncodingException e) {
            Log.e("Wearable", "HiddenNetworkActivity::save() - Error encoding ssid --> " + e.toString());
            return;
        } catch (IllegalArgumentException e) {
            // Not a valid escaped form, so the ssid is kept as typed.
            Log.w("Wearable", "HiddenNetworkActivity::save() - Ssid kept as typed --> " + e.toString());
        }
        int security = getSecurityType();
        intent.putExtra("RESULT_SSID", ssid);
        intent.putExtra("RESULT_SSID_RAW", ssidRaw);
        // These two extras always carry the fixed values 0 and false, whatever was entered.
        intent.putExtra("RESULT_SNR", 0);
        intent.putExtra("RESULT_CONNECTED", false);
        intent.putExtra("RESULT_SECURITY", security);
        // A password extra is added only for WEP or WPA, so for open networks the caller receives
        // no RESULT_PASSWORD key.
        if ((security == 2) || (security == 1)) {
            intent.putExtra("RESULT_PASSWORD", getPassword().getText().toString());
        }
        // setResult must come before finish() so the launching activity receives RESULT_OK
        // together with the extras.
        setResult(RESULT_OK, getIntent());

        // When we are launched in a forResult(), this is how we end it.
        finish();
    }
}
