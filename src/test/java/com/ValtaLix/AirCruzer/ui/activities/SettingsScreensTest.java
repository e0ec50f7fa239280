package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.dialogs.DownloadDirectoryPickerDialog;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.ClientSettingsManager;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;

/** The app's own settings, help and about screens (jobs 6 and 36-41), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends OnHost {

	private static final String ADDRESS = System.getProperty("device.address", "127.0.0.1");

	/** J6: the picker's long-press opens the device's web page; Settings › copy URL puts its address on the clipboard. */
	@Test
	public void browserLinkAndCopiedUrlCarryTheDeviceAddress() throws Exception {
		User.startAndConnect().onBackPressed();
		AirCruzerPickerActivity picker = Host.await(AirCruzerPickerActivity.class, 10000);
		ListView list = picker.getListView();
		assertTrue("device address resolved", Host.runUntil(() -> {
			int i = User.position(list.getAdapter(), Host.device.getName());
			return i >= 0 && ADDRESS.equals(((DeviceResult) list.getAdapter().getItem(i)).getAddress());
		}, 20000));

		longPress(list, User.position(list.getAdapter(), Host.device.getName()));
		tapMenuDialogItem(String.format(picker.getString(R.string.connectBrowser), ADDRESS));
		Intent browser = Host.others.get(Host.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://" + ADDRESS + ":80/", browser.getDataString());

		menu(picker, R.string.menuSettings).click();
		SettingsActivity settings = Host.await(SettingsActivity.class, 10000);
		tapPref(settings, "urlPref");
		ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("http://" + ADDRESS + "/wfd/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** J36: Settings › Downloads folder: a phone folder chosen in the picker dialog is where the next download lands. */
	@Test
	public void downloadLandsInTheChosenFolder() throws Exception {
		MainActivity main = User.startAndConnect();
		IAirCruzerApplication app = (IAirCruzerApplication) main.getApplication();
		File chosen = new File(app.getClientSettings().getLocalDownloadsFolder(), "Saved");
		assertTrue(chosen.mkdirs());
		ShadowStatFs.registerStats(chosen, 262144, 131072, 131072); // the phone's storage: 512 MB free

		menu(main, R.string.menuSettings).click();
		SettingsActivity settings = Host.await(SettingsActivity.class, 10000);
		tapPref(settings, "resetDownloadsPref");
		DownloadDirectoryPickerDialog picker = (DownloadDirectoryPickerDialog) ShadowDialog.getLatestDialog();
		ListView folders = (ListView) picker.findViewById(R.id.download_list_view);
		folders.getAdapter().getView(entryPosition(folders.getAdapter(), "Saved"), null, folders).performClick();
		picker.getSelectButton().performClick();
		assertEquals(chosen.getPath(), app.getClientSettings().getLocalDownloadsFolder());
		assertEquals(chosen.getPath(), stored().getLocalDownloadsFolder());
		assertEquals(chosen.getPath(), settings.findPreference("resetDownloadsPref").getSummary().toString());

		settings.onBackPressed();
		Host.await(MainActivity.class, 10000);
		ListView files = (ListView) main.findViewById(R.id.main_list_view);
		longPress(files, entryPosition(files.getAdapter(), "notes"));
		tapMenuDialogItem(main.getString(R.string.select));
		RoboMenuItem download = menu(main, R.string.menuDownload);
		assertTrue("download offered for the selection", download.isEnabled());
		download.click();
		File landed = new File(chosen, "notes.txt");
		assertTrue("downloaded into the chosen folder", Host.runUntil(() -> landed.length() == 18, 20000));
		assertEquals("Notes on the card\n", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.US_ASCII));
	}

	/** J37: Settings › Reset turns the one-time warnings back on and forgets the last device. */
	@Test
	public void resetBringsBackWarningsAndForgetsLastDevice() throws Exception {
		MainActivity main = User.startAndConnect();
		IClientSettingsManager client = ((IAirCruzerApplication) main.getApplication()).getClientSettings();
		assertNotNull("connecting remembered the device", client.getLastDevice());
		client.setShowDirectLinkConnectionWarning(false);
		client.setShowWifiConnectMessage(false);
		client.setShowWifiDisconnectMessage(false);
		client.setShowDevicePickerPopup(false);

		menu(main, R.string.menuSettings).click();
		tapPref(Host.await(SettingsActivity.class, 10000), "resetPref");
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.settingsResetTitle), shadowOf(told).getTitle().toString());
		IClientSettingsManager stored = stored();
		assertTrue(stored.getShowDirectLinkConnectionWarning());
		assertTrue(stored.getShowWifiConnectMessage());
		assertTrue(stored.getShowWifiDisconnectMessage());
		assertTrue(stored.getShowDevicePickerPopup());
		assertNull(stored.getLastDevice());
	}

	/**
	 * J38: Quick start shows the bundled guide, What's new opens the tour, EULA and Legal show their texts (Legal with
	 * the device's licences, or alone when the device does not answer), Privacy opens the browser only when the
	 * internet check answers.
	 */
	@Test
	public void helpAndLegalTexts() throws Exception {
		MainActivity main = User.startAndConnect();
		menu(main, R.string.menuSettings).click();
		SettingsActivity settings = Host.await(SettingsActivity.class, 10000);

		tapPref(settings, "quickStartPref");
		SettingsQuickStartActivity guide = Host.await(SettingsQuickStartActivity.class, 10000);
		assertEquals("file:///android_asset/en/qsg.html", shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
		guide.getAssets().open("en/qsg.html").close();
		guide.onBackPressed();

		tapPref(Host.await(SettingsActivity.class, 10000), "whatsNewPref");
		User.finishWhatsNew(Host.await(WhatsNewFragmentActivity.class, 10000));
		tapPref(Host.await(SettingsActivity.class, 10000), "aboutPref");
		SettingsAboutActivity about = Host.await(SettingsAboutActivity.class, 10000);

		tapPref(about, "eulaPref");
		SettingsAboutEULAActivity eula = Host.await(SettingsAboutEULAActivity.class, 10000);
		assertEquals(eula.getString(R.string.eulaText), ((TextView) eula.findViewById(R.id.eulaText)).getText().toString());
		eula.onBackPressed();

		String legal = about.getString(R.string.legalText);
		String licences;
		try (InputStream in = new URL("http://" + ADDRESS + "/static/licenses.txt").openStream()) {
			licences = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(legal + "\n\n" + licences, legalShown(about));
		Host.device.setAnswering(false);
		assertEquals(legal, legalShown(about));

		Host.addHost(internetCheckName(SettingsAboutActivity.class));
		int before = Host.others.size();
		tapPref(about, "privacyPref");
		assertTrue("no browser while the check gets no answer", Host.runUntil(() -> dialogTitled(about, R.string.privacyNoInternetTitle), 10000));
		assertEquals(before, Host.others.size());
		Host.device.setAnswering(true);
		tapPref(about, "privacyPref");
		assertTrue("browser opened", Host.runUntil(() -> Host.others.size() > before, 10000));
		Intent browser = Host.others.get(before);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http", browser.getData().getScheme());
	}

	/** J39: About › Feedback: the analytics choice is stored and shown again. */
	@Test
	public void analyticsChoiceStoredAndShownAgain() throws Exception {
		SettingsAboutActivity about = aboutWithoutDevice();
		tapPref(about, "feedbackPref");
		SettingsFeedbackActivity feedback = Host.await(SettingsFeedbackActivity.class, 10000);
		boolean was = ((CheckBoxPreference) feedback.findPreference("analyticsPref")).isChecked();
		assertEquals(was, stored().analytics());
		tapPref(feedback, "analyticsPref");
		assertEquals(!was, stored().analytics());
		feedback.onBackPressed();

		tapPref(Host.await(SettingsAboutActivity.class, 10000), "feedbackPref");
		feedback = Host.await(SettingsFeedbackActivity.class, 10000);
		assertEquals(!was, ((CheckBoxPreference) feedback.findPreference("analyticsPref")).isChecked());
	}

	/**
	 * J41: with no device, three taps on the phone's free space, the EULA, one more free-space tap and a tap on the
	 * app version turn debug mode on; its screen stores "show all devices" and the logging choices; disable ends it.
	 */
	@Test
	public void debugModeTapSequence() throws Exception {
		SettingsAboutActivity about = aboutWithoutDevice();
		assertNull(about.findPreference("debugGroup"));
		assertFalse(about.findPreference("appVerPref").isSelectable());
		for (int i = 0; i < 3; i++) {
			tapPref(about, "androidSpacePref");
		}
		tapPref(about, "eulaPref");
		Host.await(SettingsAboutEULAActivity.class, 10000).onBackPressed();
		Host.await(SettingsAboutActivity.class, 10000);
		tapPref(about, "androidSpacePref");
		tapPref(about, "appVerPref");
		assertTrue(stored().isDebugMode());

		tapPref(about, "debugPref");
		SettingsDebugActivity debug = Host.await(SettingsDebugActivity.class, 10000);
		assertFalse(debug.findPreference("extraLoggingPref").isEnabled());
		tapPref(debug, "allDevicesPref");
		tapPref(debug, "loggingPref");
		tapPref(debug, "extraLoggingPref");
		IClientSettingsManager stored = stored();
		assertTrue(stored.showAllDevices());
		assertTrue(stored.isLogging());
		assertTrue(stored.isExtraLogging());

		tapPref(debug, "disablePref");
		Host.await(SettingsAboutActivity.class, 10000);
		assertFalse(stored().isDebugMode());
		assertNull(about.findPreference("debugGroup"));
	}

	/** From the start, with no device connected: the picker's menu › Settings › About. */
	private static SettingsAboutActivity aboutWithoutDevice() throws Exception {
		menu(User.startAtPicker(), R.string.menuSettings).click();
		tapPref(Host.await(SettingsActivity.class, 10000), "aboutPref");
		return Host.await(SettingsAboutActivity.class, 10000);
	}

	/** Opens About › Legal, waits for its licence fetch to end, and returns the text shown; back to About. */
	private static String legalShown(SettingsAboutActivity about) throws Exception {
		tapPref(about, "legalPref");
		SettingsAboutLegalActivity legal = Host.await(SettingsAboutLegalActivity.class, 10000);
		assertTrue(Host.runUntil(() -> legal.findViewById(R.id.loadingProgress).getVisibility() == View.GONE, 20000));
		String text = ((TextView) legal.findViewById(R.id.legalText)).getText().toString();
		legal.onBackPressed();
		Host.await(SettingsAboutActivity.class, 10000);
		return text;
	}

	private static boolean dialogTitled(Activity activity, int titleRes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && activity.getString(titleRes).equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** The app's settings as a fresh reader finds them in its database. */
	static IClientSettingsManager stored() {
		WearableApplication app = (WearableApplication) RuntimeEnvironment.getApplication();
		return new ClientSettingsManager(app, app.getDBName(), app.getDBVersion());
	}

	/**
	 * The host name the given screen's internet check asks for, read at run time from the app's own compiled code
	 * (the literal URL in the screen's inner classes), so that no such name is written here.
	 */
	static String internetCheckName(Class<?> screen) throws Exception {
		File dir = new File(ClassLoader.getSystemResource(screen.getName().replace('.', '/') + ".class").toURI()).getParentFile();
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		for (File inner : dir.listFiles((d, n) -> n.startsWith(screen.getSimpleName() + "$"))) {
			Matcher m = Pattern.compile("http://([a-z0-9-]+(\\.[a-z0-9-]+)+)").matcher(new String(Files.readAllBytes(inner.toPath()), StandardCharsets.ISO_8859_1));
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		assertEquals("one checked name in " + screen.getSimpleName(), 1, names.size());
		return names.first();
	}

	/** Position of the file or folder entry with the given display name. */
	static int entryPosition(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof FileEntry && name.equals(((FileEntry) adapter.getItem(i)).getDisplayName())) {
				return i;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	// ---- the user's taps on menus, context menus and preference lists ----

	/** The options-menu item with the given title, from the menu the activity builds for itself. */
	static RoboMenuItem menu(Activity activity, int titleRes) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		String title = activity.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return (RoboMenuItem) menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Long-presses a list row: the window opens the activity's context menu as a dialog. */
	static void longPress(ListView list, int position) {
		list.setSelection(position);
		Host.step();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " on screen", row);
		assertTrue("context menu shown", row.performLongClick());
		Host.step();
	}

	/** Taps the item with the given title in the context menu's dialog. */
	static void tapMenuDialogItem(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(dialog).clickOnItem(i);
				Host.step();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Taps a preference's row as the finger would, once the screen offers it (selectable). */
	static void tapPref(PreferenceActivity activity, String key) throws Exception {
		ListView list = activity.getListView();
		int[] row = {-1};
		boolean offered = Host.runUntil(() -> {
			row[0] = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
					row[0] = i;
				}
			}
			return row[0] >= 0 && list.getAdapter().isEnabled(row[0]);
		}, 10000);
		assertTrue(key + " offered", offered);
		User.tapItem(list, row[0]);
		Host.step();
	}
}
