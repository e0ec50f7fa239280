package com.lorberia.sdk.connection;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Encapsulation for a cache object (if one is present), or a reference to an input stream for processing
 */
public class CacheAndInputStream
{
	/**
	 * Constructor
	 * @param 	cache		Reference to a cached object (if one exists)
	 * @param	cacheSize	Size of cached object (if one exists)
	 * @param	stream		Reference to an input stream for processing if no cache exists
	 */
	public CacheAndInputStream(InputStream cache, long cacheSize, InputStream stream)
	{
		// The size is stored as given and is not checked against the cache stream; hasCache()
		// depends only on cache being non-null.
		_cache = cache;
		_cacheSize = cacheSize;
		_stream = stream;
	}
	
	/**
	 * Determines whether a cached object is present
	 * @return	TRUE if a cached object is present
	 */
	public boolean hasCache()
	{
		return _cache != null;
	}
	
	/**
	 * Determines whether a stream is present
	 * @return	TRUE if a stream is present
	 */
	public boolean hasStream()
	{
		return _stream != null;
	}
	
	/** Constructor, if cache does not exist
	 * @param stream		Input stream
	 */
	public CacheAndInputStream(InputStream stream)
	{
		// No cache here, so hasCache() is false and getCacheSize() reports -1.
		_stream = stream;
		_cacheSize = -1;
	}
	
	/**
	 * Accessor for cache size
	 * @return	Size of the cached object, -1 if no cache exists
	 */
	public long getCacheSize()
	{
		return _cacheSize;
	}
	
	/**
	 * Returns the object as a byte array
	 * @return	Cached object as a byte array or NULL if error
	 */
	public byte[] getCacheAsBytes()
	{
		// Stays null when there is no cache or a read fails; any data read before a failure is
		// discarded.
		byte retVal[] = null;
		try
		{
			if (_cache != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[0x4000]; // read data chunk
				int bytesRead = 0;
	
				// read from the cache stream
				while (true)
				{
					// Reads the cache stream to its end without closing it, so the stream is left
					// exhausted for later callers.
					bytesRead = _cache.read(buffer, 0, buffer.length);
					if (bytesRead == -1)
					{
						break;
					}
					bos.write(buffer, 0, bytesRead);
				};
				
				bos.flush();
				retVal = bos.toByteArray();
				bos = null;
				buffer = null;
			}
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "CacheAndInputStream::getCacheAsBytes() - Exception converting cache to bytes --> " + ex);
		}
		
		return retVal;
	}
	
	/**
	 * Returns a reference to the cache input stream
	 * @return	Input stream of cache object if one exists
	 */
	public InputStream getCache()
	{
		return _cache;
	}

	/**
	 * Returns a reference to an input stream for processing
	 * @return	Input stream if one exists
	 */
	public InputStream getStream()
	{
		return _stream;
	}
	
	private InputStream _cache;
	private InputStream _stream;
	private long 		_cacheSize;
}
