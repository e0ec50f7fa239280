/*
 * Wraps one writable SQLite database, opened in the constructor and shared by every method, that
 * holds Wi-Fi and SideLink passwords, settings, audio positions, audio and video metadata caches,
 * the last device and SD card, app state blobs, file upload records and last contact backup dates.
 * Each getter reads a single row with LIMIT 1 and no ordering, so a key is expected to have one
 * row. The insert* methods only append, so pairing a delete* with its insert* keeps one row per
 * key. Settings alone carry a primary key, and updateSetting updates or inserts for them.
 */
package com.lorberia.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.contacts.LastContactBackup;

import java.util.Date;

/**
 * The client's SQLite database. Tables and columns are named by the DB_* constants of
 * WearableConstants. Callers synchronize; every value goes into the SQL as a parameter.
 */
public class ClientDataManager extends SQLiteOpenHelper
{
	/**
	 * Must name every table onCreate makes. onUpgrade drops only these before calling onCreate, so
	 * a table created there but missing here would still exist, and its CREATE TABLE would then
	 * fail.
	 */
	private static final String[] TABLES = {
		WearableConstants.DB_WIFI_PASS_TABLE, WearableConstants.DB_SIDELINK_PASS_TABLE,
		WearableConstants.DB_CONTACTS_TABLE, WearableConstants.DB_AUDIO_STATES_TABLE,
		WearableConstants.DB_SETTINGS_TABLE, WearableConstants.DB_LAST_DEVICE_TABLE,
		WearableConstants.DB_LAST_SD_CARD_TABLE, WearableConstants.DB_AUDIO_META_TABLE,
		WearableConstants.DB_VIDEO_META_TABLE, WearableConstants.DB_APP_STATE_TABLE,
		WearableConstants.DB_FILE_UPLOAD_TABLE
	};

	/**
	 * The three placeholders are filled in the order ssid, mac, user by every SideLink query and
	 * delete below.
	 */
	private static final String SIDELINK_WHERE = WearableConstants.DB_SIDELINK_SSID + "=? AND "
			+ WearableConstants.DB_SIDELINK_MAC + "=? AND " + WearableConstants.DB_SIDELINK_USER + "=?";

	/**
	 * The placeholders are filled in the order fileKey, targetKey.
	 */
	private static final String FILE_UPLOAD_WHERE = WearableConstants.DB_FILE_UPLOAD_KEY + "=? AND "
			+ WearableConstants.DB_FILE_UPLOAD_TARGET_KEY + "=?";

	/**
	 * The placeholders are filled in the order deviceSerial, cardSerial.
	 */
	private static final String CONTACTS_WHERE = WearableConstants.DB_CONTACTS_SERIAL + "=? AND "
			+ WearableConstants.DB_CONTACTS_VOLUME_SERIAL + "=?";

	/**
	 * Set once in the constructor; every query, insert and delete below goes through it.
	 */
	private SQLiteDatabase _db = null;

	/**
	 * Opens the database at once, so an SQLiteException from a damaged file reaches the caller
	 * here. WearableApplication catches it, deletes the database and tries again.
	 */
	public ClientDataManager(Context context, String name, int version)
	{
		// A null cursor factory gives the default cursors. The version decides whether
		// SQLiteOpenHelper runs onCreate for a new file or onUpgrade for an older one.
		super(context, name, null, version);
		// onCreate or onUpgrade runs inside this call, before the constructor returns.
		_db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Apart from the settings table, no table here declares a key or a uniqueness rule, so
		// duplicate rows are possible and left to the callers to avoid.
		db.execSQL("CREATE TABLE " + WearableConstants.DB_WIFI_PASS_TABLE + " ("
				+ WearableConstants.DB_WIFI_MAC + " TEXT, "
				+ WearableConstants.DB_WIFI_PASS + " TEXT)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_SIDELINK_PASS_TABLE + " ("
				+ WearableConstants.DB_SIDELINK_SSID + " TEXT, "
				+ WearableConstants.DB_SIDELINK_MAC + " TEXT, "
				+ WearableConstants.DB_SIDELINK_USER + " TEXT, "
				+ WearableConstants.DB_SIDELINK_HASH + " TEXT, "
				+ WearableConstants.DB_SIDELINK_PASS + " TEXT, "
				+ WearableConstants.DB_SIDELINK_TEMP + " TEXT)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_CONTACTS_TABLE + " ("
				+ WearableConstants.DB_CONTACTS_SERIAL + " TEXT, "
				+ WearableConstants.DB_CONTACTS_VOLUME_SERIAL + " TEXT, "
				+ WearableConstants.DB_CONTACTS_BACKUP_DATE + " INTEGER)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_AUDIO_STATES_TABLE + " ("
				+ WearableConstants.DB_AUDIO_PATH + " TEXT, "
				+ WearableConstants.DB_AUDIO_POSITION + " INTEGER)");
		// The primary key on the name makes a second insert for the same name fail. For that
		// reason updateSetting tries an update first.
		db.execSQL("CREATE TABLE " + WearableConstants.DB_SETTINGS_TABLE + " ("
				+ WearableConstants.DB_SETTINGS_NAME + " TEXT PRIMARY KEY, "
				+ WearableConstants.DB_SETTINGS_VALUE + " TEXT)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_LAST_DEVICE_TABLE + " ("
				+ WearableConstants.DB_LAST_DEVICE_MAC + " TEXT, "
				+ WearableConstants.DB_LAST_DEVICE_NAME + " TEXT, "
				+ WearableConstants.DB_LAST_DEVICE_TYPE + " INTEGER)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_LAST_SD_CARD_TABLE + " ("
				+ WearableConstants.DB_LAST_SD_CARD_MAC + " TEXT, "
				+ WearableConstants.DB_LAST_SD_CARD_SERIAL + " TEXT, "
				+ WearableConstants.DB_LAST_SD_CARD_SIZE + " INTEGER)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_AUDIO_META_TABLE + " ("
				+ WearableConstants.DB_AUDIO_META_KEY + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_PATH + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_TITLE + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_ARTIST + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_ALBUM + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_YEAR + " TEXT, "
				+ WearableConstants.DB_AUDIO_META_TEXT_COLOR + " INTEGER, "
				+ WearableConstants.DB_AUDIO_META_EXPIRY + " INTEGER)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_VIDEO_META_TABLE + " ("
				+ WearableConstants.DB_VIDEO_META_KEY + " TEXT, "
				+ WearableConstants.DB_VIDEO_META_PATH + " TEXT, "
				+ WearableConstants.DB_VIDEO_META_DURATION + " INTEGER, "
				+ WearableConstants.DB_VIDEO_META_BITRATE + " INTEGER, "
				+ WearableConstants.DB_VIDEO_META_EXPIRY + " INTEGER)");
		// Values are stored and read back as raw bytes through getBlob.
		db.execSQL("CREATE TABLE " + WearableConstants.DB_APP_STATE_TABLE + " ("
				+ WearableConstants.DB_APP_STATE_NAME + " TEXT, "
				+ WearableConstants.DB_APP_STATE_VALUE + " BLOB)");
		db.execSQL("CREATE TABLE " + WearableConstants.DB_FILE_UPLOAD_TABLE + " ("
				+ WearableConstants.DB_FILE_UPLOAD_KEY + " TEXT, "
				+ WearableConstants.DB_FILE_UPLOAD_TARGET_KEY + " TEXT, "
				+ WearableConstants.DB_FILE_UPLOAD_SIZE + " INTEGER, "
				+ WearableConstants.DB_FILE_UPLOAD_LAST_MODIFIED + " INTEGER)");
	}

	/**
	 * The stored data is a cache of settings and passwords: a new version starts empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// IF EXISTS lets the drop run even when the old schema lacked some of these tables.
		for (String table : TABLES)
		{
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// SQLiteOpenHelper runs onUpgrade inside a transaction, so the drops and the recreation
		// commit together.
		onCreate(db);
	}

	/** First row's column as text, or null when no row matches. */
	private String queryString(String table, String column, String where, String[] args)
	{
		// With one projected column its index is 0. When several rows match, SQLite decides which
		// one comes back, since no order is given.
		Cursor c = _db.query(table, new String[] { column }, where, args, null, null, null, "1");
		try
		{
			// An empty cursor gives null. A stored SQL NULL is also returned as null, so the two
			// cases look the same to callers.
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			// Closing in finally releases the cursor even when reading the column throws.
			c.close();
		}
	}

	/** First row's column as a number, or defaultValue when no row matches. */
	private long queryLong(String table, String column, String where, String[] args, long defaultValue)
	{
		Cursor c = _db.query(table, new String[] { column }, where, args, null, null, null, "1");
		try
		{
			// defaultValue lets callers pick a sentinel that cannot be a real value, such as -1
			// for upload sizes.
			return c.moveToFirst() ? c.getLong(0) : defaultValue;
		}
		finally
		{
			c.close();
		}
	}

	// Wi-Fi passwords

	public String getWifiPassword(String mac)
	{
		return queryString(WearableConstants.DB_WIFI_PASS_TABLE, WearableConstants.DB_WIFI_PASS,
				WearableConstants.DB_WIFI_MAC + "=?", new String[] { mac });
	}

	public void deleteWifiPassword(String mac)
	{
		// Removes every row for this MAC, duplicates included.
		_db.delete(WearableConstants.DB_WIFI_PASS_TABLE, WearableConstants.DB_WIFI_MAC + "=?", new String[] { mac });
	}

	public void insertWifiPassword(ContentValues values)
	{
		// The caller fills the ContentValues with the DB_WIFI_* columns. With a null
		// nullColumnHack, empty values give no row.
		_db.insert(WearableConstants.DB_WIFI_PASS_TABLE, null, values);
	}

	// SideLink passwords, keyed by SSID (or device hash), MAC and user

	public String getSideLinkPassword(String ssid, String mac, String user)
	{
		return queryString(WearableConstants.DB_SIDELINK_PASS_TABLE, WearableConstants.DB_SIDELINK_PASS,
				SIDELINK_WHERE, new String[] { ssid, mac, user });
	}

	public String getSideLinkHash(String ssid, String mac, String user)
	{
		return queryString(WearableConstants.DB_SIDELINK_PASS_TABLE, WearableConstants.DB_SIDELINK_HASH,
				SIDELINK_WHERE, new String[] { ssid, mac, user });
	}

	/** @return True if the entry was saved as temporary ("YES") */
	public boolean getSideLinkTemp(String ssid, String mac, String user)
	{
		// A missing row, a NULL or any value other than "YES" all give false.
		return "YES".equals(queryString(WearableConstants.DB_SIDELINK_PASS_TABLE, WearableConstants.DB_SIDELINK_TEMP,
				SIDELINK_WHERE, new String[] { ssid, mac, user }));
	}

	public void deleteSideLinkPassword(String ssid, String mac, String user)
	{
		// Removes all rows matching the triple, so a following insert leaves a single row.
		_db.delete(WearableConstants.DB_SIDELINK_PASS_TABLE, SIDELINK_WHERE, new String[] { ssid, mac, user });
	}

	public void insertSideLinkPassword(ContentValues values)
	{
		_db.insert(WearableConstants.DB_SIDELINK_PASS_TABLE, null, values);
	}

	/** Removes the Wi-Fi and the SideLink passwords. */
	public void deleteAllPasswords()
	{
		// A null where clause deletes every row. The two deletes are separate statements, not one
		// transaction.
		_db.delete(WearableConstants.DB_WIFI_PASS_TABLE, null, null);
		_db.delete(WearableConstants.DB_SIDELINK_PASS_TABLE, null, null);
	}

	public void deleteTempPasswords()
	{
		// Only rows marked "YES" go; permanent entries stay.
		_db.delete(WearableConstants.DB_SIDELINK_PASS_TABLE, WearableConstants.DB_SIDELINK_TEMP + "=?", new String[] { "YES" });
	}

	// App state blobs

	public byte[] getAppState(String name)
	{
		Cursor c = _db.query(WearableConstants.DB_APP_STATE_TABLE, new String[] { WearableConstants.DB_APP_STATE_VALUE },
				WearableConstants.DB_APP_STATE_NAME + "=?", new String[] { name }, null, null, null, "1");
		try
		{
			// A missing row gives null.
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void deleteAppState(String name)
	{
		_db.delete(WearableConstants.DB_APP_STATE_TABLE, WearableConstants.DB_APP_STATE_NAME + "=?", new String[] { name });
	}

	public void insertAppState(ContentValues values)
	{
		_db.insert(WearableConstants.DB_APP_STATE_TABLE, null, values);
	}

	// Settings

	/** @return The stored value, or null when the setting was never saved */
	public String getSetting(String name)
	{
		return queryString(WearableConstants.DB_SETTINGS_TABLE, WearableConstants.DB_SETTINGS_VALUE,
				WearableConstants.DB_SETTINGS_NAME + "=?", new String[] { name });
	}

	/**
	 * Updates the setting's row, or inserts one when none exists yet.
	 * @param values	The SettingValue column
	 */
	public void updateSetting(ContentValues values, String name)
	{
		// update returns the number of rows it changed; 0 means no row has this name yet.
		int rows = _db.update(WearableConstants.DB_SETTINGS_TABLE, values,
				WearableConstants.DB_SETTINGS_NAME + "=?", new String[] { name });
		if (rows == 0)
		{
			// The copy leaves the caller's ContentValues unchanged while the name column is added.
			// For example, values {value:"on"} with name "x": the first call updates 0 rows and
			// inserts {value:"on", name:"x"}; a second call updates 1 row and inserts nothing.
			ContentValues row = new ContentValues(values);
			row.put(WearableConstants.DB_SETTINGS_NAME, name);
			_db.insert(WearableConstants.DB_SETTINGS_TABLE, null, row);
		}
	}

	// Audio positions

	/** @return The saved position, or 0 when there is none */
	public int getPosition(String path)
	{
		// The stored long is narrowed to int; a missing path gives 0.
		return (int) queryLong(WearableConstants.DB_AUDIO_STATES_TABLE, WearableConstants.DB_AUDIO_POSITION,
				WearableConstants.DB_AUDIO_PATH + "=?", new String[] { path }, 0);
	}

	public void deleteAudioPosition(String path)
	{
		_db.delete(WearableConstants.DB_AUDIO_STATES_TABLE, WearableConstants.DB_AUDIO_PATH + "=?", new String[] { path });
	}

	public void insertAudioPosition(ContentValues values)
	{
		_db.insert(WearableConstants.DB_AUDIO_STATES_TABLE, null, values);
	}

	// Audio and video metadata

	public AudioMetadataTag getAudioMetadata(String key)
	{
		Cursor c = _db.query(WearableConstants.DB_AUDIO_META_TABLE, new String[] {
				WearableConstants.DB_AUDIO_META_PATH, WearableConstants.DB_AUDIO_META_TITLE,
				WearableConstants.DB_AUDIO_META_ARTIST, WearableConstants.DB_AUDIO_META_ALBUM,
				WearableConstants.DB_AUDIO_META_YEAR, WearableConstants.DB_AUDIO_META_TEXT_COLOR },
				WearableConstants.DB_AUDIO_META_KEY + "=?", new String[] { key }, null, null, null, "1");
		try
		{
			if (!c.moveToFirst())
				return null;
			// The constructor arguments follow the projection order: path, title, artist, album,
			// year, then text colour as an int.
			return new AudioMetadataTag(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getInt(5));
		}
		finally
		{
			c.close();
		}
	}

	public void deleteAudioMetadataTag(String key)
	{
		_db.delete(WearableConstants.DB_AUDIO_META_TABLE, WearableConstants.DB_AUDIO_META_KEY + "=?", new String[] { key });
	}

	public void insertAudioMetadata(ContentValues values)
	{
		_db.insert(WearableConstants.DB_AUDIO_META_TABLE, null, values);
	}

	public VideoMetadataTag getVideoMetadata(String key)
	{
		Cursor c = _db.query(WearableConstants.DB_VIDEO_META_TABLE, new String[] {
				WearableConstants.DB_VIDEO_META_PATH, WearableConstants.DB_VIDEO_META_BITRATE,
				WearableConstants.DB_VIDEO_META_DURATION },
				WearableConstants.DB_VIDEO_META_KEY + "=?", new String[] { key }, null, null, null, "1");
		try
		{
			if (!c.moveToFirst())
				return null;
			// The projection puts bitrate before duration, so index 1 is the bitrate and index 2
			// the duration, and they are passed in that order.
			return new VideoMetadataTag(c.getString(0), c.getLong(1), c.getLong(2));
		}
		finally
		{
			c.close();
		}
	}

	public void deleteVideoMetadataTag(String key)
	{
		_db.delete(WearableConstants.DB_VIDEO_META_TABLE, WearableConstants.DB_VIDEO_META_KEY + "=?", new String[] { key });
	}

	public void insertVideoMetadata(ContentValues values)
	{
		_db.insert(WearableConstants.DB_VIDEO_META_TABLE, null, values);
	}

	/** Expiry holds the time a row was written; rows older than the keep period go. */
	public void deleteExpiredAudioMetadataTags()
	{
		// 86400000L is milliseconds per day, and the long literal keeps the product in long
		// arithmetic. If the keep period were 30 days, the limit would be now minus 2,592,000,000
		// ms. The expiry column's INTEGER affinity makes SQLite compare the text argument as a
		// number.
		long limit = System.currentTimeMillis() - WearableConstants.DAYS_TO_KEEP_AUDIO_META * 86400000L;
		_db.delete(WearableConstants.DB_AUDIO_META_TABLE, WearableConstants.DB_AUDIO_META_EXPIRY + "<?",
				new String[] { Long.toString(limit) });
	}

	public void deleteExpiredVideoMetadataTags()
	{
		// Same cut-off rule as for audio, using the video keep period.
		long limit = System.currentTimeMillis() - WearableConstants.DAYS_TO_KEEP_VIDEO_META * 86400000L;
		_db.delete(WearableConstants.DB_VIDEO_META_TABLE, WearableConstants.DB_VIDEO_META_EXPIRY + "<?",
				new String[] { Long.toString(limit) });
	}

	// Last device and last SD card

	/** @return The last device, or null when none is stored or its name or MAC is empty */
	public LastDevice getLastDevice()
	{
		// There is no where clause, so the first row SQLite returns is used.
		Cursor c = _db.query(WearableConstants.DB_LAST_DEVICE_TABLE, new String[] {
				WearableConstants.DB_LAST_DEVICE_NAME, WearableConstants.DB_LAST_DEVICE_MAC,
				WearableConstants.DB_LAST_DEVICE_TYPE }, null, null, null, null, null, "1");
		try
		{
			if (!c.moveToFirst())
				return null;
			String name = c.getString(0);
			String mac = c.getString(1);
			// A row with an empty or NULL name or MAC counts as no last device.
			if ((name == null) || (name.length() == 0) || (mac == null) || (mac.length() == 0))
				return null;
			return new LastDevice(name, mac, c.getInt(2));
		}
		finally
		{
			c.close();
		}
	}

	public void deleteAllLastDevices()
	{
		_db.delete(WearableConstants.DB_LAST_DEVICE_TABLE, null, null);
	}

	public void insertLastDevice(ContentValues values)
	{
		_db.insert(WearableConstants.DB_LAST_DEVICE_TABLE, null, values);
	}

	public LastSDCard getLastSDCard(String mac)
	{
		// Only a row for this MAC is read. The MAC, serial and size are passed to LastSDCard in
		// projection order.
		Cursor c = _db.query(WearableConstants.DB_LAST_SD_CARD_TABLE, new String[] {
				WearableConstants.DB_LAST_SD_CARD_MAC, WearableConstants.DB_LAST_SD_CARD_SERIAL,
				WearableConstants.DB_LAST_SD_CARD_SIZE },
				WearableConstants.DB_LAST_SD_CARD_MAC + "=?", new String[] { mac }, null, null, null, "1");
		try
		{
			return c.moveToFirst() ? new LastSDCard(c.getString(0), c.getString(1), c.getLong(2)) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void deleteLastSDCardWithMAC(String mac)
	{
		_db.delete(WearableConstants.DB_LAST_SD_CARD_TABLE, WearableConstants.DB_LAST_SD_CARD_MAC + "=?", new String[] { mac });
	}

	public void insertLastSDCard(ContentValues values)
	{
		_db.insert(WearableConstants.DB_LAST_SD_CARD_TABLE, null, values);
	}

	// File uploads

	/** @return The recorded size, or -1 when there is no record */
	public long getFileUploadSize(String fileKey, String targetKey)
	{
		// -1 separates a missing record from a recorded size of 0.
		return queryLong(WearableConstants.DB_FILE_UPLOAD_TABLE, WearableConstants.DB_FILE_UPLOAD_SIZE,
				FILE_UPLOAD_WHERE, new String[] { fileKey, targetKey }, -1);
	}

	/** @return The recorded modification time, or -1 when there is no record */
	public long getFileUploadLastModified(String fileKey, String targetKey)
	{
		return queryLong(WearableConstants.DB_FILE_UPLOAD_TABLE, WearableConstants.DB_FILE_UPLOAD_LAST_MODIFIED,
				FILE_UPLOAD_WHERE, new String[] { fileKey, targetKey }, -1);
	}

	public void deleteFileUploadDataWithTargetKey(String targetKey)
	{
		// Removes the records for every file uploaded to this target.
		_db.delete(WearableConstants.DB_FILE_UPLOAD_TABLE, WearableConstants.DB_FILE_UPLOAD_TARGET_KEY + "=?", new String[] { targetKey });
	}

	public void deleteFileUploadDataWithKey(String fileKey)
	{
		// Removes this file's records for all targets.
		_db.delete(WearableConstants.DB_FILE_UPLOAD_TABLE, WearableConstants.DB_FILE_UPLOAD_KEY + "=?", new String[] { fileKey });
	}

	public void insertFileUploadData(ContentValues values)
	{
		_db.insert(WearableConstants.DB_FILE_UPLOAD_TABLE, null, values);
	}

	// Contact backups

	public LastContactBackup getLastContactBackupFor(String deviceSerial, String cardSerial)
	{
		Cursor c = _db.query(WearableConstants.DB_CONTACTS_TABLE, new String[] {
				WearableConstants.DB_CONTACTS_SERIAL, WearableConstants.DB_CONTACTS_VOLUME_SERIAL,
				WearableConstants.DB_CONTACTS_BACKUP_DATE },
				CONTACTS_WHERE, new String[] { deviceSerial, cardSerial }, null, null, null, "1");
		try
		{
			// The backup date is stored as milliseconds since the epoch and rebuilt as a Date.
			return c.moveToFirst() ? new LastContactBackup(c.getString(0), c.getString(1), new Date(c.getLong(2))) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void deleteLastContactBackupFor(String deviceSerial, String cardSerial)
	{
		// Removes every row for this device and card pair, so the next insert leaves a single row.
		_db.delete(WearableConstants.DB_CONTACTS_TABLE, CONTACTS_WHERE, new String[] { deviceSerial, cardSerial });
	}

	public void insertLastContactBackup(ContentValues values)
	{
		// The caller supplies the serial, the volume serial and the backup date in milliseconds.
		_db.insert(WearableConstants.DB_CONTACTS_TABLE, null, values);
	}
}
