package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.FileEntry;

/**
 * Callbacks reporting the progress and outcome of an image download.
 */
public interface IDownloadImageTaskHandler
{
	public void downloadImageSuccess(Bitmap image, FileEntry entry);
	
	
	public void downloadImageFailed();

	
	public void downloadImageUpdate(long bytes);
}
