package com.lorberia.sdk.tasks;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.data.images.PeakColorUtils;
import com.lorberia.sdk.impl.WearableApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asynchronous task to download audio metadata information (album name, 
 * album art, artist, title, etc.) in the background.
 */
public class AudioMetadataTask extends AsyncTask<IHardwareManager, Void, Boolean> implements IProgressUpdate
{
	/**
	 * _tag stays null until doInBackground fills it. Both callbacks receive it, so the failure
	 * callback may get null.
	 */
	IAudioMetadataTaskHandler _handler = null;
	FileEntry _entry = null;
	AudioMetadataTag _tag = null;
	
	/**
	 * Constructor
	 * @param handler Reference to the event handler that will be notified
	 * when the task completes either successfully or unsuccessfully
	 * @param entry FileEntry for the song to download metadata info
	 */
	public AudioMetadataTask(IAudioMetadataTaskHandler handler, FileEntry entry)
	{
		// Verify the parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		if (entry == null) throw new IllegalArgumentException("entry");
		
		// Save values
		_handler = handler;
		_entry = entry;
	}
	
	/**
	 * When the async task completes, this will be invoked on the UI thread.
	 * This will call into the success/failure method of the handler that was supplied
	 * to this task (so the client is notified).
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}
	
	/**
	 * Called on UI thread to fire success to the handler
	 */
	private synchronized void fireSuccess()
	{
		if (_handler != null)
		{
			_handler.audioMetadataSuccessful(_tag);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.audioMetadataFailed(_tag);
		}
	}
	
	/**
	 * Called on background thread to do the actual work (downloading metadata) in the background
	 */
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Extract the only parameter
		IHardwareManager mgr = params[0];
		
		// Get the metadata
		if (_entry.isSupportedAudio())
		{
			// An already set tag skips the fetch but is still validated and cached below.
			if (_tag == null)
			{
				// A null manager means the entry is read from the local file system rather than
				// through the manager.
				if (mgr != null)
				{
					_tag = mgr.downloadAudioMetadata(_entry.getFullUrl(false, true), this, false);
					
					// The stored path differs from the download URL only in the second getFullUrl
					// flag.
					if (_tag != null) _tag.setFilePath(_entry.getFullUrl(false, false));
				}
				else
				{
					// Get the width of the device
					WindowManager wm = (WindowManager)((Application)WearableApplication.getApplication()).getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					// Album art wider than this display width is scaled down to it.
					int dWidth = display.getWidth();					
					
					// Get the metadata from local files
					_tag = downloadLocalAudioMetadata(_entry, dWidth);
				}				
			}
		}
		
		// If the tag is valid, save it to the cache as it wasn't from there.
		boolean result = false;
		// Non-audio entries, null tags and invalid tags all end in failure and are never cached.
		if (_tag != null && _tag.isValid())
		{
			WearableApplication.getApplication().getClientSettings().setAudioMetadataIntoCache(_entry, _tag);
			result = true;
			Log.d("Wearable", "AudioMetadataTask::doInBackground() - Valid metadata returned.");
		}
		else
		{
			Log.d("Wearable", "AudioMetadataTask::doInBackground() - Bad metadata returned.");
		}

		// Done
		return result;
	}
	
	/**
	 * Interface method required for callbacks from hardware manager
	 */
	@Override
	public void updateProgress(long bytesTransfered)
	{
		// Progress is ignored, since only the metadata result matters.
		return;
	}
	
	@Override
	public void diskFull()
	{
		return;
	}
	
	/**
	 * This will download relevant metadata from a local file
	 * @param entry File entry for the file to use
	 * @param width Target width of the image (used to resize the image into)
	 * @return The AudioMetadataTag for the song (or null if there was a failure)
	 */
	public AudioMetadataTag downloadLocalAudioMetadata(FileEntry entry, int width)
	{
		// Reads the file in 32 KB chunks and reparses the whole accumulated buffer until a parser
		// reports valid data. Returns null on cancellation, on error, or when the file ends
		// without valid metadata.
		AudioMetadataTag returnValue = null;
		
		// Open a stream to the file
		try
		{
			// Create the input stream
			InputStream in = new FileInputStream(new File(entry.getPath()));
			byte[] data = new byte[32768];
	
			try
			{
				// Download the file in chunks until we get all the data
				int count = -1;
				// Starting at -1 means the first chunk always triggers a parse attempt.
				int size = -1;
				UtilsBase metaDataUtils = null;
				// Once set, parsing stops, the rest of the file is read into memory and null is
				// returned.
				boolean fullFileNeeded = false;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// After a parser reports a header size, parsing waits until the buffer exceeds it.
				// For example, with full 32768-byte reads, a header size of 100000 is next tried
				// at 131072 bytes.
				while ((count = in.read(data)) != -1)
				{
					// Append some data
					buffer.write(data, 0, count);
					
					// See if we know the size yet or not
					if (buffer.size() > size && metaDataUtils == null && !fullFileNeeded)
					{
						// Try to parse the metadata from the partial buffer
						if (isCancelled()) return null;
						// The full buffer is copied and parsed again each time, not just the new
						// chunk.
						metaDataUtils = getCorrectAudioParser(buffer.toByteArray());
							
						// Verify the resulting utils
						if (metaDataUtils != null && metaDataUtils.isValid())
						{
							// We have some data, so create a tag
							returnValue = new AudioMetadataTag(_entry.getPath(), metaDataUtils.getTitle(), metaDataUtils.getArtist(), metaDataUtils.getAlbum(), metaDataUtils.getYear(), -1);
							
							// Get the thumbnail image from the metadata
							Bitmap image = metaDataUtils.getThumbnail();
							if (image != null)
							{
								// Check the size itself
								if (image.getWidth() > width)
								{
									// Downsize, but keep aspect ratio intact
									Float fWidth = (float)image.getWidth();
									Float fHeight = (float)image.getHeight();
									Float ratio = fWidth / fHeight;
									int nWidth = width;
									// Height keeps the aspect ratio. For example, a 1000x500 image
									// with width 320 gives ratio 2.0 and a 320x160 result.
									int nHeight = (int)(nWidth / ratio);
									
									Bitmap newImage = Bitmap.createScaledBitmap(image, nWidth, nHeight, false);
									// The original bitmap is recycled right after scaling, so only
									// newImage may be used from here on.
									image.recycle();
									image = newImage;									
								}
								
								// Add the image to our tag
								returnValue.setImage(image);
								
								// Find the most common color from the image
								PeakColorUtils colorUtils = new PeakColorUtils(image, true);
								// The text color is taken from the final, possibly scaled, image.
								colorUtils.analyze();
								returnValue.setTextColor(colorUtils.getPrimaryColor());
							}
							
							// Break out of the download operation
							break;
						}
						else if (metaDataUtils != null && metaDataUtils.getHeaderSize() != -1)
						{
							// Found the header size, increase the number we buffer up to that size
							size = metaDataUtils.getHeaderSize();
							// Cleared so the next, larger buffer gets a fresh parser.
							metaDataUtils = null;
						}
						else
						{
							// Could not find a header and nothing else is working. Get the rest of the file.
							fullFileNeeded = true;
						}
					}
					
					// Are we done? (cancelled)
					if (isCancelled())
					{
						break;
					}
				}
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// The whole file may end up buffered, so running out of memory is caught and treated
			// as a failure.
			Log.e("Wearable", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (Out of Memory): " + e.getMessage());
			returnValue = null;
		}
		catch (IOException e)
		{
			Log.e("Wearable", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (IO Exception): " + e.getMessage());
			returnValue = null;
		}
		catch (Exception e)
		{
			Log.e("Wearable", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (General Exception): " + e.getMessage());
			returnValue = null;
		}
		
		// Done
		return (returnValue);
	}

	
	
	/**
	 * Helper to return the correct audio parser. If the correct parser cannot be found,
	 * null will be returned.
	 * 
	 * @param byteArray The audio byte array
	 * @return Utils class
	 */
	private UtilsBase getCorrectAudioParser(byte[] byteArray)
	{
		// Check MP3 first
		if (Mp3Utils.isValidMP3(byteArray))
		{
			// MP3 is tested first, so data passing both checks is parsed as MP3.
			return (new Mp3Utils(byteArray));
		}
		// Check AAC
		else if (AACUtils.isValidAAC(byteArray))
		{
			return (new AACUtils(byteArray));
		}
		
		// Not found
		return null;
	}

}
