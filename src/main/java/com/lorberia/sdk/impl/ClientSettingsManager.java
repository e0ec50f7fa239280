/*
 * Stores the client's settings, remembered app state, passwords, playback positions, media
 * metadata and upload records in a database reached through the ClientDataManager held in _db. The
 * constructor opens that store, computes a default downloads folder, copies every stored setting
 * into in-memory string fields, then asks the store to drop expired audio and video metadata. Flag
 * getters read only those fields, and setters change a field and write it back through
 * saveSetting, most of them only when the value changes. Richer state objects are flattened into
 * Parcel byte blobs stored by name and rebuilt at load time. Other records use delete-then-insert
 * under a lock on this object.
 */
package com.lorberia.sdk.impl;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;

import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.ClientDataManager;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.LastDevice;
import com.lorberia.sdk.data.LastSDCard;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class ClientSettingsManager implements IClientSettingsManager {

	/**
	 * Database wrapper created in the constructor. Every persistent read and write in this class
	 * goes through it, and most calls to it are made inside synchronized (this).
	 */
	private ClientDataManager _db = null;
	/**
	 * Boolean settings are kept as the strings "yes" or "no". Getters treat only an exact "yes" as
	 * true, so any other stored text reads as false. These initial values are the defaults
	 * LoadData falls back to when a setting has no stored row.
	 */
	private String _debugMode = "no";
	private String _debugShowAllDevices = "no";
    private String _analytics = "no";
    private String _analyticsMessage = "no";
	private String _debugLogging = "no";
	private String _debugExtraLogging = "no";
	private String _debugExtraBtsLogging = "no";
	private String _debugVerifyUploads = "no";
	/**
	 * Sort field name kept as given; setSorted stores whatever string the caller passes.
	 */
	private String _sorting = "name";
	/**
	 * Only the exact string "ascending" counts as ascending order; any other value reads as
	 * descending.
	 */
	private String _sortingDirection = "ascending";
	private String _foldersFirst = "yes";
	private String _hideExtensions = "no";	
	private String _showDirectLinkConnectionWarning = "yes";
	private String _showWifiConnectMessage = "yes";
    private String _showWiFiSettingsMessage = "yes";
	private String _showWifiDisconnectMessage = "yes";
	private String _showDevicePickerPopup = "yes";
	/**
	 * Numeric settings are also kept as strings and parsed on each read, e.g. "3" is returned as
	 * the int 3.
	 */
	private String _whatsNewFlag = "0";
	private String _viewType = "no";
	private String _prompterCount = "0";
	private String _appStateWasPlayingAudio = "no";
	private String _appStateWasInBackground = "no";
	private String _appStateShowPrompter = "no";
	private String _appStateShowVoteDialog = "no";
	private String _appStateShowWifiWarningDialog = "yes";
	private String _appStateIsUpdatingFirmware = "no";
	private String _appStateCheckedFirmware = "no";
	private String _appStateDisableFlag = "no";
	/**
	 * An empty string means "no URI": getAppStateIntentURI maps it to null, and
	 * setAppStateIntentURI maps null back to it.
	 */
	private String _appStateIntentURI = "";
	private String _appStateAudioIndex = "0";
	private String _appStateImageIndex = "0";
	
	/**
	 * Deserialised app-state objects. Each stays null when nothing was stored, when the blob was
	 * empty, or when it could not be read back.
	 */
	private FileEntry _appStateCurrentEntry = null;
	private DeviceResult _appStateCurrentDevice = null;
	/**
	 * Two separate directory stacks with their own keys, app_directoryItems and
	 * app_localDirectoryItems, written and read with the same typed-list layout.
	 */
	private Stack<DirectoryItem> _appStateDirectoryItems = null;
	private Stack<DirectoryItem> _appStateLocalDirectoryItems = null;
	private ArrayList<FileEntry> _appStateLocalFileEntries = null;
	
	/**
	 * Starts as getDownloadsDefaultPath() and is then replaced by the stored localDownloadsFolder
	 * setting if one exists.
	 */
	private String _localDownloadsFolder;

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::ClientSettingsManager()
    ///////////////////////////////////////////////////////////////////////////////
	public ClientSettingsManager(Context context, String name, int version) {
		// Order matters here. The store must exist before LoadData reads from it, and the computed
		// downloads path must be set first because LoadData passes it as the fallback for the
		// stored folder.
		_db = new ClientDataManager(context, name, version);
		_localDownloadsFolder = getDownloadsDefaultPath();
		LoadData();
		// Runs after loading, so expired cache rows are dropped once per construction, before any
		// metadata lookup through this instance.
		cleanupAudioMetadataTags();
		cleanupVideoMetadataTags();
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::LoadData()
    ///////////////////////////////////////////////////////////////////////////////
	private void LoadData() {
		Log.d("Wearable", "ClientSettingsManager::LoadData() - Loading Settings. . .");
		// Each call passes the field's current default as the fallback, so a missing row leaves
		// the initialiser value in place.
		_debugMode = loadSettingAsString("debugMode", _debugMode);
		_debugShowAllDevices = loadSettingAsString("debugShowAllDevices", _debugShowAllDevices);
        _analytics = loadSettingAsString("analytics", _analytics);
        _analyticsMessage = loadSettingAsString("analyticsMessage", _analyticsMessage);
		_debugLogging = loadSettingAsString("debugLogging", _debugLogging);
		_debugExtraLogging = loadSettingAsString("debugExtraLogging", _debugExtraLogging);
		_debugExtraBtsLogging = loadSettingAsString("debugExtraBtsLogging", _debugExtraBtsLogging);
		_debugVerifyUploads = loadSettingAsString("debugVerifyUploads", _debugVerifyUploads);
		_sorting = loadSettingAsString("sorting", _sorting);
		_sortingDirection = loadSettingAsString("sortingDirection", _sortingDirection);
		_foldersFirst = loadSettingAsString("foldersFirst", _foldersFirst);
		_hideExtensions = loadSettingAsString("hideExtensions", _hideExtensions);
		_showDirectLinkConnectionWarning = loadSettingAsString("directLinkWarning", _showDirectLinkConnectionWarning);
		_showWifiConnectMessage = loadSettingAsString("enableWifiMessage", _showWifiConnectMessage);
		_showWiFiSettingsMessage = loadSettingAsString("wifiSettingsMessage", _showWiFiSettingsMessage);
		_showWifiDisconnectMessage = loadSettingAsString("disableWifiMessage", _showWifiDisconnectMessage);
		_showDevicePickerPopup = loadSettingAsString("showPickerPopup", _showDevicePickerPopup);
		_whatsNewFlag = loadSettingAsString("whatsNew", _whatsNewFlag);
		_viewType = loadSettingAsString("viewGrid", _viewType);
		_localDownloadsFolder = loadSettingAsString("localDownloadsFolder", _localDownloadsFolder);
		// These app-state keys use literal fallbacks instead of the field values. The literals
		// match the field initialisers, so the result is the same.
		_prompterCount = loadSettingAsString("promptCounter", "0");
		_appStateWasPlayingAudio = loadSettingAsString("app_wasPlayingAudio", "no");
		_appStateWasInBackground = loadSettingAsString("app_wasInBackground", "no");
		_appStateShowPrompter = loadSettingAsString("app_showPrompter", "no");
		_appStateShowVoteDialog = loadSettingAsString("app_showVoteDialog", "no");
		_appStateShowWifiWarningDialog = loadSettingAsString("app_showWifiDialog", "yes");
		_appStateIsUpdatingFirmware = loadSettingAsString("app_isUpdatingFirmware", "no");
		_appStateCheckedFirmware = loadSettingAsString("app_checkedFirmware", "no");
		_appStateDisableFlag = loadSettingAsString("app_disableFlag", "no");
		_appStateIntentURI = loadSettingAsString("app_intentUri", "");
		_appStateAudioIndex = loadSettingAsString("app_audioIndex", "0");
		_appStateImageIndex = loadSettingAsString("app_imageIndex", "0");
		
		// The Parcel-backed entries are loaded last. A blob that throws while being parsed is
		// deleted by its loader, so it is not retried on the next start.
		_appStateCurrentEntry = loadAppStateFileEntry("app_currentEntry");
		_appStateCurrentDevice = loadAppStateDeviceResult("app_currentDevice");
		_appStateDirectoryItems = loadAppStateStack("app_directoryItems");
		_appStateLocalDirectoryItems = loadAppStateStack("app_localDirectoryItems");
		_appStateLocalFileEntries = loadAppStateFileEntries("app_localFileEntries");
		Log.d("Wearable", "ClientSettingsManager::LoadData() - Settings loaded.");
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::loadAppStateFileEntries()
    ///////////////////////////////////////////////////////////////////////////////
	private ArrayList<FileEntry> loadAppStateFileEntries(String key) {
		ArrayList<FileEntry> result = null;
		// getAppState returns a Parcel already positioned at offset 0, or null when there is no
		// blob. This method owns that Parcel and recycles it in the finally block.
		Parcel parcel = getAppState(key);
		if (parcel == null) {
			return result;
		}
		try {
			result = new ArrayList<FileEntry>();
			// Reads the layout that setAppStateLocalFileEntries writes with writeTypedList, using
			// FileEntry.CREATOR to rebuild each element.
			parcel.readTypedList(result, FileEntry.CREATOR);
		} catch (Exception ex) {
			result = null;
			// A blob that throws while being decoded is removed from the store, so later starts
			// see no entry instead of failing again.
			saveAppState(key, null);
		} catch (OutOfMemoryError oom) {
			// Running out of memory only yields null. The stored blob is kept, unlike on the
			// exception path.
			result = null;
		} finally {
			parcel.recycle();
		}
		return result;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::loadAppStateStack()
    ///////////////////////////////////////////////////////////////////////////////
	private Stack<DirectoryItem> loadAppStateStack(String key) {
		Stack<DirectoryItem> result = null;
		Parcel parcel = getAppState(key);
		if (parcel == null) {
			return result;
		}
		try {
			ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
			parcel.readTypedList(items, DirectoryItem.CREATOR);
			// An empty stored list produces null rather than an empty Stack, the same result as
			// having no blob at all.
			if (items.size() == 0) {
				return result;
			}
			result = new Stack<DirectoryItem>();
			// Elements are pushed in list order, so the first ends at the bottom and the last on
			// top. For a saved stack root, A, B with B on top, the list is [root, A, B], and
			// pushing rebuilds B on top.
			for (DirectoryItem item : items) {
				result.push(item);
			}
		} catch (Exception ex) {
			result = null;
			saveAppState(key, null);
		} catch (OutOfMemoryError oom) {
			result = null;
		} finally {
			parcel.recycle();
		}
		return result;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::loadAppStateDeviceResult()
    ///////////////////////////////////////////////////////////////////////////////
	private DeviceResult loadAppStateDeviceResult(String key) {
		DeviceResult result = null;
		Parcel parcel = getAppState(key);
		if (parcel == null) {
			return result;
		}
		try {
			// Reads the single value written by setAppStateCurrentDevice through writeValue.
			// DeviceResult's class loader is passed so the Parcelable type can be resolved. A
			// value of another type fails the cast, takes the catch path and deletes the blob.
			result = (DeviceResult) parcel.readValue(DeviceResult.class.getClassLoader());
		} catch (Exception ex) {
			result = null;
			saveAppState(key, null);
		} catch (OutOfMemoryError oom) {
			result = null;
		}
		finally {
			parcel.recycle();
		}
		return result;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::loadAppStateFileEntry()
    ///////////////////////////////////////////////////////////////////////////////
	private FileEntry loadAppStateFileEntry(String key) {
		FileEntry result = null;
		Parcel parcel = getAppState(key);
		if (parcel == null) {
			return result;
		}
		try {
			// Same pattern as the device loader, matching the writeValue call in
			// setAppStateCurrentFileEntry.
			result = (FileEntry) parcel.readValue(FileEntry.class.getClassLoader());
		} catch (Exception ex) {
			result = null;
			saveAppState(key, null);
		} catch (OutOfMemoryError oom) {
			result = null;
		} finally {
			parcel.recycle();
		}
		return result;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::loadSettingAsString()
    ///////////////////////////////////////////////////////////////////////////////
	private String loadSettingAsString(String name, String currentValue) {
		// Returns the stored string when a row exists, otherwise the supplied fallback. Each
		// outcome is logged with the setting name.
		String returnValue = currentValue;
		String loadedValue = getSetting(name);
		if (loadedValue != null) {
			Log.d("Wearable", "ClientSettingsManager::LoadData() - " + name + " --> " + loadedValue);
			returnValue = loadedValue;
		}
		else {
			Log.d("Wearable", "ClientSettingsManager::LoadData() - Could not load setting - " + name + " using default value of: " + returnValue);
		}
		return returnValue;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getWifiPassword()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String getWifiPassword(String deviceMAC) {
		synchronized (this) {
            // Every MAC used for a lookup or a write is normalised through fixMAC first, so stored
            // and queried keys have the same form whatever letter case the caller uses.
            deviceMAC = fixMAC(deviceMAC);
            return _db.getWifiPassword(deviceMAC);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::setWifiPassword()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void setWifiPassword(String deviceMAC, String wifiPassword) {
		synchronized (this) {
            deviceMAC = fixMAC(deviceMAC);
			// The old row is removed first, so passing a null password clears the entry without
			// inserting a new one.
			_db.deleteWifiPassword(deviceMAC);
			if (wifiPassword != null) {
				ContentValues values = createValuesFromWiFiPassword(deviceMAC, wifiPassword);
				_db.insertWifiPassword(values);
			}
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getSideLinkPassword()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String getSideLinkPassword(String deviceHash, String deviceMac, String username) {
		synchronized (this) {
            // Rows are matched on device hash, normalised MAC and user name together.
            deviceMac = fixMAC(deviceMac);
			return _db.getSideLinkPassword(deviceHash, deviceMac, username);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getSideLinkHash()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String getSideLinkHash(String deviceHash, String deviceMac, String username) {
		synchronized (this) {
            deviceMac = fixMAC(deviceMac);
			return _db.getSideLinkHash(deviceHash, deviceMac, username);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getSideLinkPasswordTemp()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean getSideLinkPasswordTemp(String deviceHash, String deviceMac, String username) {
		synchronized (this) {
            deviceMac = fixMAC(deviceMac);
			return _db.getSideLinkTemp(deviceHash, deviceMac, username);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::setSideLinkPassword()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void setSideLinkPassword(String deviceHash, String deviceMAC, String username, String hash, String password, boolean temp) {
		synchronized (this) {
            deviceMAC = fixMAC(deviceMAC);
			// Delete-then-insert keeps one row per hash, MAC and user. If either password or hash
			// is null, the call only removes the existing row.
			_db.deleteSideLinkPassword(deviceHash, deviceMAC, username);
			if (password != null && hash != null) {
				ContentValues values = createValuesFromSideLinkPassword(deviceHash, deviceMAC, username, hash, password, temp);
				_db.insertSideLinkPassword(values);
			}
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::clearAllPasswords()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void clearAllPasswords() {
		synchronized (this) {
			_db.deleteAllPasswords();
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::clearTempPasswords()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void clearTempPasswords() {
		synchronized (this) {
			_db.deleteTempPasswords();
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::fixMAC()
    ///////////////////////////////////////////////////////////////////////////////
    private String fixMAC(String mac) {
        // mac must not be null, because toLowerCase on null throws NullPointerException. Locale.US
        // keeps the lowercasing independent of the device locale.
        String fixedMAC = mac.toLowerCase(Locale.US);

        // Only a leading "d2:" is rewritten. For example, "D2:1A:2B:3C:4D:5E" lowercases to
        // "d2:1a:2b:3c:4d:5e" and then becomes "d0:1a:2b:3c:4d:5e". Because the string starts with
        // the pattern, replaceFirst changes exactly that prefix.
        if (fixedMAC.startsWith("d2:")) {
            fixedMAC = fixedMAC.replaceFirst("d2:", "d0:");
        }

        return fixedMAC;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromSideLinkPassword()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromSideLinkPassword(String deviceHash, String deviceMAC, String username, String hash, String password, boolean temp) {
		ContentValues values = new ContentValues();
		// Column names are fixed by the table the data manager uses. The device hash goes into the
		// SSID column and the normalised MAC into Mac.
		values.put("SSID", deviceHash);
		values.put("Mac", deviceMAC);
		values.put("User", username);
		values.put("Hash", hash);
		values.put("Pass", password);
		// The temp flag is stored as the text "YES" or "NO", not as a number.
		values.put("Temp", ( temp ? "YES" : "NO"));
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromWiFiPassword()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromWiFiPassword(String deviceMAC, String wifiPassword) {
		ContentValues values = new ContentValues();
		values.put("Mac", deviceMAC);
		values.put("Pass", wifiPassword);
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromSetting()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromSetting(String value) {
		ContentValues values = new ContentValues();
		values.put("SettingValue", value);
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromBlob()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromBlob(String valueName, byte[] blob) {
		ContentValues values = new ContentValues();
		values.put("AppStateName", valueName);
		// The Parcel bytes are stored as a blob value under AppStateValue, keyed by AppStateName.
		values.put("AppStateValue", blob);
		return values;
	}
	
    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromLastDevice()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromLastDevice(LastDevice value) {
		ContentValues values = new ContentValues();
		// Used by setLastDevice; MAC, name and type are copied directly from the LastDevice
		// getters.
		values.put("MAC", value.getMAC());
		values.put("Name", value.getName());
		values.put("Type", value.getType());
		return values;
	}
	
    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromLastSDCard()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromLastSDCard(LastSDCard value) {
		ContentValues values = new ContentValues();
		values.put("Mac", value.getMAC());
		values.put("Serial", value.getSerial());
		values.put("Size", value.getSize());
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveSetting()
    ///////////////////////////////////////////////////////////////////////////////
	public void saveSetting(String name, int value) {
		// Integers are stored through the string overload, e.g. 5 becomes "5", so each setting row
		// written here holds text.
		saveSetting(name, ((Integer)value).toString());
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveAppState()
    ///////////////////////////////////////////////////////////////////////////////
	private void saveAppState(String name, Parcel parcel) {
		synchronized (this) {
			// Deleting first means a null parcel clears the key. The loaders use this to discard a
			// blob they could not decode.
			_db.deleteAppState(name);
			if (parcel != null) {
				// marshall() copies the Parcel's contents into a byte array, so the caller can
				// recycle the Parcel as soon as this returns.
				ContentValues values = createValuesFromBlob(name, parcel.marshall());
				_db.insertAppState(values);
			}
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getAppState()
    ///////////////////////////////////////////////////////////////////////////////
	private Parcel getAppState(String name) {
		Parcel parcel = null;
		synchronized (this) {
			try {
				byte[] blob = _db.getAppState(name);
				// A missing or zero-length blob is treated as "no state", and no Parcel is
				// obtained.
				if (blob == null || blob.length < 1) {
					return null;
				}
				parcel = Parcel.obtain();
				parcel.unmarshall(blob, 0, blob.length);
				// unmarshall leaves the read position at the end of the data. Resetting it to 0 is
				// required, or the first read would start past the bytes.
				parcel.setDataPosition(0);
			} catch (Exception ex) {
				// On failure, the Parcel obtained here is recycled before returning null, because
				// the caller never receives it.
				if (parcel != null) {
					parcel.recycle();
				}
				return null;
			} catch (OutOfMemoryError oom) {
				if (parcel != null) {
					parcel.recycle();
				}
				return null;
			}
			// The caller owns the returned Parcel and must recycle it.
			return parcel;
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveSetting()
    ///////////////////////////////////////////////////////////////////////////////
	public void saveSetting(String name, String value) {
		synchronized (this) {
			// Only the value column is built here; the setting name is passed separately to
			// updateSetting to select the row.
			ContentValues values = createValuesFromSetting(value);
			_db.updateSetting(values, name);
		}
	}
		
    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getSetting()
    ///////////////////////////////////////////////////////////////////////////////
	public String getSetting(String name) {
		synchronized (this) {
			return _db.getSetting(name);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getAudioPosition()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public int getAudioPosition(String audioUrl) {
		synchronized (this) {
			return _db.getPosition(audioUrl);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::clearAudioPosition()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void clearAudioPosition(String audioUrl) {
		synchronized (this) {
			_db.deleteAudioPosition(audioUrl);			
		}		
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveAudioPosition()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void saveAudioPosition(String audioUrl, int position) {
		synchronized (this) {
			// Removes any earlier position for this URL first, so one row per URL is kept. The
			// nested synchronized block is legal because Java monitors are reentrant.
			clearAudioPosition(audioUrl);
			ContentValues values = createValuesFromAudioSetting(audioUrl, position);
			_db.insertAudioPosition(values);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromAudioSetting()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromAudioSetting(String audioUrl, int position) {
		ContentValues values = new ContentValues();
		values.put("Path", audioUrl);
		// The position is stored as an integer column alongside the URL in Path.
		values.put("Position", position);
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getAudioMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private AudioMetadataTag getAudioMetadataTag(String key) {
		synchronized (this) {
			// The key is built by getAudioMetadataFromCache: the device name or "__LOCAL__", then
			// the path, then "?q=" and the modification time.
			return _db.getAudioMetadata(key);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getVideoMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private VideoMetadataTag getVideoMetadataTag(String key) {
		synchronized (this) {
			return _db.getVideoMetadata(key);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveAudioMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private void saveAudioMetadataTag(String key, AudioMetadataTag metadataTag) {
		synchronized (this) {
			// Delete-then-insert keeps a single cached tag per key.
			_db.deleteAudioMetadataTag(key);
			ContentValues values = createValuesFromAudioMetadataTag(key, metadataTag);
			_db.insertAudioMetadata(values);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::saveVideoMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private void saveVideoMetadataTag(String key, VideoMetadataTag metadataTag) {
		synchronized (this) {
			_db.deleteVideoMetadataTag(key);
			ContentValues values = createValuesFromVideoMetadataTag(key, metadataTag);
			_db.insertVideoMetadata(values);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::cleanupAudioMetadataTags()
    ///////////////////////////////////////////////////////////////////////////////
	private void cleanupAudioMetadataTags() {
		synchronized (this) {
			_db.deleteExpiredAudioMetadataTags();
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::cleanupVideoMetadataTags()
    ///////////////////////////////////////////////////////////////////////////////
	private void cleanupVideoMetadataTags() {
		synchronized (this) {
			_db.deleteExpiredVideoMetadataTags();
		}
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesForFileUploadData()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesForFileUploadData(String key, String uploadKey, long size, long dateModified) {
		ContentValues values = new ContentValues();
		values.put("FileKey", key);
		values.put("TargetKey", uploadKey);
		values.put("Size", size);
		// Size and modification time are stored as long values for later comparison through the
		// getFileUpload methods.
		values.put("LastModified", dateModified);
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromLastContactBackup()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromLastContactBackup(LastContactBackup value) {
		ContentValues values = new ContentValues();
		values.put("Serial", value.getDeviceSerial());
		values.put("VolumeSerial", value.getCardSerial());
		// The backup date is stored as epoch milliseconds taken from Date.getTime().
		values.put("backupDate", value.getBackupDate().getTime());
		return values;		
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromAudioMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromAudioMetadataTag(String key, AudioMetadataTag metadataTag) {
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Path", metadataTag.getFilePath());
		// Expiry records the current time at the moment of saving. The expired-tag cleanup called
		// from the constructor works on this stored column.
		values.put("Expiry", System.currentTimeMillis());
		values.put("Title", metadataTag.getTitle());
		values.put("Artist", metadataTag.getArtist());
		values.put("Album", metadataTag.getAlbum());
		values.put("Year", metadataTag.getYear());
		values.put("TextColor", metadataTag.getTextColor()); 
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::createValuesFromVideoMetadataTag()
    ///////////////////////////////////////////////////////////////////////////////
	private ContentValues createValuesFromVideoMetadataTag(String key, VideoMetadataTag metadataTag) {
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Path", metadataTag.getFilePath());
		// Uses the same timestamp as audio; the video row holds duration and bitrate instead of
		// tag text.
		values.put("Expiry", System.currentTimeMillis());
		values.put("Duration", metadataTag.getDuration());
		values.put("Bitrate", metadataTag.getBitrate());
		return values;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // ClientSettingsManager::getSorted()
    ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String getSorted() {
		return _sorting;
	}

	@Override
	public void setSorted(String sorted) {
		// Writes only when the new name differs. sorted must not be null, because equals is called
		// on it.
		if (sorted.equals(_sorting) == false) {
			_sorting = sorted;
			saveSetting("sorting", _sorting);
		}
	}

    @Override
    public boolean getSortAscending() {
        // Decodes the stored direction text into a boolean for callers.
        return _sortingDirection.compareTo("ascending") == 0;
    }

    @Override
    public void setSortAscending(boolean value) {
        // Compares with the decoded current value, so repeated calls with the same direction cause
        // no database write.
        if (value != getSortAscending()) {
            if (value) {
                _sortingDirection = "ascending";
            }
            else {
                _sortingDirection = "descending";
            }
            saveSetting("sortingDirection", _sortingDirection);
        }
    }

	@Override
	public boolean getFoldersFirst() {
        return _foldersFirst.compareTo("yes") == 0;
	}

	@Override
	public void setFoldersFirst(boolean foldersFirst) {
		// Same write-on-change pattern as the other boolean setters: the field flips between "yes"
		// and "no" and is saved under its own key only when the decoded value differs.
		if (foldersFirst != getFoldersFirst()) {
			if (foldersFirst) {
				_foldersFirst = "yes";
			}
			else {
				_foldersFirst = "no";
			}
			saveSetting("foldersFirst", _foldersFirst);			
		}
	}
	
	@Override
	public boolean getHideExtensions() {
        return _hideExtensions.compareTo("yes") == 0;
	}

	@Override
	public void setHideExtensions(boolean hideExtensions) {
		if (hideExtensions != getHideExtensions()) {
			if (hideExtensions) {
				_hideExtensions = "yes";
			}
			else {
				_hideExtensions = "no";				
			}
			saveSetting("hideExtensions", _hideExtensions);
		}
	}

	@Override
	public boolean getViewType() {
        // The view type is stored under the key "viewGrid"; true is saved as "yes".
        return _viewType.compareTo("yes") == 0;
	}

	@Override
	public void setViewType(boolean viewType) {
		if (viewType != getViewType()) {
			if (viewType) {
				_viewType = "yes";
			}
			else {
				_viewType = "no";								
			}
			saveSetting("viewGrid", _viewType);			
		}
	}

	@Override
	public String getLocalDownloadsFolder() {
		return _localDownloadsFolder;
	}

	@Override
	public void setLocalDownloadsFolder(String localDownloadsFolder) {
		if (localDownloadsFolder != _localDownloadsFolder) {
			_localDownloadsFolder = localDownloadsFolder;
			saveSetting("localDownloadsFolder", _localDownloadsFolder);
		}
	}
	
	@Override
	public boolean getShowDirectLinkConnectionWarning() {
		return _showDirectLinkConnectionWarning.compareTo("yes") == 0;
	}

	@Override
	public void setShowDirectLinkConnectionWarning(boolean show) {
		if (show != getShowDirectLinkConnectionWarning()) {
			if (show) {
				_showDirectLinkConnectionWarning = "yes";
			}
			else {
				_showDirectLinkConnectionWarning = "no";
			}
			saveSetting("directLinkWarning", _showDirectLinkConnectionWarning);
		}
	}

	@Override
	public boolean getShowWifiSettingsMessage() {
		return _showWiFiSettingsMessage.compareTo("yes") == 0;
	}

	@Override
	public void setShowWifiSettingsMessage(boolean show) {
		if (show != getShowWifiSettingsMessage()) {
			if (show) {
				_showWiFiSettingsMessage = "yes";
			}
			else {
				_showWiFiSettingsMessage = "no";
			}
			saveSetting("wifiSettingsMessage", _showWiFiSettingsMessage);
		}
	}
	
	@Override
	public boolean getShowWifiConnectMessage() {
		return _showWifiConnectMessage.compareTo("yes") == 0;
	}

	@Override
	public void setShowWifiConnectMessage(boolean show) {
		if (show != getShowWifiConnectMessage()) {
			if (show) {
				_showWifiConnectMessage = "yes";
			}
			else {
				_showWifiConnectMessage = "no";
			}
			saveSetting("enableWifiMessage", _showWifiConnectMessage);
		}
	}

	@Override
	public boolean getShowWifiDisconnectMessage() {
		return _showWifiDisconnectMessage.compareTo("yes") == 0;
	}

	@Override
	public void setShowWifiDisconnectMessage(boolean show) {
		if (show != getShowWifiDisconnectMessage()) {
			if (show) {
				_showWifiDisconnectMessage = "yes";
			}
			else {
				_showWifiDisconnectMessage = "no";
			}
			saveSetting("disableWifiMessage", _showWifiDisconnectMessage);
		}
	}

	@Override
	public int getWhatsNewFlag() {
		// When the stored text is not a valid integer, the fixed fallback 9999999 is returned
		// instead of an exception.
		int result = 9999999;
		try {
			result = Integer.parseInt(_whatsNewFlag);
		} catch (NumberFormatException nfe) {

		}
		return result;
	}

	@Override
	public void setWhatsNewFlag(int whatsNewFlag) {
		// Unlike the boolean setters, there is no change check: each call writes the setting, e.g.
		// 12 is stored as "12".
		String sFlag = whatsNewFlag + "";
		_whatsNewFlag = sFlag;
		saveSetting("whatsNew", _whatsNewFlag);
	}
	
	@Override
	public boolean getShowDevicePickerPopup() {
		return _showDevicePickerPopup.compareTo("yes") == 0;
	}

	@Override
	public void setShowDevicePickerPopup(boolean show) {
		if (show != getShowDevicePickerPopup()) {
			if (show) {
				_showDevicePickerPopup = "yes";
			}
			else {
				_showDevicePickerPopup = "no";
			}
			saveSetting("showPickerPopup", _showDevicePickerPopup);
		}
	}

    @Override
	public AudioMetadataTag getAudioMetadataFromCache(FileEntry fileEntry, boolean skipImage) {
        // Uses the entry's path and its last-modified Date in milliseconds, the same inputs
        // setAudioMetadataIntoCache uses for its key.
        return getAudioMetadataFromCache(fileEntry.getPath(), fileEntry.getLastModifiedDate().getTime(), skipImage);
    }

    @Override
    public VideoMetadataTag getVideoMetadataFromCache(FileEntry fileEntry, boolean skipImage) {
        return getVideoMetadataFromCache(fileEntry.getPath(), fileEntry.getLastModifiedDate().getTime(), skipImage);
    }

    @Override
    public AudioMetadataTag getAudioMetadataFromCache(String path, long lastModified, boolean skipImage) {
        // The cache key starts with the connected device's name, or "__LOCAL__" when no device is
        // current. The same path on different devices therefore gets separate entries.
        IWearableApplication app = WearableApplication.getApplication();
        String cacheUrl = "__LOCAL__";
        if (app.getCurrentDevice() != null) {
            cacheUrl = app.getCurrentDevice().getHardwareManager().getDeviceName();
        }
        cacheUrl += path;
        // Appending the modification time means a changed file produces a new key. For example,
        // device "Cam", path "/a.mp3" and time 1000 give "Cam/a.mp3?q=1000".
        cacheUrl += "?q=" + lastModified;
        AudioMetadataTag metadataTag = getAudioMetadataTag(cacheUrl);
        // The picture is looked up only when a tag was found and the caller did not ask to skip
        // images. With skipImage true, the tag is returned without any image lookup.
        if (metadataTag != null && !skipImage) {
            cacheUrl = path;
            cacheUrl += "?q=" + lastModified;
            // The image key has no device prefix, only path, time and the size suffix, e.g.
            // "/a.mp3?q=1000&H=big&W=big". Only this big-size key is read here.
            Bitmap picture = ImageCache.getInstance().getImage(cacheUrl + "&H=big&W=big");
            metadataTag.setImage(picture);
        }
        return metadataTag;
    }

    @Override
    public VideoMetadataTag getVideoMetadataFromCache(String path, long lastModified, boolean skipImage) {
        IWearableApplication app = WearableApplication.getApplication();
        String cacheUrl = "__LOCAL__";
        if (app.getCurrentDevice() != null) {
            cacheUrl = app.getCurrentDevice().getHardwareManager().getDeviceName();
        }
        cacheUrl += path;
        cacheUrl += "?q=" + lastModified;
        // Same key scheme as the audio lookup, read from the video metadata table.
        VideoMetadataTag metadataTag = getVideoMetadataTag(cacheUrl);
        if (metadataTag != null && !skipImage) {
            cacheUrl = path;
            cacheUrl += "?q=" + lastModified;
            Bitmap picture = ImageCache.getInstance().getImage(cacheUrl + "&H=big&W=big");
            metadataTag.setImage(picture);
        }
        return metadataTag;
    }

    @Override
    public void setAudioMetadataIntoCache(FileEntry fileEntry, AudioMetadataTag metadataTag) {
        IWearableApplication app = WearableApplication.getApplication();
        String cacheUrl = "__LOCAL__";
        if (app.getCurrentDevice() != null) {
            cacheUrl = app.getCurrentDevice().getHardwareManager().getDeviceName();
        }
        cacheUrl += fileEntry.getPath();
        cacheUrl += "?q=" + fileEntry.getLastModifiedDate().getTime();
        // The tag is saved under the device-prefixed key that the matching getter rebuilds from
        // the same path and date.
        saveAudioMetadataTag(cacheUrl, metadataTag);
        Bitmap picture = metadataTag.getImage();
        if (picture != null) {
            cacheUrl = fileEntry.getPath();
            cacheUrl += "?q=" + fileEntry.getLastModifiedDate().getTime();
            // A picture exactly 148 pixels wide goes under the "&H=148&W=148" key, and any other
            // width under the big key. Only the big key is read by the cache getters in this
            // class.
            if (picture.getWidth() == 148) {
                ImageCache.getInstance().setImage(cacheUrl + "&H=148&W=148", picture);
            }
            else {
                ImageCache.getInstance().setImage(cacheUrl + "&H=big&W=big", picture);
            }
        }
    }

    @Override
    public void setVideoMetadataIntoCache(FileEntry fileEntry, VideoMetadataTag metadataTag) {
        IWearableApplication app = WearableApplication.getApplication();
        String cacheUrl = "__LOCAL__";
        if (app.getCurrentDevice() != null) {
            cacheUrl = app.getCurrentDevice().getHardwareManager().getDeviceName();
        }
        cacheUrl += fileEntry.getPath();
        cacheUrl += "?q=" + fileEntry.getLastModifiedDate().getTime();
        // Mirrors the audio path: the tag row goes under the device-prefixed key, and any picture
        // goes into ImageCache under a key without that prefix.
        saveVideoMetadataTag(cacheUrl, metadataTag);
        Bitmap picture = metadataTag.getImage();
        if (picture != null) {
            cacheUrl = fileEntry.getPath();
            cacheUrl += "?q=" + fileEntry.getLastModifiedDate().getTime();
            if (picture.getWidth() == 148) {
                ImageCache.getInstance().setImage(cacheUrl + "&H=148&W=148", picture);
            }
            else {
                ImageCache.getInstance().setImage(cacheUrl + "&H=big&W=big", picture);
            }
        }
    }


	/**
	 * Static and called from the constructor before any setting is loaded. It returns an absolute
	 * folder path and creates the folder's last segment if missing.
	 */
	@SuppressLint("NewApi")
    public static String getDownloadsDefaultPath() {
        File downloadPath = null;
        String downloads = null;
        String pathFragment = null;
        // Environment.DIRECTORY_DOWNLOADS exists from SDK level 8; older releases get the literal
        // folder name instead. The NewApi suppression lets this reference pass lint.
        if (Build.VERSION.SDK_INT >= 8) {
            downloads = Environment.DIRECTORY_DOWNLOADS;
        	pathFragment = "/" + downloads + "/";
        } else {
        	pathFragment = "/" + "Download" + "/";
        }
        
        // Without an external storage state, fall back to the data directory.
        if (Environment.getExternalStorageState() == null) {
            downloadPath = new File(Environment.getDataDirectory()
                    + pathFragment);
        } else if (Environment.getExternalStorageState() != null) {
            // With a storage state present, the folder is placed under external storage, e.g.
            // "/storage/emulated/0" plus "/Download/".
            downloadPath = new File(Environment.getExternalStorageDirectory()
                    + pathFragment);
        }

        if (downloadPath != null) {
            // mkdir creates only the final path segment, and its result is not checked, so the
            // path is returned whether or not the folder could be made.
            if (!downloadPath.exists()) {
                downloadPath.mkdir();
            }

            return downloadPath.getAbsolutePath();
        }

        return null;
    }

	@Override
	public LastDevice getLastDevice() {
		synchronized (this) {
			// Returns whatever single remembered device the store holds; setLastDevice keeps that
			// table to one row.
			return _db.getLastDevice();
		}
	}

	@Override
	public void setLastDevice(LastDevice lastDevice) {
		synchronized (this) {
			// Deleting all rows first leaves at most one remembered device after the insert.
			_db.deleteAllLastDevices();
			_db.insertLastDevice(createValuesFromLastDevice(lastDevice));
		}
	}

	@Override
	public void clearLastDevice() {
		synchronized (this) {
			_db.deleteAllLastDevices();
		}			
	}
	
	@Override
	public LastSDCard getLastSDCard(String mac) {
		synchronized (this) {
			return _db.getLastSDCard(mac);
		}
	}

	@Override
	public void setLastSDCard(LastSDCard lastCard) {
		synchronized (this) {
			// One row per card MAC: an existing row for the same MAC is replaced, and rows for
			// other MACs are kept.
			_db.deleteLastSDCardWithMAC(lastCard.getMAC());
			_db.insertLastSDCard((createValuesFromLastSDCard(lastCard)));
		}
	}

	@Override
	public int getPrompterCount() {
		// There is no fallback here, unlike getWhatsNewFlag: a stored value that is not an integer
		// makes parseInt throw NumberFormatException.
		return Integer.parseInt(_prompterCount);
	}

	@Override
	public void setPrompterCount(int value) {
		_prompterCount = Integer.toString(value);
		// The int overload of saveSetting stores the same decimal text that was just put into the
		// field.
		saveSetting("promptCounter", value);
	}

	@Override
	public int getAppStateAudioIndex() {
		// Same parsing as getPrompterCount; the index setters save their values as decimal text,
		// e.g. 7 as "7".
		return Integer.parseInt(_appStateAudioIndex);
	}

	@Override
	public int getAppStatePictureIndex() {
		return Integer.parseInt(_appStateImageIndex);
	}

	@Override
	public void setAppStateAudioIndex(int index) {
		_appStateAudioIndex = Integer.toString(index);
		// Writes on every call, with no change check, unlike the boolean app-state flags below.
		saveSetting("app_audioIndex", _appStateAudioIndex);		
	}

	@Override
	public void setAppStatePictureIndex(int index) {
		_appStateImageIndex = Integer.toString(index);
		saveSetting("app_imageIndex", _appStateImageIndex);		
	}

	@Override
	public boolean getAppStateWasPlayingAudio() {
		return _appStateWasPlayingAudio.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateWasPlayingAudio(boolean value) {
		// The app-state flags use the same "yes"/"no" write-on-change pattern as the display
		// settings, under keys prefixed app_.
		if (value != getAppStateWasPlayingAudio()) {
			if (value) {
				_appStateWasPlayingAudio = "yes";
			}
			else {
				_appStateWasPlayingAudio = "no";
			}
			saveSetting("app_wasPlayingAudio", _appStateWasPlayingAudio);
		}
	}

	@Override
	public boolean getAppStateWasInBackground() {
		return _appStateWasInBackground.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateWasInBackground(boolean value) {
		if (value != getAppStateWasInBackground()) {
			if (value) {
				_appStateWasInBackground = "yes";
			}
			else {
				_appStateWasInBackground = "no";
			}
			saveSetting("app_wasInBackground", _appStateWasInBackground);
		}
	}

	@Override
	public boolean getAppStateShowPrompter() {
		return _appStateShowPrompter.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateShowPrompter(boolean value) {
		if (value != getAppStateShowPrompter()) {
			if (value) {
				_appStateShowPrompter = "yes";
			}
			else {
				_appStateShowPrompter = "no";
			}
			saveSetting("app_showPrompter", _appStateShowPrompter);
		}
	}

	@Override
	public boolean getAppStateShowWifiSettingsWarning() {
		// This flag defaults to "yes" in both the field and LoadData, so it reads true until set
		// false.
		return _appStateShowWifiWarningDialog.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateShowWifiSettingsWarning(boolean value) {
		if (value != getAppStateShowWifiSettingsWarning()) {
			if (value) {
				_appStateShowWifiWarningDialog = "yes";
			}
			else {
				_appStateShowWifiWarningDialog = "no";
			}
			saveSetting("app_showWifiDialog", _appStateShowWifiWarningDialog);		
		}
	}

	@Override
	public boolean getAppStateShowVoteDialog() {
		return _appStateShowVoteDialog.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateShowVoteDialog(boolean value) {
		if (value != getAppStateShowVoteDialog()) {
			if (value) {
				_appStateShowVoteDialog = "yes";
			}
			else {
				_appStateShowVoteDialog = "no";
			}
			saveSetting("app_showVoteDialog", _appStateShowVoteDialog);		
		}
	}

	@Override
	public boolean getAppStateIsUpdatingFirmware() {
		return _appStateIsUpdatingFirmware.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateIsUpdatingFirmware(boolean value) {
		if (value != getAppStateIsUpdatingFirmware()) {
			if (value) {
				_appStateIsUpdatingFirmware = "yes";
			}
			else {
				_appStateIsUpdatingFirmware = "no";
			}
			saveSetting("app_isUpdatingFirmware", _appStateIsUpdatingFirmware);		
		}
	}

	@Override
	public boolean getAppStateCheckedFirmware() {
		return _appStateCheckedFirmware.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateCheckedFirmware(boolean value) {
		if (value != getAppStateCheckedFirmware()) {
			if (value) {
				_appStateCheckedFirmware = "yes";
			}
			else {
				_appStateCheckedFirmware = "no";
			}
			saveSetting("app_checkedFirmware", _appStateCheckedFirmware);		
		}
	}

	@Override
	public boolean getAppStateDisableFlag() {
		return _appStateDisableFlag.compareTo("yes") == 0;
	}

	@Override
	public void setAppStateDisableFlag(boolean value) {
		if (value != getAppStateDisableFlag()) {
			if (value) {
				_appStateDisableFlag = "yes";
			}
			else {
				_appStateDisableFlag = "no";
			}
			saveSetting("app_disableFlag", _appStateDisableFlag);		
		}
	}

	@Override
	public String getAppStateIntentURI() {
		// Empty stored text is reported to callers as null.
		return _appStateIntentURI.length() == 0 ? null : _appStateIntentURI;
	}

	@Override
	public void setAppStateIntentURI(String value) {
		// Skips everything only when the new value is null and nothing is stored. For example,
		// stored "" with value null writes nothing, while stored "x" with value null stores "".
		if (value != null || _appStateIntentURI.length() != 0) {
			// Writes when clearing, when nothing was stored, or when the text differs. An equal
			// non-empty value, such as stored "x" with value "x", is the case that writes nothing.
			if (value == null || _appStateIntentURI.length() == 0 || _appStateIntentURI.compareTo(value) != 0) {
				if (value == null) {
					_appStateIntentURI = "";
				}
				else {
					_appStateIntentURI = value;
				}
				saveSetting("app_intentUri", _appStateIntentURI);
			}
		}
	}

	@Override
	public FileEntry getAppStateCurrentFileEntry() {
		// Returns the field itself; changes a caller makes to the object are not persisted until
		// the setter is called again.
		return _appStateCurrentEntry;
	}

	@Override
	public void setAppStateCurrentFileEntry(FileEntry value) {
		// Nothing is written when old and new are both null, or when equals reports them the same.
		if (_appStateCurrentEntry == null && value == null) {
			return;
		}
		if (_appStateCurrentEntry != null && value != null && _appStateCurrentEntry.equals(value)) {
			return;
		}
		Parcel parcel = null;
		// The field is updated before serialising. If writeValue throws, memory holds the new
		// value while the stored blob is removed.
		_appStateCurrentEntry = value;
		if (value == null) {
			saveAppState("app_currentEntry", null);
		}
		else {
			try {
				parcel = Parcel.obtain();
				// writeValue records a type marker with the object, which the readValue call in
				// loadAppStateFileEntry relies on to rebuild it.
				parcel.writeValue(value);
				saveAppState("app_currentEntry", parcel);
			} catch (Exception ex) {
				saveAppState("app_currentEntry", null);
			} finally {
                if (parcel != null) {
                    // The Parcel can be recycled here because saveAppState has already copied its
                    // bytes through marshall.
                    parcel.recycle();
                }
			}			
		}
	}	

	@Override
	public DeviceResult getAppStateCurrentDevice() {
		return _appStateCurrentDevice;
	}

	@Override
	public void setAppStateCurrentDevice(DeviceResult value) {
		// Unlike the file-entry setter, there is no equality check: any non-null value is
		// serialised and saved again.
		if (_appStateCurrentDevice == null && value == null) {
			return;
		}
		Parcel parcel = null;
		_appStateCurrentDevice = value;
		if (value == null) {
			saveAppState("app_currentDevice", null);
		}
		else {
			try {
				parcel = Parcel.obtain();
				parcel.writeValue(value);
				saveAppState("app_currentDevice", parcel);
			} catch (Exception ex) {
				saveAppState("app_currentDevice", null);
			} finally {
				if (parcel != null) {
					parcel.recycle();
				}
			}			
		}		
	}

	@Override
	public Stack<DirectoryItem> getAppStateDirectoryItems() {
		return _appStateDirectoryItems;
	}

	@Override
	public void setAppStateDirectoryItems(Stack<DirectoryItem> value) {
		if (_appStateDirectoryItems == null && value == null) {
			return;
		}
		Parcel parcel = null;
		_appStateDirectoryItems = value;
		if (value == null) {
			saveAppState("app_directoryItems", null);
		}
		else {
			try {
				// toArray on a Stack returns the elements from bottom to top, the order in which
				// loadAppStateStack pushes them back.
				DirectoryItem[] list = new DirectoryItem[value.size()];
				list = value.toArray(list);
				ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
				for (int i = 0; i < list.length; i++) {
					items.add(list[i]);
				}
				parcel = Parcel.obtain();
				// writeTypedList stores the list size followed by each element's Parcelable data,
				// matching readTypedList with DirectoryItem.CREATOR in the loader. An empty stack
				// is written as an empty list, which the loader turns back into null.
				parcel.writeTypedList(items);
				saveAppState("app_directoryItems", parcel);
			} catch (Exception ex) {
				saveAppState("app_directoryItems", null);
			} finally {
				if (parcel != null) {
					parcel.recycle();
				}
			}
		}				
	}

	@Override
	public Stack<DirectoryItem> getAppStateLocalDirectoryItems() {
		return _appStateLocalDirectoryItems;
	}

	@Override
	public void setAppStateLocalDirectoryItems(Stack<DirectoryItem> value) {
		if (_appStateLocalDirectoryItems == null && value == null) {
			return;
		}
		Parcel parcel = null;
		_appStateLocalDirectoryItems = value;
		if (value == null) {
			saveAppState("app_localDirectoryItems", null);
		}
		else {
			try {
				DirectoryItem[] list = new DirectoryItem[value.size()];
				list = value.toArray(list);
				// Written as a typed list so that loadAppStateStack() can read it back
				ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
				for (int i = 0; i < list.length; i++) {
					items.add(list[i]);
				}
				parcel = Parcel.obtain();
				parcel.writeTypedList(items);
				saveAppState("app_localDirectoryItems", parcel);
			} catch (Exception ex) {
				saveAppState("app_localDirectoryItems", null);
			} finally {
				if (parcel != null) {
					parcel.recycle();
				}
			}
		}				
	}	

	@Override
	public ArrayList<FileEntry> getAppStateLocalFileEntries() {
		// Returns the same list object held in the field, so caller edits show up here but reach
		// the store only through setAppStateLocalFileEntries.
		return _appStateLocalFileEntries;
	}

	@Override
	public void setAppStateLocalFileEntries(ArrayList<FileEntry> value) {
		if (_appStateLocalFileEntries == null && value == null) {
			return;
		}
		Parcel parcel = null;
		_appStateLocalFileEntries = value;
		if (value == null) {
			saveAppState("app_localFileEntries", null);
		}
		else {
			try {
				parcel = Parcel.obtain();
				// The list is written directly as a typed list. loadAppStateFileEntries reads it
				// into a new ArrayList, so an empty list comes back as an empty list, not null.
				parcel.writeTypedList(value);
				saveAppState("app_localFileEntries", parcel);
			} catch (Exception ex) {
				// On a write failure, the key is cleared rather than left holding an older blob.
				saveAppState("app_localFileEntries", null);
			} finally {
				if (parcel != null) {
					parcel.recycle();
				}
			}
		}		
	}


	@Override
	public boolean isDebugMode() {
		// Master switch for the debug settings: showAllDevices and the logging and
		// upload-verification getters below return false whenever this is off.
		return (_debugMode.compareTo("yes") == 0);
	}

    @Override
    public void setDebugMode(boolean debugMode) {
        if (debugMode != isDebugMode()) {
            if (debugMode) {
                _debugMode = "yes";
            } else {
                _debugMode = "no";
            }
            saveSetting("debugMode", _debugMode);
        }
    }

	@Override
	public boolean showAllDevices() {
		// True only when debug mode is on and the stored flag is "yes". With debug off, the stored
		// flag is kept but ignored.
		return (isDebugMode() && _debugShowAllDevices.compareTo("yes") == 0);
	}

    @Override
    public void setShowAllDevices(boolean showAllDevices) {
        // The comparison uses the debug-gated getter. With debug mode off, a request for false
        // makes no write, while a request for true stores "yes".
        if (showAllDevices != showAllDevices()) {
            if (showAllDevices) {
                _debugShowAllDevices = "yes";
            }
            else {
                _debugShowAllDevices = "no";
            }
            saveSetting("debugShowAllDevices", _debugShowAllDevices);
        }
    }

    @Override
    public boolean analytics() {
        // The two analytics flags are not gated by debug mode and read their stored value
        // directly.
        return (_analytics.compareTo("yes") == 0);
    }

    @Override
    public void setAnalytics(boolean analytics) {
        if (analytics != analytics()) {
            if (analytics) {
                _analytics = "yes";
            } else {
                _analytics = "no";
            }
            saveSetting("analytics", _analytics);
        }
    }

    @Override
    public boolean analyticsMessage() {
        return (_analyticsMessage.compareTo("yes") == 0);
    }

    @Override
    public void setAnalyticsMessage(boolean analyticsMessage) {
        if (analyticsMessage != analyticsMessage()) {
            if (analyticsMessage) {
                _analyticsMessage = "yes";
            } else {
                _analyticsMessage = "no";
            }
            saveSetting("analyticsMessage", _analyticsMessage);
        }
    }

	@Override
	public boolean isLogging() {
		// Gated the same way as showAllDevices. The setters for logging, extra logging, extra Bts
		// logging and upload verification compare against these gated values in the same way.
		return (isDebugMode() && _debugLogging.compareTo("yes") == 0);
	}

    @Override
    public void setLogging(boolean logging) {
        if (logging != isLogging()) {
            if (logging) {
                _debugLogging = "yes";
            }
            else {
                _debugLogging = "no";
            }
            saveSetting("debugLogging", _debugLogging);
        }
    }

	@Override
	public boolean isExtraLogging() {
		return (isDebugMode() && _debugExtraLogging.compareTo("yes") == 0);
	}

    @Override
    public void setExtraLogging(boolean extraLogging) {
        if (extraLogging != isExtraLogging()) {
            if (extraLogging) {
                _debugExtraLogging = "yes";
            }
            else {
                _debugExtraLogging = "no";
            }
            saveSetting("debugExtraLogging", _debugExtraLogging);
        }
    }

	@Override
	public boolean isExtraBtsLogging() {
		return (isDebugMode() && _debugExtraBtsLogging.compareTo("yes") == 0);
	}

    @Override
    public void setExtraBtsLogging(boolean extraBtsLogging) {
        if (extraBtsLogging != isExtraBtsLogging()) {
            if (extraBtsLogging) {
                _debugExtraBtsLogging = "yes";
            }
            else {
                _debugExtraBtsLogging = "no";
            }
            saveSetting("debugExtraBtsLogging", _debugExtraBtsLogging);
        }
    }

	@Override
	public boolean isVerifyUploads() {
		return (isDebugMode() && _debugVerifyUploads.compareTo("yes") == 0);
	}

    @Override
    public void setVerifyUploads(boolean verifyUploads) {
        if (verifyUploads != isVerifyUploads()) {
            if (verifyUploads) {
                _debugVerifyUploads = "yes";
            }
            else {
                _debugVerifyUploads = "no";
            }
            saveSetting("debugVerifyUploads", _debugVerifyUploads);
        }
    }

	private String makeFileUploadKey(String localFilePath, String deviceSerial, String deviceMac) {
		// Joins the path, device serial and MAC with "*", e.g. "/a.jpg", "S1" and "M1" give
		// "/a.jpg*S1*M1"; the parts are not escaped.
		String key = localFilePath + "*" + deviceSerial + "*" + deviceMac;
		return key;
	}
	
	private String makeFileUploadTargetKey(String remoteFilePath, String deviceSerial, String deviceMac) {
		// Same format as makeFileUploadKey, applied to the remote path.
		String key = remoteFilePath + "*" + deviceSerial + "*" + deviceMac;
		return key;
		
	}

	@Override
	public long getFileUploadSize(String localFilePath, String deviceSerial, String deviceMac, String remotePath) {
		String fileKey = makeFileUploadKey(localFilePath, deviceSerial, deviceMac);
		String uploadKey = makeFileUploadTargetKey(remotePath, deviceSerial, deviceMac);
		synchronized(this) {
			// Both keys are passed, so a record matches only for this local file and this target
			// on this device.
			return _db.getFileUploadSize(fileKey, uploadKey);
		}
	}

	@Override
	public long getFileUploadLastModified(String localFilePath, String deviceSerial, String deviceMac, String targetPath) {
		String fileKey = makeFileUploadKey(localFilePath, deviceSerial, deviceMac);
		String uploadKey = makeFileUploadTargetKey(targetPath, deviceSerial, deviceMac);
		synchronized(this) {
			return _db.getFileUploadLastModified(fileKey, uploadKey);
		}
	}

	@Override
	public void clearFileUploadDataTarget(String targetPath, String deviceSerial, String deviceMac) {
		String uploadKey = makeFileUploadTargetKey(targetPath, deviceSerial, deviceMac);
		synchronized(this) {
			_db.deleteFileUploadDataWithTargetKey(uploadKey);
		}
	}

	@Override
	public void clearFileUploadDataKey(String localFilePath, String deviceSerial, String deviceMac) {
		// Builds the key with the target-key helper. That helper produces the same string
		// makeFileUploadKey would for these arguments, so it matches the FileKey stored by
		// saveFileUploadData.
		String fileKey = makeFileUploadTargetKey(localFilePath, deviceSerial, deviceMac);
		synchronized(this) {
			_db.deleteFileUploadDataWithKey(fileKey);
		}
	}
	
	@Override
	public void saveFileUploadData(String localFilePath, String deviceSerial, String deviceMac, String targetPath, long size, long lastModified) {
		String fileKey = makeFileUploadKey(localFilePath, deviceSerial, deviceMac);
		String uploadKey = makeFileUploadTargetKey(targetPath, deviceSerial, deviceMac);
		synchronized(this) {
			// Rows are replaced by target key, leaving at most one record per remote target on a
			// device. Records for the same local file with other targets remain.
			_db.deleteFileUploadDataWithTargetKey(uploadKey);
			ContentValues values = createValuesForFileUploadData(fileKey, uploadKey, size, lastModified);
			_db.insertFileUploadData(values);
		}
	}

	@Override
	public LastContactBackup getLastContactBackupFor(String deviceSerial, String cardSerial) {
		synchronized (this) {
			// Looks up by device serial and card serial together, the same pair
			// setLastContactBackup uses to replace rows.
			return _db.getLastContactBackupFor(deviceSerial, cardSerial);
		}
	}

	@Override
	public void setLastContactBackup(LastContactBackup value) {
		synchronized (this) {
			// Keeps one backup record per device serial and card serial pair: an earlier row for
			// that pair is removed before the insert.
			_db.deleteLastContactBackupFor(value.getDeviceSerial(), value.getCardSerial());
			ContentValues values = createValuesFromLastContactBackup(value);
			_db.insertLastContactBackup(values);
		}
	}
}
