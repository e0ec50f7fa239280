package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Process-wide cache of bitmaps, kept weakly in memory and as files named by hash in the cache
 * directory. create() must run first, otherwise getInstance() returns null.
 */
public class ImageCache
{
	private static ImageCache _instance = null;
	
	/**
	 * Initalizes a new instance of the ImageCache class
	 * @param cacheDir
	 */	
	public static synchronized void create(File cacheDir)
	{
		// Only the first call takes effect. Later directories are ignored, so use switchCache to
		// change it.
		if (_instance == null)
		{
			_instance = new ImageCache(cacheDir);
		}
	}
	
	public static synchronized ImageCache getInstance()
	{
		return _instance;
	}
	
	public static synchronized boolean hasInstance()
	{
		return (_instance != null);
	}
	
	private HashMap<String,WeakReference<Bitmap>> _cache;
	private String _deviceName = "";
	private File _cacheDir = null;
	
	private ImageCache(File cacheDir)
	{
		if (cacheDir == null)
		{
			throw new IllegalArgumentException("cacheDir");
		}
		
		_cache = new HashMap<String, WeakReference<Bitmap>>();
		_cacheDir = cacheDir;
	}
	
	public synchronized File getCachePath()
	{
		return _cacheDir;
	}
	
	public synchronized File switchCache(File newCacheDir, String deviceName)
	{
		File old = _cacheDir;
		_cacheDir = newCacheDir;
		_deviceName = deviceName;
		return old;
	}
		
	public synchronized String getDeviceName()
	{
		return _deviceName;
	}
	
	public synchronized void setDeviceName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}
		
		_deviceName = name;
	}
	
	/**
	 * Moves both the in-memory entry and the file on disk. A false result from renameTo is
	 * ignored.
	 */
	public void switchImage(String oldUrl, String newUrl)
	{
		if (hasImage(oldUrl) == true)
		{
			// The image has already been cached, so just change the key
			String oldHash = getHash(oldUrl);
			String newHash = getHash(newUrl);
			
			if (_cache.containsKey(oldHash))
			{
				WeakReference<Bitmap> ref = _cache.get(oldHash);
				
				if (ref != null)
				{
					// Store the bitmap under a new key
					_cache.remove(oldHash);
					_cache.put(newHash, ref);
				}
			}
			
			File file = new File(_cacheDir, oldHash);
			
			// Rename the image on disk to be the newHash
	        if (file.exists())
	        {
	            file.renameTo(new File(_cacheDir, newHash));
	        }
		}
	}
	
	/**
	 * Has the side effect of loading the image from disk into memory.
	 */
	public boolean hasImage(String url)
	{
		// First try and load the image from the cache
		String hash = getHash(url);
		boolean exists = false;
		
		if (bitmapFromCache(hash) != null)
		{
		    exists = true;
		}
		else
		{
			// Then try and load the image from disk
			loadFromDisk(hash);
			
			if (bitmapFromCache(hash) != null)
			{
			    exists = true;
			}
		}
		
		return exists;
	}
	
	public synchronized void clear()
	{
		Log.d("Wearable", "ImageCache::clear() - Starting cache prune, deleting files order than 5 days.");
		
		int deletedFiles = 0;
		
		try
		{
			for (File file : _cacheDir.listFiles())
			{
				if (file.isFile())
				{
					if (!(file.getPath().endsWith(".blob")))
					{
						// 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which is 14 days and still
						// fits in an int. ".blob" files and the in-memory map are left untouched.
						if ((file.lastModified()) < (new Date().getTime() - (14 * 24 * 60 * 60 * 1000)))
						{
							if (file.delete())
							{
								deletedFiles++;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("Wearable", "ImageCache::clear() - Failed to clean the cache: " + ex.getMessage());
		}
		
		Log.d("Wearable", String.format(Locale.US, "ImageCache::clear() - Cache pruning completed, %d file(s) deleted.", deletedFiles));
	}
	
	public synchronized Bitmap getImage(String url)
	{
		// First try and load the image from the cache
		String hash = getHash(url);
		Bitmap bmp = bitmapFromCache(hash);
		
		if (bmp == null)
		{
			// Then try and load the image from disk
			loadFromDisk(hash);
			bmp = bitmapFromCache(hash);
		}
		
		return bmp;
	}
	
	/**
	 * Function that will cache the bitmap to memory and to disk. 
	 * @param url The url of the image to cache.
	 * @param image The bitmap image to cache.
	 */
	public synchronized void setImage(String url, Bitmap image)
	{
		// The file is deleted first so that createNewFile creates a fresh one. PNG is lossless, so
		// the quality argument 0 has no effect.
		String hash = getHash(url);
		Bitmap bitmap = bitmapFromCache(hash);
		
		if (bitmap != null)
		{
			_cache.remove(hash);
		}

		_cache.put(hash, new WeakReference<Bitmap>(image));
	    File file = new File(_cacheDir, hash);
	    
	    if (file.exists())
	    {
	        file.delete();
	    }
	
        // TODO - Try to check for the extension here and try to write out
        // the bitmap correctly.  For now, png will do.
        FileOutputStream stream;
        
	    try
		{
			if (file.createNewFile())
			{
				stream = new FileOutputStream(file);
				image.compress(Bitmap.CompressFormat.PNG, 0, stream);
				stream.flush();
				stream.close();
			}
		}
		catch (IOException ex)
		{
			Log.w("Wearable", "ImageCache::setImage() - Cannot store image in cache.  Is the cache full?");
		}
	}
	
	private void loadFromDisk(String hash)
	{
	    File file = new File(_cacheDir, hash);
	        	
        if (file.exists())
        {
        	try
        	{
        		// decodeFile returns null for an unreadable file. That stores an empty reference,
        		// which bitmapFromCache then removes.
        		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        		_cache.put(hash, new WeakReference<Bitmap>(bitmap));
        	}
        	catch (OutOfMemoryError ex)
        	{
        		// Trigger a cleanup
        		_cache.clear();
        		System.gc();
        		
        		try
        		{
        			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            		_cache.put(hash, new WeakReference<Bitmap>(bitmap));
        		}
        		catch (OutOfMemoryError ex2)
        		{
        			
        		}
        	}
        }
	}
	
	private String getHash(String url)
	{
		// The device name is part of the key, so the same url hashes differently per device.
		String key = _deviceName + url;		
	    MessageDigest m;
	    
		try
		{
			m = MessageDigest.getInstance("MD5");
			m.update(key.getBytes());
		    byte[] digest = m.digest();
		    // BigInteger is signed, so the hex may start with '-' and drops leading zeros. Files
		    // on disk are named with this text, and changing the format orphans them. Without MD5,
		    // the raw key is used as the name.
		    BigInteger bigInt = new BigInteger(digest);
		    String hashtext = bigInt.toString(16);
		    key = hashtext;
		}
		catch (NoSuchAlgorithmException ex)
		{
			
		}
	    
	    return key;
	}
	
	private Bitmap bitmapFromCache(String hash)
	{
	    WeakReference<Bitmap> ref;
	    Bitmap bitmap = null;
	    
	    if (_cache.containsKey(hash))
	    {
	        ref = _cache.get(hash);
	        
	        if (ref != null)
	        {
	            bitmap = ref.get();
	            
	            if (bitmap == null)
	            {
	                // Drops entries whose bitmap has been collected.
	                _cache.remove(hash);
	            }
	        }
	    }
	    
	    return bitmap;
	}
}
