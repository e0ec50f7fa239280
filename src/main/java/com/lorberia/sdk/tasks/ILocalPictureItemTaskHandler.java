package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.PictureItem;

import java.util.ArrayList;

/** Task Handler for loading local device picture items */
public interface ILocalPictureItemTaskHandler
{
	/** Completed successfully to load picture items
	 * @param items The list of picture items to update
	 */
	public void pictureItems(ArrayList<PictureItem> items);
}
