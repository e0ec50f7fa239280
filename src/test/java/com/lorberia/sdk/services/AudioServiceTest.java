/*
 * Writes two song files into a temporary folder, loads them as the bound audio service's playlist,
 * and drives the service through play, pause, resume, skip forward, two skips back and kill. After
 * each step it checks whether the service is playing and which playlist index and path are
 * current. Steps whose effect comes later are awaited through Host.runUntil, with 5000 as the
 * limit argument.
 */
package com.lorberia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ValtaLix.AirCruzer.ui.activities.MusicActivityTest;
import com.lorberia.sdk.services.aidl.AudioServiceInterface;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends OnHost {

	/** J43: given a playlist, the bound service plays, pauses, skips and reports where it is. */
	@Test
	public void playsPlaylist() throws Exception {
		File folder = Files.createTempDirectory("songs").toFile();
		File first = new File(folder, "a.mp3");
		File second = new File(folder, "b.mp3");
		MusicActivityTest.song(first, "A", "Band", "Album");
		MusicActivityTest.song(second, "B", "Band", "Album");
		AudioServiceInterface audio = MusicActivityTest.audioService();
		// Emptying the playlist first makes indices 0 and 1 refer to the two songs added below.
		audio.clearPlaylist();
		audio.addSongPlaylist(first.getPath(), first.getPath(), "a", first.length(), first.lastModified());
		audio.addSongPlaylist(second.getPath(), second.getPath(), "b", second.length(), second.lastModified());

		audio.playFile(0);
		assertTrue("playing", Host.runUntil(audio::isPlaying, 5000));
		assertEquals(0, audio.getShuffledIndex());
		assertEquals(first.getPath(), audio.getCurrentSongPath());
		assertEquals(1, audio.getNextUnShuffledIndex());
		audio.pause();
		assertFalse(audio.isPlaying());
		audio.play();
		assertTrue(audio.isPlaying());

		audio.skipForward();
		assertTrue("next song playing", Host.runUntil(() -> audio.isPlaying() && audio.getShuffledIndex() == 1, 5000));
		assertEquals(second.getPath(), audio.getCurrentSongPath());
		// On the last song there is no next entry, which is shown as -1.
		assertEquals(-1, audio.getNextUnShuffledIndex());
		audio.skipBack(true);
		assertTrue("first song again", Host.runUntil(() -> audio.isPlaying() && audio.getShuffledIndex() == 0, 5000));
		audio.skipBack(true);
		// At index 0, a further skip back stays on the first song and keeps playing.
		assertTrue("back at the first song, without repeat, plays it again", Host.runUntil(() -> audio.isPlaying() && audio.getShuffledIndex() == 0, 5000));

		audio.kill();
		assertFalse(audio.isPlaying());
		// After kill no song is current, which is shown as index -1.
		assertEquals(-1, audio.getShuffledIndex());
	}
}
