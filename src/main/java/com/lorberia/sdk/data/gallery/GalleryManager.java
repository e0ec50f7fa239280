/*
 * Loads the media store's image and video rows into galleries keyed by bucket name, and offers
 * selection across those galleries. processGalleryData clears and rebuilds the list, reading
 * images first and then videos. It passes each row to addItem, which finds or creates the gallery
 * and, for a video, reads duration and bitrate from the file. selectedItemsToFileEntries then
 * turns the selected items into FileEntry objects. The activity supplies the content resolver, and
 * getGalleries returns the live list.
 */
package com.lorberia.sdk.data.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryManager
{
    private ArrayList<GalleryItem> _galleryItems = new ArrayList<GalleryItem>();
    private Activity _activity = null;
    
    /**
     * The activity is required because every query goes through its content resolver.
     */
    public GalleryManager(Activity activity)
    {
    	if (activity==null)
    		throw new IllegalArgumentException("activity");
        _activity = activity;
    }
    
    public int numberOfGalleries()
    {
        return _galleryItems.size();
    }
    
    public List<GalleryItem> getGalleries()
    {
    	return _galleryItems;
    }
    
    public int numberOfGalleriesSelected()
    {
        int result = 0;
        for (GalleryItem item : _galleryItems)
        {
            if (item.isSelected())
                result++;
        }
        return result;
    }
    
    /**
     * Sums the per-gallery counts, so it counts selected items whatever the galleries' own flags
     * are.
     */
    public int numberOfItemsSelected()
    {
        int result = 0;
        for (GalleryItem item : _galleryItems)
        {
            result += item.numberOfItemsSelected();
        }
        return result;
    }
    
    /**
     * Marks each gallery and also each item inside it.
     */
    public void selectAll()
    {
        for (GalleryItem item : _galleryItems)
        {
            item.select();
            item.selectAll();
        }
    }
    
    public void deselectAll()
    {
        for (GalleryItem item : _galleryItems)
        {
            item.deselect();
            item.deselectAll();
        }
    }
    
    /**
     * Any exception is logged, and the list keeps whatever galleries were added before the
     * failure. The finally block closes a cursor that an exception left open.
     */
    public void processGalleryData()
    {
        Cursor cur = null;
        try
		{
            _galleryItems.clear();

            // Only the image query asks for orientation; every video item gets 0.
            String[] imageFields = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
            Uri galleryURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            String where = "";
            // Sorting by bucket name keeps a gallery's rows together, though addItem searches by
            // name, so grouping does not depend on this order.
            cur = _activity.getContentResolver().query(galleryURI, imageFields, where, null, orderBy);

            if (cur != null)
            {
            	Log.d("Wearable", "GalleryManager::processGalleryData() - Image Query Count = "+cur.getCount());
            	
                // moveToFirst is false for an empty result, which skips the loop but still closes
                // the cursor.
                if (cur.moveToFirst())
                {
                    // Get the column index to move to for each cursor item
                    int galleryColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    int orientationColumn = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
    
                    do
                    {
                        // Get the gallery name
                        String name = cur.getString(galleryColumn);
    
                        // Get the image id
                        int id = cur.getInt(idColumn);
    
                        // Get the file path
                        String path = cur.getString(dataColumn);
    
                        // Get the orientation code
                        String orientation = cur.getString(orientationColumn);
    
                        // Orientation is read as text. A null value or one that is not a number
                        // keeps 0, meaning no rotation, while "90" becomes 90.
                        int orientationValue = 0;
                        try
                        {
                        	if (orientation!=null)
                        		orientationValue = Integer.parseInt(orientation);
                        }
                        catch (NumberFormatException e)
                        {
                        	// Ignore this error --> keep the default orientation
                        }
    
                        addItem(1, name, id, path, orientationValue);
                    }
                    while (cur.moveToNext());
                }
                
                // Closed here because the same variable is reused for the video query below.
                cur.close();
            }
            else
            {
                Log.e("Wearable", "GalleryManager::processGalleryData() - Image Query Count is zero/null");
            }
            
            String[] videoFields = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
            galleryURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            orderBy = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
            cur = _activity.getContentResolver().query(galleryURI, videoFields, where, null, orderBy);
            
            if (cur != null)
            {
            	Log.d("Wearable", "GalleryManager::processGalleryData() - Video Query Count = "+cur.getCount());
	            if (cur.moveToFirst())
	            {
	                // Get the column index to move to for each cursor item
	                int galleryColumn = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
	                int idColumn = cur.getColumnIndex(MediaStore.Video.Media._ID);
	                int dataColumn = cur.getColumnIndex(MediaStore.Video.Media.DATA);
	
	                do
	                {
	                    // Get the gallery name
	                    String name = cur.getString(galleryColumn);
	
	                    // Get the video id
	                    int id = cur.getInt(idColumn);
	
	                    // Get the file path
	                    String path = cur.getString(dataColumn);
	
	                    // Videos get type code 2 and orientation 0.
	                    addItem(2, name, id, path, 0);
	                } 
	                while (cur.moveToNext());
	            }	
	            
	            cur.close();
            }
            else
            {
                Log.e("Wearable", "GalleryManager::processGalleryData() - Video Query Count is zero/null");
            }
		}
		catch (Exception e)
		{
            Log.e("Wearable", "GalleryManager::processGalleryData() - Exception processing gallery data: --> "+e);
   		}
   		finally
   		{
   			if (cur != null && !cur.isClosed())
   				cur.close();
   		}
    }
    
    /**
     * Only item flags count; a selected gallery with no selected items adds nothing. Each call
     * builds new entries in gallery order.
     */
    public ArrayList<FileEntry> selectedItemsToFileEntries()
    {
        ArrayList<FileEntry> results = new ArrayList<FileEntry>();
        for (GalleryItem gallery : _galleryItems)
        {
            ArrayList<GalleryImageItem> items = gallery.selectedItems();
            for (GalleryImageItem item : items)
            {
                FileEntry entry = item.toFileEntry();
                results.add(entry);
            }
        }
        
        return results;
    }

    /**
     * Returns the first gallery with an equal name, or null when none matches.
     */
    public GalleryItem findGalleryWithName(String name)
    {
    	for (GalleryItem item : _galleryItems)
    	{
    		if (item.getName().equals(name))
    			return item;
    	}
    	
    	return null;
    }
    
    /**
     * Searches the galleries in order. Null names match each other, so rows with no bucket name
     * share one gallery. An unmatched name adds a new gallery at the end of the list.
     */
    private void addItem(int type, String gallery, int id, String path, int orientation)
    {
    	GalleryItem item = null;
        for (GalleryItem i : _galleryItems)
        {
            if (i.getName() == null ? gallery == null : i.getName().equals(gallery))
            {
                item = i;
                break;
            }
        }

        if (item==null)
        {
            item = new GalleryItem(gallery);
            _galleryItems.add(item);
        }
        
    	if (type == 2)
    	{
        	GalleryImageItem gi = new GalleryImageItem(type, id, path, orientation, -1, -1);
        	// The entry supplies the file length used to estimate bitrate; if no tag comes back,
        	// the video keeps -1 for duration and bitrate.
        	VideoMetadataTag tag = getVideoMetadataTag(path, gi.toFileEntry());
        	if (tag!=null)
        	{
        		gi.setMovieBitrate(tag.getBitrate());
        		gi.setMovieDuration(tag.getDuration());
        	}

        	item.addItemToGallery(gi);
    	}
    	else
            item.addItemToGallery(new GalleryImageItem(type, id, path, orientation, -1, -1));
    }

	/**
	 * Returns null below GINGERBREAD_MR1, for a missing file, when duration or bitrate ends up 0,
	 * or on any exception, which is logged. The bitrate key is read only from ICE_CREAM_SANDWICH
	 * on; below that, bitrate starts at 0 and is estimated from the file size.
	 */
	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag(String pathOrURL, FileEntry entry)
    {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
			return null;
		
    	try
    	{
	        File file = new File(pathOrURL);
	        if (!file.exists())
	        	return null;
	        
	        long duration = 0;
	        long bitrate = 0;
	        String durationString;
	        // The retriever reads through the stream's file descriptor, and the finally block
	        // releases the retriever and closes the stream even when extraction throws.
	        FileInputStream fis = new FileInputStream(file);
	        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	        try
	        {
		        mmr.setDataSource(fis.getFD());
		        
		        durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		        String bitrateString = null;
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		        {
			        bitrateString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			        if (bitrateString!=null)
			        	bitrate = Long.parseLong(bitrateString);
		        }
	        }
	        finally
	        {
		        mmr.release();
		        fis.close();
	        }
	        // A duration that is not a number throws here and is caught below, which returns null.
	        if (durationString!=null)
	        	duration = Long.parseLong(durationString);
	
	        // Estimates bitrate from file size when none was reported. Duration is in
	        // milliseconds, so it is scaled by 1000 to give bits per second. For example,
	        // 1,000,000 bytes over 10,000 ms gives 8,000,000,000 / 10,000 = 800,000.
	        if ((duration!=0) && (bitrate==0))
	        {
	        	bitrate = (entry.getContentLength()*8*1000) / duration;
	        }
	
	        // A zero duration leaves no estimate, so the bitrate also stays 0 and no tag is
	        // returned.
	        if ((bitrate!=0) && (duration!=0))
	        	return new VideoMetadataTag(entry.getPath(), bitrate, duration);
	        return null;
    	}
    	catch (Exception e)
    	{
            Log.e("Wearable", "GalleryManager::getVideoMetadataTag() - Error extracting metadata from "+pathOrURL);
            Log.e("Wearable", "GalleryManager::getVideoMetadataTag() - Exception: "+e);
	    	return null;
    	}
    }
}
