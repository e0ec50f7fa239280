/*
 * Wraps a picture or video for display and selection, built either from a local media path with a
 * MediaStore ID or from an existing FileEntry. getEntry builds a FileEntry for a path-based item
 * on first use. getImage takes a thumbnail from the image cache when an entry exists, and
 * otherwise asks MediaStore for a micro thumbnail rotated by the stored orientation.
 */
package com.lorberia.sdk.data;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.lorberia.sdk.impl.WearableApplication;

import java.io.File;

public class PictureItem {
	private boolean			_movie;
	private boolean			_isLoading;
	
	private boolean 		_selected;
	private String 			_path;
	private int				_id;
	private int				_orientation;
	
	private long			_duration;
	private long			_bitrate;
	
	private FileEntry		_entry;
	
	public PictureItem(final String imagePath, int imageID, int orientation) {
		_movie = false;
		_path = imagePath;
		_selected = false;
		_entry = null;
		_id = imageID;
		_orientation = orientation;
		_duration = -1;
		_bitrate = -1;
		_isLoading = false;
	}
	
	/**
	 * Sets no movie flag, ID or orientation, so these keep the Java defaults of false, 0 and 0.
	 */
	public PictureItem(final FileEntry entry) {
		_path = null;
		_selected = false;
		_entry = entry;
		_isLoading = false;
		
		_duration = entry.getVideoDuration();
		_bitrate = entry.getVideoBitrate();
	}
	
	public PictureItem(final String mediaPath, int videoID, int orientation, long duration, long bitrate) {
		_movie = true;
		_path = mediaPath;
		_selected = false;
		_entry = null;
		_id = videoID;
		_orientation = orientation;
		_duration = duration;
		_bitrate = bitrate;
		_isLoading = false;
	}
	
	/**
	 * Builds the entry only once, and items made from a FileEntry already have one. Both dates
	 * come from the file's last-modified time. The thumbnail is fetched before _entry is assigned,
	 * so getImage takes the MediaStore route rather than the cache.
	 */
	private void toFileEntry() {
		if (_entry == null) {
			File file = new File(_path);
			String filePath = file.getAbsolutePath();
			
			FileEntry entry = new FileEntry();
			entry.setFullUrl(filePath, false, true);
			entry.setLastModifiedDate(file.lastModified());
			entry.setCreationDate(file.lastModified());
			entry.setContentLength(file.length());
			entry.setContentType(FileEntry.getMimeType(filePath));
			entry.setThumbnail(getImage());
			entry.setVideoBitrate(_bitrate);
			entry.setVideoDuration(_duration);
			
			_entry = entry;
		}		
	}
	
	public boolean isSelected() {
		return _selected;
	}
	
	public String getPath() {
		return _path;
	}
	
	public FileEntry getEntry() {
		toFileEntry();
		return _entry;
	}
	
	public int getID() {
		return _id;
	}
	
	public int getOrientation() {
		return _orientation;
	}
	
	public boolean isLoading() {
		return _isLoading;
	}
	
	public void beginLoading() {
		_isLoading = true;
	}
	
	public void endLoading() {
		_isLoading = false;
	}
	
	public void setSelected(boolean selected) {
		_selected = selected;
	}
	
	public long getVideoBitrate() {
		return _bitrate;
	}
	
	public long getVideoDuration() {
		return _duration;
	}
	
	/**
	 * Also updates the entry if one was already built or passed in, keeping both values in step.
	 */
	public void setVideoBitrate(final long bitrate) {
		_bitrate = bitrate;
		if (_entry != null) {
			_entry.setVideoBitrate(bitrate);
		}
	}
	
	public void setVideoDuration(final long duration) {
		_duration = duration;
		if (_entry != null) {
			_entry.setVideoDuration(duration);
		}
	}
	
	public boolean isMovie() {
		return _movie;
	}
	
	public Bitmap getImage() {
		Bitmap b = null;
		
		// The cache key needs the entry's path and modification date, so an item without an entry
		// goes straight to MediaStore.
		if (_entry == null) {
			b = getThumbnail();
		}
		else {
			b = getCachedThumbnail();
			if (b == null) {
				b = getThumbnail();
			}
		}

		return b;
	}
	
	private Bitmap getCachedThumbnail() {
		String params = "&H=148&W=148";
		String fileUrl = _entry.getPath();
		Bitmap b = null;
		
		// For example, path /a/b.jpg modified at 1000 ms gives the key
		// /a/b.jpg?q=1000&H=148&W=148, so a changed file gets a new key.
		fileUrl = fileUrl + "?q=" + _entry.getLastModifiedDate().getTime();
		
		String cacheKey = fileUrl + params;
		if (ImageCache.getInstance().hasImage(cacheKey) == true) {
			b = ImageCache.getInstance().getImage(cacheKey);
		}
		
		return b;
	}
	
	private Bitmap getThumbnail() {
		Bitmap bitmap = null;
		
		try {
			Application app = (Application)WearableApplication.getApplication();
			if (_movie == true) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(app.getContentResolver(), getID(), 
						MediaStore.Video.Thumbnails.MICRO_KIND, 
						null);						
			}
			else {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(), getID(), 
						MediaStore.Images.Thumbnails.MICRO_KIND, 
						null);
			}
			
    		if (bitmap != null) {
    			// An orientation of 1 is not rotated, like 0, but still reaches System.gc. Larger
    			// values are passed to the matrix as degrees, and if the matrix still comes out as
    			// identity the original bitmap is returned without the gc call.
    			if (_orientation != 0) {
					// Fix the rotation of the image
					if( _orientation > 1 )
					{
		    			Matrix m = new Matrix();
		    			m.postRotate (_orientation);
		                if( m.isIdentity() ) {
		                	return bitmap;
		                }
						Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);	  
						
		    			// The source bitmap is recycled only after the rotated copy exists, and
		    			// the new bitmap is the one returned.
		    			bitmap.recycle();
		    			bitmap = newbitmap;	  
					}
    			
		    		System.gc();	    		
    			}
    		} 		
            
		}
		catch (OutOfMemoryError outofmem) {
    		bitmap = null;
		}
        
        return bitmap;
	}

}
