/*
 * Plays tagged MP3 files through the music screen and checks the results against the AudioService
 * interface that the test binds itself. song and frame build each file in memory, as an ID3 tag
 * followed by one MPEG frame, and write it into a device folder or the phone's downloads folder.
 * The tests then open the file through the app's own file screens and press the player's buttons.
 * They read the outcome from three places: the service interface that audioService returns, the
 * labels read by text, and what the notification manager and alert dialog shadows recorded. Most
 * checks after a tap go through Host.runUntil with a timeout in milliseconds, so the condition
 * only has to hold within that time.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.AirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.services.AudioService;
import com.lorberia.sdk.services.aidl.AudioServiceInterface;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest extends OnHost {

	/** J19: a device folder plays as a playlist through AudioService, with the songs' tags; the notification leads back. */
	@Test
	public void deviceMusic() throws Exception {
		// mkdir creates only the last level, so Host.card must already exist.
		File folder = new File(Host.card, "Music");
		folder.mkdir();
		song(new File(folder, "first.mp3"), "Morning", "The Testers", "Stand-in Songs");
		song(new File(folder, "second.mp3"), "Evening", "The Testers", "Stand-in Songs");
		MainActivity main = User.startAndConnect();
		FilesTest.tap(main, "Music");
		// The folder listing has to show first.mp3 before the tap, or there is no row to tap.
		Host.runUntil(() -> PicturesActivityTest.position(PicturesActivityTest.files(main), "first.mp3") >= 0, 20000);
		FilesTest.tap(main, "first.mp3");
		MusicActivity music = Host.await(MusicActivity.class, 20000);
		AudioServiceInterface audio = audioService();
		assertTrue("playing", Host.runUntil(audio::isPlaying, 20000));
		// The title label is expected in upper case, so the tag "Morning" appears as "MORNING",
		// while artist and album compare as written.
		assertTrue("tags shown", Host.runUntil(() -> text(music, R.id.audioName).equals("MORNING"), 20000));
		assertEquals("The Testers", text(music, R.id.audioArtist));
		assertEquals("Stand-in Songs", text(music, R.id.audioAlbum));
		Notification playing = notification();
		assertNotNull("notification while playing", playing);
		// The notification's content intent is a PendingIntent, and shadowOf gives back the Intent
		// it wraps; that Intent must target MusicActivity and carry the extra flag "1".
		Intent back = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(MusicActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("1", back.getStringExtra("flag"));

		music.findViewById(R.id.playButton).performClick();
		// Pause is read right after the click with no wait, so the toggle must reach the service
		// before performClick returns.
		assertFalse("paused", audio.isPlaying());
		music.findViewById(R.id.playButton).performClick();
		assertTrue("playing again", audio.isPlaying());

		music.findViewById(R.id.nextButton).performClick();
		// Index 1 is the second song of the folder, second.mp3, which is tagged "Evening".
		assertTrue("next song", Host.runUntil(() -> audio.getShuffledIndex() == 1 && audio.isPlaying() && text(music, R.id.audioName).equals("EVENING"), 20000));
		music.findViewById(R.id.prevButton).performClick();
		assertTrue("previous song", Host.runUntil(() -> audio.getShuffledIndex() == 0 && audio.isPlaying() && text(music, R.id.audioName).equals("MORNING"), 20000));

		SeekBar progress = (SeekBar) music.findViewById(R.id.progressBar);
		// A touch only maps to a real position once the bar's maximum equals the service's
		// duration and is above zero.
		assertTrue(Host.runUntil(() -> progress.getMax() == audio.getDuration() && progress.getMax() > 0, 10000));
		touch(progress, 0.5f);
		// The seek must land strictly within the middle third: for a duration of 900 the position
		// must fall between 300 and 600.
		assertTrue("seeked", audio.getCurrentPosition() > audio.getDuration() / 3 && audio.getCurrentPosition() < audio.getDuration() * 2 / 3);

		music.findViewById(R.id.shuffleButton).performClick();
		assertTrue(audio.getShuffle());
		// After the previous button the first song is playing, and turning shuffle on must keep it
		// at unshuffled index 0.
		assertEquals("shuffle keeps the song playing", 0, audio.getUnShuffledIndex());
		music.findViewById(R.id.shuffleButton).performClick();
		assertFalse(audio.getShuffle());
		// The repeat button cycles through three states: off, then repeat all, then repeat once,
		// then off again.
		music.findViewById(R.id.repeatButton).performClick();
		assertTrue(audio.getRepeatAll());
		music.findViewById(R.id.repeatButton).performClick();
		assertTrue(audio.getRepeatOnce() && !audio.getRepeatAll());
		music.findViewById(R.id.repeatButton).performClick();
		assertFalse(audio.getRepeatOnce() || audio.getRepeatAll());

		// The position at leaving is kept so the resume can be checked as at or past it.
		int left = audio.getCurrentPosition();
		music.onBackPressed();
		assertTrue("stopped on leaving", Host.runUntil(() -> Host.top() instanceof MainActivity && !audio.isPlaying(), 10000));
		// Leaving must also cancel the notification, which notification() then reports as null.
		assertEquals(null, notification());
		FilesTest.tap(main, "first.mp3");
		Host.await(MusicActivity.class, 20000);
		assertTrue("resume offered", Host.runUntil(() -> dialog() != null, 20000));
		// The positive button of the resume box is the choice that continues from the saved
		// position.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("resumed where it was left", Host.runUntil(() -> audio.isPlaying() && audio.getCurrentPosition() >= left, 20000));

		// Host.top() is the newly opened MusicActivity; music still refers to the one left by
		// back.
		Host.top().findViewById(R.id.nextButton).performClick();
		assertTrue(Host.runUntil(() -> audio.getShuffledIndex() == 1 && audio.isPlaying(), 20000));
		// Launching the notification's saved intent must show the song now playing, the second
		// one, without stopping playback.
		MusicActivity again = (MusicActivity) Host.launch(shadowOf(notification().contentIntent).getSavedIntent());
		assertTrue("the notification leads back to the song playing", Host.runUntil(() -> text(again, R.id.audioName).equals("EVENING"), 20000));
		assertTrue(audio.isPlaying());
	}

	/** J27: a song in the phone's downloads folder plays with the folder's other songs. */
	@Test
	public void phoneMusic() throws Exception {
		File downloads = new File(WearableApplication.getApplication().getClientSettings().getLocalDownloadsFolder());
		downloads.mkdirs();
		song(new File(downloads, "run.mp3"), "Run", "Phone Band", "Pocket");
		song(new File(downloads, "walk.mp3"), "Walk", "Phone Band", "Pocket");
		AirCruzerPickerActivity picker = User.startAtPicker();
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		// Row 1 of the picker opens LocalStorageActivity, the screen the next line awaits.
		rows.getAdapter().getView(1, null, rows).performClick();
		LocalStorageActivity local = Host.await(LocalStorageActivity.class, 10000);
		ListView files = (ListView) local.findViewById(R.id.main_list_view);
		assertTrue(Host.runUntil(() -> PicturesActivityTest.position(files, "run.mp3") >= 0, 10000));
		files.getAdapter().getView(PicturesActivityTest.position(files, "run.mp3"), null, files).performClick();
		MusicActivity music = Host.await(MusicActivity.class, 10000);
		AudioServiceInterface audio = audioService();
		assertTrue("playing", Host.runUntil(() -> audio.isPlaying() && text(music, R.id.audioName).equals("RUN"), 20000));
		assertEquals(new File(downloads, "run.mp3").getPath(), audio.getCurrentSongPath());
		assertEquals("Phone Band", text(music, R.id.audioArtist));
		music.findViewById(R.id.nextButton).performClick();
		assertTrue("next song", Host.runUntil(() -> audio.isPlaying() && text(music, R.id.audioName).equals("WALK"), 20000));
		assertEquals(new File(downloads, "walk.mp3").getPath(), audio.getCurrentSongPath());
	}

	/**
	 * Only a dialog that is still showing counts, so waiting for dialog() != null waits for a
	 * visible box.
	 */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The app's audio notification, or null. */
	static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when no notification with AUDIO_NOTIFY_ID is posted, including after it was
		// cancelled.
		return shadowOf(manager).getNotification(AirCruzerApplication.AUDIO_NOTIFY_ID);
	}

	/** A finger touches the bar at the given fraction of its width and lifts. */
	static void touch(SeekBar bar, float fraction) {
		long t = SystemClock.uptimeMillis();
		// x is the left padding plus the fraction of the track between the paddings: width 200,
		// paddings 10 and 10, fraction 0.5 give 10 + 180 × 0.5 = 100; y is the vertical middle.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// Down and up share the down time t; the up is stamped 50 ms later, and Host.step runs
		// before the caller reads the position.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		Host.step();
	}

	static String text(MusicActivity music, int id) {
		return ((TextView) music.findViewById(id)).getText().toString();
	}

	/** Binds AudioService as any caller does and returns its interface. */
	public static AudioServiceInterface audioService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous connection store the interface, since a captured
		// local variable cannot be assigned from inside it.
		AudioServiceInterface[] bound = new AudioServiceInterface[1];
		app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = AudioServiceInterface.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The result of runUntil is ignored here; the assertNotNull below reports a failed bind
		// with its own message.
		Host.runUntil(() -> bound[0] != null, 5000);
		assertNotNull("AudioService bound", bound[0]);
		return bound[0];
	}

	/** A small MP3 file: an ID3v2.3 tag with title, artist and album, padding, and one silent MPEG frame. */
	public static void song(File file, String title, String artist, String album) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TIT2", title);
		frame(frames, "TPE1", artist);
		frame(frames, "TALB", album);
		// Sixty-four zero bytes of padding follow the frames, and size counts frames plus padding
		// but not the 10-byte header.
		frames.write(new byte[64]);
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header holds "ID3", version bytes 3 and 0, and flag byte 0, then the size as four
		// 7-bit bytes with the high bit clear: 300 = 2 × 128 + 44 is written as 0, 0, 2, 44.
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f) });
		frames.writeTo(out);
		// Only the first three bytes of the 417-byte frame are set; the rest stay zero.
		byte[] mpeg = new byte[417];
		mpeg[0] = (byte) 0xff;
		mpeg[1] = (byte) 0xfb;
		mpeg[2] = (byte) 0x90;
		out.write(mpeg);
		Files.write(file.toPath(), out.toByteArray());
	}

	private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
		// size counts the text bytes plus one for the encoding byte, so "Run" gives size 4.
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.US_ASCII));
		// The frame header is the 4-byte id, then a plain big-endian size, not one split into
		// 7-bit bytes, then two flag bytes; the seventh byte is the text encoding, 0 for
		// ISO-8859-1. For "Run" these seven bytes are 0, 0, 0, 4, 0, 0, 0.
		out.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
		out.write(value);
	}
}
