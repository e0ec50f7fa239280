package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.FileEntry;

/** Callback methods for requesting thumbnails */
public interface IThumbnailHandler
{
	/** Get an optimized default music file image
	 * @return A bitmap containing the default music image
	 */
	public Bitmap getDefaultMusicImage();
	
	
	/** Thumbnail was loaded and is ready to view
	 * @param entry The FileEntry reference that was loaded
	 */
	public void thumbnailLoaded(FileEntry entry);
	
	
	/** Thumbnail loading has completed */
	public void thumbnailTaskCompleted();

	
	/** Thumbnail load cancellation has completed */
	public void thumbnailTaskCancelComplete();
}
