package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.gallery.GalleryManager;

/** A callback interface for the gallery task. */
public interface IGalleryTaskHandler
{
	/** Call back with the loaded gallery.
	 * @param galleryManager The gallery manager holding the items.
	 */
	public void gallaryItems(GalleryManager galleryManager);
}
