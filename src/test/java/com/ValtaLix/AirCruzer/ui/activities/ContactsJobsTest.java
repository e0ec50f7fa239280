package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.lorberia.sdk.contacts.Contact;
import com.lorberia.stubs.ContactsStandIn;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;

/** J28 (contact backup) and J29 (contact restore), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends OnHost {

	/**
	 * Shared by setUp, tearDown and addContact, so addContact only works after setUp has
	 * registered it.
	 */
	private ContactsStandIn contacts;

	@Before
	public void setUp() throws Exception {
		// A fresh registration for each test keeps contacts from carrying over between tests.
		contacts = ContactsStandIn.register();
	}

	@After
	public void tearDown() {
		contacts.shutdown();
	}

	@Test
	public void backsUpTheChosenContactsToTheDevice() throws Exception {
		addContact("Ann Archer", "5550101");
		addContact("Bob Baker", "5550102");
		addContact("Cid Carter", "5550103");
		SettingsActivity settings = openSettings(User.startAndConnect());

		tapPreference(settings, "contactBackupPref");
		ContactBackupPickerActivity picker = Host.await(ContactBackupPickerActivity.class, 10000);
		ListView list = picker.getListView();
		// Waits for the loaded rows; with three contacts the expected total is six, and the loop
		// below checks instanceof because a row need not be a Contact.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 6, 20000));
		assertTrue("the list counts the loaded rows when told, so it takes focus", list.isFocusable());
		for (String name : new String[] { "Ann Archer", "Cid Carter" }) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Contact && ((Contact) item).getDisplayName().equals(name)) {
					// Builds the row's view through the adapter and clicks it as a tap would; only
					// the two named contacts are clicked, and the vcf checks at the end expect
					// exactly those two.
					list.getAdapter().getView(i, null, list).performClick();
				}
			}
		}
		View backup = picker.findViewById(R.id.backupButton);
		// Polled because the button's state can change only after the row clicks have been handled
		// on the looper.
		assertTrue(Host.runUntil(backup::isEnabled, 5000));
		backup.performClick();
		// Confirms the prompt that the backup button opens, on the assumption that it is the
		// latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The user leaves while the upload runs and adds a contact meanwhile.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof FileTransferDialog, 30000));
		// Leaving and adding a contact during the upload checks two things: the file still holds
		// only the two chosen cards, and the list refreshes on return.
		Host.home();
		addContact("Dee Dunn", "5550104");
		// The completion message is formatted with 2, the number of contacts ticked above.
		String done = picker.getString(R.string.backupContactsCompleteMessage, 2);
		assertTrue(Host.runUntil(() -> done.equals(latestMessage()), 30000));
		Host.comeBack();
		// Six rows for three contacts become eight for four, so the added contact brings two rows.
		assertTrue("the list shows the new contact, more rows than before", Host.runUntil(() -> list.getAdapter().getCount() == 8 && list.getChildCount() > 6, 20000));
		File[] backups = new File(Host.card, picker.getString(R.string.contactsFolderName)).listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName().endsWith(".vcf"));
		String vcf = new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8);
		// Split with limit -1 keeps trailing empty pieces, so n markers give n+1 pieces; two cards
		// give three, minus one.
		assertEquals(2, vcf.split("BEGIN:VCARD", -1).length - 1);
		assertTrue(vcf.contains("FN:Ann Archer") && vcf.contains("5550101"));
		assertTrue(vcf.contains("FN:Cid Carter") && vcf.contains("5550103"));
	}

	@Test
	public void restoresNewContactsAndSkipsThoseThePhoneHas() throws Exception {
		addContact("Ann Archer", "5550101");
		File folder = new File(Host.card, "Contacts");
		folder.mkdir();
		// Two cards: Ann Archer duplicates the contact already on the phone, and Dora Dunn is new.
		Files.write(new File(folder, "Backup_2024-01-02_03-04-05.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\n"
			+ "N:Archer;Ann;;;\r\nFN:Ann Archer\r\nTEL;TYPE=CELL:5550101\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Dunn;Dora;;;\r\nFN:Dora Dunn\r\nTEL;TYPE=CELL:5550104\r\nEND:VCARD\r\n")
			.getBytes(StandardCharsets.UTF_8));
		SettingsActivity settings = openSettings(User.startAndConnect());
		// Gives the cache directory 1000 blocks, all free and available, so any free-space check
		// during restore sees room.
		ShadowStatFs.registerStats(settings.getCacheDir(), 1000, 1000, 1000); // the phone's free space

		// The row is only tappable once the settings screen has attached its click listener, so
		// the test waits for it.
		assertTrue(Host.runUntil(() -> settings.findPreference("contactRestorePref").getOnPreferenceClickListener() != null, 20000));
		tapPreference(settings, "contactRestorePref");
		ContactRestorePickerActivity picker = Host.await(ContactRestorePickerActivity.class, 10000);
		ListView list = picker.getListView();
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() > 0, 10000));
		// The first row is the only backup file written above.
		list.getAdapter().getView(0, null, list).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		String done = picker.getString(R.string.restoreContactCompletePlural, 2, 1, 1);
		assertTrue(Host.runUntil(() -> done.equals(latestMessage()), 30000));
		ArrayList<String> names = new ArrayList<String>();
		try (Cursor c = picker.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, ContactsContract.Contacts.DISPLAY_NAME)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		// Sorted by display name; exactly one Ann shows the duplicate was skipped, and Dora shows
		// the new card was added.
		assertEquals("[Ann Archer, Dora Dunn]", names.toString());
	}

	/** A phone contact with a name and a mobile number, as the phone's contacts app stores it. */
	private void addContact(String name, String number) {
		// An empty raw contact; its id is the last segment of the returned URI.
		Uri raw = contacts.insert(RawContacts.CONTENT_URI, new ContentValues());
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		contacts.insert(Data.CONTENT_URI, row);
		// Reuses the same values, so the raw contact id is kept, the mimetype is overwritten and
		// the display-name key also travels into the phone row.
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, number);
		row.put(Phone.TYPE, Phone.TYPE_MOBILE);
		contacts.insert(Data.CONTENT_URI, row);
	}

	/** Menu > Settings in the file browser. */
	private static SettingsActivity openSettings(MainActivity main) throws Exception {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		String title = main.getString(R.string.menuSettings);
		for (int i = 0; i < menu.size(); i++) {
			// String.valueOf turns a null title into "null", so the comparison never throws.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((RoboMenuItem) menu.getItem(i)).click();
			}
		}
		// If no item matched, nothing is clicked and this wait times out instead of failing here.
		return Host.await(SettingsActivity.class, 10000);
	}

	/** Taps a preference's row in the settings list. */
	private static void tapPreference(SettingsActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// An identity comparison: the settings list's adapter items are the Preference objects
			// themselves.
			if (list.getAdapter().getItem(i) == pref) {
				User.tapItem(list, i);
				return;
			}
		}
		throw new AssertionError(key + " is not on the settings screen");
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog is showing, so callers' equals checks stay false rather than
		// throwing.
		return dialog == null || !dialog.isShowing() ? null
			: String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}
}
