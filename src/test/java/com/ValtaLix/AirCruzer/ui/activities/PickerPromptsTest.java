/*
 * Tests for the start-up prompts of the picker activity, run under Robolectric with the Host and
 * User helpers. Both tests drive the app the way a person would: they start the picker, wait until
 * a dialog is showing, tap its views and then check what changed. Stored choices are read back
 * through SettingsScreensTest.stored(), which opens a fresh settings reader on the app's database,
 * so each check sees what was actually saved. The private helpers poll Robolectric's shadow dialog
 * records and pick out the dialog a step expects.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import static com.ValtaLix.AirCruzer.ui.activities.SettingsScreensTest.internetCheckName;
import static com.ValtaLix.AirCruzer.ui.activities.SettingsScreensTest.menu;
import static com.ValtaLix.AirCruzer.ui.activities.SettingsScreensTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.dialogs.PrompterDialog;
import com.ValtaLix.AirCruzer.ui.dialogs.SettingsWarningDialog;
import com.ValtaLix.AirCruzer.ui.dialogs.v2Dialog;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;
import com.lorberia.stubs.WifiStandIn;

/** The picker's start-up prompts: Wi-Fi off and the phone's Wi-Fi settings (job 8), rating and v2 device (job 40). */
@RunWith(RobolectricTestRunner.class)
public class PickerPromptsTest extends OnHost {

	/**
	 * J8: with Wi-Fi off the picker offers to turn it on and remembers "don't show again"; with the phone's "avoid poor
	 * networks" on, SettingsWarningDialog warns and leads to the Wi-Fi settings.
	 */
	@Test
	public void wifiTurnedOnAndPhoneSettingsWarned() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Turns on the Global setting that the picker is expected to react to by showing
		// SettingsWarningDialog once Wi-Fi is on.
		Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
		ResolveInfo wifiSettings = new ResolveInfo();
		wifiSettings.activityInfo = new ActivityInfo();
		wifiSettings.activityInfo.packageName = "com.android.settings";
		wifiSettings.activityInfo.name = "com.android.settings.WifiSettings";
		// Gives the shadow package manager an activity for the Wi-Fi IP settings intent, so a
		// lookup of that intent finds a match inside the test.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_IP_SETTINGS), wifiSettings);

		AirCruzerPickerActivity picker = User.startAtPicker();
		// wifiDialog() returns null until a showing alert dialog contains the dontshow checkbox,
		// so any other alert dialog does not end the wait.
		assertTrue("Wi-Fi dialog", Host.runUntil(() -> wifiDialog() != null, 10000));
		AlertDialog enable = wifiDialog();
		((CheckBox) enable.findViewById(R.id.dontshow)).setChecked(true);
		enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(wifi::isWifiEnabled, 10000));
		assertFalse(stored().getShowWifiConnectMessage());

		SettingsWarningDialog warning = null;
		// If several showing SettingsWarningDialogs were recorded, the loop keeps the last one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof SettingsWarningDialog && dialog.isShowing()) {
				warning = (SettingsWarningDialog) dialog;
			}
		}
		assertTrue("settings warning shown", warning != null);
		warning.getConnectText().performClick();
		Host.step();
		assertFalse(warning.isShowing());
		// The newest entry of Host.others must be the Wi-Fi settings intent.
		assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, Host.others.get(Host.others.size() - 1).getAction());

		// Wi-Fi is switched off again and the picker is left and resumed through Settings. Because
		// "don't show again" was stored, it should turn Wi-Fi on by itself, and assertSame checks
		// that no new alert dialog replaced the first one.
		wifi.setWifiEnabled(false);
		menu(picker, R.string.menuSettings).click();
		Host.await(SettingsActivity.class, 10000).onBackPressed();
		Host.await(AirCruzerPickerActivity.class, 10000);
		assertTrue("Wi-Fi turned on without asking", Host.runUntil(wifi::isWifiEnabled, 10000));
		assertSame(enable, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * J40: after the fifth start the rating prompt shows when the internet check answers; rate opens the store and
	 * asks again later, later asks again later, never stops asking; a device in the v2 range shows v2Dialog.
	 */
	@Test
	public void ratingPromptAfterFifthStartAndV2Device() throws Exception {
		// The host name is read from the picker's compiled inner classes, so the internet check
		// gets an answer.
		Host.addHost(internetCheckName(AirCruzerPickerActivity.class));
		for (int i = 1; i < 5; i++) {
			User.startAtPicker().onBackPressed();
			assertTrue("app closed", Host.runUntil(() -> Host.top() == null, 10000));
			assertFalse(prompterShowing());
		}
		AirCruzerPickerActivity picker = User.startAtPicker();
		assertTrue("rating prompt on the fifth start", Host.runUntil(PickerPromptsTest::prompterShowing, 10000));
		tapInPrompter(R.id.promptNowText);
		Intent store = Host.others.get(Host.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertEquals(picker.getPackageName(), store.getData().getQueryParameter("id"));
		assertEquals(0, stored().getPrompterCount());

		// Calling the picker's method directly shows the prompter again without starting the app a
		// sixth time.
		picker.showPrompterIfHasNetwork(2000);
		assertTrue(Host.runUntil(PickerPromptsTest::prompterShowing, 10000));
		tapInPrompter(R.id.promptRemindText);
		assertEquals(0, stored().getPrompterCount());
		assertFalse(stored().getAppStateShowPrompter());

		picker.showPrompterIfHasNetwork(2000);
		assertTrue(Host.runUntil(PickerPromptsTest::prompterShowing, 10000));
		tapInPrompter(R.id.promptNeverText);
		assertEquals(-1, stored().getPrompterCount());
		picker.onBackPressed();
		assertTrue(Host.runUntil(() -> Host.top() == null, 10000));

		// The MAC comes from Host.deviceMac, chosen so that SettingsManager::isA03S holds for it,
		// and it is used as both the BSSID and the device serial.
		String v2 = Host.deviceMac(SettingsManager::isA03S); // a device MAC in the v2 range
		WifiStandIn.deviceBssid = v2;
		Host.device.setSerial(v2);
		User.startAtPicker();
		assertTrue("v2 dialog", Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof v2Dialog, 20000));
		// The v2 dialog leaves the rating state that the "never" tap stored untouched.
		assertEquals(-1, stored().getPrompterCount());
		assertFalse(stored().getAppStateShowPrompter());
		// Counting the entries first lets the test prove that accepting adds exactly one intent, a
		// market link.
		int before = Host.others.size();
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptText).performClick();
		Host.step();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before + 1, Host.others.size());
		assertEquals("market", Host.others.get(before).getData().getScheme());
	}

	private static AlertDialog wifiDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dontshow) != null ? dialog : null;
	}

	private static boolean prompterShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof PrompterDialog && dialog.isShowing();
	}

	/**
	 * Taps a view in the latest dialog, steps the host and asserts the dialog closed; the id must
	 * exist in that dialog.
	 */
	private static void tapInPrompter(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		Host.step();
		assertFalse(dialog.isShowing());
	}
}
