package com.lorberia.sdk.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

/** 
 * Abstracts the retrieval/storage of binary data from/to inputs to a local cache (files in the context's cache directory).
 */
public class BlobCache
{
	/** 
	 * Creates an instance of the singleton blob cache
	 * @param context	Context to create an instance for    
	 */
	public static synchronized void create(Context context)
	{
		// Only the first call's context is kept. Later calls are ignored, even with a different
		// context.
		if (_instance == null)
		{
			_instance = new BlobCache(context);
		}
	}
	
	/** 
	 * Retrieves a singleton of the blob cache object
	 * @return	Instance of the blob cache
	 */
	public static synchronized BlobCache getInstance()
	{
		// Null until create() has been called.
		return _instance;
	}

	/**
	 * Indicates whether an instance of the blob cache has been created
	 * @return	TRUE if an instance exists
	 */
	public static synchronized boolean hasInstance()
	{
		return _instance != null;
	}

	/**
	 * Constructor
	 * @param	context		Application context (generic)
	 */
	private BlobCache(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context");
		}
		
		_context = context;
	}
	
	/**
	 * Sets the device name that prefixes every cache key
	 * @param name		Device name
	 */
	public synchronized void setDeviceName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}
		
		// Every key hashes the device name together with the url. Changing the name makes blobs
		// stored under the old name unreachable by url, though clear() still removes them by age.
		_deviceName = name;
	}
	
	/**
	 * Determines whether a blob of the specified url exists
	 * @param url	Url to look for
	 * @return TRUE if specified url already exists in cache
	 */
	public boolean hasBlob(String url)
	{
		// generate the hash
		String key = getHash(url);
		
		File file = new File(_context.getCacheDir(), key + ".blob");
		
		boolean retVal = file.exists();
		
		return retVal;
	}
	
	/**
	 * Deletes cached blobs older than the maximum cache time
	 */
	public synchronized void clear()
	{
		Log.d("Wearable", "BlobCache::clear() - Starting cache prune, deleting files order than 5 days.");
		
		int deletedFiles = 0;
		
		try
		{
		    File cacheDir = _context.getCacheDir();

		    // listFiles() returns null if the directory cannot be read. The exception that follows
		    // is caught and logged below.
		    File[] fileList = cacheDir.listFiles();
		    
	    	final long now = new Date().getTime();
		    
	        // Go through the files
	        for (File file : fileList) 
	        {
	            // Only .blob files older than MAX_CACHE_TIME (1,209,600,000 ms) are removed. A
	            // file that fails to delete is not counted.
	            if (file.isFile() && file.getPath().endsWith(".blob") && (file.lastModified() < now - MAX_CACHE_TIME))
	            {
	            	if (file.delete())
	            	{
		            	deletedFiles++;
	            	}
	            }
	        }
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "BlobCache::clear() - Failed to clean the cache: " + ex.getMessage());
		}
		
		Log.d("Wearable", String.format(Locale.US, "BlobCache::clear() - Cache pruning completed, %d file(s) deleted.", deletedFiles));
	}
		
	/**
	 * Retrieves the size of the cached blob
	 * @param url	Url to search for
	 * @return	Size of the blob (-1 if it does not exist)
	 */
	public synchronized long getBlobSize(String url)
	{
		long size = -1;

		// generate the hash
		String key = getHash(url);

		File file = new File(_context.getCacheDir(), key + ".blob");
		
		if (file.exists())
		{
			size = file.length();
		}
		
		return size;
	}

	/**
	 * Retrieves a blob as a byte array stored by url
	 * @return	The byte array from the blob cache or null on failure
	 */
	public synchronized byte[] getBlobAsBytes(String url)
	{
		// generate the hash
		String key = getHash(url);
		
		byte[] blob = blobFromCache(key);
		
		return blob;
	}

	/**
	 * Retrieves a blob at the specified url as an input stream
	 * @param url	Url to look for
	 * @return	Input stream of the specified blob (NULL if one does not exists in the cache)
	 */
	public synchronized InputStream getBlobAsStream(String url)
	{
		InputStream retVal = null;
		
		// generate the hash
		String key = getHash(url);

		File file = new File(_context.getCacheDir(), key + ".blob");
		
		if (file.exists())
		{
			try
			{
				// The caller owns the returned stream and must close it. Null is returned if the
				// file is missing or cannot be opened.
				retVal = new FileInputStream(file);
			}
			catch(FileNotFoundException ex)
			{
				
			}
		}
		
		return retVal;
	}
	
	/**
	 * Clears a blob by name
	 * @param url	Url of blob to clear
	 */
	public synchronized void clearBlob(String url)
	{
		// generate the cache key
		String key = getHash(url);
		
		// process cache
		File blobFile = new File(_context.getCacheDir(), key + ".blob");
		if (blobFile.exists())
		{
			blobFile.delete();
		}
	}

	/**
	 * Stores a file as a blob by url (this stores the file directly)
	 * @param	url		Url to store file as
	 * @param	inFile	File to store under the specified key
	 */
	public synchronized void setBlob(String url, File inFile)
	{
		// generate the hash
		String key = getHash(url);
		
		// The old entry is removed before copying. Copy errors are only logged.
		File saveFile = new File(_context.getCacheDir(), key + ".blob");
		
		if (saveFile.exists())
		{
			saveFile.delete();
		}
		
		try
		{
			// copy the file with in chunks
			copy(inFile, saveFile);
		}
		catch(Exception ex)
		{
			Log.e("Wearable", "BlobCache::setBlob() - Error copying partial file to cache");
			saveFile.delete();
		}
	}

	/**
	 * Copies a file to another.
	 * @param	source	Source to copy from
	 * @param	dest	Destination to copy to
	 * @throws	IOException on error
	 */
	 private void copy(File source, File dest) throws IOException 
	 {
	     InputStream is = new FileInputStream(source);
	     try
	     {
	         OutputStream os = new FileOutputStream(dest);
	         try
	         {
	             // Copies in 16 KB (0x4000) chunks until read() returns no more data.
	             byte[] buf = new byte[0x4000];
	             int len;
	             
	             while ((len = is.read(buf)) > 0) 
	             {
	                 os.write(buf, 0, len);
	             }
	         }
	         finally
	         {
	             os.close();
	         }
	     }
	     finally
	     {
	         is.close();
	     }
	 }
	 
	 /**
	  * stores a blob by url in the cache
	  * @param	url		Url to store blob by
	  * @param	blob	Blob contents to store in the cache
	  */
	public synchronized void setBlob(String url, InputStream blob)
	{
		// generate the hash
		String key = getHash(url);
		
		File saveFile = new File(_context.getCacheDir(), key + ".blob");
		
		if (saveFile.exists())
		{
			// The old entry is removed first, so a null blob or a failed createNewFile() leaves no
			// entry for this url.
			saveFile.delete();
		}
		
		try 
		{
			if (blob != null)
			{
				if (saveFile.createNewFile())
				{
					FileOutputStream fos = new FileOutputStream(saveFile);
					try
					{
						// read the blob in chunks and write to file
						byte[] buffer = new byte[0x4000]; // read data chunk
						int bytesRead = 0;
		
						while (true)
						{
							bytesRead = blob.read(buffer, 0, buffer.length);
							if (bytesRead <= 0)
							{
								break;
							}
		
							// write data from the input stream into the cache file
							fos.write(buffer, 0, bytesRead);
						};
		
						// This method closes the caller's stream after a full copy.
						blob.close();
					
						fos.flush();
					}
					finally
					{
						fos.close();
					}
				}
			}
		}
		catch (IOException ex)
		{
			// Write errors are only logged; callers get no signal.
			Log.w("Wearable", "BlobCache::setBlob() - Cannot store blob in cache.  Is the cache full?");
		}
	}

	/**
	 * Generates a unique id or hash for the blob as the cache entry name
	 * @param	url		Url to generate a key for
	 * @return	String containing a hash of the device name and url, or the unhashed device name and url on hash failure
	 */
	private String getHash(String url)
	{
		String retVal;

		// hash the url and our device name
		retVal = _deviceName + url;
		
		try
		{
			// MD5 over the device name followed by the url. getBytes() uses the platform default
			// charset. If MD5 is unavailable, the raw concatenation becomes the file name.
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(retVal.getBytes());
		    // BigInteger reads the digest as signed. A digest with the top bit set gives a leading
		    // '-', and leading zero digits are dropped, so names vary in length.
		    retVal = new BigInteger(digest.digest()).toString(16);
		}
		catch (NoSuchAlgorithmException ex)
		{ 
			
		}

		return retVal;
	}
	
	/**
	 * Retrieves a cache entry
	 * @param 	id		Cache entry to load
	 * @return	Byte array of loaded cache entry or NULL on an error
	 */
	private byte[] blobFromCache(String id)
	{
		byte[] retVal = null;
		
		File source = new File(_context.getCacheDir(), id + ".blob");
		
		if (!source.exists())
		{
			return retVal;
		}

		RandomAccessFile raf = null;

		try
		{
			raf = new RandomAccessFile(source, "r");

			long fileSize = raf.length();

			// The cast truncates anything above Integer.MAX_VALUE. For example, 3,221,225,472
			// bytes becomes -1,073,741,824, which the next check rejects.
			int fileBytes = (int) fileSize;

			// NOT CASTABLE (TOO LARGE)
			if (fileBytes != fileSize)
			{
				Log.e("Wearable", "BlobCache::blobFromCache() - Partial file is > 2GB and will not be loaded.");
				return null;
			}

			// refuse to load files over the size limit
			if (fileSize > MAX_PARTIAL_SIZE)
			{
				Log.e("Wearable", "BlobCache::blobFromCache() - Partial file is > " + MAX_PARTIAL_SIZE + " bytes and will not be loaded.");
				return null;
			}

			// Only files up to MAX_PARTIAL_SIZE (104,857,600 bytes) reach here, so the whole file
			// is read into one array.
			byte[] content = new byte[fileBytes];

			raf.readFully(content);
			retVal = content;

			content = null;
		}
		catch (OutOfMemoryError oom)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Null is
			// returned.
			Log.e("Wearable", "BlobCache::blobFromCache() - Out Of Memory Error - Trying to load partial cached file download");
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "BlobCache::blobFromCache() - Exception loading partial cached file download --> " + ex);
		}
		finally
		{
			// close the file on reading
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (Exception ex)
				{
					Log.e("Wearable", "BlobCache::blobFromCache() - Error closing partial downloaded file --> " + ex);
				}
			}
		}

		return retVal;
	}
	
	/** limit of 100MB on cached files that are loaded into memory */
	private static final long MAX_PARTIAL_SIZE = 100 * 1024 * 1024;
	
	/** Max time elapsed for the item to be cached (2 weeks) */
	private final static long MAX_CACHE_TIME = 1000 * 60 * 60 * 24 * 14; 
	
	/** Name of our device to use for caching.  this will be added to the front of the hash created for storing items */
	private String 		_deviceName = "";
	
	/** Reference to our context */
	private Context		_context = null;
	
	/** Internal reference to the single instance of this class */
	private static BlobCache _instance = null;
}
