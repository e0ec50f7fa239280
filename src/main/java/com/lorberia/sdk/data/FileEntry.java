package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.impl.WearableApplication;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Describes one remote or local file as parsed from a WebDAV-style listing, with name, type,
 * dates, thumbnail and video metadata derived from it.
 */
public class FileEntry implements Parcelable
{
	/**
	 * The 'Z' is quoted, so it is matched as a literal, and the format's time zone is set to UTC
	 * so the time is read as UTC.
	 */
	private static SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	
	static
	{
		creationDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Static and shared by every entry. Flipping it changes getFullUrl(…, true) and equals() for
	 * all existing entries, including ones already held in hash collections.
	 */
	public static boolean supportsCacheHint = false;
	
	private String _url = "";
	private String _urlEncoded = "";
	private long _contentLength = 0;
	private String _contentType = "";
	private Date _lastModifiedDate;
	private Date _creationDate;
	private String _displayName = "";
	private String _extension = "";
	private String _cacheHint = "";
    private WeakReference<Bitmap> _thumbnailCache = null;
    private boolean _usingDefaultMusicImage = false;
    private GalleryImageItem _backingGalleryItem = null;	// Maps a gallery item to this file entry.
    private long _videoDuration = -1;		// Cache the video metadata here so we can check it once later.
    private long _videoBitrate = -1;		// -1 if we haven't checked the metadata yet
    
    public FileEntry()
    {
    	
    }
	
	public FileEntry(Parcel in)
	{
		readFromParcel(in);
	}
	
	// Implement the Parcelable interface methods
    public int describeContents()
    {
        return 0;
    }
    
    // Write our object to a Parcel
    public void writeToParcel(Parcel dest, int flags)
    {
    	// Field order here must match readFromParcel exactly. The thumbnail and the static
    	// supportsCacheHint are not written.
    	dest.writeString(_url);
    	dest.writeString(_urlEncoded);
    	dest.writeLong(_contentLength);
    	dest.writeString(_contentType);
    	dest.writeSerializable(_lastModifiedDate);
    	dest.writeSerializable(_creationDate);
    	dest.writeString(_displayName);
    	dest.writeString(_extension);
    	dest.writeLong(_videoDuration);
    	dest.writeLong(_videoBitrate);
    	dest.writeInt(_usingDefaultMusicImage ? 1 : 0);
    	dest.writeParcelable(_backingGalleryItem, flags);
    	dest.writeString(_cacheHint);
    }
    
    // Initializes our object from a Parcel
    private void readFromParcel(Parcel in)
    {
    	this._url = in.readString();
    	this._urlEncoded = in.readString();
    	this._contentLength = in.readLong();
    	this._contentType = in.readString();
    	this._lastModifiedDate = (Date)in.readSerializable();
    	this._creationDate = (Date)in.readSerializable();
    	this._displayName = in.readString();
    	this._extension = in.readString();
    	this._videoDuration = in.readLong();
    	this._videoBitrate = in.readLong();
    	this._usingDefaultMusicImage = in.readInt() == 1;
    	// The weak thumbnail reference cannot cross a Parcel, so it starts empty and getThumbnail
    	// rebuilds it from ImageCache.
    	this._thumbnailCache = null;
    	this._backingGalleryItem = in.readParcelable(GalleryImageItem.class.getClassLoader());
    	this._cacheHint = in.readString();
    }
    
    // The Parcelable interface also requires that you have a static field called CREATOR of type 
    // Parcelable.Creator<T> which does most of the work unwrapping the object from the Parcel.
    public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() 
    {
    	public FileEntry createFromParcel(Parcel in)
    	{
    	    return new FileEntry(in);	
    	}
    	 public FileEntry[] newArray(int size)
    	 {
    	    return new FileEntry[size];
    	 }
    };
    
    public boolean isBackedByGalleryItem()
    {
    	return (this._backingGalleryItem != null ? true : false);
    }
    
    public GalleryImageItem getBackingGalleryItem()
    {
    	return this._backingGalleryItem;
    }
    
    public void setBackingGalleryItem(GalleryImageItem item)
    {
    	this._backingGalleryItem = item;
    }
    
    public void setThumbnail(Bitmap image)
    {
    	if (image != null)
    	{
    		_thumbnailCache = new WeakReference<Bitmap>(image);
    	}
    }
    
    /**
     * Lookup order is the in-memory weak reference, then the cached 148-pixel thumbnail, then a
     * scaled copy of the full cached image, then the backing gallery item. Returns null if none of
     * them has a bitmap.
     */
    public Bitmap getThumbnail()
    {
    	Bitmap image = null;
    	
    	if ((_thumbnailCache != null) && (_thumbnailCache.get() != null))
    	{
    		// We've already cached the image at runtime
        	image = _thumbnailCache.get();
    	}
    	else
    	{
	    	String cacheUrlSize = "&H=148&W=148";
	    	ImageCache cache = ImageCache.getInstance();
	    	String cacheUrl = getPath();
	    	// The modified time is part of the cache key, so a changed file never hits an older
	    	// thumbnail.
	    	cacheUrl += "?q=" + (getLastModifiedDate() != null ? getLastModifiedDate().getTime() : "");
	    	
	    	if (cache.hasImage(cacheUrl + cacheUrlSize))
	    	{
	    		image = cache.getImage(cacheUrl + cacheUrlSize);
	    		
	    		// hasImage can succeed and the weak reference still be cleared before getImage, so
	    		// null is checked again.
	    		if (image != null)
	    		{
	    			_thumbnailCache = new WeakReference<Bitmap>(image);
	    			return image;
	    		}
	    	}
	    	
	    	if ((cache.hasImage(cacheUrl)))
	    	{
	    		Bitmap largeImage = cache.getImage(cacheUrl);
	    		
	    		if (largeImage != null)
	    		{
	    			Float width = new Float(largeImage.getWidth());
	    			Float height = new Float(largeImage.getHeight());
	    			
	    			// Keeps the aspect ratio at a height of 148. For example, a 1024x768 image becomes
	    			// 197x148, since 148 * 1.333 = 197.3 is truncated to 197.
	    			image = Bitmap.createScaledBitmap(largeImage, (int)(148 * (width/height)), 148, false);
	    		}
	    		
	    		if (image != null)
	    		{
	    			cache.setImage(cacheUrl + cacheUrlSize, image);
	    			_thumbnailCache = new WeakReference<Bitmap>(image);
	    			return image;
	    		}
	    	}
	    	
	    	image = null;
	    	
	    	if (isBackedByGalleryItem())
	    	{
	    		image = _backingGalleryItem.getThumbnail();
	    	}
    	}
    	
    	return image;
    }
	
	/**
	 * Offline mode applies only when supportsCacheHint is set and a hint is present. It rewrites
	 * the first "/files/", so with hint "x", ".../files/a.jpg" becomes ".../cache/x/files/a.jpg".
	 */
	public String getFullUrl(boolean encoded, boolean offline)
	{
		return ((offline && (supportsCacheHint)) && (_cacheHint != null) && (_cacheHint.length() > 0) ? 
						(encoded ? _urlEncoded.replaceFirst("/files/", "/cache/" + _cacheHint + "/files/") : _url.replaceFirst("/files/", "/cache/" + _cacheHint + "/files/")) : 
						(encoded ? _urlEncoded : _url));
	}
	
	public void setFullUrl(String url, boolean encoded, boolean isLocal)
	{
		// Local paths are stored as given, and _urlEncoded keeps its previous value.
		if (!isLocal)
		{
			if (!encoded)
			{
				try
				{
					// URLEncoder also encodes '/' and turns spaces into '+'.
					url = URLEncoder.encode(url, "UTF-8");
					url = url.replace("+", "%20");	// Encode spaces as %20
					url = url.replace("#", "%23");	// Encode the # explicitly
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("Wearable", "FileEntry::setUrl() - UnsupportedEncodingException encoding url (" + url + ") --> " + e);
				}
			}
		
			_urlEncoded = url;
			
			try
			{
				// '+' is escaped first so that a literal '+' in the encoded url decodes to '+'
				// rather than to a space.
				_url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e("Wearable", "FileEntry::setUrl() - UnsupportedEncodingException decoding url (" + url + ") --> " + e);
				_url = "";
			}
		}
		else
		{
			_url = url;
		}
		
        // Try to get the display name
        String[] split;
        String displayName;
        
        try
        {
        	// Break up the url and get the last part
        	split = _url.split("/");        	
        	// split drops trailing empty strings, so "a/b/" still yields "b".
        	displayName = (split.length > 1 ? split[split.length - 1] : _url);
        }
        catch (Exception ex)
        {
        	// Failed to parse the url, so just set the display name to the whole thing
        	displayName = _url;
        }
        
        // Get the extension
        int i = displayName.lastIndexOf('.');
        
        if (i == -1)
        {
        	// No extension
        	_displayName = displayName;
        	_extension = "";
        }
        else
        {
        	// Get the extension and the display name
        	_displayName = displayName.substring(0, i);
        	// The extension keeps its dot, which the ".ogg"-style checks rely on. "photo.jpg"
        	// gives "photo" and ".jpg". "a.tar.gz" gives "a.tar" and ".gz". ".hidden" gives an
        	// empty name.
        	_extension = displayName.substring(i);
        }
	}
	
	public void setCacheHint(String cacheHint)
	{
		_cacheHint = cacheHint;
	}
	
	public String getPath()
	{
		int i = _url.indexOf("/files");
		
        if (i == -1)
        {
        	return _url;
        }
        else
        {
        	return _url.substring(i + "/files".length());
        }
	}
	
	public boolean isDirectory()
	{
		return (_contentType != null ? _contentType.equals("text/directory") : false);
	}
	
	/**
	 * Tests whether this file is an image
	 * @return boolean
	 */
	public boolean isImage()
	{
		// Uses the derived content type, so entries with no server type can still count as images.
		// TIFF is excluded.
		boolean isImage = (getContentType().startsWith("image/"));
		
		if (isImage)
		{
			if (getContentType().toLowerCase(Locale.US).endsWith("tiff"))
			{
				isImage = false;
			}
		}
		
		return isImage;
	}
	
	public boolean isFirmware()
	{
		return (getExtension().toLowerCase(Locale.US).endsWith("df2") ? true : false);
	}

	public boolean isContactFile()
	{
		return (getExtension().toLowerCase(Locale.US).endsWith("vcf") ? true : false);
	}

	public boolean isImageJpeg()
	{
		return getContentType().equalsIgnoreCase("image/jpeg");
	}

	/**
	 * Tests whether this file is a video
	 * @return boolean
	 */
	public boolean isVideo()
	{
		return (getContentType().startsWith("video/") || getExtension().toLowerCase(Locale.US).endsWith("avi"));
	}
	
	/**
	 * Tests whether this file is music
	 * @return boolean
	 */
	public boolean isAudio()
	{
		boolean isAudio = true;
		
		// Below API 9, only mpeg, mp3 and m4a audio subtypes count. From API 9 on, any "audio/"
		// type counts.
		if (Build.VERSION.SDK_INT < 9)
		{
			isAudio = (getContentType().startsWith("audio/"));
			
			if (isAudio)
			{
				if ((getContentType().toLowerCase(Locale.US).endsWith("mpeg")) ||
					(getContentType().toLowerCase(Locale.US).endsWith("mp3")) ||
					(getContentType().toLowerCase(Locale.US).endsWith("m4a")))
				{
					isAudio = true;
				}
				else
				{
					isAudio = false;
				}
			}
		}
		else	// SDK >= 9
		{
			isAudio = (getContentType().startsWith("audio/"));
		}
		
		return isAudio;
	}
	
	/**
	 * Tests whether this file is a "natively" supported file by the Android platform
	 * @return boolean
	 */
	public boolean isSupportedAudio()
	{
		return (isAudio() && (getExtension().toLowerCase(Locale.US).endsWith("mp3") || getExtension().toLowerCase(Locale.US).endsWith("m4a")));
	}
	
	/**
	 * Tests whether this file is a "natively" supported file by the Android platform
	 * @return boolean
	 */
	public boolean isSupportedVideo()
	{
		String extension = getExtension().toLowerCase(Locale.US);
		return (extension.endsWith("mp4") || extension.endsWith("mov") || extension.endsWith("avi") || extension.endsWith("mkv") || extension.endsWith("m4v"));
	}
	
	/**
	 * Returns the display name
	 * @return String
	 */
	public String getDisplayName()
	{
		return this._displayName;
	}
	
	/**
	 * Returns the extension
	 * @return String
	 */
	public String getExtension()
	{
		return this._extension;
	}
	
	/**
	 * Returns the content length
	 * @return long
	 */
	public long getContentLength()
	{
		return this._contentLength;
	}

	/**
	 * Sets the content length
	 * @param length
	 */
	public void setContentLength(long length)
	{
		this._contentLength = length;
	}

	/**
	 * Returns the file size as a formatted string
	 * @return String
	 */
	public String getFileSize()
	{
		return WearableApplication.formatSize(getContentLength());
	}
	
	/**
	 * Returns the content type
	 * @return String
	 */
	public String getContentType()
	{
		String contentType = "";
		
		if ((_contentType == null) || (_contentType.length() <= 0))
		{
			String extension = getExtension();
			
			// At least the dot plus one character is needed so that substring(1) below is not
			// empty.
			if ((extension != null) && (extension.length() >= 2))
			{
				if (extension.equalsIgnoreCase(".ogg"))
				{
					contentType = "audio/ogg";
				}
				else
				{
					if (extension.equalsIgnoreCase(".flac"))
					{
						contentType = "audio/flac";
					}
					else
					{
						if (extension.equalsIgnoreCase(".avi"))
						{
							contentType = "video/*";
						}
						else
						{
							MimeTypeMap mimetypes = MimeTypeMap.getSingleton();
				            extension = extension.substring(1).toLowerCase(Locale.US);	// Remove the '.'
				            contentType = mimetypes.getMimeTypeFromExtension(extension);
				            
				            if (contentType == null)
				            {
				            	contentType = "";
				            }
						}
					}
				}
			}
		}
		else if (getExtension().equalsIgnoreCase(".avi")) 
		{
			contentType = "video/*";
		}
		else if (getExtension().equalsIgnoreCase(".flac"))
		{
			contentType = "audio/flac";
		}
		else if (getExtension().equalsIgnoreCase(".mp4"))
		{
			contentType = "video/*";
		}

		else if (_contentType.startsWith("video/"))
		{
			contentType = "video/*";
		}
		else
		{		
			contentType = _contentType;
		}

		return contentType;
	}
	
	public void setContentType(String contentType)
	{
		this._contentType = contentType;
	}
	
	/**
	 * Returns the modified date.  Can return <code>null</code>
	 * @return Date
	 */
	public Date getLastModifiedDate()
	{
		return this._lastModifiedDate;
	}
	
	/**
	 * Sets the last modified date from a string
	 * @param lastModifiedDate
	 */
	public void setLastModifiedDate(String lastModifiedDate)
	{
		try
		{
			if ((lastModifiedDate == null) || (lastModifiedDate.length() == 0))
			{
				_lastModifiedDate = null;
			}
			else
			{
				// DateUtils parses the standard HTTP date formats. On a parse failure the previous
				// date is kept. Null or empty input clears the date.
				_lastModifiedDate = DateUtils.parseDate(lastModifiedDate);
			}
		}
		catch (DateParseException ex)
		{
			Log.e("Wearable", "FileEntry::setLastModifiedDate() - Error parsing modified date: " + ex);
		}
	}

	/**
	 * Sets the last modified date from a long
	 * @param lastModifiedDate
	 */
	public void setLastModifiedDate(long lastModifiedDate)
	{
		_lastModifiedDate = new Date(lastModifiedDate);
	}
	
	/**
	 * Returns the creation date.  Can return <code>null</code>
	 * @return Date
	 */
	public Date getCreationDate()
	{
		return this._creationDate;
	}
	
	/**
	 * Sets the creation date
	 * @param creationDate
	 */
	public void setCreationDate(String creationDate)
	{
		try
		{
			if ((creationDate == null) || (creationDate.length() == 0))
			{
				_creationDate = null;
			}
			else
			{
				// On a parse failure the previous creation date is kept.
				_creationDate = creationDateFormat.parse(creationDate);
			}
		}
		catch (ParseException ex)
		{
			Log.e("Wearable", "FileEntry::FileEntry() - Error parsing creation date: " + ex);
		}
	}

	/**
	 * Sets the creation date
	 * @param creationDate
	 */
	public void setCreationDate(long creationDate)
	{
		_creationDate = new Date(creationDate);
	}
	/**
	 * Method to attempt to get the mime type from URL
	 * 
	 * @param url
	 * @return the mime type, or <code>null</code>
	 */
	public static String getMimeType(String url)
	{
		String type = null;
		// The m4a fallback applies only when the platform map has no type. m4v and flac always
		// override it.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		
		if (extension != null)
		{
			extension = extension.toLowerCase(Locale.US);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			
			if (type == null)
			{
				if (extension.equals("m4a"))
				{
					type = "audio/m4a";
				}
			}
			
			if (extension.equals("m4v"))
			{
				type = "video/mp4";
			}
			
			if (extension.equals("flac"))
			{
				type = "audio/flac";
			}
		}
		
		return type;
	}

	/**
	 * Hashes only the online url. Both branches of equals require equal online urls, so equal
	 * entries always share a hash.
	 */
	@Override
	public int hashCode()
	{
		return getFullUrl(false, false).hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		
		if ((o != null) && (o instanceof FileEntry))
		{
			FileEntry x = (FileEntry)o;
			
			// With cache hints enabled, entries must also agree on the offline url, so the same
			// path with different hints is not equal.
			if (supportsCacheHint)
			{
				isEqual = true;
				
				// First test the online url
				if (!getFullUrl(false, false).equals(x.getFullUrl(false, false)))
				{
					isEqual = false;
				}
				
				// Then test the offline url
				if (!getFullUrl(false, true).equals(x.getFullUrl(false, true)))
				{
					isEqual = false;
				}
			}
			else
			{
				isEqual = getFullUrl(false, false).equals(x.getFullUrl(false, false));
			}
		}
		
		return isEqual;
	}
	
    public void setUsingDefaultMusicImage(boolean usingDefault)
    {
    	_usingDefaultMusicImage = usingDefault;
    }
    
    public boolean isUsingDefaultMusicImage()
    {
    	return _usingDefaultMusicImage;
    }
    
	/**
	 * -1 means not yet looked up. Until metadata is found, every call queries the settings cache
	 * again, and 0 is returned meanwhile.
	 */
	public long getVideoDuration()
	{
		if (_videoDuration != -1)
		{
			return _videoDuration;
		}
		else
		{
			checkForVideoMetadata();
			
			return (_videoDuration != -1 ? _videoDuration : 0);
		}
	}
	
	public void setVideoDuration(long duration)
	{
		this._videoDuration = duration;
	}
	
	public long getVideoBitrate()
	{
		if (_videoBitrate != -1)
		{
			return _videoBitrate;
		}
		else
		{
			checkForVideoMetadata();
			
			return (_videoBitrate != -1 ? _videoBitrate : 0);
		}
	}
	
	public void setVideoBitrate(long bitrate)
	{
		this._videoBitrate = bitrate;
	}
	
	private void checkForVideoMetadata()
	{
		VideoMetadataTag tag = WearableApplication.getApplication().getClientSettings().getVideoMetadataFromCache(this, true);
		
		if (tag != null)
		{
			this._videoBitrate = tag.getBitrate();
			this._videoDuration = tag.getDuration();
		}
	}
}
