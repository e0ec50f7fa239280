package com.lorberia.sdk.data;

import android.util.Log;

import com.lorberia.sdk.impl.WearableApplication;

/**
 * Entry for playlist item including supporting info 
 */
public class AudioItem
{
	/**
	 * Constructor
	 * @param	path		Name of audio item entry
	 * @param	key			MP3 hash
	 * @param	posKey		Position key
	 * @param	size		Size of item
	 * @param	lastModified	Last modification time of item 
	 */
	public AudioItem(String path, String key, String posKey, long size, long lastModified)
	{
		_path = path;
		_key = key;
		_posKey = posKey;
		_size = size;
		_lastModified = lastModified;
	}
	
	/**
	 * @return	Path of track
	 */
	public String getPath()
	{
		return _path;
	}
	
	/**
	 * @return	Key from playlist line (hash key)
	 */
	public String getKey()
	{
		return _key;
	}
	
	/**
	 * @return	Position key from playlist line (hash key)
	 */
	public String getPosKey()
	{
		return _posKey;
	}
	
	/**
	 * @return	Size of entry as reported in playlist
	 */
	public long getSize()
	{
		return _size;
	}
	
	/** 
	 * @return	Date entry was modified
	 */
	public long getLastModified()
	{
		return _lastModified;
	}
	
	/**
	 * Value accessor
	 * @param	skipImage		TRUE if image is not needed
	 * @return	Metadata for track
	 */
	public AudioMetadataTag getAudioMetadataTag(boolean skipImage)
	{
		// Metadata is looked up by hash key and modification time, not by path.
		return WearableApplication.getApplication().getClientSettings().getAudioMetadataFromCache(getKey(), getLastModified(), skipImage);
	}
	
	/** 
	 * Stores an update to the entry
	 * @param	pos			Position to store
	 */
	public void updatePosition(int pos)
	{
		try
		{
			// Positions are stored under the position key, not the hash key. Errors are logged and
			// not passed to the caller.
			WearableApplication.getApplication().getClientSettings().saveAudioPosition(_posKey, pos);
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "AudioItem::updatePosition() - Error saving audio state: " + ex);
		}
	}
	
	/**
	 * Clears position data for the track
	 */
	public void clearPosition()
	{
		try
		{
			// Failures are only logged, as in updatePosition().
			WearableApplication.getApplication().getClientSettings().clearAudioPosition(_posKey);
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "AudioItem::clearPosition() - Error clearing audio state: " + ex);
		}
	}
	
	/**
	 * Equals override
	 * @param	o	Object to compare against
	 * @return	TRUE if the object is an AudioItem and the path and key match this track
	 */
	@Override
	public boolean equals(Object o)
	{
		// Only key and path are compared; position key, size and modification time are ignored.
		// The other item's key and path must be non-null or this throws.
		boolean retVal = false;
		if ((o != null) && (o instanceof AudioItem))
		{
			AudioItem ao = (AudioItem)o;
			if (ao._key.equals(this._key) && ao._path.equals(this._path))
			{
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/** Path of item */
	private String 	_path;
	
	/** playlist key (hash) */
	private String	_key;
	
	/** position key */
	private String	_posKey;
	
	/** size of entry */
	private long	_size;
	
	/** last modified date/time */
	private long	_lastModified;
}
