package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * General data object containing the device properties and file entries.
 */
public class Device implements Parcelable
{
	/**
	 * Parcelable support
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
	{
        public Device createFromParcel(Parcel in) 
        {
            return new Device(in);
        }
    
        public Device[] newArray(int size) 
        {
            return new Device[size];
        }
    };

	/**
	 * Constructor
	 * @param	address		Address of the device
	 */
	public Device(String address)
	{
		_hostname = address;
		_entries = new java.util.HashMap<String, java.util.ArrayList<FileEntry>>();
	}

	/**
	 * Parcelling constructor
	 * @param 	in	Incoming parcel to represent this object
	 */
	public Device(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Parcelable support 
	 * @return	0
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Parceling support
	 * @param	dest	Target parcel
	 * @param	flags	Writer flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_hostname);

		// Settings must be a SettingsManager or null. Any other ISettingsManager implementation
		// throws ClassCastException here.
		dest.writeParcelable((SettingsManager)_settings, flags);

		// parcel the entries
		dest.writeInt(_entries.size());
		// Writes each path followed by its list, after the entry count. readFromParcel() reads in
		// exactly this order.
		for (String sx : _entries.keySet())
		{
			dest.writeString(sx);
			ArrayList<FileEntry> ze = _entries.get(sx);
			dest.writeTypedList(ze);
		}
	}

	/**
	 * Parceling support
	 * @param	in	Source parcel
	 */
	private void readFromParcel(Parcel in)
	{
		_hostname = in.readString();

		_settings = (ISettingsManager) in.readParcelable(SettingsManager.class.getClassLoader());

		// A new map replaces the old one, and _entries is volatile so other threads see the
		// replacement. The synchronized blocks lock on the map object itself, so a replaced map is
		// a different lock.
		_entries = new java.util.HashMap<String, ArrayList<FileEntry>>();
		final int count = in.readInt();
		for (int ii = 0; ii < count; ++ii)
		{
			final String relativePath = in.readString();
			ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
			in.readTypedList(entries, FileEntry.CREATOR);
			_entries.put(relativePath, entries);
		}
	}

	/**
	 * Retrieves the hostname property
	 * @return	The hostname of the device
	 */
	public String getHostname()
	{
		return _hostname;
	}
	
	/**
	 * Accessor for the device settings 
	 * @return	Reference to the device settings 
	 */
	public ISettingsManager	getDeviceSettings()
	{
		return _settings;
	}
	
	/**
	 * Provides the file enumeration capability to drill down to various media folders and contents
	 * @param relativePath The path of interest
	 * @return	FileEntry list representing name and size information (empty if none)
	 */
	public List<FileEntry> getEntries(String relativePath)
	{
		List<FileEntry> retval = null;

		synchronized (_entries)
		{
			// Returns the stored list itself, so changes the caller makes alter the cache. A
			// missing path gives a fresh empty list that is not stored.
			retval = _entries.get(relativePath);
			if (retval == null)
			{
				retval = new ArrayList<FileEntry>();
			}
		}

		return retval;
	}

	/**
	 * Indicates whether the device has file entries for the specified relative path 
	 * @param relativePath	Desired relative path
	 * @return TRUE if path already has entries
	 */
	public boolean hasEntries(String relativePath)
	{
		boolean retVal = false;

		synchronized (_entries)
		{
			// True even when the stored list is empty or null.
			retVal = _entries.containsKey(relativePath);
		}

		return retVal;
	}
	
	/**
	 * Sets the entry collection for the specified path
	 * @param path		Path for the entries
	 * @param entries	Entries to add
	 */
	public void setEntriesForPath(String path, ArrayList<FileEntry> entries)
	{
		synchronized (_entries)
		{
			_entries.put(path, entries);
		}
	}
	
	/**
	 * Mutator for the device settings
	 *
	 * @param	settings	New settings
	 */
	public void setSettings(ISettingsManager settings)
	{
		_settings = settings;
	}

	/**
	 * Determines if the settings are valid
	 * @return TRUE if settings exist and are valid
	 */
	public boolean isSettingsValid()
	{
		return _settings == null ? false : _settings.isValid();
	}

	/**
	 * Prunes the cached file entries
	 * @param save List of entries to save.  Anything else is destroyed
	 */
	public void pruneFileEntries(java.util.ArrayList<String> save)
	{
		synchronized (_entries)
		{
			// remove any entries for paths not in the save list
			java.lang.Object[] keys = _entries.keySet().toArray();
			// Keys are copied to an array first, so entries can be removed while looping without
			// ConcurrentModificationException.
			for (int ii = 0; ii < keys.length; ++ii)
			{
				String key = (String) keys[ii];
				if (!save.contains(key))
				{
					Log.d("Wearable", "AirStashDevice::pruneFileEntries() - Removing " + key);
					_entries.remove(key);
				}
			}
		}
	}

	/**
	 * Clears all file entries
	 */
	public void clearAllEntries()
	{
		synchronized (_entries)
		{
			_entries.clear();
		}
	}

	/**
	 * Clears the file entries for the folder specified
	 * @param relativePath Path to clear entries for
	 */
	public void clearEntries(String relativePath)
	{
		// normalize the relativePath to include any trailing slashes
		if (!relativePath.endsWith("/"))
		{
			// Folder keys are expected to end with '/'; for example, "music" removes "music/". A
			// null path throws NullPointerException.
			relativePath += "/";
		}

		synchronized (_entries)
		{
			_entries.remove(relativePath);
		}
	}

	/**
	 * Stores the address of a named host
	 * @param	address		Address of the device
	 */
	public void setAddress(String address)
	{
		_hostname = address;
	}

	/** hostname */
	private String _hostname;

	/** Device settings */
	private ISettingsManager _settings;

	/** File entries for specified paths. */
	private volatile Map<String, ArrayList<FileEntry>> _entries;
}
