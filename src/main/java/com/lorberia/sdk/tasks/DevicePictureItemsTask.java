/*
 * Fills in thumbnails for the handler's picture items in two passes, checking for cancellation
 * before each item. The first pass reports items that already have an image. It then looks up the
 * rest in ImageCache under the path plus "?q=" plus the last-modified millis. Each hit is scaled
 * to 148 px high and stored under that key plus a size suffix. The second pass downloads the
 * remaining items through the hardware manager, wrapping each in beginLoading/endLoading and
 * reporting it to the handler before and after. It returns false only when cancelled.
 */
package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.PictureItem;

import java.util.ArrayList;
import java.util.List;

public class DevicePictureItemsTask extends AsyncTask<IHardwareManager, Void, Boolean> {
	private IDevicePictureItemTaskHandler _handler = null;
	
	public DevicePictureItemsTask(IDevicePictureItemTaskHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}

		_handler = handler;
	}
	
	@Override
	protected Boolean doInBackground(IHardwareManager... params) {
		// Suffix appended to the timestamped cache key to name the thumbnail entry; both passes
		// store under key plus this suffix.
		String cacheUrlSize = "&H=148&W=148";
		ImageCache cache = ImageCache.getInstance();
		IHardwareManager mgr = params[0];
		
		Log.d("Wearable", "DevicePictureItemsTask::doInBackground() - Loading Wearable Device thumbnails");
		// Works on a copy, so the removeAll below does not change the handler's own list.
		List<PictureItem> items = new ArrayList<PictureItem>(_handler.getPictureItems());
		List<PictureItem> done = new ArrayList<PictureItem>();
		
		// First try to pull thumbnails from the cache
		int count = items.size();
		int i;
		for (i = 0; i < count; i++) {
			if (this.isCancelled()) {
				return false;
			}
			PictureItem item = items.get(i);
			
			// Do we already have an image?
			if (item.getImage() != null) {
				_handler.updatePictureItem(item);
				done.add(item);
				continue;
			}
			
			FileEntry entry = item.getEntry();
			String cacheUrl = entry.getPath();
			cacheUrl += "?q=" + entry.getLastModifiedDate().getTime();	// Timestamp added for cache consistency
			if (cache.hasImage(cacheUrl)) {
				// An OutOfMemoryError while reading or scaling is swallowed, leaving the item out
				// of done so the download pass retries it.
				try {
					Bitmap largeImage = cache.getImage(cacheUrl);
					Float width = (float)largeImage.getWidth();
					Float height = (float)largeImage.getHeight();
					
					// Height is fixed at 148 and width keeps the aspect ratio; for example, a
					// 4000x3000 image gives (int)(148 * 1.333) = 197 by 148.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(largeImage, (int)(148.0F * Float.valueOf(width / height)),  148, false);
					if (scaledBitmap != null) {
						cache.setImage(cacheUrl + cacheUrlSize, scaledBitmap);
						_handler.updatePictureItem(item);
						done.add(item);
					}
				} catch(OutOfMemoryError e) {
				}
			}
		}		
		// Leaves only items that had no image and no usable cache hit; if none remain, the
		// download pass is skipped.
		items.removeAll(done);
		count = items.size();
		if (count == 0) {
			return true;
		}
		
		// Now try to download thumbnails for those not in the cache
		for (i = 0; i < count; i++) {
			if (this.isCancelled()) {
				return false;
			}
			PictureItem item = items.get(i);
			item.beginLoading();
			_handler.updatePictureItem(item);
			
			FileEntry entry = item.getEntry();
			// No progress listener is passed, so per-item byte progress is not reported.
			Bitmap image = mgr.downloadImage(entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate().getTime(), entry.getContentLength(), null, true);

			// Add this to cache
			if (image != null) {
				// The key is rebuilt exactly as in the first pass so later lookups of key plus
				// suffix find this image.
				String cacheUrl = entry.getPath();
				cacheUrl += "?q=" + entry.getLastModifiedDate().getTime();	// Timestamp added for cache consistency
				cache.setImage(cacheUrl + cacheUrlSize, image);
			}
			
			// endLoading and the second update run even when the download returned null.
			item.endLoading();
			_handler.updatePictureItem(item);
		}
		
		return true;
	}	
}
