package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;
import com.lorberia.stubs.WifiStandIn;

/** Jobs A J4 and J5 (the device found on the phone's own network over mDNS; the picker's long-press menu) and E J34 (side link and preferred networks). */
@RunWith(RobolectricTestRunner.class)
public class SideLinkTest extends OnHost {

	private static boolean ownAddress;

	/** The app ignores side-link records that give 127.0.0.1 once it lists anything, so the device needs another address. */
	@BeforeClass
	public static void deviceAddress() {
		ownAddress = System.getProperty("device.address") == null;
		if (ownAddress) {
			System.setProperty("device.address", "127.0.0.2");
		}
	}

	@AfterClass
	public static void restoreAddress() {
		if (ownAddress) {
			System.clearProperty("device.address");
		}
	}

	static void launch() {
		Host.launch(RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/**
	 * Runs the app on until the browser lists the card: closes the tour; in the picker, lets the device announce
	 * itself over mDNS once the picker looks (if asked to: on loopback the app's JmDNS resolves only what it hears
	 * announced), then does the picker step (true once done) and accepts the direct-link warning; types the next
	 * of the passwords into each password box, noting its message.
	 */
	static MainActivity drive(ArrayList<String> asked, boolean announce, Predicate<AirCruzerPickerActivity> step,
			String... passwords) throws Exception {
		boolean[] done = new boolean[2];
		long[] pickerSince = new long[1];
		assertTrue(Host.runUntil(() -> {
			Activity top = Host.top();
			AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
			if (top instanceof WhatsNewFragmentActivity) {
				User.finishWhatsNew((WhatsNewFragmentActivity) top);
			} else if (box != null && box.isShowing() && box.findViewById(R.id.passwordField) != null) {
				asked.add(String.valueOf(shadowOf(box).getMessage()));
				((EditText) box.findViewById(R.id.passwordField)).setText(passwords[Math.min(asked.size(), passwords.length) - 1]);
				box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (top instanceof AirCruzerPickerActivity && !User.tapInDialog(R.id.connectText2)) {
				long now = System.currentTimeMillis();
				pickerSince[0] = pickerSince[0] == 0 ? now : pickerSince[0];
				if (announce && !done[0] && now - pickerSince[0] > 3000) {
					Host.advertise();
					done[0] = true;
				}
				if (!done[1] && (!announce || done[0])) {
					done[1] = step.test((AirCruzerPickerActivity) top);
				}
			} else if (top instanceof MainActivity && done[1]) {
				return DeviceSettingsTest.lists((MainActivity) top, 3);
			}
			return false;
		}, 90000));
		return (MainActivity) Host.top();
	}

	@Test
	public void j4SideLinkConnectWithOwnerPassword() throws Exception {
		Host.device.setPassword("ownerpass1");
		WifiStandIn.deviceVisible = false;            // away from the phone: only on the phone's own network
		Host.device.setSideLinkClient(WifiStandIn.HOME_SSID);
		launch();
		ArrayList<String> asked = new ArrayList<String>();
		drive(asked, true, picker -> User.tapDevice(picker, Host.device.getName()), "wrongpass1", "ownerpass1");
		assertEquals(2, asked.size());                // the wrong one was refused and asked again
		assertTrue(asked.get(0).startsWith(Host.top().getString(R.string.settingsEncryptionDialogMessageSideLink)));
		assertTrue(DeviceSettingsTest.app().getCurrentDevice().isConnectedViaSideLink());
		assertEquals(System.getProperty("device.address"), DeviceSettingsTest.app().getCurrentDevice().getAddress());
		assertEquals(401, DeviceSettingsTest.status());   // the listing went through the stand-in's Digest
	}

	@Test
	public void j5ConnectDirectlyThenChangeSavedWifiPassword() throws Exception {
		Host.device.setWifiKey("wifipass1");          // its own access point asks for WPA
		WifiStandIn.deviceKey = "wifipass1";
		Host.device.setSideLinkClient(WifiStandIn.HOME_SSID);   // and it is on the phone's network too
		launch();
		ArrayList<String> asked = new ArrayList<String>();
		MainActivity main = drive(asked, true, picker -> contextItem(picker, 2), "wifipass1");   // Connect directly
		assertEquals(1, asked.size());
		assertFalse(DeviceSettingsTest.app().getCurrentDevice().isConnectedViaSideLink());
		assertEquals("\"" + Host.device.getName() + "\"", wifi().getConnectionInfo().getSSID());
		String mac = DeviceSettingsTest.app().getCurrentDevice().getMAC();
		assertEquals("wifipass1", DeviceSettingsTest.app().getClientSettings().getWifiPassword(mac));

		main.onBackPressed();                         // Change the saved Wi-Fi password (still joined: not asked now)
		main = drive(asked, false, picker -> contextItem(picker, 5));
		assertNull(DeviceSettingsTest.app().getClientSettings().getWifiPassword(mac));
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		menu.performItemAction(menu.findItem(6), 0);  // Disconnect, then connect directly again: asked again
		drive(asked, true, picker -> contextItem(picker, 2), "wifipass1");
		assertEquals(2, asked.size());
		assertEquals("wifipass1", DeviceSettingsTest.app().getClientSettings().getWifiPassword(mac));
	}

	@Test
	public void j34SideLinkAndPreferredNetworks() throws Exception {
		MainActivity main = User.startAndConnect();
		SettingsPreferredNetworksActivity preferred = preferred(main);
		DeviceSettingsTest.tap(preferred, "enablePref");                       // side link on
		assertTrue(Host.runUntil(() -> settingsHold("<sidelink enabled=\"true\"") && settingsHold("<ap enabled=\"false\"/>")
			&& preferred.findPreference("networkPref") != null, 20000));

		NetworkPickerActivity picker = addNetwork(preferred);                  // Other: a hidden network
		picker.onSelectOtherNetwork();
		HiddenNetworkActivity hidden = Host.await(HiddenNetworkActivity.class, 10000);
		((EditText) hidden.findViewById(R.id.ssidName)).setText("HiddenLab");
		((android.widget.RadioGroup) hidden.findViewById(R.id.securityGroup)).check(R.id.radio2);   // WEP
		((android.widget.RadioGroup) hidden.findViewById(R.id.securityGroup)).check(R.id.radio1);   // WPA
		((EditText) hidden.findViewById(R.id.passwordText)).setText("short");
		hidden.findViewById(R.id.saveButton).performClick();
		DeviceSettingsTest.press(DeviceSettingsTest.dialog(DeviceSettingsTest.text(R.string.settingsErrorBadEncryptionPassWPA)),
			DialogInterface.BUTTON_POSITIVE);                                  // too short: refused
		assertTrue(Host.top() instanceof HiddenNetworkActivity);
		((EditText) hidden.findViewById(R.id.passwordText)).setText("labpass12");
		hidden.findViewById(R.id.saveButton).performClick();
		main = connected(DeviceSettingsTest.text(R.string.settingsSideLinkPreferredNetworksCompleteTitle));
		assertTrue(savedHold("name=\"HiddenLab\" security=\"wpa\" rssi=\"-100\" connected=\"connected\""));

		picker = addNetwork(preferred(main));                                 // the device's own scan
		assertEquals("HomeNet", tapNetwork(picker, "HomeNet"));
		AlertDialog box = DeviceSettingsTest.dialog(DeviceSettingsTest.text(R.string.settingsEncryptionPassTitle));
		((EditText) box.findViewById(R.id.passwordField)).setText("homepass1");
		DeviceSettingsTest.press(box, DialogInterface.BUTTON_POSITIVE);
		DeviceSettingsTest.press(DeviceSettingsTest.dialog(DeviceSettingsTest.text(R.string.settingsSideLinkLostConnectionTitle)),
			DialogInterface.BUTTON_POSITIVE);                                  // it leaves the one it is on
		main = connected(DeviceSettingsTest.text(R.string.settingsSideLinkPreferredNetworksCompleteTitle));
		assertTrue(savedHold("name=\"HomeNet\" security=\"wpa\" rssi=\"-45\" connected=\"connected\""));

		SettingsPreferredNetworksActivity list = preferred(main);              // the list shows both; delete one
		assertTrue(Host.runUntil(() -> row(list, "HiddenLab") != null && row(list, "HomeNet") != null, 20000));
		row(list, "HiddenLab").performClick(list.getPreferenceScreen());
		DeviceSettingsTest.press(DeviceSettingsTest.dialog(DeviceSettingsTest.text(R.string.settingsSideLinkDeleteConnectionTitle)),
			DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(list, "HiddenLab") == null && row(list, "HomeNet") != null, 20000));
		assertFalse(savedHold("HiddenLab"));

		list.onBackPressed();                                                  // over the phone's network now
		Host.await(SettingsActivity.class, 10000).onBackPressed();
		main = Host.await(MainActivity.class, 10000);
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		menu.performItemAction(menu.findItem(6), 0);
		main = drive(new ArrayList<String>(), true, p -> p.getListAdapter() != null
			&& User.position(p.getListAdapter(), Host.device.getName()) >= 0
			&& ((com.lorberia.sdk.data.DeviceResult) p.getListAdapter().getItem(User.position(p.getListAdapter(), Host.device.getName()))).isSideLinkSupported()
			&& User.tapDevice(p, Host.device.getName()));
		assertTrue(DeviceSettingsTest.app().getCurrentDevice().isConnectedViaSideLink());

		SettingsPreferredNetworksActivity back = preferred(main);              // switch back to the device's own network
		DeviceSettingsTest.tap(back, "switchPref");
		assertTrue(Host.runUntil(() -> settingsHold("<sidelink enabled=\"false\"") && settingsHold("<ap enabled=\"true\"/>")
			&& !DeviceSettingsTest.app().getCurrentDevice().isConnectedViaSideLink()
			&& ("\"" + Host.device.getName() + "\"").equals(wifi().getConnectionInfo().getSSID()), 60000));
		assertTrue("redrawn with side link off", Host.runUntil(() -> back.findPreference("switchPref") == null
			&& !((CheckBoxPreference) back.findPreference("enablePref")).isChecked(), 30000));
		Host.run(3000);
		assertTrue("the preferred-networks screen stays", Host.top() == back && !back.isFinishing());
	}

	/** Settings > Preferred networks, from the browser. */
	static SettingsPreferredNetworksActivity preferred(MainActivity main) throws Exception {
		DeviceSettingsTest.tap(DeviceSettingsTest.openSettings(main), "preferredPref");
		SettingsPreferredNetworksActivity preferred = Host.await(SettingsPreferredNetworksActivity.class, 10000);
		Host.run(500);
		return preferred;
	}

	/** Add network: the network picker, once it lists the device's scan. */
	static NetworkPickerActivity addNetwork(SettingsPreferredNetworksActivity preferred) throws Exception {
		DeviceSettingsTest.tap(preferred, "networkPref");
		NetworkPickerActivity picker = Host.await(NetworkPickerActivity.class, 10000);
		assertTrue(Host.runUntil(() -> picker.getListAdapter().getCount() >= 3, 20000));
		return picker;
	}

	/** Taps the picker's row of a scanned network; returns its name, null when not listed. */
	static String tapNetwork(NetworkPickerActivity picker, String name) {
		android.widget.ListAdapter adapter = picker.getListAdapter();
		for (int i = 1; i < adapter.getCount(); i++) {
			com.lorberia.sdk.data.NetworkResult network = (com.lorberia.sdk.data.NetworkResult) adapter.getItem(i);
			if (network != null && name.equals(network.getName())) {
				adapter.getView(i, null, picker.getListView()).performClick();
				Host.step();
				return network.getName();
			}
		}
		return null;
	}

	/** OK on the box that says the device moved to the network, then from the picker back to the browser. */
	static MainActivity connected(String title) throws Exception {
		DeviceSettingsTest.press(DeviceSettingsTest.dialog(title), DialogInterface.BUTTON_POSITIVE);
		return drive(new ArrayList<String>(), false, p -> User.tapDevice(p, Host.device.getName()));
	}

	static Preference row(SettingsPreferredNetworksActivity list, String name) {
		PreferenceCategory category = (PreferenceCategory) list.findPreference("preferredCategory");
		for (int i = 0; category != null && i < category.getPreferenceCount(); i++) {
			if (name.equals(String.valueOf(category.getPreference(i).getTitle()))) {
				return category.getPreference(i);
			}
		}
		return null;
	}

	static boolean settingsHold(String text) throws Exception {
		return DeviceSettingsTest.deviceSettings().contains(text);
	}

	/** Whether the device's saved networks (GET ?group=saved) hold the text. */
	static boolean savedHold(String text) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + DeviceSettingsTest.address()
			+ "/settings.xml?group=saved").openConnection();
		return new String(c.getInputStream().readAllBytes(), "UTF-8").contains(text);
	}

	static android.net.wifi.WifiManager wifi() {
		return (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
	}

	/** The picker's own context menu for the device's row, its item picked; false while the row lacks the item. */
	static boolean contextItem(AirCruzerPickerActivity picker, int id) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int position = User.position(list.getAdapter(), Host.device.getName());
		if (position < 0) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo info =
			new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(picker);
		picker.onCreateContextMenu(menu, list, info);
		MenuItem chosen = menu.findItem(id);
		if (chosen == null) {
			return false;
		}
		ReflectionHelpers.callInstanceMethod(chosen, "setMenuInfo", ClassParameter.from(ContextMenu.ContextMenuInfo.class, info));
		picker.onContextItemSelected(chosen);
		Host.step();
		return true;
	}
}
