/*
 * Loads a full-size image for one file entry and reports it through the handler. If the entry has
 * a last-modified date, the image cache is checked first. Otherwise the image is decoded from
 * local storage when the manager argument is null, or downloaded from the device with this task as
 * the progress listener. The result is cached, and onPostExecute routes it to success when
 * non-null, failure otherwise. Progress values continue past the byte count to mark processing
 * stages: 1.1, 1.2, 1.3 and 1.4 times the bytes read locally, then 1.5 times the content length at
 * the end.
 */
package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.images.JpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadImageTask extends AsyncTask<IHardwareManager, Void, Bitmap> implements IProgressUpdate {
	IDownloadImageTaskHandler _handler = null;
	FileEntry _entry = null;
	/**
	 * Last value passed to updateProgress, returned by getProgress.
	 */
	long _progress = 0;

	public DownloadImageTask(IDownloadImageTaskHandler handler, FileEntry entry) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}

		if (entry == null) {
			throw new IllegalArgumentException("entry");
		}

		_handler = handler;
		_entry = entry;
	}

	public FileEntry getEntry() {
		return _entry;
	}

	public long getProgress() {
		return _progress;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			fireSuccess(result);
		} else {
			fireFail();
		}
	}

	synchronized private void fireSuccess(Bitmap image) {
		if (_handler != null) {
			_handler.downloadImageSuccess(image, _entry);
		}
	}

	synchronized private void fireFail() {
		if (_handler != null) {
			_handler.downloadImageFailed();
		}
	}

	@Override
	protected Bitmap doInBackground(IHardwareManager... params) {
		ImageCache cache = null;
		// With no last-modified date, url stays empty and cache stays null, which disables both
		// the cache lookup and the cache store.
		String url = "";
		if (_entry.getLastModifiedDate() != null) {
			cache = ImageCache.getInstance();
			url = _entry.getPath();
			url += "?q=" + _entry.getLastModifiedDate().getTime();	// Timestamp added for cache consistency
			if (cache.hasImage(url)) {
				// We found the image in the image cache
				Bitmap image = cache.getImage(url);
				return image;	
			}
		}
		
		// A null first argument selects local file decoding instead of a device download.
		IHardwareManager mgr = params[0];
		
		Bitmap image = null;
		if (mgr == null) {
			image = getLocalImage(_entry);
		} else {
			// With no last-modified date, 0 is passed as the timestamp.
			image = mgr.downloadImage(_entry.getFullUrl(false, true), _entry.getPath(), _entry.getLastModifiedDate() != null ? _entry.getLastModifiedDate().getTime() : 0, _entry.getContentLength(), this, false);	
		}

		// Add this to cache
		if (cache != null && image != null) {
			cache.setImage(url, image);	
		}

		// Runs after both loading paths, even when image is null; a 1,000,000-byte entry ends at
		// 1,500,000. A cache hit returns earlier and skips it.
		updateProgress((long)(_entry.getContentLength() * 1.5));
		
		return image;
	}

	@Override
	public void updateProgress(long value) {
		// Called from doInBackground and getLocalImage, so downloadImageUpdate runs on the
		// background thread.
		_progress = value;
		if (_handler != null) {
			_handler.downloadImageUpdate(value);
		}
	}

	@Override
	public void diskFull() {
		// No need to do anything right now.
	}

	private Bitmap getLocalImage(FileEntry entry) {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		Bitmap bitmap = null;
		// Pixel budget for the decoded bitmap: 800,000 on API level 7 or lower, 1,200,000
		// otherwise.
		final int IMAGE_MAX_SIZE;
		if (android.os.Build.VERSION.SDK_INT <= 7) {
			IMAGE_MAX_SIZE = 800000;
		} else {
			IMAGE_MAX_SIZE = 1200000;
		}

		long total = 0;
		// 32 KB read buffer; the whole file is gathered in memory before decoding.
		byte[] data = new byte[32768];
		try {
			int count;

			// Read the file from local storage
			baos = new ByteArrayOutputStream();

			// Read errors are logged and the load returns null.
			try {
				is = new FileInputStream(new File(entry.getPath()));
				if (is != null) {
					while((count = is.read(data)) != -1) {
						baos.write(data, 0, count);
						total += count;
						updateProgress(total);
					}
				}
			} catch (Exception ex) {
				Log.e("Wearable", "PicturesActivity::getLocalImage() - Error reading from stream --> " + ex);
				// Returning here still runs the finally block, which closes the stream.
				return null;
			} finally {
				if (is != null) {
					is.close();
				}
			}

			byte[] jpegData = baos.toByteArray();
			int jpegLen = jpegData.length;
			
			// Create a temporary JpegUtils instance so we can get the orientation data.
			JpegUtils jpegUtils = new JpegUtils(jpegData);
			int imageOrientation = jpegUtils.getOrientation();

			updateProgress((long)(total * 1.1));

			// Get original size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpegData, 0, jpegLen, options);

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Doubles the scale until pixels divided by scale squared fit the budget; for example,
			// 4000x3000 = 12,000,000 gives 3,000,000 at scale 2 and 750,000 at scale 4 under a
			// 1,200,000 budget, so the scale is 4.
			while ((options.outWidth * options.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
				scale *= 2;
			}
			Log.d("Wearable", "PicturesActivity::getLocalImage() - Scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

			updateProgress((long)(total * 1.2));

			if (scale > 1) {
				options = new BitmapFactory.Options();
				// inSampleSize makes the decoder subsample by the power-of-two scale.
				options.inSampleSize = scale;
				options.inPurgeable = true;
				Bitmap imageTmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegLen, options);
				if(imageTmp == null) {
					return null;
				}
				
				// Resize the bitmap
				double x, y = 0;
				double height = imageTmp.getHeight();
				double width = imageTmp.getWidth();
				double aspectRatio = width / height;
				// Rescales so the area is about IMAGE_MAX_SIZE with the aspect kept; a 1000x750
				// subsample gives y = sqrt(1,200,000 / 1.333) ≈ 948.7 and x ≈ 1264.9, so 1264x948,
				// which can enlarge the subsample.
				y = Math.sqrt(IMAGE_MAX_SIZE / aspectRatio);
				x = (y / height) * width;
				
				bitmap = Bitmap.createScaledBitmap(imageTmp, (int)x, (int)y, true);
				// The subsampled bitmap is recycled once the scaled copy exists.
				imageTmp.recycle();
			} else {
				options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// Images already within budget are decoded at full size with no resize.
				bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegLen, options);
			}
			updateProgress((long)(total * 1.3));

			// Rotate the bitmap based on the orientation.
			if (bitmap!= null){
				Log.d("Wearable", "PicturesActivity::getLocalImage() - Bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

				// The orientation value is passed straight to postRotate as degrees.
				if (imageOrientation > 1) {
					Log.d("Wearable", "PicturesActivity::getLocalImage() - Image orientation is " + imageOrientation);
	
					// Rotate the bitmap
					Matrix matrix = new Matrix();
					matrix.postRotate(imageOrientation);
	
					// An identity matrix returns the unrotated bitmap early, skipping the 1.4
					// progress step and the gc call.
					if (matrix.isIdentity()) {
						return bitmap;
					}
	
					Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					// The unrotated bitmap is recycled after the rotated copy is made.
					bitmap.recycle();
					bitmap = rotatedBmp;
				}
				updateProgress((long)(total * 1.4));

				System.gc();
			}
		} catch(OutOfMemoryError e) {
			Log.e("Wearable", "PicturesActivity::getLocalImage() - Error downloading image (Out of Memory): " + e.getMessage());
			// Any error yields null, which onPostExecute reports as failure.
			bitmap = null;
		} catch(IOException e) {
			Log.e("Wearable", "PicturesActivity::getLocalImage() - Error downloading image (IO Exception): " + e.getMessage());
			bitmap = null;
		} catch(Exception e) {
			Log.e("Wearable", "PicturesActivity::getLocalImage() - Error downloading image (General Exception): " + e.getMessage());
			bitmap = null;
		}
		
		return bitmap;
	}
}
