/*
 * Represents one media-store entry, either an image or a movie, with its store id, file path,
 * rotation, a selection flag and movie duration and bitrate, and can be passed through a Parcel.
 * getThumbnail asks the media store for a micro thumbnail by id and rotates it by the stored
 * orientation. toFileEntry builds a FileEntry from the file on disk. getDateName uses that entry
 * to build a timestamp-based file name. Type code 1 is an image and 2 is a movie; any other code
 * is neither for isImage or isMovie, but getThumbnail treats it as an image.
 */
package com.lorberia.sdk.data.gallery;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableApplication;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryImageItem implements Parcelable
{
    /**
     * Rebuilds items through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<GalleryImageItem> CREATOR = new Parcelable.Creator<GalleryImageItem>()
    {
        public GalleryImageItem createFromParcel(Parcel in)
        {
            return new GalleryImageItem(in);
        }

        public GalleryImageItem[] newArray(int size)
        {
            return new GalleryImageItem[size];
        }
    };

    /**
     * Type code tested by isImage (1) and isMovie (2); GalleryManager passes 1 for image rows and
     * 2 for video rows.
     */
    private int _type = 0;
    private int _id;
    private String _path;
    private boolean _selected = false;
    /**
     * Rotation in degrees applied to the thumbnail; 0 leaves it unrotated.
     */
    private int _orientation = 0;
    /**
     * GalleryManager creates items with -1 here and in _bitrate, and replaces both only when video
     * metadata is found.
     */
    private long _duration;
    private long _bitrate;
    
    public GalleryImageItem(int type, int id, String path, int orientation, long duration, long bitrate)
    {
        _id = id;
        _path = path;
        _type = type;
        _orientation = orientation;
        _duration = duration;
        _bitrate = bitrate;
    }

    public GalleryImageItem(Parcel in)
    {
        readFromParcel(in);
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly. The selection flag is sent as an int, 1
     * for selected and 0 otherwise.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_id);
        dest.writeString(_path);
        dest.writeInt(_type);
        int selected = (_selected ? 1 : 0);
        dest.writeInt(selected);
        dest.writeInt(_orientation);
        dest.writeLong(_duration);
        dest.writeLong(_bitrate);
    }

    /**
     * Reads in the write order. Any selection value other than 1 reads back as not selected.
     */
    private void readFromParcel(Parcel in)
    {
        _id = in.readInt();
        _path = in.readString();
        _type = in.readInt();
        int selected = in.readInt();
        _selected = (selected==1);
        _orientation = in.readInt();
        _duration = in.readLong();
        _bitrate = in.readLong();
    }

    public int getID()
    {
        return _id;
    }

    public String getPath()
    {
        return _path;
    }
    
    public boolean isImage()
    {
    	return (_type == 1);
    }

    public boolean isMovie()
    {
    	return (_type == 2);
    }
    
    public long getMovieDuration()
    {
    	return _duration;
    }

    public long getMovieBitrate()
    {
    	return _bitrate;
    }
    
    public void setMovieDuration(long duration)
    {
    	_duration = duration;
    }

    public void setMovieBitrate(long bitrate)
    {
    	_bitrate = bitrate;
    }
    
    /**
     * Chooses the video or image thumbnail table by type and looks the thumbnail up by store id.
     * Any exception, including a missing application, makes the result null. Without a bitmap, or
     * with orientation 0, the thumbnail is returned unrotated.
     */
    @SuppressWarnings("deprecation")
	public Bitmap getThumbnail()
    {
        Bitmap bmp = null;
        Application app = (Application)WearableApplication.getApplication();
        try
        {
	        if (isMovie())
	        {
	        	bmp = MediaStore.Video.Thumbnails.getThumbnail(
	                app.getContentResolver(),
	                getID(),
	                MediaStore.Images.Thumbnails.MICRO_KIND,
	                null);
	        }
	        else
	        {
		        bmp = MediaStore.Images.Thumbnails.getThumbnail(
		                app.getContentResolver(),
		                getID(),
		                MediaStore.Images.Thumbnails.MICRO_KIND,
		                null);
	        }
	
	        if (bmp!=null && _orientation != 0)
        	{
	            // Only orientations above 1 are rotated; for example, 90 turns a 120x80 thumbnail
	            // into an 80x120 copy.
	            if (_orientation > 1)
	            {
	                Bitmap newImage = null;
	
	                // Rotate the image to its orientation
	                Matrix matrix = new Matrix();
	                matrix.postRotate(_orientation);
	                // If the rotation leaves the matrix unchanged, the original bitmap is returned
	                // as is and no copy is made.
	                if (matrix.isIdentity())
	                {
	                    return bmp;
	                } 
	                else
	                {
	                    newImage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
	                            .getHeight(), matrix, true);
	                    // The source is recycled once the filtered, rotated copy exists, so
	                    // callers receive only the new bitmap.
	                    bmp.recycle();
	                    bmp = newImage;
	                }
	            }
	            System.gc();
	        }
        }
        catch (Exception e)
        {
        	// Ignore all errors here...
        	bmp = null;
        }
        
        return bmp;
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void select()
    {
        _selected = true;
    }

    public void deselect()
    {
        _selected = false;
    }

    /**
     * Picks the date in this order: the EXIF DATETIME tag, then the file's last-modified time,
     * then the entry's display name. A found date is rewritten with dashes and an underscore, and
     * the entry's extension is appended.
     */
    public String getDateName()
    {
        Date dateTaken = null;
        FileEntry entry = toFileEntry();

        // First, try the date taken from the EXIF data
        try
        {
            ExifInterface exif = new ExifInterface(entry.getFullUrl(false, false));
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            // Any failure while reading or parsing EXIF is swallowed, so the code falls through to
            // the file's timestamp.
            if (date != null)
            {
                SimpleDateFormat formatter = 
                	new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                dateTaken = formatter.parse(date);
            }
        }
        catch (IOException ie) {}
        catch (ParseException pe) {}
        catch (Exception e) {}
        
        if (dateTaken == null)
        {
            // The file time is used only when the file exists; otherwise dateTaken stays null and
            // the display name is used.
            File file = new File(entry.getFullUrl(false, false));
            if (file.exists())
                dateTaken = new Date(file.lastModified());
        }

        String name = null;
        if (dateTaken == null)
            name = entry.getDisplayName();
        else
        {
            // Format dateTaken into name
            SimpleDateFormat formatter = 
            	new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            name = formatter.format(dateTaken) + entry.getExtension();
        }

        return name;
    }
    
    /**
     * Builds a new entry on each call from the file's current state. Java's File has no creation
     * time, so the creation date is also the last-modified time. A missing file gives 0 for both
     * the time and the length. Duration and bitrate are copied as they are, including -1.
     */
    public FileEntry toFileEntry()
    {
        File file = new File(_path);
        String url = file.getAbsolutePath();
        FileEntry entry = new FileEntry();
        entry.setFullUrl(url, false, true);
        entry.setLastModifiedDate(file.lastModified());  
        entry.setCreationDate(file.lastModified());  
        entry.setContentLength(file.length());
        entry.setContentType(getMimeType(url));
        entry.setBackingGalleryItem(this);
        entry.setVideoBitrate(_bitrate);
        entry.setVideoDuration(_duration);
        return entry;
    }

    /**
     * Looks the MIME type up by URL extension after lowercasing it, and returns null when the
     * extension is unknown.
     */
    private String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            extension = extension.toLowerCase(Locale.US);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            // m4a falls back to audio/m4a only when the platform map has no entry, while m4v is
            // set to video/mp4 even when the map has one.
            if ((type == null) && (extension.equals("m4a")))
                type = "audio/m4a";
            if (extension.equals("m4v"))
                type = "video/mp4";
        }
        return type;
    }
}
