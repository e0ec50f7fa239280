/*
 * Stand-in for Android's media provider (MediaStore, the host's part under Robolectric, which has none; not
 * project code). It keeps the external Images and Video tables in an in-memory SQLite database: rows come in
 * with insert (as the media scanner adds them), are read with query (projection, selection, order) and removed
 * with delete (a row's URI, or a selection). Tests register it:
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 * Scanner plays the media scanner (a shadow of MediaScannerConnection, given to a test with @Config(shadows)):
 * for each path it reports the URI of the row the provider still holds for it, or null when it holds none.
 */
package com.lorberia.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : new String[] {"images", "video"}) {
			db.execSQL("CREATE TABLE " + table + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
				+ MediaStore.MediaColumns.ORIENTATION + " INTEGER, " + MediaStore.MediaColumns.TITLE + " TEXT)");
		}
		return true;
	}

	/** content://media/external/images/media[/id]: the table is the path's second part. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isRow(uri)) {
			selection = DatabaseUtils.concatenateWhere(selection, MediaStore.MediaColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isRow(uri)) {
			selection = DatabaseUtils.concatenateWhere(selection, MediaStore.MediaColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
		}
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The media scanner: reports, for each path, the row the media provider holds for it (or null). */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				Uri found = null;
				for (Uri table : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
					try (Cursor row = context.getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
							MediaStore.MediaColumns.DATA + " = ?", new String[] {path}, null)) {
						if (row != null && row.moveToFirst()) {
							found = ContentUris.withAppendedId(table, row.getLong(0));
						}
					}
				}
				if (callback != null) {
					callback.onScanCompleted(path, found);
				}
			}
		}
	}
}
