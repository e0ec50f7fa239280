package com.lorberia.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.ConnectivityProxy;

import java.util.ArrayList;

/**
 * IWearableApplication
 * Defines the basic interactions between the WSDK application and the WSDK
 * elements.
 */
public interface IWearableApplication extends IDeviceFilter {
	/**
	 * clientInit - Initialize the WSDK application environment for the
	 * specified client type.
	 * 
	 * @param clientType
	 *            is an integer value that reflects which client type to
	 *            initialize.
	 */
	void clientInit(int clientType);

	/**
	 * Device-independent settings. Most app-state calls below presumably persist through it.
	 */
	IClientSettingsManager getClientSettings();

	ConnectivityProxy getConnectivityProxy();

	/**
	 * getDeviceImage - returns an image related to the current device.
	 * 
	 * @return Bitmap object for an image or null
	 */
	Bitmap getDeviceImage();

	/**
	 * getDeviceRootDNSName - Returns the root content path.
	 * 
	 * @return the device content root directory.
	 */
	String getDeviceRootDNSName();

	/**
	 * updateBackgroundFlag, clearBackgroundFlag and wasInBackground work together. Each update
	 * must be cleared, or later checks still see the app as backgrounded.
	 */
	void updateBackgroundFlag();

	void clearBackgroundFlag();

	boolean wasInBackground();

	void createAudioNotification(int id, String filename);

	void cancelAudioNotification(boolean isStopped);

	ArrayList<FileEntry> getCurrentLocalFileEntries();

	DirectoryItem getCurrentLocalDirectory();

	/**
	 * True when the local directory stack is at its root. Check it before popping so the root
	 * entry stays.
	 */
	boolean isRootLocalDirectory();

	void setCurrentLocalFileEntries(ArrayList<FileEntry> fileEntries);

	void pushCurrentLocalDirectory(DirectoryItem item);

	void popCurrentLocalDirectory();

	/**
	 * Clears the whole local directory stack in one call instead of popping entries one at a time.
	 */
	void popAllLocalDirectories();
	
	void doWifiKill();
	
	int getAppVersionCode();
	String getAppVersionName();
	
	boolean supportsSideLink();
	boolean needToWarnAboutConnectivitySettings();
	boolean shouldShowWifiWarning();
	void shownWifiWarning();
	
	Activity getCurrentActivity();
	void setCurrentActivity(Activity activity);
	
	void setUpdatingFirmware(boolean value);
	boolean isUpdatingFirmware();

	void setFirmwareCheck(boolean value);
	boolean didFirmwareCheck();
	
	/**
	 * PrompterDialog calls prompterShown on "never" and resetPrompter on "later" and "rate".
	 * updatePromptCount advances the count that shouldShowPrompter checks.
	 */
	boolean shouldShowPrompter();
	void prompterShown();
	void resetPrompter();
	void updatePromptCount();
	
	void setWasPlayingAudio(boolean value);
	boolean wasPlayingAudio();
	
	boolean hasInternetConnection();
	
	void setIntentFile(Uri value);
	Uri getIntentFile();
	
	void setAudioIndex(int value);
	int getAudioIndex();
	
	void setImageIndex(int value);
	int getImageIndex();
	
	int getDBVersion();
	String getDBName();

	void currentDeviceUpdated();
	void resetFileData();

	/**
	 * Remote navigation mirrors the local directory stack: push on entering a folder, pop on
	 * leaving it.
	 */
	DeviceResult getCurrentDevice();
	void setCurrentDevice(DeviceResult device);
	DirectoryItem getCurrentDirectory();
	void pushCurrentDirectory(DirectoryItem item);
	void popCurrentDirectory();
	FileEntry getCurrentFileEntry();
	void setCurrentFileEntry(FileEntry entry);
	
}
