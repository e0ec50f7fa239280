package com.lorberia.sdk;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the interactions and host connected hardware.
 */
public interface IHardwareManager {
	/**
	 * Sets the network address to use.
	 */
	public void setAddress(String address);
	
	/**
	 * Sets the network port to use;
	 */
	public void setPort(int port);

	/**
	 * Gets the settings manager for the local connected device.
	 * @return the local device settings manager.
	 */
	public ISettingsManager getSettings();
	
	/**
	 * Gets the settings manager for the local connected device.
	 * @param refresh false loads information from local memory,
	 * true reloads settings from host.
	 * @return the local device settings manager.
	 */
	public ISettingsManager getSettings(boolean refresh);

	/**
	 * Sets the settings manager belonging to the locally-connected device,
	 * or the current Side Link-connected device. 
	 * @param value the ISettingsManager to store.
	 */
	public void setDeviceSettings(ISettingsManager value);
	
	/**
	 * Gets the locally-stored Side Link-connected device settings manager.
	 * @return the ISettingsManager of the Side Link-connected device.
	 */
	public ISettingsManager getDeviceSettings();
	
	/**
	 * Gets the device model code.
	 */
	public int getDeviceModel();
	
	/**
	 * Gets the device model name.
	 */
	public String getDeviceName();

	/**
	 * Enables or disables Access Point mode on the device.
	 * 
	 * @return success or failure.
	 */
	public boolean enableAPMode(boolean restart);
	
	/**
	 * Sets whether sideways connect is enabled or not.
	 * 
	 * @param enabled true enables, false disables. 
	 * @return success or failure.
	 */
	public boolean enableSideLink(boolean enabled);

	/**
	 * Gets the firmware license text for the connected device.
	 * 
	 * @return the license text or empty string on failure.
	 */
	public String doGetLicenseText();

	/**
	 * Downloads/Copies a file from the device to the locally connected phone/tablet.
	 * 
	 * @param fileName Name of the remote file to copy.
	 * @param path Destination path to copy the file to on the locally attached storage.
	 * @param progress Return the download progress - nullable.
	 * @return true on success, false on failure.
	 */
	public boolean downloadFile(String fileName, String path, String filePassword, long documentId, long fileSize, IProgressUpdate progress);
	
	/**
	 * Gets a list of all files and directories from the network-connected device.
	 * 
	 * @param fullPath the relative path to list.
	 * @return the entries of the path.
	 */
	public List<FileEntry> getFileEntries(String fullPath);

	/**
	 * Clears the directory list of the specified path.
	 * @param fullPath the name of the directory to clear.
	 */
	public void clearEntries(String fullPath);

	/**
	 * Clears the directory list of all entries.
	 */
	public void clearAllEntries();
	
	/**
	 * Prunes entries lists that are not in the list of paths provided.
	 * @param paths the paths to be kept.
	 */
	public void pruneFileEntries(ArrayList<String> paths);
	
	/**
	 * Gets whether or not the specified path has file entry list stored.
	 * @param fullPath
	 * @return true if the list is found, false if not.
	 */
	public boolean hasFileEntriesForPath(String fullPath);
	
	/**
	 * Downloads a file from the connected device and returns it as a
	 * Bitmap.
	 * @param fileName the remote file name to download.
	 * @param listener the progress reporting listener.
	 * @return a Bitmap containing the downloaded file.
	 */
	public Bitmap downloadImage(String fileName, String filePassword, long documentId, long fileSize, IProgressUpdate listener, boolean forceFullSize);
	
	/**
	 * Downloads a file from the connected device and returns the Metadata from it.
	 * @param fileName the remote file name to download.
	 * @param progress the progress reporting listener.
	 * @return the audio metadata of the downloaded file.
	 */
	public AudioMetadataTag downloadAudioMetadata(String fileName, IProgressUpdate progress, boolean forceFullSize);

	/**
	 * Uploads a file from the local application storage to the device.
	 * 
	 * @param remoteFileName The file name on the device
	 * @param localFile The file name from local file storage.
	 * @return true on success, false on failure
	 */
	public boolean uploadFile(String remoteFileName, String remotePath, String localFile, IProgressUpdate listener);

	/**
	 * Updates the firmware of the locally-attached smart device.
	 * @param stream an InputStream whose byte data is the firmware file.
	 * @return true on success, false on failure.
	 */
	public boolean updateFirmware(InputStream stream, String name);

	/**
	 * Overload that reads firmware from a file path plus password instead of from a stream.
	 */
	public boolean updateFirmware(String path, String password);

	public boolean doDelete(String fullPath, boolean matchType, boolean fileType);
	public boolean doMove(String fullPath, boolean matchType, String fileType);
	public boolean doCreateDirectory(String folderName);
	public boolean doGetFileList(String password);
	public boolean doSaveSettings();

	/**
	 * Network data comes back as raw strings that callers must parse.
	 */
	public String getPreferredNetworks();
	/**
	 * Scanning is split: startNetworkScan begins it and this method reads the results later.
	 */
	public String getNetworkScanResults();
	public boolean startNetworkScan(); 
	public boolean deletePreferredNetwork(String ssid);
	/**
	 * Returns an int, unlike its boolean siblings. This interface does not define what the value
	 * means.
	 */
	public int savePreferredNetwork(String ssid, String passwordCrypt, String security);
	/**
	 * Takes only the ssid, so the network's password must already be saved with
	 * savePreferredNetwork.
	 */
	public boolean connectPreferredNetwork(String ssid);
}
