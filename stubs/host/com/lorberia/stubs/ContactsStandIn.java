/*
 * Stand-in for Android's contacts provider (not project code), which Robolectric lacks: raw contacts and
 * their data rows in SQLite, for the URIs and the batch insert the app's contacts code uses. Each raw
 * contact is its own contact (contact id = raw contact id); the display name is its name row's data1.
 * Tests register it with register().
 */
package com.lorberia.stubs;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsStandIn extends ContentProvider {

	private static final int RAW = 1, DATA = 2, PHONES = 3, EMAILS = 4, POSTALS = 5, CONTACTS = 6, PHOTO = 7;
	private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uris.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
		uris.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		uris.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		uris.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
		uris.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		uris.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private SQLiteDatabase db;

	/** Creates the provider and makes it answer for ContactsContract.AUTHORITY. */
	public static ContactsStandIn register() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// The database lives only in memory, so contacts are lost when a new provider is created,
		// unlike Android's contacts provider, which keeps them on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		db.execSQL(data.append(')').toString());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uris.match(uri)) {
		case RAW:
			return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_type", values));
		case DATA:
			ContentValues row = new ContentValues(values);
			row.put(Data.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
			return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, row));
		default:
			throw new IllegalArgumentException("not a contacts insert: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> args = new ArrayList<String>();
		String from = "SELECT * FROM data";
		String where = null;
		switch (uris.match(uri)) {
		case DATA:
			break;
		case PHONES:
			where = Data.MIMETYPE + " = ?";
			args.add(Phone.CONTENT_ITEM_TYPE);
			break;
		case EMAILS:
			where = Data.MIMETYPE + " = ?";
			args.add(Email.CONTENT_ITEM_TYPE);
			break;
		case POSTALS:
			where = Data.MIMETYPE + " = ?";
			args.add(StructuredPostal.CONTENT_ITEM_TYPE);
			break;
		// Only _id and display_name come back for the contacts URI, unlike Android's provider,
		// whose contacts table has many more columns; a projection that names any other column
		// makes SQLite fail.
		case CONTACTS:
			from = "SELECT r._id AS _id, (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = ? LIMIT 1) AS "
				+ ContactsContract.Contacts.DISPLAY_NAME + " FROM raw_contacts r";
			args.add(StructuredName.CONTENT_ITEM_TYPE);
			break;
		case PHOTO:
			where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
			args.add(uri.getPathSegments().get(1));
			args.add(Photo.CONTENT_ITEM_TYPE);
			break;
		default:
			throw new IllegalArgumentException("not a contacts query: " + uri);
		}
		if (selection != null) {
			where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		String columns = projection == null ? "*" : String.join(", ", projection);
		String sql = "SELECT " + columns + " FROM (" + from + ")" + (where == null ? "" : " WHERE " + where)
			+ (sortOrder == null ? "" : " ORDER BY " + sortOrder);
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI in this stub, where Android's contacts provider returns a
		// MIME type such as vnd.android.cursor.dir/contact.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws here, where Android's provider applies updates to contacts and their data.
		throw new UnsupportedOperationException("the app updates no contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws here, where Android's provider deletes contacts and data rows.
		throw new UnsupportedOperationException("the app deletes no contacts");
	}
}
