/*
 * Builds 148-pixel thumbnails for a list of file entries on a background thread and hands each one
 * to an IThumbnailHandler. The entries come either from an IHardwareManager, which also fetches
 * images and metadata remotely, or from a local list set through setLocalEntries when no manager
 * is passed. doInBackground makes repeated passes over the list with processEntries, using
 * _itemsToProcess to track which entries are finished. fastForward lets another thread move the
 * current pass to a new index, and later passes pick up any entries that were skipped. Each
 * thumbnail that is produced goes into the shared ImageCache, is stored on the entry and is
 * reported through thumbnailLoaded.
 */
package com.lorberia.sdk.tasks;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.data.images.JpegUtils;
import com.lorberia.sdk.data.images.PeakColorUtils;
import com.lorberia.sdk.impl.WearableApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceThumbnailTask extends
		AsyncTask<IHardwareManager, Void, Boolean> implements IProgressUpdate {

	/**
	 * Receives each loaded thumbnail and the cancel and complete notifications; the constructor
	 * rejects null, so it is never null.
	 */
	private IThumbnailHandler _handler = null;
	/**
	 * Local listing used only when doInBackground gets a null manager; it must be set with
	 * setLocalEntries before execute.
	 */
	private List<FileEntry> _entries = null;
	
	/**
	 * Maps each entry to its list index, and to -1 once the entry has been taken up. Entries that
	 * are equal as map keys share one slot, so only the first of them is processed.
	 */
	private HashMap<FileEntry, Integer> _itemsToProcess;
	
	/**
	 * Index requested by fastForward, or -1 when there is none; it is read and cleared under the
	 * same lock it is written with.
	 */
	private int _seekPos = -1;
	/**
	 * First index of each pass; isDone resets it to 0 before another pass.
	 */
	private int _startPos = 0;
	
	/**
	 * When true, files without a type-specific thumbnail fall back to the icon of an app that can
	 * view them.
	 */
	private boolean _useAppImages = false;
	
	public DeviceThumbnailTask(IThumbnailHandler handler, boolean useAppImages)
	{
		
		if (handler == null)
		{
			throw new IllegalArgumentException("handler");
		}
		
		_handler = handler;
		
		_useAppImages = useAppImages;
		
	}
	
	/**
	 * Must be called before execute when the task will run without a hardware manager; the list is
	 * used as given, and its order sets the indexes fastForward works with.
	 */
	public void setLocalEntries(List<FileEntry> entries)
	{		
		_entries = entries;
	}
	
	/**
	 * Runs on the UI thread after doInBackground returns, telling the handler in this order that
	 * cancellation handling and the whole task are complete.
	 */
	@Override
	protected void onPostExecute(Boolean result)
	{
		_handler.thumbnailTaskCancelComplete();
		
		_handler.thumbnailTaskCompleted();
	}
	
	/**
	 * Loads the entry list, then runs passes until processEntries fails or isDone finds no
	 * unmarked entry. It always returns true, and an exception while listing only ends the work
	 * early.
	 */
	@Override
	protected Boolean doInBackground(IHardwareManager... params) {

		// Only the first argument is used, and a null manager selects the local listing.
		IHardwareManager mgr = params[0];
		
		List<FileEntry> entries = null;
		
		Log.d("Wearable", "DeviceThumbnailTask::doInBackground() - Loading thumbnails");
		
		try
		{
			if (mgr != null)			
			{
				// The remote listing is always for the application's current directory.
				final String path = WearableApplication.getApplication().getCurrentDirectory().getPath();
				
				entries = mgr.getFileEntries(path);
				
			}
			else
			{
				// When we have a listing passed in then entries is provided by the caller.
				entries = _entries;
			}
			
			// A null listing skips all processing, and the handler is still notified below.
			if (entries != null)
			{
				
				_itemsToProcess = new HashMap<FileEntry, Integer>();
				
				// Seeds the map with each entry's index, so every entry starts as not processed.
				for (int i = 0; i < entries.size(); i++)
				{
					_itemsToProcess.put(entries.get(i), i);					
				}				
				
				// Process all the entries.
				do
				{
					Log.e("Wearable", "DeviceThumbnailTask::doInBackground() - Error NOT DONE");
					
					// A false result means the pass was cancelled or failed with an exception, and
					// the task stops without another pass.
					if (!processEntries(mgr, entries) )
					{
						//At this point the task is finished.
						_handler.thumbnailTaskCancelComplete();
						return true;
					}
						
				} while (!isDone());
					
			}
			
		}
		catch (Exception e)
		{
			Log.e("Wearable", "DeviceThumbnailTask::doInBackground() - Error Loading thumbnails: " + e);
		}
		
		_handler.thumbnailTaskCancelComplete();
		return true;
		
	}

	/**
	 * Returns true when every tracked entry is marked -1, or when no map exists. On the first
	 * unmarked entry it rewinds _startPos so the next pass starts from index 0.
	 */
	private boolean isDone()
	{
		
		boolean isDone = true;
		
		if (_itemsToProcess != null)
		{
			// Determine if we are done.
			for (Integer processed :  _itemsToProcess.values())
			{
				if (processed != -1)
				{
					_startPos = 0;
					isDone = false;
					break;
				}
				
			}
		}
		
		return isDone;
		
	}
	
	/**
	 * Makes one pass from _startPos to the end of the list, possibly jumping to an index set by
	 * fastForward. It returns true when the pass completes and false on cancellation,
	 * out-of-memory or any exception.
	 */
	@SuppressLint("NewApi")
	private boolean processEntries(IHardwareManager mgr, List<FileEntry> entries)
	{
		boolean done = false;
		
		try
		{
			// Size suffix appended to every cache key, which matches the 148-pixel width or height
			// the scaling code below targets.
			final String cacheUrlSize = "&H=148&W=148";
			
			final ImageCache cache = com.lorberia.sdk.data.ImageCache.getInstance();
			
			for (int i = _startPos; i < entries.size(); i++)
			{

				
				// Locked with fastForward, so a seek index is used once and then cleared. Entries
				// between the old and new positions stay unmarked and are handled in a later pass.
				synchronized (this)
				{
					if (_seekPos != -1)
					{
						i = _seekPos;					
						_seekPos = -1;
					}
				}
				
				final FileEntry entry = entries.get(i);
							
				if (isCancelled())
				{
					_handler.thumbnailTaskCancelComplete(); 
					return false;
				}
				
				// Entries already marked in this or an earlier pass are skipped.
				if (_itemsToProcess.get(entry) == -1)
				{
					// Check the next entry.
					continue;
				}
				
				// Marking the entry before any work means an entry whose loading fails is not
				// retried on later passes.
				_itemsToProcess.put(entry, -1);
						
				if ( entry.isDirectory() )
				{
					// Nothing to do for now.
					continue;
				} 
				
				Bitmap image = null;
				
				// An existing thumbnail stops the work only for plain files, or for video and
				// audio whose metadata is already cached; otherwise the entry is rebuilt.
				image = entry.getThumbnail();
							
				if (image != null)
				{
					
					if (entry.isSupportedVideo() )
					{
						VideoMetadataTag metaData = null;
						
						metaData = WearableApplication.getApplication().getClientSettings().getVideoMetadataFromCache(entry, true);
						
						if (metaData != null)
						{
							// We found metadata in cache so it's loaded and ready to go from the previous request for metadata.
							// No need to check again.
							
							continue;
						}													
					}
					else if (entry.isSupportedAudio())					
					{
						AudioMetadataTag metaData = null;
						
						metaData = WearableApplication.getApplication().getClientSettings().getAudioMetadataFromCache(entry, true);
						
						if (metaData != null)
						{
							// We found metadata in cache so it's loaded and ready to go from the previous request for metadata.
							// No need to check again.
							
							continue;
						}											
					}
					else
					{
						// Other entries that already have a thumbnail need no further work.
						continue;
					}
					
				}

				// Each branch below fills image from a different source, and any branch may leave
				// it null, in which case nothing is cached or reported.
				if ( entry.isImage() )
				{

	
					// With a manager the image is fetched remotely and this task receives its
					// progress callbacks; without one the thumbnail is built from the local file.
					if ( mgr != null)
					{
						image = mgr.downloadImage(entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate().getTime(), 
								entry.getContentLength(), this, true);
					}
					else
					{
						
						image = thumbnailFromImage(entry);
					}
					
				}
				else if (entry.isSupportedAudio() )
				{
		
					AudioMetadataTag metaData  = null;
					
					if ( mgr != null)
					{
						metaData = mgr.downloadAudioMetadata(entry.getFullUrl(false, true), this, true);
					}
					else
					{
						metaData = audioMetadataFromEntry(entry);
					}
					
					
					// Metadata is cached even when it has no image, so a later pass that finds a
					// thumbnail can skip this entry.
					if (metaData != null)
					{
						WearableApplication.getApplication().getClientSettings().setAudioMetadataIntoCache(entry, metaData);
						
						image = metaData.getImage();
					}

					// The default music image is not applied once the task is cancelled.
					if (image == null
							&& !isCancelled())
					{
						// We failed on the image let's at least cache
						// the default for audio.
						entry.setUsingDefaultMusicImage(true);					
						
						image = _handler.getDefaultMusicImage();
					}
					
				}
				else if (entry.isSupportedVideo() )
				{		
					// With a manager the full URL is handed to the retriever; without one the
					// local path is opened as a file instead.
					String path2Use = "";
					
				
					boolean isPath = false;
										
					if (mgr != null)
					{
						path2Use = entry.getFullUrl(false, true);							
					}
					else
					{
						path2Use = entry.getPath();
						isPath = true;
					}
					
					// A null result, on old platforms, a missing file or a failure, leaves the
					// entry without an image.
					final VideoMetadataTag metaData = getVideoMetadataTag(isPath, path2Use, entry);
					
					if (metaData != null)
					{
						
						WearableApplication.getApplication().getClientSettings().setVideoMetadataIntoCache(entry, metaData);
						
						// The app icon is tried only when metadata exists but yields no picture.
						if (metaData.getImage() != null)
						{
							image = metaData.getImage();
						}
						else if (_useAppImages)
						{
							image = getFileImage(entry);							
						}
						
					}
					
				}
				else if (entry.isAudio() )
				{		
					
					// We encountered an audio file and we need to display
					// an image personalized for audio instead of a generic.
					entry.setUsingDefaultMusicImage(true);
					
				    image = _handler.getDefaultMusicImage();

				}
				else if (entry.isFirmware() )
				{
					// Every firmware entry shares the application's single device image.
					image = WearableApplication.getApplication().getDeviceImage();
				}
				else if (_useAppImages)
				{
					image = getFileImage(entry);
				}
				
				// Cache key example: path /sdcard/a.jpg modified at time 1000 gives
				// /sdcard/a.jpg?q=1000&H=148&W=148. Because the modification time is part of the
				// key, a changed file gets a new entry.
				if (image != null )
				{
					final String cacheUrl = entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
					
					// An image already cached under this key is kept, but the new bitmap is still
					// set on the entry and reported.
					if (!cache.hasImage(cacheUrl + cacheUrlSize))
					{
						// Place the image in the cache.
						cache.setImage(cacheUrl + cacheUrlSize, image);			
					}
					
					// Display the image.
					
					entry.setThumbnail(image);
					_handler.thumbnailLoaded(entry);
					
				}
			}
			
			// Reached only when the loop ends without returning, meaning every index from the
			// start position up to the end was visited.
			done = true;
			
		} 
		catch (OutOfMemoryError e)
		{
			done = false;
			Log.e("Wearable", "DeviceThumbnailTask::processEntries() - Error Loading thumbnails (Memory): " + e);
		}
		catch (Exception e)
		{
			done = false;
			Log.e("Wearable", "DeviceThumbnailTask::processEntries() - Error Loading thumbnails (Non-Memory): " + e);
		}
		
		//At this point the task is finished if done is true.
		return done;		
	}
	
	/**
	 * Decodes embedded picture bytes without density scaling. It returns null when the bytes
	 * cannot be decoded, and a decoding exception is logged and also gives null.
	 */
	private Bitmap processImage(byte[] albumArt)
	{
		Bitmap image = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPurgeable = true;
			
			image =  BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length, options);
			
		}
		catch (Exception e)
		{
			Log.e("Wearable", "DeviceThumbnailTask::processImage() - Error decoding image thumbnail.");
		}
		
		return image;
		
	}
	/**
	 * Reads duration and bitrate from a video URL or local file and builds a tag only when both
	 * are nonzero. The embedded picture or a frame of the video becomes a 148-pixel-wide image,
	 * and any failure gives null.
	 */
	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag(boolean isPath, String path2Use, FileEntry entry)
	{
		
		VideoMetadataTag metaData = null;
		
		// MediaMetadataRetriever is public only from API level 10, so earlier platforms get no
		// metadata.
		if (Build.VERSION.SDK_INT < 10)
		{
			return metaData;
		}
		
		FileInputStream is = null;
		MediaMetadataRetriever retriever = null;
		

		try
		{				
		
			retriever = 
		    new MediaMetadataRetriever();
			
			String bitrate = null;
			String duration = null;

			if (!isPath)
			{
				
				
				// The overload taking a header map is used from API level 14, where it can read
				// from network URLs.
				if (Build.VERSION.SDK_INT >= 14)
				{
					retriever.setDataSource(path2Use, new HashMap<String, String>());
				}
				else
				{
					retriever.setDataSource(path2Use);
				}
			}
			else
			{
				// A missing local file returns null before the retriever is given a source.
				final File file = new File(path2Use);
				
				if (!file.exists())
				{
					return metaData;
					
				}
        		 is = new FileInputStream(file);
        		
        		 retriever.setDataSource(is.getFD());
        		
			}
			long dur = 0;
			long bit = 0;
			
			duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			
			// The bitrate key exists only from API level 14; below that the bitrate is always
			// derived from the file size. A non-numeric value makes parseLong throw, which gives
			// null.
			if (Build.VERSION.SDK_INT >= 14)
			{
				bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				
				if (bitrate != null)
				{
					bit = Long.parseLong(bitrate);					
				}
			}
			
			if (duration != null)
			{
				dur = Long.parseLong(duration);					
			}
			
			if (dur != 0 && bit == 0)
			{				
				// This is used only when the retriever gave no bitrate. Content length in bits is
				// divided by the duration in seconds, with integer truncation. For example,
				// 10,000,000 bytes over 80,000 ms gives 80,000,000,000 / 80,000 = 1,000,000.
				bit = (entry.getContentLength() * 8 * 1000)  / dur;				
			}
			
			// Without both values no tag is built, so the entry gets no metadata and no image from
			// this call.
			if (bit != 0 && dur != 0)
			{
				metaData =  new VideoMetadataTag(entry.getPath(), bit, dur);
				
				Bitmap image = null;
				
				byte [] imageData =  retriever.getEmbeddedPicture();
				
				if (imageData != null)
				{
					image = processImage(imageData);
				}
				
				// The embedded picture is preferred, and a frame is taken only when there is none
				// or it could not be decoded.
				if (image == null)
				{
					// We couldn't use an embedded image so get the frame at time.
					image = retriever.getFrameAtTime();
				}
				
				
				if (is != null)
				{
					is.close();
				}						
				
				if (image != null)
				{
					// Scales to a width of 148 while keeping the aspect ratio: 1920x1080 gives a
					// ratio of 0.5625, so the result is 148x83 with the height truncated.
					if (image.getWidth() != 148)
					{
						final Float w = Float.valueOf(image.getWidth());
						final Float h = Float.valueOf(image.getHeight());
						
						final float ratio = h / w;
						
						// Resize the image and be sure to clean up the old one
						// to preserve memory.
						final Bitmap scaled = Bitmap.createScaledBitmap(image, 148, 
								(int)(148 * ratio),  false);
						
						image.recycle();
						
						image = scaled;
						
					}
					
					metaData.setImage(image);
				}
				
			}						
			else
			{			

				if (is != null)
				{
					is.close();
				}												
			}
			
		}
		catch (Exception e)
		{
			Log.e("Wearable", "DeviceThumbnailTask::getVideoMetadataTag() - Error extracting metadata from " + path2Use);
			Log.e("Wearable", "DeviceThumbnailTask::getVideoMetadataTag() - Exception: " + e);
			metaData = null;
		}
		finally
		{
			// The retriever is released on every path, including the early return for a missing
			// file.
			try
			{
				if (retriever != null)
				{
					retriever.release();
				}
			}
			catch (IOException e)
			{
				Log.e("Wearable", "DeviceThumbnailTask::getVideoMetadataTag() - Error releasing retriever: " + e);
			}
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Log.e("Wearable", "DeviceThumbnailTask::getVideoMetadataTag() - Error closing stream: " + e);
				}
			}
		}
		
		return metaData;
		
		
	}
	
	/**
	 * Returns the icon of the first activity that can view the entry's content type, skipping
	 * matches whose process name contains the text checked below. It returns null when nothing
	 * matches or the lookup fails.
	 */
	private Bitmap getFileImage(FileEntry entry)
	{		
		try
		{
		
			final Intent serviceIntent = new Intent(Intent.ACTION_VIEW);

			// Content types are lowercased so that the MIME type matches intent filters regardless
			// of how the type was written.
			serviceIntent.setType(entry.getContentType().toLowerCase(Locale.US));
			
			
			
			final Context context = (Context)((Application)WearableApplication.getApplication()).getApplicationContext();
			
			final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(serviceIntent, 0); 
			
			for (ResolveInfo info : matches)
			{				
				if (info.activityInfo.processName.contains("chrome") )
				{
					continue;
				}
				
				Drawable icon = info.loadIcon(context.getPackageManager());

				// The loop returns on the first match it accepts, so the order returned by the
				// package manager decides the icon.
				return drawableToBitmap(icon);
				
			}
			
		}
		catch (Exception e)
		{
			Log.e("Wearable", "DeviceThumbnailTask::getFileImage() - Error getting file image for: "
					+ entry.getFullUrl(false, true) + " --> " + e);
		}		
	
		return null;
				
	}
	
	/**
	 * Returns null for a null drawable. For a BitmapDrawable it returns the drawable's own bitmap
	 * instead of drawing a new one.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		
		Bitmap bitmap = null;

		if (drawable == null)
		{
			return bitmap;
		}
		
		if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        return bitmapDrawable.getBitmap();
	    }

	    // The drawable must report a positive intrinsic width and height, because createBitmap
	    // rejects sizes of zero or less.
	    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	/**
	 * Progress reports from manager downloads are not used.
	 */
	@Override
	public void updateProgress(long count) {
		
	}

	/**
	 * Disk-full reports from manager downloads are not used.
	 */
	@Override
	public void diskFull() {
		
	}
	
	/**
	 * Called from another thread, usually with the first visible list position, so the entries
	 * that are on screen load next. The index must be within the current list.
	 */
	public void fastForward(int firstVisibleItem)
	{
		synchronized (this)
		{
			_seekPos = firstVisibleItem;
		}
	}
	
	/**
	 * Builds a thumbnail from a local image file. It prefers a thumbnail embedded in the header;
	 * otherwise it reads the whole file, decodes it under a pixel limit, scales it to a height of
	 * 148 and rotates it by the header's orientation. It returns null on cancellation or failure.
	 */
	private Bitmap thumbnailFromImage(FileEntry entry)
	{
		final int IMAGE_MAX_SIZE; 		
		Bitmap bmp = null;
		
		// Lower limit on SDK 7 and below to reduce decode memory.
		if (Build.VERSION.SDK_INT <=  7)
		{
			// Set to maximum of 0.8 Mpixel on devices at SDK 7 and below.
			IMAGE_MAX_SIZE = 800000; 
		}
		else
		{
			IMAGE_MAX_SIZE = 1200000; 
		}
		
			
		 if (isCancelled())
		 {
			 return bmp;
		 }
		
		try
		{							
			
			int length = 0;
			int contentLength = -1;
			boolean skipExif = false;
			
			
			// Reads the file in 32 KB chunks. Because contentLength starts at -1, the header parse
			// is tried after the first chunk.
			byte[] data = new byte[32 * 1024];
		
			JpegUtils image = null;
			
			ByteArrayOutputStream stream = null;
			
			stream = new ByteArrayOutputStream();
			
			InputStream is = null;
			
			try
			{
				is = new FileInputStream(new File(entry.getPath()));
				
				while ((length = is.read(data)) != -1)
				{

					stream.write(data, 0, length);

					// No need to do this processing if we already found it!

					if ((stream.size() > contentLength) && 
							(image == null) &&
								!skipExif)
					{								                	
						if (isCancelled())
						{
							return null;
						}
						
						// We need to get image header details.
						// See if we can find the header using header size.

						image = new JpegUtils(stream.toByteArray());
						
						// A valid header ends the header search. If it carries a thumbnail, that
						// thumbnail is scaled to a height of 148 and returned without reading the
						// rest of the file.
						if (image.isValid())
						{           
							skipExif = true;
							
							bmp = image.getThumbnail();
							
							if (bmp != null)
							{
								if (bmp.getWidth() != 148)
								{
									// Resize the image.		                		
									final Float w = Float.valueOf(bmp.getWidth());
									final Float h = Float.valueOf(bmp.getHeight());
									
									// Keeps the aspect ratio at a fixed height: 160x120 gives a
									// ratio of 1.333, which becomes 197x148.
									final Float ratio = w / h;
									
									// Resize the image and be sure to clean up the old one
									// to preserve memory.
									final Bitmap scaled = Bitmap.createScaledBitmap(bmp, (int)(148 * ratio), 
											148,  false);
									
									bmp.recycle();
									bmp = scaled;
									
								}

								// We got our thumbnail!
								return bmp;			                	
							}
						}
						else if (image.getHeaderSize() != -1)
						{
							// Read more data until the whole header is available.
							contentLength = image.getHeaderSize();
							image = null;
						}
						else
						{
							// No header to wait for, stop looking for one.
							skipExif = true;
						}
						
					}
					
					if (isCancelled())
					{
						return null;
					}
					
				}
			}
			catch (Exception e)
			{
				Log.e("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Error reading from stream --> " + e);
			}
			finally
			{
				// Wrap up the input stream.
				if (is != null)
				{
					is.close();					
				}
			}
				
			// Holds the whole file here; the name is kept as is.
			byte [] imageMetaData = stream.toByteArray();
			
			int orient = 0;

			// The parsed header supplies the orientation when there is one; otherwise the full
			// data is parsed for it.
			if (image != null)
			{
				orient = image.getOrientation();
			}            				
			else
			{            		
				orient = new JpegUtils(imageMetaData).getOrientation();
			}
			
			final int size = imageMetaData.length;
			
			// Reads only the dimensions, so the size check below allocates no pixels.
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inJustDecodeBounds = true;
			
			BitmapFactory.decodeByteArray(imageMetaData, 0, size, bo);
			
			// Find the smallest power of two sample size that fits the maximum pixel count.
			int scale = 1;
			// Example: 4000x3000 is 12,000,000 pixels. Scale 2 gives 3,000,000, still above
			// 1,200,000, and scale 4 gives 750,000, so 4 is chosen.
			while (true) {
				final double row = (bo.outWidth * bo.outHeight * (1.0 / Math.pow(scale, 2.0)));

				if (row <= IMAGE_MAX_SIZE )
				{
					break;
				}

				scale *= 2;
			}
			
			int orig_width = bo.outWidth;
			int orig_height = bo.outHeight;

			Log.d("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Scale = " + scale + ", orig-width: " + orig_width + ", orig-height: " + orig_height);
			
			// Continuing the example, a decode at 1/4 gives 1000x750. The target height is
			// sqrt(1,200,000 / 1.333) ≈ 948 and the width ≈ 1264, and the height-148 step below
			// then turns that into 197x148.
			if (scale > 1)
			{                	
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				o2.inPurgeable = true;
				
				Bitmap scaled = null;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageMetaData, 0, size, o2);
				
				if ( bitmap == null)
				{
					return null;
				}
				
				int bitmapWidth =  bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				double targetArea = IMAGE_MAX_SIZE;
				double targetX = 0;		                	                	                
				double targetY = 0;		                
				double dvX = (double)bitmapWidth;
				double dvY = (double)bitmapHeight;		                
				double r1 = (double)dvX / (double)dvY;		                
				double root2 = (double)targetArea / (double)r1;
				
				root2 = (double)Math.sqrt(root2);
				targetY = (double)root2;		                
				targetX =   (targetY / (double)bitmapHeight)  * (double)bitmapWidth;
				
				scaled = Bitmap.createScaledBitmap(bitmap, (int)targetX, (int)targetY, true);
				
				bitmap.recycle();
				
				bmp = scaled;	                	                	                
				
			}
			else
			{
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inPurgeable = true;
				bmp= BitmapFactory.decodeByteArray(imageMetaData, 0, size, o2);
			}
	
			// Every decoded bitmap ends at a height of 148 with its aspect ratio kept, and the
			// larger bitmap is recycled.
			if (bmp != null)
			{
				final Float w = Float.valueOf(bmp.getWidth());
				final Float h = Float.valueOf(bmp.getHeight());
				
				// Resize the image and be sure to clean up the old one
				// to preserve memory.
				
				final Bitmap scaledDown = Bitmap.createScaledBitmap(bmp, (int)(148 * (w / h)), 
						148,  false);
				
				bmp.recycle();
				
				bmp = scaledDown;
			}
			
			if (bmp != null)
			{
				Log.d("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Bitmap size - width: " + bmp.getWidth() + ", height: " + bmp.getHeight());
				
				// Orientation values above 1 are applied directly as rotation degrees.
				if (orient > 1)
				{
					Log.d("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Image orientation is " + orient);
					
					Matrix matrix = new Matrix();
					matrix.postRotate(orient);
					
					// When the rotation leaves the matrix as identity, the scaled bitmap is
					// returned unrotated.
					if (matrix.isIdentity())
					{
						return bmp;
					}
					
					// Rotate the image and release the unrotated one.
					Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
					bmp.recycle();
					
					bmp = rotated;
				}
				
				System.gc();
				return bmp;
			}
			
			return null;
	
		} catch (OutOfMemoryError e) {
			Log.e("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (Out of Memory): " + e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (IO Exception): " + e.getMessage());
			return null;
		} catch (Exception e) {
			Log.e("Wearable", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (General Exception): " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a local audio file until an MP3 or AAC parser accepts the buffered data, then returns
	 * a tag with its text fields and album art. The art is scaled to at most 148 wide and paired
	 * with a text color taken from its primary color. It returns null on cancellation, on failure,
	 * or when no parser accepts the file.
	 */
	public AudioMetadataTag  audioMetadataFromEntry(FileEntry entry) {
		
		
		AudioMetadataTag albumArtTag = null;
		
		try
		{						
			int length = 0;
			int contentLength = -1;
			boolean skipMetadata = false;
			
			
			// Buffers the file in 32 KB chunks, and the first parse is tried after the first chunk
			// because contentLength starts at -1.
			byte[] data = new byte[32 * 1024];
		
			
			File file = new File(entry.getPath());
			
			InputStream  is = new FileInputStream(file);
				
			UtilsBase audioParser = null;
														
			try
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				while ((length = is.read(data)) != -1)
				{
					

					stream.write(data, 0, length);

 
					// The parse is attempted again only once the buffer holds more bytes than the
					// header size the parser last reported.
					if ((stream.size() > contentLength) && 
							(audioParser == null) &&
								!skipMetadata)
					{
						if (isCancelled())
						{
							return null;
						}
					
						// No need to do this processing if we already found it!		
						byte [] buffer = stream.toByteArray();
						
						// A null parser means neither format matched, and the else branch below
						// then stops all further parsing for this file.
						audioParser = getCorrectAudioParser(buffer);
						
						if (audioParser != null && audioParser.isValid())
						{
							AudioMetadataTag tag = new AudioMetadataTag(entry.getPath(), audioParser.getTitle(), audioParser.getArtist(),
									audioParser.getAlbum(), audioParser.getYear(), -1);
							
							Bitmap bmp = audioParser.getThumbnail();
											                			

							if (bmp != null)
							{
								// Unlike the video and image paths, art is only scaled down:
								// 300x300 becomes 148x148, while a 100-pixel-wide image is kept as
								// is.
								if (bmp.getWidth() > 148)
								{		                		
									final Float w = Float.valueOf(bmp.getWidth());
									final Float h = Float.valueOf(bmp.getHeight());
									
									// resize
									final Bitmap scaled = Bitmap.createScaledBitmap(bmp, 148, 
											(int)(148 * (h / w)), false);
									
									bmp.recycle();
									
									bmp = scaled;                
								}

								tag.setImage(bmp);
								
								// The text color comes from the scaled art, so it matches what is
								// displayed.
								PeakColorUtils colorUtils = new PeakColorUtils(bmp, true);
								
								colorUtils.analyze();
								tag.setTextColor(colorUtils.getPrimaryColor());			            					
								
							}
							
							return tag;
						}
						
						// A parser that is not valid yet but knows its header size makes the loop
						// read until that many bytes are buffered.
						if (audioParser != null && audioParser.getHeaderSize() != -1)
						{
							// Read more data until the whole header is available.
							contentLength = audioParser.getHeaderSize();
							audioParser = null;
						}
						else
						{
							// No header to wait for, stop looking for metadata.
							skipMetadata = true;
						}
					
					}
					
					if (isCancelled())
					{
						return null;
					}
					
				}

			}
			finally
			{
				
				// Wrap up the input stream.
				if (is != null)
				{
					is.close();					
				}
				
			}
			
		
		} catch (OutOfMemoryError e) {
			Log.e("Wearable", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (Out of Memory): " + e.getMessage());
			albumArtTag = null;
		} catch (IOException e) {
			Log.e("Wearable", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (IO Exception): " + e.getMessage());
			return null;
		} catch (Exception e) {
			Log.e("Wearable", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (General Exception): " + e.getMessage());
				return null;
		} 
		
		// Reaching this line means the whole file was read without a valid tag, or memory ran out,
		// so it returns null.
		return albumArtTag;

	}
	
	
	/**
	 * Checks MP3 first, then AAC, and returns null when the buffer matches neither format.
	 */
	private UtilsBase getCorrectAudioParser(byte[] buffer)
	{
		UtilsBase base = null;
		
		if (Mp3Utils.isValidMP3(buffer))
			{				
				base = new Mp3Utils(buffer);											
			}
		else if (AACUtils.isValidAAC(buffer))
		{				
			base = new AACUtils(buffer);											
		}

		return base;

	}

}
