/*
 * Stand-in for Android's media player service under Robolectric (not project code): Robolectric's MediaPlayer
 * plays what its host describes, so the host describes each song the app hands it, a device URL served by the
 * device stand-in or a file on the phone, as a three-minute track. Anything else cannot be played, as on a phone.
 */
package com.lorberia.stubs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

final class PlayerStandIn {

	/** Length of every song, in milliseconds. */
	private static final int DURATION = 180000;

	private PlayerStandIn() {
	}

	static void begin() {
		ShadowMediaPlayer.setMediaInfoProvider(PlayerStandIn::describe);
	}

	private static MediaInfo describe(DataSource source) {
		String name = ReflectionHelpers.getField(source, "dataSource");
		File file = new File(name);
		int files = name.indexOf("/files/");
		if (name.startsWith("http://") && files >= 0) {
			try {
				file = new File(Host.card, URLDecoder.decode(name.substring(files + "/files/".length()), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return file.isFile() ? new MediaInfo(DURATION, 0) : null;
	}
}
