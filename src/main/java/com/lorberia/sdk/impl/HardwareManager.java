/*
 * Implements the SDK hardware interface by turning each call into a request on one
 * DeviceConnection and reducing the reply to a boolean, a code, a string or cached data. Settings
 * fetched by getSettings are parsed into a SettingsManager and stored, together with the
 * connection address, in a Device object that also caches file listings by path. doSaveSettings,
 * doGetFileList, getPassword and willNeedSecurity all read that cached Device, so until settings
 * are loaded or set they return defaults or do nothing. Most network calls are synchronized on the
 * instance, so the status-code check that follows each request sees that request's status. The
 * object parcels as its device info plus address and port, and serves as its own security handler
 * by supplying a user name and a password derived from the cached settings.
 */
package com.lorberia.sdk.impl;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.connection.DeviceConnection;
import com.lorberia.sdk.connection.ISideLinkSecurityHandler;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.FileEntryListFactory;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.SideLinkSecuritySettings;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Internal Class
 * 
 * Controls the actual hardware. This class encapsulates hardware communications with the 
 * server.
 */
public class HardwareManager implements IHardwareManager, Parcelable, ISideLinkSecurityHandler
{
	/**
	 * Cached device info holding the settings and the per-path file entry lists. It is filled by
	 * getSettings with updateInternalState set, by setDeviceSettings or by a parcel restore. While
	 * it is null, accessors return empty lists, null, 0 or "".
	 */
	private Device _deviceInfo; // Stores information about the current host (can be null)
	/**
	 * Holds the address, the port and the status code of the latest request. It is replaced as a
	 * whole by readFromParcel and by the default-host fallback in getSettings.
	 */
	private DeviceConnection _connection;

	/**
	 * Parcel creator that rebuilds the manager through the Parcel constructor.
	 */
	public static final Parcelable.Creator<HardwareManager> CREATOR 
	= new Parcelable.Creator<HardwareManager>() 
	{
		public HardwareManager createFromParcel(Parcel in) 
		{
			return new HardwareManager(in);
		}

		public HardwareManager[] newArray(int size) 
		{
			return new HardwareManager[size];
		}
	};

	/**
	 * Constructs a new hardware service interface with the given address.
	 */
	public HardwareManager(String address, int port) 
	{
		// Passing this makes the manager the connection's security handler, which answers through
		// getUserName and getPassword.
		_connection = new DeviceConnection(address,port,this);		
	}

	/**
	 * Sets the IP address to use in communication with the airstash device.
	 * 
	 * @param address String containing the IP address of the airstash device.
	 */
	public void setAddress(String address) 
	{
		_connection.setAddress(address);
	}

	/**
	 * Sets the port to use in communication with the airstash device.
	 * 
	 * @param port int value containing the port to use with the airstash device.
	 */
	public void setPort(int port) 
	{
		_connection.setPort(port);
	}	

	/**
	 * IParcelable constructor.
	 */
	public HardwareManager(Parcel in) 
	{
		// Reads fields in the order writeToParcel writes them.
		readFromParcel(in);
	}

	/**
	 * Returns 0.
	 */
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Writes itself to a Parcel.
	 */
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order is device info, then address, then port. readFromParcel reads the same
		// order, so changing one means changing the other.
		dest.writeParcelable(_deviceInfo, flags);
		dest.writeString(_connection.getAddress());		
		dest.writeInt(_connection.getPort());
	}

	/**
	 * Reads itself from a Parcel.
	 */
	private void readFromParcel(Parcel in) 
	{
		_deviceInfo = in.readParcelable(Device.class.getClassLoader());
		String address = in.readString();
		int port = in.readInt();	
		// Only the address and port survive parcelling, and the connection is rebuilt around them
		// with this manager as its handler.
		_connection = new DeviceConnection(address,port,this);
	}

	/**
	 * Retrieves the settings for the AirStash device.
	 * 
	 * @return The current settings. Returns null if a network error occurs.
	 */	
	public ISettingsManager getSettings() 
	{       
		// The default form also stores the parsed settings in the cached device info.
		return getSettings(true);
	}	

	@Override
	public ISettingsManager getSettings(boolean updateInternalState) 
	{
		// With no address set, the connection is replaced before the request, so later calls also
		// use the fallback host.
		if (_connection.getAddress()==null)
		{
			//Fall back to the default device host when no address has been set
			_connection = new DeviceConnection("airstash.", 80, this);
		}

		String settings = _connection.getSettings();

		try
		{
			if (settings != null)
			{
				Log.d("Wearable", "HardwareManager::getSettings() - Settings XML:" + settings);

				// Parsing may throw, and settings that do not pass isValid give null, the same
				// result as a network failure.
				ISettingsManager mgr = new SettingsManager(settings);

				if (mgr.isValid())
				{
					// When this is false the caller still gets the parsed settings, but the cached
					// device info, and with it getPassword, willNeedSecurity and doSaveSettings,
					// keeps the earlier settings.
					if (updateInternalState)
					{
						if (_deviceInfo==null)
						{
							// The device info is created lazily here, so this is the usual first
							// point where the cache exists.
							_deviceInfo = new Device(_connection.getAddress());
						}
						else
						{
							_deviceInfo.setAddress(_connection.getAddress());
						}						

						_deviceInfo.setSettings(mgr);
					}

					return mgr;
				}
				
			}
		}
		catch(Exception ex)
		{
			// Any parsing exception is logged and falls through to the null return.
			Log.e("Wearable", "HardwareManager::getSettings() - Error processing settings XML: " + ex.toString());
		}

		return null;
	}

	@Override
	public synchronized String doGetLicenseText()
	{		
		String text = _connection.getLicenseText();

		// Both a non-null body and an HTTP OK status are required. Synchronization keeps another
		// call from replacing the status code between the request and this check.
		if (text != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			return text;
		}

		return null;
	}

	@Override
	public synchronized boolean enableAPMode(boolean enable) 
	{
		// The result of the connection call is not inspected, so this always reports true.
		_connection.enableAPMode(enable);

		return true;
	}

	@Override
	public synchronized boolean enableSideLink(boolean enable) 
	{
		_connection.enableSideLink(enable);

		return true;
	}

	@Override
	public synchronized boolean startNetworkScan() 
	{    
		String result = _connection.startNetworkScan();

		if (result != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			// Both ok and notfound count as success. The case-insensitive match covers the whole
			// body, so any extra whitespace around the tag gives false.
			return result.equalsIgnoreCase("<status>ok</status>") ||
			result.equalsIgnoreCase("<status>notfound</status>");
		}	

		return false;
	}

	@Override
	public synchronized int savePreferredNetwork(String ssid, String password, String security) 
	{
		// Convert to ascii if necessary:
		if (security.equalsIgnoreCase("wep") && (password.length() == 26 || password.length() == 10))
		{
			try 
			{
				// A 10 or 26 character WEP key is treated as hex and converted to raw bytes.
				byte[] password_byte_array = hexStringToByteArray(password);
				// A 10- or 26-character key becomes 5 or 13 bytes. ISO-8859-1 maps each byte to
				// exactly one char from 0 to 255, so the raw bytes pass through the String
				// unchanged; a WEP key of any other length is sent as typed.
				password = new String(password_byte_array ,"ISO-8859-1");
			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.e("Wearable","HardwareManager::savePreferredNetwork() - Error encoding wep password: " + e);
			}   
		}
		else if (security.equalsIgnoreCase("wpa"))
		{
			try 
			{
				// Derive the WPA key from the password, using the ssid as salt.
				byte[] password_byte_array = PBKDF2.generateKey(password, ssid);
				// Only the security name "wpa", in any case, goes through derivation here. Every
				// other name, apart from the WEP case above, sends the password unchanged.
				password = new String(password_byte_array ,"ISO-8859-1");
			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.e("Wearable","HardwareManager::savePreferredNetwork() - Error encoding wpa password: " + e);
			}   
		}

		String result = _connection.savePreferredNetwork(ssid, password, security);

		if (result != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			// Return codes are 0 for ok or duplicate and 1 for full. Any other body, a non-OK
			// status or no reply falls to -2.
			if (result.equalsIgnoreCase("<status>ok</status>") || result.equalsIgnoreCase("<status>duplicate</status>"))
			{
				return 0;
			}
			else if (result.equalsIgnoreCase("<status>full</status>"))
			{
				return 1;
			}
		}		

		return -2;
	}

	@Override
	public synchronized boolean connectPreferredNetwork(String ssid) 
	{
		String result = _connection.connectPreferredNetwork(ssid);

		if (result != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			// Only an exact ok status body counts as success.
			return result.equalsIgnoreCase("<status>ok</status>");
		}

		return false;
	}

	@Override
	public synchronized boolean deletePreferredNetwork(String ssid) 
	{
		String result = _connection.deletePreferredNetwork(ssid);

		if (result != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			// Same reply check as connectPreferredNetwork.
			return result.equalsIgnoreCase("<status>ok</status>");
		}

		return false;
	}

	@Override
	public synchronized String getPreferredNetworks() 
	{
		String results = _connection.getPreferredNetworks();
		
		if (results != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			// The raw XML is returned only when the request succeeded, and is null otherwise.
			Log.d("Wearable","HardwareManager::getPreferredNetworks() - Scan Result XML:" + results);
		}
		else
		{
			Log.e("Wearable","HardwareManager::getPreferredNetworks() - Error getting preferred networks.");
			results = null;
		}

		return results;
	}

	@Override
	public synchronized String getNetworkScanResults() 
	{
		String results = _connection.getNetworkScanResults();
		
		if (results != null && _connection.getStatusCode() == WearableConstants.HTTP_OK)
		{
			Log.d("Wearable","HardwareManager::getNetworkScanResults() - Scan Result XML:" + results);
		}
		else
		{
			Log.e("Wearable","HardwareManager::getNetworkScanResults() - Error getting network scan results.");
			results = null;
		}

		return results;
	}

	@Override
	public synchronized boolean doDelete(String path, boolean isDir, boolean isInternal) 
	{
		// Passes straight through; the boolean comes from the connection.
		return _connection.delete(path, isDir, isInternal);
	}

	@Override
	public synchronized boolean doMove(String source, boolean isDir, String dest) 
	{
		return _connection.move(source, isDir, dest);
	}

	@Override
	public synchronized boolean doCreateDirectory(String path) 
	{
		return _connection.createDirectory(path);
	}

	/**
	 * This method is not synchronized, and it sends no request at all while no device info is
	 * cached.
	 */
	@Override
	public boolean doGetFileList(String path) 
	{
		if (_deviceInfo != null)
		{
			// Adding the trailing slash makes "/music" and "/music/" share one cache key in the
			// device info.
			if (!path.endsWith("/"))
			{
				path += "/";
			}

			String xml = _connection.getFileList(path);
			
			if (xml != null)
			{
				Log.d("Wearable", "HardwareManager::doGetFileList() - Valid response.");
				// Replaces any entries already cached for this path with the freshly parsed
				// listing.
				_deviceInfo.setEntriesForPath(path, FileEntryListFactory.createFileEntries(xml));
				Log.d("Wearable", "HardwareManager::doGetFileList() - Got " + _deviceInfo.getEntries(path).size() + " file entries.");

				return true;
			}
		}

		return false;		
	}	

	@Override
	public synchronized boolean doSaveSettings() 
	{
		Log.d("Wearable","HardwareManager::saveSettings() - Pushing settings to the AirStash device.");

		// Reads the cached settings, so getSettings or setDeviceSettings must have run first. Only
		// fields reported as changed go into the map, so putSettings receives a partial update.
		ISettingsManager settings = getDeviceSettings();

		Map<String, Object> values = new HashMap<String, Object>();

		if (settings.hasSSIDChanged())
		{
			try 
			{
				// The UTF-8 bytes are reinterpreted as ISO-8859-15 chars, one char per byte. For
				// example, "é" (two UTF-8 bytes) becomes two characters.
				values.put("ssid",new String(settings.getSSID().getBytes("UTF-8"),"ISO-8859-15"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.e("Wearable","HardwareManager::doSaveSettings() - Error encoding ssid (" + settings.getSSID() + ") --> " + e);
			}			
		}

		if (settings.hasChannelChanged())
		{
			values.put("channel", Integer.valueOf(settings.getWiFiChannel()).toString());
		}

		SecuritySettings security = settings.getSecurity();

		// Overwrite old auth settings if present:
		if (security.hasSideLinkSecurityChanged())
		{		    
			// Any side-link setting other than SLS_All turns auth off. SLS_All sends the owner
			// name and a hash built from the owner name, the SSID and the side-link password.
			if (security.getSideLinkSecuritySettings()!=SideLinkSecuritySettings.SLS_All)
			{
				values.put("auth", "none");
			}			
			else 
			{
				values.put("auth", "all");

				values.put("authowner","owner");
				// The hash uses the SSID as stored in the settings, not the re-encoded value
				// placed under "ssid".
				values.put("authhash",SecuritySettings.generateAuthHash("owner",settings.getSSID(),security.getSideLinkPassword(),false));
			}
		}

		if (security.hasWiFiSecurityChanged()) 
		{
			// Locale.US keeps lower-casing from changing letters under locales with special case
			// rules.
			values.put("security",security.getWiFiSecurityName().toLowerCase(Locale.US));

			// The setting has changed:
			switch(security.getWiFiSecuritySettings()) 
			{
				case WFS_None:
					// An empty string clears the password when security is set to none.
					values.put("password", "");
					break;
				case WFS_WEP:
					{
						// A 10 or 26 character WEP key is treated as hex and converted to raw bytes.
						String password = security.getWiFiPassword();						

						// Uses the same 10- or 26-character hex rule as savePreferredNetwork;
						// other lengths are sent as typed.
						if (password.length() == 26 || password.length() == 10)
						{
							byte[] password_byte_array = hexStringToByteArray(password);

							try 
							{
								values.put("password", new String(password_byte_array,"ISO-8859-1"));
							} 
							catch (UnsupportedEncodingException e) 
							{
								Log.e("Wearable","HardwareManager::doSaveSettings() - Error encoding wep password --> " + e);
							}			
						}
						else
						{
							values.put("password", password);						
						}

						break;
					}
				case WFS_WPA2:
				case WFS_WPA:
					String password = security.getWiFiPassword();						

					// Because of this step, a WPA or WPA2 save sends the SSID even when only
					// security changed.
					if (!values.containsKey("ssid")) // The ssid is needed as the salt even if it has not changed
					{
						try 
						{
							values.put("ssid",new String(settings.getSSID().getBytes("UTF-8"),"ISO-8859-15"));
						}
						catch (UnsupportedEncodingException e) 
						{
							Log.e("Wearable","HardwareManager::doSaveSettings() - Error encoding ssid ("+ settings.getSSID() + ") --> " + e);
						}	    	
					}

					// The salt is the re-encoded SSID string taken from the map, while
					// savePreferredNetwork salts with the SSID as passed in.
					byte[] pw = PBKDF2.generateKey(password, (String)values.get("ssid"));

					if (pw!=null)
					{
						// Stored as a byte array rather than a String, unlike the WEP case. If the
						// key is null, no password entry is sent.
						values.put("password", pw);
					}		

					break;
				default:
					Log.e("Wearable","HardwareManager::doSaveSettings() - Unknown encryption type.");
					break;
			}
		}

		if (settings.hasTimeoutChanged())
		{
			// The timeout is sent as a decimal string.
			values.put("timeout", Integer.valueOf(settings.getTimeout()).toString());
		}

		return _connection.putSettings(values);
	}

	/**
	 * Packs two hex chars into each byte, high nibble first, giving len/2 bytes. For example,
	 * "1A2b" gives 0x1A (26) and 0x2B (43). Callers pass only 10- or 26-character strings, so the
	 * length is even.
	 */
	private byte[] hexStringToByteArray(String s) 
	{
		int len = s.length();

		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) 
		{
			char upperChar = s.charAt(i);
			char lowerChar = s.charAt(i + 1); 

			byte string_value = (byte) ((digittoint(upperChar) << 4) | digittoint(lowerChar));

			data[i / 2] = string_value;
		}

		return data;
	}

	private int digittoint(char c)
	{
		// For 'a'-'f' and 'A'-'F', c - '0' is at least 17, so the branch below remaps them to
		// 10-15; for example, 'c' becomes 12.
		int val = c - '0';

		if (val >= 10)
		{
			if (c>='a' && c<='f') {val= (int) c-'a'+10;}
			else if (c>='A' && c<='F') {val= (int) c-'A'+10;}
			else {val = -1;}
		}

		return val;
	}

	@Override
	public void clearAllEntries() 
	{
		if (_deviceInfo!=null)
		{
			// Without device info nothing is cached, so there is nothing to clear.
			_deviceInfo.clearAllEntries();	
		}
	}

	@Override
	public void clearEntries(String path) 
	{
		if (_deviceInfo!=null)
		{
			_deviceInfo.clearEntries(path);	
		}
	}

	@Override
	public ISettingsManager getDeviceSettings() 
	{
		if (_deviceInfo==null)
		{
			return null;
		}

		// Returns null when no device info exists.
		return _deviceInfo.getDeviceSettings();
	}

	@Override
	public void setDeviceSettings(ISettingsManager settings) 
	{
		// Mirrors getSettings, refreshing the address so the cache matches the current connection.
		if (_deviceInfo==null)
		{
			_deviceInfo = new Device(_connection.getAddress());
		}
		else
		{
			_deviceInfo.setAddress(_connection.getAddress());
		}

		_deviceInfo.setSettings(settings);
	}

	@Override
	public List<FileEntry> getFileEntries(String path) 
	{
		if (_deviceInfo==null)
		{
			// Returns a new empty list when nothing is cached.
			return new ArrayList<FileEntry>();
		}

		return _deviceInfo.getEntries(path);
	}

	@Override
	public boolean hasFileEntriesForPath(String path) 
	{
		if (_deviceInfo==null)
		{
			return false;
		}

		return _deviceInfo.hasEntries(path);
	}

	@Override
	public int getDeviceModel() 
	{
		ISettingsManager settings = getDeviceSettings();

		if (settings==null)
		{
			// Returns 0 when no settings are cached.
			return 0;
		}

		return settings.getModel();
	}

	@Override
	public String getDeviceName() 
	{
		ISettingsManager settings = getDeviceSettings();

		if (settings==null)
		{
			return "";
		}

		// Uses getOldSSID rather than getSSID, and returns an empty string when no settings are
		// cached.
		return settings.getOldSSID();
	}

	@Override
	public synchronized boolean updateFirmware(InputStream inputStream,	String firmwareFile) 
	{
		// The remote target is the given name under /files/.
		firmwareFile = "/files/" + firmwareFile;

		Log.d("Wearable","HardwareManager::updateFirmware() - Updating firmware: " + firmwareFile);

		int streamLength;

		try 
		{
			// The stream is read in full so the length is the total size of the firmware.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Copies the stream into memory in 8192-byte chunks, so memory use grows with the
			// firmware size. The stream is then replaced by one over the buffer, so putStream gets
			// the same bytes along with their exact length.
			byte[] chunk = new byte[8192];
			int read;
			while ((read = inputStream.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, read);
			}
			inputStream = new ByteArrayInputStream(buffer.toByteArray());
			streamLength = buffer.size();
		} 
		catch (IOException e) 
		{
			Log.e("Wearable","HardwareManager::updateFirmware() - Error determining stream length " + e);

			return false;
		}

		//Use the put stream method to upload the update file		
		return _connection.putStream(inputStream, firmwareFile, null, streamLength);
	}		

	@Override
	public synchronized boolean updateFirmware(String localFile, String firmwareFile) 
	{
		firmwareFile = "/files/" + firmwareFile;

		Log.d("Wearable","HardwareManager::updateFirmware() - Updating firmware: " + firmwareFile);

		// The local file's length is passed to putStream as the upload size.
		File firmware = new File(localFile);
		FileInputStream firmwareStream = null;

		try 
		{
			firmwareStream = new FileInputStream(firmware);
		} 
		catch (FileNotFoundException e) 
		{
			Log.d("Wearable","HardwareManager::updateFirmware() - Error opening: " + localFile);
			return false;
		}

		//Use the put stream method to upload the update file
		return _connection.putStream(firmwareStream, firmwareFile, null, firmware.length());
	}	

	// Returns the format of the current device's first card, or 1 when unknown.
	private int getCurrentCardFormat()
	{
		// Defaults to format 1 when there is no current device, no settings or no card status.
		int formatSetting = 1;

		// Reads the application's current device, not this manager's cached device info.
		IWearableApplication app = WearableApplication.getApplication();

		DeviceResult host = app.getCurrentDevice();

		if (host!=null)
		{
			ISettingsManager settings = host.getDeviceSettings();

			if (settings!=null)
			{
				// Only card index 0 is consulted.
				CardStatus status = settings.getCard(0);

				if (status!=null)
				{
					formatSetting=status.getFormat();
				}
			}
		}

		return formatSetting;
	}

	@Override
	public synchronized boolean uploadFile(String path, String directoryPath, String fileName, IProgressUpdate callback) 
	{
		//Ensure that the directory path ends with a trailing '/':
		if (!directoryPath.endsWith("/"))
		{
			// The trailing slash lets the name be appended directly.
			directoryPath += "/";
		}		

		File file = new File(path);
		FileInputStream inputStream = null;

		try 
		{
			if (fileName == null) {
				// A null fileName falls back to the local file's own name.
				fileName = file.getName();
			}

			// The name is adjusted for the first card's format before upload.
			fileName = CardStatus.fixFileNameForFormat(fileName,getCurrentCardFormat());

			// The remote path is "/files" plus the directory plus the name, so "/music" and
			// "a.mp3" give "/files/music/a.mp3".
			inputStream = new FileInputStream(file);

			//Use the put stream method to upload the file
			return _connection.putStream(inputStream, "/files" + directoryPath + fileName, callback, file.length());
		} 
		catch (FileNotFoundException e) 
		{
			Log.d("Wearable","HardwareManager::uploadFile() - Error opening: " + path);
		}

		// Reached only when the local file cannot be opened.
		return false;
	}

	@Override
	public boolean downloadFile(String localPath, String remotePath, String cachePath, long lastModified, long contentLength, IProgressUpdate progress) 
	{
		// Delegates directly to the connection.
		return _connection.downloadFile(localPath, remotePath, cachePath, lastModified, contentLength, progress);
	}

	@Override
	public Bitmap downloadImage(String remotePath, String cachePath, long lastModified, long contentLength, IProgressUpdate progress, boolean thumbnailOnly) 
	{
		return _connection.downloadImage(remotePath, cachePath, lastModified, contentLength, progress, thumbnailOnly);
	}

	@Override
	public AudioMetadataTag downloadAudioMetadata(String remoteFile, IProgressUpdate callback, boolean thumbOnly) 
	{
		// This width is used as is when only a thumbnail is requested.
		int thumbWidth = 148;

		if (!thumbOnly)
		{
			//We need to calculate the max width required for full screen album art
			WindowManager wm =  (WindowManager)((Application)WearableApplication.getApplication()).getSystemService(Application.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Uses the default display's width in pixels for full-screen album art.
			thumbWidth = display.getWidth();     	
		}

		return _connection.downloadAudioMetadata(remoteFile, callback, thumbWidth);		
	}

	@Override
	public void pruneFileEntries(ArrayList<String> directoriesToSave) 
	{
		if (_deviceInfo!=null)
		{
			_deviceInfo.pruneFileEntries(directoriesToSave);
		}
	}

	@Override
	public String getUserName() 
	{
		// Fixed user name. doSaveSettings writes the same literal as authowner and hashes with it.
		return "owner";
	}

	@Override
	public String getPassword() {
		String password;

		// Returns an empty password until settings are cached.
		if (_deviceInfo==null)
		{
			password = "";
		}
		else if (_deviceInfo.getDeviceSettings() == null)
		{
			password = "";
		}
		else
		{
			SecuritySettings cs = _deviceInfo.getDeviceSettings().getSecurity();
			String deviceName = _deviceInfo.getDeviceSettings().getSSID();
			String macAddress = _deviceInfo.getDeviceSettings().getMACAddress();

			// Derives the password from the security settings, the SSID, the MAC address and the
			// fixed user name.
			password = cs.securityPasswordForAirStash(deviceName, macAddress, getUserName());
		}

		return password;
	}

	// Notification that credentials were found to be bad:

	@Override
	public void securityFailed() {
	}

	@Override
	public boolean willNeedSecurity(boolean validateSaveSettings) 
	{
		// Returns false when no settings are cached.
		if (_deviceInfo!=null && _deviceInfo.getDeviceSettings()!=null)
		{
			SecuritySettings sec = _deviceInfo.getDeviceSettings().getSecurity();
			DeviceFeatures features = _deviceInfo.getDeviceSettings().getFeatures();		

			// When validating a save, the old security state decides; otherwise the current state
			// does. Both paths also require the device features to report security support.
			if (validateSaveSettings) 
			{
				// When saving settings, the security state before the save decides:
				if (features.hasSecurity() && sec.oldSecurityMayRequirePassword()) 
				{
					//A password is required to save settings
					return true;					
				}
			}
			else
			{
				if (features.hasSecurity() && sec.securityMayRequirePassword()) 
				{					
					//A password for future connections is required.
					return true;
				}
			}			
		}

		return false;
	}
}
