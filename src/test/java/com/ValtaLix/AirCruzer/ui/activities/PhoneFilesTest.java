/*
 * Drives the phone-side file screens against real files on the host file system and a media
 * provider registered before each test. Pictures are written as JPEG files and then inserted as
 * media rows by addToMediaStore, so the gallery screens find them; plain files go straight into
 * the local downloads folder taken from the client settings. Tests act through small helpers: they
 * build and tap the activity's own options menu by item id, click adapter views for rows,
 * long-press for context menus and press dialog buttons. Results are checked on disk, mostly under
 * the upload folder on Host.card, and by querying media rows by the URI returned when each was
 * inserted.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.GalleryItem;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.MediaStoreStandIn;
import com.lorberia.stubs.User;

/** The phone's own files: browse the downloads folder, upload from it, back up and delete gallery pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaStoreStandIn.Scanner.class)
public class PhoneFilesTest extends OnHost {

	@Before
	public void setUp() throws Exception {
		// MediaStoreStandIn answers for MediaStore.AUTHORITY, so every insert and query through
		// the content resolver in these tests reaches it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** J22: picker › Downloads lists the phone's downloads folder, list and grid, into a folder and back; share, rename, delete. */
	@Test
	public void browsePhoneDownloads() throws Exception {
		AirCruzerPickerActivity picker = User.startAtPicker();
		File downloads = downloads();
		write(new File(downloads, "notes.txt"), "notes");
		write(new File(downloads, "report.txt"), "report");
		write(new File(downloads, "Trip/map.txt"), "map");
		File beach = picture(new File(downloads, "beach.jpg"), null);
		// The row URI is kept as a string so the deletion below can be checked in the provider.
		String beachRow = addToMediaStore(beach).toString();
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		rows.getAdapter().getView(1, null, rows).performClick();
		LocalStorageActivity local = Host.await(LocalStorageActivity.class, 10000);
		// The folder Trip comes first, then the files in name order.
		assertEquals(List.of("Trip", "beach.jpg", "notes.txt", "report.txt"), names(local));

		tapMenu(local, 4); // Grid
		AbsListView grid = (AbsListView) local.findViewById(R.id.main_grid_view);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(List.of("Trip", "beach.jpg", "notes.txt", "report.txt"), names(local));
		// Position 0 is the Trip folder; tapping it opens the folder inside the same activity, and
		// Host.step lets the new listing arrive before the names are read.
		grid.getAdapter().getView(0, null, grid).performClick();
		Host.step();
		assertEquals(List.of("map.txt"), names(local));
		// Back inside a folder goes up to its parent; only at the root does it leave the screen.
		local.onBackPressed();
		Host.step();
		assertEquals(List.of("Trip", "beach.jpg", "notes.txt", "report.txt"), names(local));
		tapMenu(local, 4); // List

		contextItem(local, "notes.txt", R.string.contextMenuShare);
		// The last intent in Host.others is the chooser, and the send intent sits inside it as
		// EXTRA_INTENT.
		Intent chooser = Host.others.get(Host.others.size() - 1);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new File(downloads, "notes.txt").getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		contextItem(local, "report.txt", R.string.contextMenuRenameFile);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.nameField)).setText("summary.txt");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> names(local).contains("summary.txt"), 10000));
		assertFalse(new File(downloads, "report.txt").exists());
		// The rename must move the contents too, so the new name still reads "report".
		assertEquals("report", new String(Files.readAllBytes(new File(downloads, "summary.txt").toPath()), StandardCharsets.US_ASCII));

		contextItem(local, "beach.jpg", R.string.contextMenuDeleteFile);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> !names(local).contains("beach.jpg"), 10000));
		assertFalse(beach.exists());
		// Deleting a file must also remove its media row.
		assertFalse(inMediaStore(beachRow));

		local.onBackPressed(); // at the root: back to the picker
		Host.await(AirCruzerPickerActivity.class, 10000);
	}

	/** J23: Downloads › Upload, tick two files, Upload: not yet connected, it scans, connects and puts both into the upload folder. */
	@Test
	public void uploadPhoneFiles() throws Exception {
		AirCruzerPickerActivity picker = User.startAtPicker();
		File downloads = downloads();
		write(new File(downloads, "one.txt"), "first file");
		// three.txt is never ticked, so it must not appear among the uploads.
		write(new File(downloads, "three.txt"), "not chosen");
		write(new File(downloads, "two.txt"), "second file");
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		rows.getAdapter().getView(1, null, rows).performClick();
		LocalStorageActivity local = Host.await(LocalStorageActivity.class, 10000);

		tapMenu(local, 1); // Upload: selection mode
		ListView list = (ListView) local.findViewById(R.id.main_list_view);
		// Positions are looked up by name in the current adapter, so row order does not matter.
		list.getAdapter().getView(names(local).indexOf("one.txt"), null, list).performClick();
		list.getAdapter().getView(names(local).indexOf("two.txt"), null, list).performClick();
		// No device is connected before Upload, so the upload itself has to scan and connect.
		assertNull("not yet connected", ((IAirCruzerApplication) local.getApplication()).getCurrentDevice());
		tapMenu(local, 3); // Upload
		File uploads = new File(Host.card, local.getString(R.string.uploadPath));
		// Completion is detected when the showing dialog's title equals uploadCompleteTitle; the
		// upload gets up to 60 seconds.
		assertTrue("upload completed", Host.runUntil(() -> local.getString(R.string.uploadCompleteTitle).equals(dialogTitle()), 60000));
		assertEquals(List.of("one.txt", "two.txt"), sorted(uploads.list()));
		assertEquals("first file", new String(Files.readAllBytes(new File(uploads, "one.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals("second file", new String(Files.readAllBytes(new File(uploads, "two.txt").toPath()), StandardCharsets.US_ASCII));
	}

	/** J24: picker › Gallery, select an album, Upload: its pictures land in the upload folder under their date names (a clash gets _1); a second upload skips them. */
	@Test
	public void backUpAlbum() throws Exception {
		AirCruzerPickerActivity picker = User.startAtPicker();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// The EXIF date 2021:07:14 09:30:05 should become the name 2021-07-14_09-30-05.jpg.
		File dated = picture(new File(camera, "IMG_0001.jpg"), "2021:07:14 09:30:05");
		File undated = picture(new File(camera, "IMG_0002.jpg"), null);
		// The undated picture is named from its last-modified time, parsed here in the default
		// time zone, so 2022-01-02 03:04:06 should give 2022-01-02_03-04-06.jpg.
		long modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2022-01-02 03:04:06").getTime();
		assertTrue(undated.setLastModified(modified));
		addToMediaStore(dated);
		addToMediaStore(undated);
		// The screenshot's bucket is Screenshots, not Camera, so uploading the Camera album must
		// leave it out.
		addToMediaStore(picture(new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/shot.jpg"), null));
		File uploads = new File(Host.card, picker.getString(R.string.uploadPath));
		// This file already has the dated picture's name, which forces the dated copy to take the
		// _1 suffix.
		write(new File(uploads, "2021-07-14_09-30-05.jpg"), "another phone's picture");
		GalleryPickerActivity gallery = openGallery(picker);

		uploadAlbum(gallery, "Camera");
		List<String> expected = List.of("2021-07-14_09-30-05.jpg", "2021-07-14_09-30-05_1.jpg", "2022-01-02_03-04-06.jpg");
		assertEquals(expected, sorted(uploads.list()));
		// The dated picture lands in the _1 file, while the older file of that name keeps its own
		// contents.
		assertArrayEquals(Files.readAllBytes(dated.toPath()), Files.readAllBytes(new File(uploads, expected.get(1)).toPath()));
		assertArrayEquals(Files.readAllBytes(undated.toPath()), Files.readAllBytes(new File(uploads, expected.get(2)).toPath()));
		assertEquals("another phone's picture", new String(Files.readAllBytes(new File(uploads, expected.get(0)).toPath()), StandardCharsets.US_ASCII));

		// After the second upload every copy must still carry this time, which shows that no file
		// was written again.
		long stamp = 1000000000000L; // marks the copies: a new upload would replace the mark
		for (String name : expected) {
			assertTrue(new File(uploads, name).setLastModified(stamp));
		}
		uploadAlbum(gallery, "Camera");
		assertEquals(expected, sorted(uploads.list()));
		for (String name : expected) {
			assertEquals(stamp, new File(uploads, name).lastModified());
		}
	}

	/** Selection mode, the album, Upload; waits for the upload to complete and dismisses its box. */
	private static void uploadAlbum(GalleryPickerActivity gallery, String album) throws Exception {
		tapMenu(gallery, 1); // Upload: selection mode
		tapGrid(gallery, album);
		tapMenu(gallery, 3); // Upload
		assertTrue("upload completed", Host.runUntil(() -> gallery.getString(R.string.uploadCompleteTitle).equals(dialogTitle()), 60000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	/** J26: Gallery › album › select a picture › Delete: the file and its media row are gone, the album shows the rest. */
	@Test
	public void deletePhonePictures() throws Exception {
		AirCruzerPickerActivity picker = User.startAtPicker();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		File kept = picture(new File(camera, "IMG_0001.jpg"), null);
		File gone = picture(new File(camera, "IMG_0002.jpg"), null);
		String keptRow = addToMediaStore(kept).toString();
		String goneRow = addToMediaStore(gone).toString();
		GalleryPickerActivity gallery = openGallery(picker);
		tapGrid(gallery, "Camera"); // into the album
		tapMenu(gallery, 1); // selection mode
		// Inside an album the grid holds pictures, so the picture is matched by its path.
		tapGrid(gallery, gone.getPath());
		tapMenu(gallery, 2); // Delete
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
		assertFalse(gone.exists());
		assertFalse(inMediaStore(goneRow));
		assertTrue(kept.exists());
		assertTrue(inMediaStore(keptRow));
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid_view);
		// The album must reload down to the one kept picture.
		assertTrue("album reloaded", Host.runUntil(() -> grid.getAdapter().getCount() == 1
			&& kept.getPath().equals(((GalleryImageItem) grid.getAdapter().getItem(0)).getPath()), 10000));
	}

	/** Taps the picker's Gallery row and waits for the albums. */
	private static GalleryPickerActivity openGallery(AirCruzerPickerActivity picker) throws Exception {
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		// Row 2 of the picker opens the gallery.
		rows.getAdapter().getView(2, null, rows).performClick();
		GalleryPickerActivity gallery = Host.await(GalleryPickerActivity.class, 10000);
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid_view);
		// The wait covers an adapter that is not yet set as well as one that is still empty.
		assertTrue("albums shown", Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000));
		return gallery;
	}

	/** Taps the album of that name, or the picture of that path, in the gallery grid. */
	private static void tapGrid(GalleryPickerActivity gallery, String nameOrPath) {
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// Albums are GalleryItem and are matched by name; any other item is cast to
			// GalleryImageItem and matched by path.
			if (item instanceof GalleryItem ? ((GalleryItem) item).getName().equals(nameOrPath) : ((GalleryImageItem) item).getPath().equals(nameOrPath)) {
				grid.getAdapter().getView(i, null, grid).performClick();
				Host.step();
				return;
			}
		}
		// Reached only when no item matches.
		throw new AssertionError("not in the gallery: " + nameOrPath);
	}

	private static File downloads() {
		return new File(((IAirCruzerApplication) RuntimeEnvironment.getApplication()).getClientSettings().getLocalDownloadsFolder());
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first, so a path such as Trip/map.txt also creates Trip.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static AbsListView visibleList(Activity local) {
		AbsListView view = (AbsListView) local.findViewById(R.id.main_list_view);
		// Whichever view is showing is returned: the list when it is visible, otherwise the grid.
		return view.getVisibility() == View.VISIBLE ? view : (AbsListView) local.findViewById(R.id.main_grid_view);
	}

	/** The names the local browser shows, list or grid. */
	private static List<String> names(Activity local) {
		AbsListView view = visibleList(local);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			FileEntry entry = (FileEntry) view.getAdapter().getItem(i);
			// The display name and the extension are joined as they are, and the tests compare the
			// result with full names such as beach.jpg.
			names.add(entry.getDisplayName() + entry.getExtension());
		}
		return names;
	}

	/** Long-presses the named file and taps the context menu item with the given title. */
	private static void contextItem(Activity local, String name, int title) throws Exception {
		AbsListView view = visibleList(local);
		// A name that is not listed gives -1, and the getView call that follows then fails.
		int position = names(local).indexOf(name);
		view.getAdapter().getView(position, null, view).performLongClick();
		Host.step();
		// The long press shows the context menu as an AlertDialog; its items are matched by their
		// text against the title string.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (local.getString(title).equals(items.getAdapter().getItem(i).toString())) {
				User.tapItem(items, i);
				Host.step();
				return;
			}
		}
		throw new AssertionError("no context menu item " + local.getString(title));
	}

	/** A small real JPEG, with an EXIF date ("yyyy:MM:dd HH:mm:ss") when one is given. */
	private static File picture(File file, String exifDate) throws Exception {
		file.getParentFile().mkdirs();
		// A 16 × 12 bitmap of one colour, compressed as JPEG at quality 90; compress must report
		// success.
		Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
		}
		if (exifDate != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			// The date goes into the EXIF DateTime tag, and saveAttributes writes it back into the
			// JPEG that was just compressed.
			exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
			exif.saveAttributes();
		}
		return file;
	}

	/** Adds the picture to the media provider as the media scanner would; returns its row. */
	private static Uri addToMediaStore(File picture) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, picture.getPath());
		// The bucket is the parent folder's name, so DCIM/Camera gives Camera, the album name that
		// tapGrid looks for.
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, picture.getParentFile().getName());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static boolean inMediaStore(String row) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(row), null, null, null, null)) {
			// moveToFirst is false when the query returns no row, for example after the row was
			// deleted.
			return cursor.moveToFirst();
		}
	}

	/** The title of the showing dialog, or null. */
	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when the latest dialog is not showing, so callers waiting on a title need a
		// visible dialog.
		return dialog != null && dialog.isShowing() ? String.valueOf(Shadows.shadowOf(dialog).getTitle()) : null;
	}

	private static List<String> sorted(String[] names) {
		// A null listing, such as a folder that was never created, becomes an empty list; the copy
		// into an ArrayList is needed because List.of cannot be sorted in place.
		List<String> list = new ArrayList<String>(List.of(names == null ? new String[0] : names));
		Collections.sort(list);
		return list;
	}

	/** Taps an item of the activity's own options menu, built as the app builds it. */
	private static void tapMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu comes from the activity's own onCreateOptionsMenu, so the ids the tests pass
		// must match the ones the app creates.
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
		Host.step();
	}
}
