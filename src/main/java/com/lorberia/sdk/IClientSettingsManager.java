package com.lorberia.sdk;

import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.LastDevice;
import com.lorberia.sdk.data.LastSDCard;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Settings manager for storing local client settings.
 * These settings are not tied to a specific device
 * and will not change when new devices are connected.
 */
public interface IClientSettingsManager {
	/**
	 * Gets the stored current device.
	 * @return the current device.
	 */
	public DeviceResult getAppStateCurrentDevice();
	
	/**
	 * Sets the current device and stores it locally.
	 * @param value the current device.
	 */
	public void setAppStateCurrentDevice(DeviceResult value);
	
	/**
	 * Gets the stored remote directory items.
	 * @return the stored remote directory stack.
	 */
	public Stack<DirectoryItem> getAppStateDirectoryItems();
	
	/**
	 * Sets and stores the current remote directory items.
	 * @param value the items to set and store.
	 */
	public void setAppStateDirectoryItems(Stack<DirectoryItem> value);
	
	/**
	 * Gets the stored local directory items.
	 * @return the stored local directory stack.
	 */
	public Stack<DirectoryItem> getAppStateLocalDirectoryItems();
	
	/**
	 * Sets and stores the current local directory items.
	 * @param value the items to set and store.
	 */
	public void setAppStateLocalDirectoryItems(Stack<DirectoryItem> value);
	
	/**
	 * Gets the stored file list of the current local directory.
	 * @return the current local directory contents
	 */
	public ArrayList<FileEntry> getAppStateLocalFileEntries();
	
	/**
	 * Stores the list of file entries for the currently selected local directory.
	 * @param value the file entry list to set and store.
	 */
	public void setAppStateLocalFileEntries(ArrayList<FileEntry> value);
	
	/**
	 * Gets the stored selected file entry.
	 * @return the selected file entry
	 */
	public FileEntry getAppStateCurrentFileEntry();
	
	/**
	 * Stores the selected file entry.
	 * @param value the selected file entry
	 */
	public void setAppStateCurrentFileEntry(FileEntry value);
	
	/**
	 * Like the app-state values above, these are stored locally. They do not change when a
	 * different device connects.
	 */
	public boolean getAppStateDisableFlag();
	public void setAppStateDisableFlag(boolean value);
	
	public boolean getAppStateCheckedFirmware();
	public void setAppStateCheckedFirmware(boolean value);
	
	public boolean getAppStateIsUpdatingFirmware();
	public void setAppStateIsUpdatingFirmware(boolean value);
	
	public int getAppStateAudioIndex();
	public void setAppStateAudioIndex(int value);
	
	public int getAppStatePictureIndex();
	public void setAppStatePictureIndex(int value);
	
	public boolean getAppStateWasInBackground();
	public void setAppStateWasInBackground(boolean value);
	
	public boolean getAppStateShowPrompter();
	public void setAppStateShowPrompter(boolean value);
	
	public boolean getAppStateShowVoteDialog();
	public void setAppStateShowVoteDialog(boolean value);
	
	public boolean getAppStateWasPlayingAudio();
	public void setAppStateWasPlayingAudio(boolean value);
	
	/**
	 * The intent URI is stored as a plain String. IWearableApplication exposes it as a Uri.
	 */
	public String getAppStateIntentURI();
	public void setAppStateIntentURI(String value);

	public String getSorted();
	public void setSorted(String sorted);

	public boolean getShowWifiSettingsMessage();
	public void setShowWifiSettingsMessage(boolean value);
	
	public boolean getAppStateShowWifiSettingsWarning();
	public void setAppStateShowWifiSettingsWarning(boolean value);
	public boolean getShowDirectLinkConnectionWarning();
	public void setShowDirectLinkConnectionWarning(boolean value);
	public boolean getShowDevicePickerPopup();
	public void setShowDevicePickerPopup(boolean value);
	public boolean getFoldersFirst();
	public boolean getSortAscending();
	public void setSortAscending(boolean ascending);
	/**
	 * Boolean view type. The setter's parameter name shows that true means list view.
	 */
	public boolean getViewType();
	public void setFoldersFirst(boolean value);
	public void setViewType(boolean listView);
	
	public void setLocalDownloadsFolder(String folder);
	public String getLocalDownloadsFolder();
	
	public boolean getShowWifiConnectMessage();
	public boolean getShowWifiDisconnectMessage();
	
	public void setShowWifiDisconnectMessage(boolean value);
	public void setShowWifiConnectMessage(boolean value);

	/**
	 * Passwords are keyed by ssid. The parameter name marks the stored value as the encrypted
	 * form, so callers pass it already in that form.
	 */
	public String getWifiPassword(String ssid);
	public void setWifiPassword(String ssid, String passwordCrypt);

	/**
	 * Positions are keyed by a caller-chosen string, so saving, reading and clearing must use the
	 * same key.
	 */
	public void saveAudioPosition(String key, int position);
	public void clearAudioPosition(String key);
	public int getAudioPosition(String key);

	/**
	 * An upload record is addressed by target, source and file name. The getters also take the
	 * password; the two clear methods take only the three names.
	 */
	public void saveFileUploadData(String targetName, String sourceName, String fileName, String passwordCrypt, long filesize, long lastModified);	
	public long getFileUploadSize(String targetName, String sourceName, String fileName, String passwordCrypt);
	public long getFileUploadLastModified(String targetName, String sourceName, String fileName, String passwordCrypt);
	public void clearFileUploadDataTarget(String targetName, String sourceName, String fileName);
	public void clearFileUploadDataKey(String targetName, String sourceName, String fileName);

	/**
	 * Side Link passwords are keyed by serial, target and link name. The temp flag set here is
	 * what getSideLinkPasswordTemp reports for that entry.
	 */
	public String getSideLinkPassword(String serial, String targetName, String linkName);
	public boolean getSideLinkPasswordTemp(String serial, String targetName, String linkName);
	public String getSideLinkHash(String serial, String targetName, String linkName);
	public void setSideLinkPassword(String serial, String passwordCrypt, String targetName, String linkName, String hash, boolean temp);

	/**
	 * clearTempPasswords targets entries saved with temp set. clearAllPasswords removes every
	 * stored password.
	 */
	public void clearTempPasswords();
	public void clearAllPasswords();
	
	public boolean getHideExtensions();
	public void setHideExtensions(boolean newValue);
	
	public boolean isLogging();
	public boolean isExtraLogging();
	public boolean isDebugMode();
	public boolean showAllDevices();
	public void setLogging(boolean newValue);
	public void setExtraLogging(boolean newValue);
	public void setDebugMode(boolean newValue);
	public void setShowAllDevices(boolean newValue);
	/**
	 * Reading and writing are separate calls, so changing the count is a read-modify-write that is
	 * not atomic across threads.
	 */
	public int getPrompterCount();
	public void setPrompterCount(int newValue);

	public boolean analytics();
	public boolean analyticsMessage();
	public void setAnalytics(boolean newValue);
	public void setAnalyticsMessage(boolean newValue);
	
	public LastDevice getLastDevice();
	public void setLastDevice(LastDevice lastDevice);
	public void clearLastDevice();
	
	/**
	 * Looked up by device and user name, but set from the value alone, so the value must carry
	 * both itself.
	 */
	public LastContactBackup getLastContactBackupFor(String device, String username);
	public void setLastContactBackup(LastContactBackup lastContact);
	
	public int getWhatsNewFlag();
	public void setWhatsNewFlag(int newValue);
	
	/**
	 * Each metadata cache can be read by uri plus file size or by FileEntry, but is written only
	 * by FileEntry.
	 */
	public VideoMetadataTag getVideoMetadataFromCache(String uri, long filesize, boolean fullLookup);
	public VideoMetadataTag getVideoMetadataFromCache(FileEntry entry, boolean fullLookup);
	public void setVideoMetadataIntoCache(FileEntry entity, VideoMetadataTag tag);
	public AudioMetadataTag getAudioMetadataFromCache(String uri, long filesize, boolean fullLookup);
	public AudioMetadataTag getAudioMetadataFromCache(FileEntry entry, boolean fullLookup);
	public void setAudioMetadataIntoCache(FileEntry entity, AudioMetadataTag tag);
	
	/**
	 * Read by device name but set from the value alone, so the value must carry its own device
	 * name.
	 */
	public LastSDCard getLastSDCard(String deviceName);
	public void setLastSDCard(LastSDCard value);
	
	public boolean isVerifyUploads();
	public void setVerifyUploads(boolean verifyUpload);
	
	/**
	 * Without a modifier these are still public, as all interface methods are.
	 */
	boolean isExtraBtsLogging();
	void setExtraBtsLogging(boolean newValue);
}
