/*
 * Host contract used by GalleryGridAdapter: it supplies the Context, sizes cells from display
 * width and column count, and receives taps on galleries or images.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.view.WindowManager;

import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.GalleryItem;

public interface IGalleryGridAdapterHandler {
	
	Context getActivityContext();
	
	WindowManager getWindowManager();

	int getNumColumnsForDevice();

	void doNavigation(GalleryItem entry);
	
	void doNavigation(GalleryImageItem entry);
	
}
