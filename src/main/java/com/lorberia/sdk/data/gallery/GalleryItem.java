/*
 * Groups the media items that share one bucket name under a named gallery, kept in the order they
 * were added. The gallery's own selection flag is separate from its items' flags: select and
 * deselect change only the gallery, while selectAll, deselectAll and the counting methods walk the
 * items. getItems returns the live list, so callers' changes affect the gallery.
 */
package com.lorberia.sdk.data.gallery;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class GalleryItem
{
    private String _name;
    private boolean _selected = false;
    private ArrayList<GalleryImageItem> _items = new ArrayList<GalleryImageItem>();

    public GalleryItem(String name)
    {
        _name = name;
    }

    /**
     * Null is rejected so the loops below can call methods on every element without checks.
     */
    public void addItemToGallery(GalleryImageItem item)
    {
        if (item==null)
            throw new IllegalArgumentException("item");
        _items.add(item);
    }

    /**
     * Builds a new list holding the selected items in insertion order; an empty gallery gives an
     * empty list.
     */
    public ArrayList<GalleryImageItem> selectedItems()
    {
        ArrayList<GalleryImageItem> results = new ArrayList<GalleryImageItem>();
        for (GalleryImageItem item : _items)
        {
            if (item.isSelected())
                results.add(item);
        }
        return results;
    }
    
    public ArrayList<GalleryImageItem> getItems()
    {
    	return _items;
    }
    
    /**
     * Returns the first item whose path equals the given one, or null if none matches.
     */
    public GalleryImageItem findSingleItem(String path)
    {
    	for (GalleryImageItem item : _items)
    	{
    		if (item.getPath().equals(path))
    			return item;
    	}
    	
    	return null;
    }

    public int getNumberOfItems()
    {
        return _items.size();
    }

    public String getName()
    {
        return _name;
    }

    public boolean hasImage()
    {
        return (getNumberOfItems() != 0);
    }

    /**
     * Uses the first item added as the cover, and returns null for an empty gallery.
     */
    public Bitmap getThumbnail()
    {
        if (!hasImage())
            return null;
        GalleryImageItem item = _items.get(0);
        return item.getThumbnail();
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void select()
    {
        _selected = true;
    }

    public void deselect()
    {
        _selected = false;
    }
    
    public int numberOfItemsSelected()
    {
        int result = 0;
        for (GalleryImageItem item : _items)
        {
            if (item.isSelected())
                result++;
        }
        return result;
    }
    
    public void selectAll()
    {
        for (GalleryImageItem item : _items)
        {
            item.select();
        }
    }
    
    public void deselectAll()
    {
        for (GalleryImageItem item : _items)
        {
            item.deselect();
        }
    }
}
