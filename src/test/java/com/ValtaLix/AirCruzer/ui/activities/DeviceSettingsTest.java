package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;
import com.lorberia.stubs.WifiStandIn;

/** Jobs E J30-J33 and J35 (J34 is in SideLinkTest): the device's settings, from the app's start through Settings, checked on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends OnHost {

	/** Settings from the file browser's own menu (its Settings item), once it has the device's settings. */
	static SettingsActivity openSettings(MainActivity main) throws Exception {
		// The activity fills an ActionBarSherlock MenuBuilder as it would its real action bar.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// Runs the handler of the item with id 5 as a tap would.
		menu.performItemAction(menu.findItem(5), 0);
		SettingsActivity settings = Host.await(SettingsActivity.class, 10000);
		// Gives the settings screen time to fill in values from the device before callers read
		// summaries.
		Host.run(500);
		return settings;
	}

	/** Taps a row of a settings screen. */
	static void tap(PreferenceActivity screen, String key) {
		// Passing the preference screen makes performClick open the row's dialog or child screen
		// as a real tap does; step lets the posted work run.
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		Host.step();
	}

	/** The dialog on top once it shows, by its title or message (null: any). */
	static AlertDialog dialog(String text) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		Host.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Accepts a match on either message or title; null text accepts any showing dialog,
			// and String.valueOf turns a missing message or title into "null".
			found[0] = d != null && d.isShowing() && (text == null || text.contentEquals(String.valueOf(shadowOf(d).getMessage()))
				|| text.contentEquals(String.valueOf(shadowOf(d).getTitle()))) ? d : null;
			return found[0] != null;
		}, 30000);
		// The runUntil result is ignored; this check fails instead, with the expected text in the
		// error.
		if (found[0] == null) {
			throw new AssertionError("no dialog " + text);
		}
		return found[0];
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.step();
	}

	static String text(int id) {
		// Resolves strings through the top activity, so an activity must be showing.
		return Host.top().getString(id);
	}

	/** Back out of Settings with Save, then OK on the app's saved box; the browser lists the card again. */
	static MainActivity leaveAndSave(SettingsActivity settings) throws Exception {
		// The order matters: back asks whether to save the changes, positive saves, and the
		// browser then shows its saved box, which is confirmed next.
		settings.onBackPressed();
		press(dialog(text(R.string.settingsChangedMessage)), DialogInterface.BUTTON_POSITIVE);
		MainActivity main = Host.await(MainActivity.class, 10000);
		press(dialog(text(R.string.settingsSave)), DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	/**
	 * Returns false after 30 s rather than failing, so callers wrap it in assertTrue.
	 */
	static boolean lists(MainActivity main, int count) throws Exception {
		return Host.runUntil(() -> {
			ListView files = (ListView) main.findViewById(R.id.main_list_view);
			return files.getAdapter() != null && files.getAdapter().getCount() == count;
		}, 30000);
	}

	static CharSequence summary(PreferenceActivity screen, String key) {
		Preference pref = screen.findPreference(key);
		// Converted to String so tests can compare it with equals against String values; null when
		// the preference or its summary is missing.
		return pref == null || pref.getSummary() == null ? null : pref.getSummary().toString();
	}

	@Test
	public void j30RenameNetwork() throws Exception {
		MainActivity main = User.startAndConnect();
		SettingsActivity settings = openSettings(main);
		tap(settings, "networkPref");
		SettingsNetworkActivity network = Host.await(SettingsNetworkActivity.class, 10000);
		EditTextPreference name = (EditTextPreference) network.findPreference("namePref");
		tap(network, "namePref");
		// An empty name is tried first: the app's bad-SSID error is acknowledged, then a valid
		// name is typed.
		name.getEditText().setText("");
		press((AlertDialog) name.getDialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(text(R.string.settingsErrorBadSsid)), DialogInterface.BUTTON_POSITIVE);
		tap(network, "namePref");
		name.getEditText().setText("Renamed Cruzer");
		press((AlertDialog) name.getDialog(), DialogInterface.BUTTON_POSITIVE);
		// Back to SettingsActivity first, because leaveAndSave waits for it on top.
		network.onBackPressed();
		main = leaveAndSave(Host.await(SettingsActivity.class, 10000));
		assertEquals("Renamed Cruzer", Host.device.getName());
		assertEquals("Renamed Cruzer", WifiStandIn.deviceSsid);
		// The card listing is expected unchanged by the rename: three rows.
		assertTrue(lists(main, 3));
		assertEquals("Renamed Cruzer", app().getCurrentDevice().getDeviceSettings().getSSID());
		// A null key means no password is typed, so reconnect finishes once the device is tapped
		// in the picker.
		main = reconnect(main, null);                 // the picker lists it by its new name
		assertTrue(lists(main, 3));
	}

	@Test
	public void j31SetThenClearDevicePassword() throws Exception {
		MainActivity main = User.startAndConnect();
		setPassword(openSettings(main), "secret123");
		String mac = app().getCurrentDevice().getDeviceSettings().getMACAddress();
		// No Wi-Fi password is stored yet; one is kept only after reconnect types it.
		assertEquals(401, status());                  // the stand-in asks for Digest now
		assertNull(app().getClientSettings().getWifiPassword(mac));
		assertTrue(lists(main, 3));
		// An extra card file makes the expected listing after reconnection four rows, showing that
		// the new listing came over the protected link.
		Files.write(new File(Host.card, "after.txt").toPath(), new byte[] {1});
		main = reconnect(main, "secret123");          // its Wi-Fi takes the new key, the app answers the Digest
		assertTrue(lists(main, 4));
		assertEquals("secret123", app().getClientSettings().getSideLinkPassword(Host.device.getName(), mac, "owner"));

		// An empty password clears protection; both stored passwords are expected gone afterwards.
		setPassword(openSettings(main), "");
		assertEquals(200, status());                  // open again
		assertNull(app().getClientSettings().getSideLinkPassword(Host.device.getName(), mac, "owner"));
		assertNull(app().getClientSettings().getWifiPassword(mac));
	}

	/** Settings > Security: types the password (empty: none), then leaves Settings saving it. */
	static void setPassword(SettingsActivity settings, String password) throws Exception {
		tap(settings, "securityPref");
		SettingsSecurityActivity security = Host.await(SettingsSecurityActivity.class, 10000);
		tap(security, "passwordPref");
		AlertDialog box = dialog(text(R.string.settingsEncryptionPassTitle));
		((EditText) box.findViewById(R.id.passwordField)).setText(password);
		press(box, DialogInterface.BUTTON_POSITIVE);
		security.onBackPressed();
		leaveAndSave(Host.await(SettingsActivity.class, 10000));
	}

	/** Back from the card's root to the picker, then the device again, typing its Wi-Fi key (null: open) when asked. */
	static MainActivity reconnect(MainActivity main, String key) throws Exception {
		// the person waits until the browser's "please wait" box (its refresh after the save) has gone
		assertTrue(Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
			|| !ShadowDialog.getLatestDialog().isShowing(), 30000));
		main.onBackPressed();
		// The first flag marks that the device was tapped in the picker, the second that the
		// password prompt was answered.
		boolean[] asked = new boolean[2];
		assertTrue(Host.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (Host.top() instanceof AirCruzerPickerActivity) {
				// A dialog button is tried first; the device row is tapped at most once, until one
				// tap succeeds.
				if (!User.tapInDialog(R.id.connectText2) && !asked[0]) {
					asked[0] = User.tapDevice((AirCruzerPickerActivity) Host.top(), Host.device.getName());
				}
			} else if (d != null && d.isShowing() && d.findViewById(R.id.passwordField) != null) {
				((EditText) d.findViewById(R.id.passwordField)).setText(key);
				press(d, DialogInterface.BUTTON_POSITIVE);
				asked[1] = true;
			}
			// For an open network the wait ends after the tap, otherwise after the key was
			// entered, and only once MainActivity is back on top.
			return asked[key == null ? 0 : 1] && Host.top() instanceof MainActivity;
		}, 60000));
		return (MainActivity) Host.top();
	}

	@Test
	public void j32AutoOffTimeout() throws Exception {
		// The device starts at 15 so the summary first shows the 15 label.
		Host.device.setTimeout(15);
		MainActivity main = User.startAndConnect();
		SettingsActivity settings = openSettings(main);
		ListPreference timeout = (ListPreference) settings.findPreference("timeoutPref");
		assertEquals(text(R.string.settingsTimeout15), summary(settings, "timeoutPref"));
		tap(settings, "timeoutPref");
		// Clicks the item at index 2; the summary check below expects it to be the 30 option.
		shadowOf((AlertDialog) timeout.getDialog()).clickOnItem(2);
		Host.step();
		assertEquals(text(R.string.settingsTimeout30), summary(settings, "timeoutPref"));
		leaveAndSave(settings);
		assertTrue(Host.runUntil(() -> deviceSettings().contains("<timeout>30</timeout>"), 10000));
	}

	@Test
	public void j33BatteryFollowsTheDevice() throws Exception {
		Host.device.setBattery(45, false);
		MainActivity main = User.startAndConnect();
		SettingsActivity settings = openSettings(main);
		assertEquals(text(R.string.batteryMedium), summary(settings, "batteryPref"));
		Host.device.setBattery(70, true);
		// Polled for up to 25 s because the screen must pick up the device's change with no user
		// action.
		assertTrue(Host.runUntil(() -> text(R.string.batteryCharging).equals(summary(settings, "batteryPref")), 25000));
	}

	@Test
	public void j35About() throws Exception {
		// 1,500,000,000 free of 4,000,000,000 total gives the 2,500,000,000 used that is checked
		// below.
		Host.device.setCardSize(1500000000L, 4000000000L);
		Host.device.setSideLinkClient(WifiStandIn.HOME_SSID);   // its address on the phone's network: 127.0.0.1
		MainActivity main = User.startAndConnect();
		SettingsActivity settings = openSettings(main);
		tap(settings, "aboutPref");
		SettingsAboutActivity about = Host.await(SettingsAboutActivity.class, 10000);
		Host.run(500);
		assertEquals(Host.device.getName(), summary(about, "drivePref"));
		assertEquals("127.0.0.1", summary(about, "ipAddressPref"));
		assertEquals(Host.acceptedMac(), summary(about, "macAddressPref"));
		assertEquals("1.1.05 (StandIn 1105)", summary(about, "firmwarePref"));
		assertEquals("CARD", summary(about, "cardLabelPref"));
		assertEquals(WearableApplication.formatSize(1500000000L), summary(about, "cardFreePref"));
		assertEquals(WearableApplication.formatSize(2500000000L), summary(about, "cardUsedPref"));
		assertEquals(WearableApplication.formatSize(4000000000L), summary(about, "cardTotalPref"));
		assertEquals("00000001", summary(about, "cardSerialPref"));
		assertFalse(summary(about, "cardFormatPref").isEmpty());
		// The expected form is name, a space, then the code in parentheses.
		assertEquals(app().getAppVersionName() + " (" + app().getAppVersionCode() + ")", summary(about, "appVerPref"));
	}

	static IAirCruzerApplication app() {
		return (IAirCruzerApplication) org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** What the stand-in reports now, read as the app reads it (GET /settings.xml is never authenticated). */
	static String deviceSettings() throws Exception {
		// A plain GET with no credentials; the whole body is decoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + "/settings.xml").openConnection();
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The stand-in's answer to a request for a card file that carries no credentials. */
	static int status() throws Exception {
		return ((HttpURLConnection) new URL("http://" + address() + "/files/notes.txt").openConnection()).getResponseCode();
	}

	static String address() {
		// The host can be overridden with a system property; the port is fixed at 80.
		return System.getProperty("device.address", "127.0.0.1") + ":80";
	}
}
