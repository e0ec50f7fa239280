/*
 * Stand-in for the other apps installed on the phone (the host's part under Robolectric, not project code):
 * one viewer that opens any file type from a file, content or http(s) address. The package manager then
 * finds it for the app's ACTION_VIEW intents; the choosers the app starts are recorded in Host.others.
 * And a notes app whose own content provider shares its files with a display name, a size and a stream,
 * but no media-store path.
 */
package com.lorberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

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

	/** Installs the notes app; its provider shares the files of the folder as content://org.example.notes/shared/name. */
	public static void installNotes(File folder) {
		NotesProvider.folder = folder;
		Robolectric.setupContentProvider(NotesProvider.class, "org.example.notes");
	}

	/** The notes app's provider: answers only the openable columns it knows, and opens the file for reading. */
	public static class NotesProvider extends ContentProvider {

		static File folder;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			File file = new File(folder, uri.getLastPathSegment());
			List<String> columns = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (String column : projection) {
				if (OpenableColumns.DISPLAY_NAME.equals(column) || OpenableColumns.SIZE.equals(column)) {
					columns.add(column);
					values.add(OpenableColumns.SIZE.equals(column) ? (Object) file.length() : file.getName());
				}
			}
			MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
			cursor.addRow(values.toArray());
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
