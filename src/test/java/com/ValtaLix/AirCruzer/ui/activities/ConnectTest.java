package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.whatsnew.Page1Fragment;
import com.ValtaLix.AirCruzer.ui.whatsnew.Page2Fragment;
import com.ValtaLix.AirCruzer.ui.whatsnew.Page3Fragment;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;
import com.lorberia.stubs.WifiStandIn;

/** Getting connected (jobs J1, J2, J3, J7, J9), from the app's start against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends OnHost {

	private static void launch() {
		Host.launch(RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** J1: the first start shows the three what's-new pages, then the picker; a second start goes straight to the picker. */
	@Test
	public void whatsNewShownOnceThenPicker() throws Exception {
		launch();
		WhatsNewFragmentActivity tour = Host.await(WhatsNewFragmentActivity.class, 20000);
		ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		Class<?>[] pages = {Page1Fragment.class, Page2Fragment.class, Page3Fragment.class};
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			Host.step();
			Fragment page = tour.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			assertTrue(pages[i].isInstance(page));
			assertNotNull(page.getView());
		}
		tour.findViewById(R.id.page).performClick();
		AirCruzerPickerActivity picker = Host.await(AirCruzerPickerActivity.class, 10000);

		picker.onBackPressed();
		assertTrue(Host.runUntil(() -> Host.top() == null, 10000));
		launch();
		boolean[] tour2 = new boolean[1];
		assertTrue(Host.runUntil(() -> {
			tour2[0] |= Host.top() instanceof WhatsNewFragmentActivity;
			return Host.top() instanceof AirCruzerPickerActivity;
		}, 20000));
		assertFalse(tour2[0]);
	}

	/** J2: the picker lists the stand-in device from the Wi-Fi scan and leaves out a device the app's filter refuses. */
	@Test
	public void pickerListsNearbyDeviceButNotARefusedOne() throws Exception {
		String refused = refusedMac();
		WifiStandIn.moreAps.add(new String[] {"OtherDevice", refused});
		launch();
		Host.await(WhatsNewFragmentActivity.class, 20000);
		User.finishWhatsNew((WhatsNewFragmentActivity) Host.top());
		AirCruzerPickerActivity picker = Host.await(AirCruzerPickerActivity.class, 10000);
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertTrue(Host.runUntil(() -> User.position(list.getAdapter(), Host.device.getName()) >= 0 && scanned("D\tOtherDevice\t" + refused), 20000));
		Host.run(1000);
		assertEquals(-1, User.position(list.getAdapter(), "OtherDevice"));
		assertTrue(User.position(list.getAdapter(), Host.device.getName()) >= 0);
	}

	/** J3: the device's network has a WPA password; the app asks for it, a wrong one does not connect, the right one does. */
	@Test
	public void directLinkAsksForThePassword() throws Exception {
		Host.setWifiKey("stand-in-key");
		launch();
		Host.await(WhatsNewFragmentActivity.class, 20000);
		User.finishWhatsNew((WhatsNewFragmentActivity) Host.top());
		AirCruzerPickerActivity picker = Host.await(AirCruzerPickerActivity.class, 10000);
		assertTrue(Host.runUntil(() -> User.tapDevice(picker, Host.device.getName()), 20000));
		assertTrue(Host.runUntil(() -> User.tapInDialog(R.id.connectText2), 10000));
		enterPassword("wrong-key-1");
		assertTrue(Host.runUntil(() -> shows(R.string.connectionErrorBadPasswordTitle), 40000));
		assertNotEquals(WifiStandIn.deviceBssid, wifi().getBSSID());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enterPassword("stand-in-key");
		Host.await(MainActivity.class, 30000);
		assertEquals(WifiStandIn.deviceBssid, wifi().getBSSID());
	}

	/** J7: Disconnect in the browser's menu hands Wi-Fi back to the home network and opens the picker. */
	@Test
	public void disconnectFromTheMenu() throws Exception {
		MainActivity main = User.startAndConnect();
		assertEquals(WifiStandIn.deviceBssid, wifi().getBSSID());
		menuItem(main, R.string.menuDisconnect).click();
		Host.await(AirCruzerPickerActivity.class, 10000);
		assertTrue(Host.runUntil(() -> WifiStandIn.HOME_BSSID.equals(wifi().getBSSID()), 10000));
		assertEquals("\"" + WifiStandIn.HOME_SSID + "\"", wifi().getSSID());
		assertTrue(main.isFinishing());
	}

	/** J9: the device goes out of reach; the app says the connection is lost and, dismissed, returns to the picker. */
	@Test
	public void connectionLostReturnsToThePicker() throws Exception {
		MainActivity main = User.startAndConnect();
		Host.device.setAnswering(false);
		WifiStandIn.deviceVisible = false;
		Host.wifi().dropNetwork();
		assertTrue(Host.runUntil(() -> shows(R.string.connectionLostTitle), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.await(AirCruzerPickerActivity.class, 10000);
		assertTrue(main.isFinishing());
	}

	/** The item of the activity's own options menu that has the given title. */
	static RoboMenuItem menuItem(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		String text = activity.getString(title);
		for (int i = 0; i < menu.size(); i++) {
			if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return (RoboMenuItem) menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** What Android's Wi-Fi reports it is joined to. */
	private static WifiInfo wifi() {
		return ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	/** Waits for the Wi-Fi password prompt and answers it. */
	private static void enterPassword(String password) throws Exception {
		assertTrue(Host.runUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.passwordField) != null;
		}, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	/** Whether the dialog on top shows the given title. */
	private static boolean shows(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
			&& RuntimeEnvironment.getApplication().getString(title).equals(shadowOf(dialog).getTitle().toString());
	}

	/** A device address that the app's device filter refuses (and that is no v2 device). */
	private static String refusedMac() {
		for (int i = 0;; i += 256) {
			String mac = String.format("D0:E4:0B:%02X:%02X:00", (i >> 16) & 0xff, (i >> 8) & 0xff);
			if (!SettingsManager.isA02S(mac) && !SettingsManager.isA03S(mac)) {
				return mac;
			}
		}
	}

	/** Whether the app's Wi-Fi service reported a scan entry starting so. */
	private static boolean scanned(String entry) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			ArrayList<String> data = intent.getStringArrayListExtra("com.lorberia.sdk.services.ConnectivityService.WIFI_DATA");
			for (int i = 0; data != null && i < data.size(); i++) {
				if (data.get(i).startsWith(entry)) {
					return true;
				}
			}
		}
		return false;
	}
}
