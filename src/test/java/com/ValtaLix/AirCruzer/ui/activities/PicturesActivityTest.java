/*
 * Tests for PicturesActivity, the picture viewer, opened on pictures on the device's card or in
 * the phone's downloads folder. Each test writes small one-colour pictures, opens one through the
 * file browser or the picker, and then checks which picture is on screen by sampling the centre
 * pixel with shown(). Swipes and slideshow steps only finish once frames() runs the main looper
 * and moves the clock forward together. Options-menu actions go through tapMenu, which builds the
 * activity's own menu. Gallery positions in the assertions follow the item order that getItems()
 * reports.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.AirCruzerGallery;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which
 * shown() needs in order to tell the colours apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesActivityTest extends OnHost {

	/** J18: a device picture is shown, swiped, shuffled and downloaded, played as a slideshow, repeated and deleted. */
	@Test
	public void devicePictures() throws Exception {
		File folder = new File(Host.card, "Pictures");
		folder.mkdir();
		picture(new File(folder, "one.jpg"), Color.RED, Bitmap.CompressFormat.JPEG);
		picture(new File(folder, "two.png"), Color.GREEN, Bitmap.CompressFormat.PNG);
		picture(new File(folder, "three.jpg"), Color.BLUE, Bitmap.CompressFormat.JPEG);
		PicturesActivity pictures = open("Pictures", "one.jpg");
		AirCruzerGallery gallery = (AirCruzerGallery) pictures.findViewById(R.id.picture);
		assertTrue("one.jpg shown", Host.runUntil(() -> shown(gallery) == Color.RED, 20000));

		swipeLeft(gallery);
		// The assertions at positions 0, 1 and 2 need the item order one.jpg, three.jpg, two.png,
		// so a swipe left from position 0 lands on blue.
		assertTrue("swiped to three.jpg", Host.runUntil(() -> gallery.getSelectedItemPosition() == 1 && shown(gallery) == Color.BLUE, 20000));

		FileEntry three = pictures.getItems().get(1);
		// A copy of the order before shuffling, used to check that shuffle keeps the same set and
		// that the second tap restores this exact list.
		List<FileEntry> order = new ArrayList<FileEntry>(pictures.getItems());
		pictures.findViewById(R.id.shuffleButton).performClick();
		Host.step();
		assertEquals("shuffle keeps the shown picture first", three, pictures.getItems().get(0));
		assertEquals(new HashSet<FileEntry>(order), new HashSet<FileEntry>(pictures.getItems()));
		assertTrue(Host.runUntil(() -> gallery.getSelectedItemPosition() == 0 && shown(gallery) == Color.BLUE, 10000));
		tapMenu(pictures, 3); // Download
		// The download is judged done once the copy's length matches the source; the byte
		// comparison on the next lines then checks its content.
		File downloaded = new File(WearableApplication.getApplication().getClientSettings().getLocalDownloadsFolder(), "three.jpg");
		assertTrue("the shown picture downloaded", Host.runUntil(() -> downloaded.length() == new File(folder, "three.jpg").length(), 20000));
		assertTrue(Arrays.equals(Files.readAllBytes(new File(folder, "three.jpg").toPath()), Files.readAllBytes(downloaded.toPath())));
		// The wait's result is not asserted; if no alert dialog appears, the button click that
		// follows fails instead.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second shuffle tap restores the original order, and three.jpg stays selected at its
		// old position 1.
		pictures.findViewById(R.id.shuffleButton).performClick();
		Host.step();
		assertEquals(order, pictures.getItems());
		assertTrue(Host.runUntil(() -> gallery.getSelectedItemPosition() == 1 && shown(gallery) == Color.BLUE, 10000));

		// The first play tap starts the slideshow and the second stops it. With repeat on, next
		// from the last position 2 wraps to 0.
		pictures.findViewById(R.id.playButton).performClick();
		assertTrue("slideshow moved on to two.png", Host.runUntil(() -> gallery.getSelectedItemPosition() == 2 && shown(gallery) == Color.GREEN, 15000));
		pictures.findViewById(R.id.playButton).performClick();
		pictures.findViewById(R.id.repeatButton).performClick();
		pictures.findViewById(R.id.nextButton).performClick();
		Host.step();
		assertEquals("repeat wraps to the first", 0, gallery.getSelectedItemPosition());
		assertTrue(Host.runUntil(() -> shown(gallery) == Color.RED, 10000));

		// one.jpg is the selected picture here, so the delete removes it, leaving two items with
		// three.jpg shown.
		tapMenu(pictures, 2); // Delete
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("deleted on the device", Host.runUntil(() -> !new File(folder, "one.jpg").exists() && pictures.getItems().size() == 2, 20000));
		assertTrue(Host.runUntil(() -> shown(gallery) == Color.BLUE, 10000));
		List<FileEntry> left = new ArrayList<FileEntry>(pictures.getItems());
		pictures.findViewById(R.id.shuffleButton).performClick();
		Host.step();
		assertEquals("the deleted picture is not shuffled back in", new HashSet<FileEntry>(left), new HashSet<FileEntry>(pictures.getItems()));
	}

	/** J18: swiping to a device picture that cannot be decoded shows its error, which stays on screen. */
	@Test
	public void undecodablePicture() throws Exception {
		File folder = new File(Host.card, "Damaged");
		folder.mkdir();
		picture(new File(folder, "a.jpg"), Color.RED, Bitmap.CompressFormat.JPEG);
		// A text file with a .jpg name sits between two real pictures, so one swipe left from
		// a.jpg reaches it at position 1.
		Files.write(new File(folder, "b.jpg").toPath(), "not a picture".getBytes("UTF-8"));
		picture(new File(folder, "c.jpg"), Color.BLUE, Bitmap.CompressFormat.JPEG);
		PicturesActivity pictures = open("Damaged", "a.jpg");
		AirCruzerGallery gallery = (AirCruzerGallery) pictures.findViewById(R.id.picture);
		assertTrue(Host.runUntil(() -> shown(gallery) == Color.RED, 20000));

		swipeLeft(gallery);
		String error = pictures.getString(R.string.photoLoadError);
		assertTrue("the error shown", Host.runUntil(() -> gallery.getSelectedItemPosition() == 1 && error.equals(status(gallery)), 20000));
		// Runs two more seconds of frames, so that a later redraw or retry that cleared the error
		// would show in the next check.
		frames(2000);
		assertEquals("the error stays", error, status(gallery));
	}

	/** From the start to the card's folder in the browser, then its picture tapped; returns the viewer. */
	static PicturesActivity open(String folder, String name) throws Exception {
		MainActivity main = User.startAndConnect();
		FilesTest.tap(main, folder);
		// This wait is not asserted; if the file never appears, the tap or Host.await fails
		// instead.
		Host.runUntil(() -> position(files(main), name) >= 0, 20000);
		FilesTest.tap(main, name);
		return Host.await(PicturesActivity.class, 20000);
	}

	/** The status text under the shown picture, or null while it is hidden. */
	static String status(AirCruzerGallery gallery) {
		// Returns null when the gallery has no selected view, that view has no progressText, or
		// the text is not visible.
		View item = gallery.getSelectedView();
		TextView text = item == null ? null : (TextView) item.findViewById(R.id.progressText);
		return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
	}

	/** J25: a phone picture from the picker's Downloads row is shown, shuffled, uploaded to the device and deleted. */
	@Test
	public void phonePicture() throws Exception {
		File downloads = new File(WearableApplication.getApplication().getClientSettings().getLocalDownloadsFolder());
		downloads.mkdirs();
		picture(new File(downloads, "beach.jpg"), Color.RED, Bitmap.CompressFormat.JPEG);
		File hill = new File(downloads, "hill.png");
		picture(hill, Color.GREEN, Bitmap.CompressFormat.PNG);
		AirCruzerPickerActivity picker = User.startAtPicker();
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		// Builds row 1's view straight from the adapter and clicks it, which only reaches a click
		// listener set on that row view, not the list's item-click listener.
		rows.getAdapter().getView(1, null, rows).performClick();
		LocalStorageActivity local = Host.await(LocalStorageActivity.class, 10000);
		ListView files = (ListView) local.findViewById(R.id.main_list_view);
		assertTrue(Host.runUntil(() -> position(files, "hill.png") >= 0, 10000));
		files.getAdapter().getView(position(files, "hill.png"), null, files).performClick();
		PicturesActivity pictures = Host.await(PicturesActivity.class, 10000);
		AirCruzerGallery gallery = (AirCruzerGallery) pictures.findViewById(R.id.picture);
		// Position 1 is expected because beach.jpg is listed before hill.png; after the shuffle,
		// hill.png moves to 0.
		assertTrue("hill.png shown", Host.runUntil(() -> gallery.getSelectedItemPosition() == 1 && shown(gallery) == Color.GREEN, 20000));
		pictures.findViewById(R.id.shuffleButton).performClick();
		assertTrue(Host.runUntil(() -> gallery.getSelectedItemPosition() == 0 && shown(gallery) == Color.GREEN, 10000));

		tapMenu(pictures, 3); // Upload
		File uploads = new File(Host.card, pictures.getString(R.string.uploadPath));
		// Each poll taps connectText2 in any showing dialog and then waits for exactly one file of
		// hill's length in the upload folder, for up to 40 seconds.
		assertTrue("uploaded", Host.runUntil(() -> {
			User.tapInDialog(R.id.connectText2);
			File[] up = uploads.listFiles();
			return up != null && up.length == 1 && up[0].length() == hill.length();
		}, 40000));
		assertTrue(Arrays.equals(Files.readAllBytes(hill.toPath()), Files.readAllBytes(uploads.listFiles()[0].toPath())));
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		tapMenu(pictures, 2); // Delete
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.step();
		assertFalse("deleted from the phone", hill.exists());
		assertEquals(1, pictures.getItems().size());
	}

	/** Opens the activity's options menu, as the app builds it, and taps the item with the given id. */
	static void tapMenu(Activity activity, int id) {
		// The RoboMenu is filled by the activity's onCreateOptionsMenu only, so findItem(id) sees
		// the items as created. The click is followed by a host step to let its work run.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
		Host.step();
	}

	/** The main colour of the picture the gallery shows, or 0 while none is shown. */
	static int shown(AirCruzerGallery gallery) {
		View item = gallery.getSelectedView();
		ImageView image = item == null ? null : (ImageView) item.findViewById(R.id.image);
		if (image == null || image.getVisibility() != View.VISIBLE || !(image.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Reads the centre pixel, (8, 6) for the 16×12 pictures written here. A channel above 200
		// with the other two below 60 counts as that colour, which tolerates JPEG compression; for
		// example (254, 1, 0) gives Color.RED. Any other colour returns 1, so "something else
		// shown" differs from 0 for "nothing shown".
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		return r > 200 && g < 60 && b < 60 ? Color.RED : g > 200 && r < 60 && b < 60 ? Color.GREEN : b > 200 && r < 60 && g < 60 ? Color.BLUE : 1;
	}

	/** A finger drags across the gallery from right to left and lifts. */
	static void swipeLeft(View view) {
		// Sends a DOWN at 80% of the width, then five MOVEs each 10% further left at 10 ms steps,
		// then an UP at 30%. On a 1000 px wide view that is 800, 700 … 300, then UP at 300. The
		// frames that follow let the gallery finish scrolling.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float from = view.getWidth() * 0.8f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * view.getWidth() * 0.1f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, from - view.getWidth() * 0.5f, y, 0));
		frames(1000);
	}

	/**
	 * Runs the main looper frame by frame for the given time. The gallery scrolls with a runnable that
	 * posts itself until its time is up, which an idle looper with a stopped clock never reaches.
	 */
	static void frames(long ms) {
		// Each pass runs one main-looper task and advances the clock by 16 ms, so 2000 ms takes
		// about 125 passes.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
		}
	}

	static void picture(File file, int color, Bitmap.CompressFormat format) throws IOException {
		// A 16×12 bitmap filled with one colour and written at quality 90 in the given format.
		Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
	}

	static ListView files(MainActivity main) {
		return (ListView) main.findViewById(R.id.main_list_view);
	}

	/**
	 * Matches on display name plus extension. It returns -1 when the adapter is null or nothing
	 * matches, so callers poll for a result of 0 or more.
	 */
	static int position(ListView list, String name) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			FileEntry entry = (FileEntry) adapter.getItem(i);
			if (entry != null && name.equals(entry.getDisplayName() + entry.getExtension())) {
				return i;
			}
		}
		return -1;
	}
}
