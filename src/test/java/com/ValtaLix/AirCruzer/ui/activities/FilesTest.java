package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.OtherApps;
import com.lorberia.stubs.User;

/** Jobs on the device's files (J11-J17, J20, J21), each from the app's start against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends OnHost {

	/** J17: menu "New folder"; an empty and a duplicate name are refused, then the folder is made on the card. */
	@Test
	public void createFolder() throws Exception {
		MainActivity main = User.startAndConnect();
		menu(main, 3); // "New folder"
		answer("", R.string.createFolderErrorMessage);
		answer("documents", R.string.createFolderExistsMessage);
		type("Photos", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "Photos") >= 0, 20000));
		assertTrue(new File(Host.card, "Photos").isDirectory());
	}

	/** J15: rename a file and a folder; a name the card's format refuses is refused with the app's message. */
	@Test
	public void rename() throws Exception {
		MainActivity main = User.startAndConnect();
		longPress(main, "notes.txt", R.string.contextMenuRenameFile);
		type("bad:name.txt", DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.renameDialogBadNameMessage, "bad:name.txt"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		type("memo.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "memo.txt") >= 0, 20000));
		longPress(main, "Documents", R.string.contextMenuRenameDirectory);
		type("Papers", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "Papers") >= 0, 20000));
		assertTrue(new File(Host.card, "memo.txt").isFile() && !new File(Host.card, "notes.txt").exists());
		assertTrue(new File(Host.card, "Papers/letter.txt").isFile() && !new File(Host.card, "Documents").exists());
	}

	/** J14: a file and a folder deleted by long-press, two files by selection (folders cannot be selected). */
	@Test
	public void delete() throws Exception {
		put("a.txt", "A");
		put("b.txt", "B");
		MainActivity main = User.startAndConnect();
		longPress(main, "notes.txt", R.string.contextMenuDeleteFile);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "notes.txt") < 0, 20000));
		longPress(main, "Documents", R.string.contextMenuDeleteDirectory);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "Documents") < 0, 20000));
		menu(main, 2); // "Select items"
		tap(main, "a.txt");
		tap(main, "b.txt");
		menu(main, 2); // "Delete" in selection mode
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(main, "a.txt") < 0 && row(main, "b.txt") < 0 && !main.isSelecting(), 20000));
		assertEquals("[readme.txt]", sorted(Host.card.list()));
	}

	/** J13: selection mode, two files ticked, Download; then "Select all", Download: the phone has the device's bytes. */
	@Test
	public void downloadSeveral() throws Exception {
		byte[] big = new byte[300000];
		new Random(13).nextBytes(big);
		Files.write(new File(Host.card, "big.bin").toPath(), big);
		put("a.txt", "A");
		MainActivity main = User.startAndConnect();
		File downloads = downloads(main);
		menu(main, 1); // "Download": selection mode
		tap(main, "big.bin");
		tap(main, "a.txt");
		menu(main, 3); // "Download" in selection mode
		assertTrue(Host.runUntil(() -> !main.isSelecting(), 20000));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[a.txt, big.bin]", sorted(downloads.list()));
		menu(main, 1);
		selectAll(main);
		menu(main, 3);
		assertTrue(Host.runUntil(() -> !main.isSelecting(), 20000));
		assertEquals("[a.txt, big.bin, notes.txt, readme.txt]", sorted(downloads.list()));
		for (String name : downloads.list()) {
			assertArrayEquals(name, bytes(new File(Host.card, name)), bytes(new File(downloads, name)));
		}
	}

	/** J11: a document is downloaded and handed to an ACTION_VIEW chooser; a video's URL is handed on as it is. */
	@Test
	public void openInAnotherApp() throws Exception {
		OtherApps.install();
		put("clip.mp4", "not really a video");
		MainActivity main = User.startAndConnect();
		tap(main, "readme.txt");
		assertTrue(Host.runUntil(() -> !Host.others.isEmpty(), 20000));
		Intent view = chosen(0, Intent.ACTION_VIEW);
		assertEquals(OtherApps.VIEWER.getPackageName(), view.getPackage());
		assertEquals("text/plain", view.getType());
		assertEquals(downloads(main), new File(view.getData().getPath()).getParentFile());
		assertArrayEquals(bytes(new File(Host.card, "readme.txt")), bytes(new File(view.getData().getPath())));
		tap(main, "clip.mp4");
		assertTrue(Host.runUntil(() -> Host.others.size() > 1, 20000));
		Intent video = chosen(1, Intent.ACTION_VIEW);
		assertTrue(video.getType().startsWith("video/"));
		assertTrue(video.getDataString(), video.getDataString().matches("http://.*/files/clip\\.mp4"));
		assertArrayEquals(bytes(new File(Host.card, "clip.mp4")), fetch(video.getDataString()));
	}

	/** J12: long-press > Share downloads the file and sends it with ACTION_SEND. */
	@Test
	public void share() throws Exception {
		MainActivity main = User.startAndConnect();
		longPress(main, "notes.txt", R.string.contextMenuShare);
		assertTrue(Host.runUntil(() -> !Host.others.isEmpty(), 20000));
		Intent send = chosen(0, Intent.ACTION_SEND);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(downloads(main), new File(stream.getPath()).getParentFile());
		assertArrayEquals(bytes(new File(Host.card, "notes.txt")), bytes(new File(stream.getPath())));
	}

	/** J16: long-press > Move; in MovePickerActivity browse to a folder, create one there, Move. */
	@Test
	public void move() throws Exception {
		MainActivity main = User.startAndConnect();
		longPress(main, "notes.txt", R.string.contextMenuMoveFile);
		MovePickerActivity picker = Host.await(MovePickerActivity.class, 10000);
		assertTrue(Host.runUntil(() -> row(picker, "Documents") >= 0, 20000));
		tap(picker, "Documents");
		assertTrue(Host.runUntil(() -> row(picker, "letter.txt") >= 0, 20000));
		menu(picker, 1); // "New folder"
		type("Old", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> row(picker, "Old") >= 0, 20000));
		tap(picker, "Old");
		assertTrue(Host.runUntil(() -> picker.findViewById(R.id.moveButton).isEnabled(), 20000));
		picker.findViewById(R.id.moveButton).performClick();
		assertTrue(Host.runUntil(() -> Host.top() == main && row(main, "notes.txt") < 0, 20000));
		assertTrue(new File(Host.card, "Documents/Old/notes.txt").isFile());
		assertTrue(!new File(Host.card, "notes.txt").exists());
	}

	/** J20: a file another app shares (ACTION_SEND with EXTRA_STREAM, a file or its own provider's content) is uploaded into the upload folder once connected. */
	@Test
	public void sharedFileIsUploaded() throws Exception {
		File shared = phoneFile("holiday.bin", 200000);
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		User.startAndConnect(send);
		File uploaded = new File(Host.card, string(R.string.uploadPath) + "/holiday.bin");
		assertTrue(Host.runUntil(() -> box(R.string.uploadCompletedMessageSingle) != null, 20000));
		assertArrayEquals(bytes(shared), bytes(uploaded));
		box(R.string.uploadCompletedMessageSingle).dismiss();

		// A notes app shares a file from its own provider, which gives no media-store path.
		File notes = Files.createTempDirectory("notes").toFile();
		File minutes = new File(notes, "meeting-minutes.txt");
		Files.write(minutes.toPath(), "Minutes of the meeting".getBytes(StandardCharsets.UTF_8));
		OtherApps.installNotes(notes);
		User.startAndConnect(new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.notes/shared/meeting-minutes.txt"))
			.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
		assertTrue(Host.runUntil(() -> box(R.string.uploadCompletedMessageSingle) != null, 20000));
		assertArrayEquals(bytes(minutes), bytes(new File(Host.card, string(R.string.uploadPath) + "/meeting-minutes.txt")));
		assertTrue("the earlier upload stays", uploaded.isFile());
	}

	/** J21: a device of model 3 below build 1105 is offered the update, and the bundled image is PUT under the code's name. */
	@Test
	public void firmwareUpdateOffered() throws Exception {
		Host.device.setModel("A02S", "1.1.04", 1104);
		User.startAndConnect();
		box(R.string.firmwareAutoUpdate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File image = new File(Host.card, WearableConstants.A02_FIRMWARE_NAME);
		byte[] bundled;
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.wfd1105)) {
			bundled = in.readAllBytes();
		}
		assertTrue(Host.runUntil(() -> image.isFile() && image.length() == bundled.length, 20000));
		assertArrayEquals(bundled, bytes(image));
	}

	/** J21 and J20: opening a .df2 file (ACTION_VIEW with a file URI) offers to install it; Install PUTs it under the code's name. */
	@Test
	public void firmwareFileOpened() throws Exception {
		File update = phoneFile("update.df2", 5000);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(update)).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		User.startAndConnect(view);
		box(R.string.firmwareUploadFileMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File image = new File(Host.card, WearableConstants.A02_FIRMWARE_NAME);
		assertTrue(Host.runUntil(() -> image.isFile() && image.length() == update.length(), 20000));
		assertArrayEquals(bytes(update), bytes(image));
	}

	// ---- what the user does

	/** A file on the device's card. */
	static void put(String name, String text) throws IOException {
		Files.write(new File(Host.card, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/** Picks "Select all" in the action bar's drop-down that selection mode shows. */
	static void selectAll(MainActivity main) {
		main.onCreateOptionsMenu(new MenuBuilder(main));
		find(main.getWindow().getDecorView(), Spinner.class).performClick();
		ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		View item = dropDown.getAdapter().getView(0, null, dropDown);
		assertEquals(string(R.string.selectAll), ((TextView) item).getText().toString());
		item.performClick();
		Host.step();
	}

	/** The phone's downloads folder, as the app's settings give it. */
	static File downloads(Activity activity) {
		return new File(((IAirCruzerApplication) activity.getApplication()).getClientSettings().getLocalDownloadsFolder());
	}

	static String sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** A file of random bytes in the phone's storage. */
	static File phoneFile(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** The showing message box with that message, or null. */
	static AlertDialog box(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& string(message).equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** The intent inside the index-th chooser the app started for another app. */
	static Intent chosen(int index, String action) {
		Intent chooser = Host.others.get(index);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, inner.getAction());
		return inner;
	}

	static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** What another app gets from a URL the app hands on. */
	static byte[] fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Taps a row of the browser. */
	static void tap(Activity activity, String name) {
		ListView list = list(activity);
		int position = row(activity, name);
		assertTrue(name + " listed", position >= 0);
		list.getAdapter().getView(position, null, list).performClick();
		Host.step();
	}

	/** Long-presses a row of the browser and picks an entry of the context menu the app fills. */
	static void longPress(MainActivity main, String name, int entry) {
		ListView list = list(main);
		int position = row(main, name);
		assertTrue(name + " listed", position >= 0);
		list.getAdapter().getView(position, null, list).performLongClick();
		Host.step();
		ListView items = dialog().getListView();
		String title = string(entry);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
				Host.step();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Taps an item of the activity's options menu, built by the activity itself. */
	static void menu(SherlockActivity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue("menu item " + id, menu.performIdentifierAction(id, 0));
		Host.step();
	}

	/** Types into the open dialog's text field and presses a button. */
	static void type(String text, int button) {
		AlertDialog dialog = dialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		press(button);
	}

	/** Presses a button of the open dialog. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		Host.step();
	}

	static String message() {
		return Shadows.shadowOf(dialog()).getMessage().toString();
	}

	/** Types a name the app refuses: the app's message shows; OK brings the prompt back. */
	static void answer(String text, int message) {
		type(text, DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(message), message());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
		return dialog;
	}

	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The file list of the browser or of the move picker. */
	static ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.main_list_view);
		return list != null ? list : (ListView) activity.findViewById(R.id.move_list_view);
	}

	/** Position of the file or folder of that name in the browser's list, or -1. */
	static int row(Activity activity, String name) {
		ListView list = list(activity);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			FileEntry entry = (FileEntry) list.getAdapter().getItem(i);
			if (name.equals(entry.getDisplayName() + entry.getExtension())) {
				return i;
			}
		}
		return -1;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
