/*
 * DevicePictureItemsTask copies getPictureItems once and calls updatePictureItem from its
 * background thread.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.PictureItem;

import java.util.List;

public interface IDevicePictureItemTaskHandler {
	List<PictureItem> getPictureItems();
	void updatePictureItem(PictureItem item);
}
