/*
 * Stand-in for the other apps installed on the phone (the host's part under Robolectric, not project code):
 * one viewer that opens any file type from a file, content or http(s) address. The package manager then
 * finds it for the app's ACTION_VIEW intents; the choosers the app starts are recorded in Host.others.
 */
package com.lorberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

public final class OtherApps {

	public static final ComponentName VIEWER = new ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity");

	private OtherApps() {
	}

	/** Installs the viewer. */
	public static void install() throws IntentFilter.MalformedMimeTypeException {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		for (String scheme : new String[] {"file", "content", "http", "https"}) {
			filter.addDataScheme(scheme);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIEWER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(VIEWER, filter);
	}
}
