/*
 * Shows a grid of square thumbnails in one of two modes. One mode lists the galleries of a
 * GalleryManager; the other lists one GalleryItem's images. Once a non-null item is set, image
 * mode takes precedence in getCount, getItem and getView. Each setter sorts its data and then
 * calls notifyDataSetChanged. Cell width is the display width divided by the handler's column
 * count. A tap calls the matching doNavigation overload and then redraws the cell's selection
 * frame from the item's selected flag.
 */
package com.ValtaLix.AirCruzer.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.GalleryItem;
import com.lorberia.sdk.data.gallery.GalleryManager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GalleryGridAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * Holds one cell's child views; it is stored as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	static class GalleryViewHolder {
		TextView galleryName;
		TextView gallerySize;
		ImageView thumbnail;		
		ImageView movieOverlay;
		RelativeLayout layout;
	}

	protected LayoutInflater _inflater;
	protected IGalleryGridAdapterHandler _context;
	
	protected GalleryManager _galleryManager;
	/**
	 * While non-null, the grid shows this gallery's images instead of the gallery list.
	 */
	protected GalleryItem _galleryItem;
	
	public GalleryGridAdapter(IGalleryGridAdapterHandler context) {
		_inflater = LayoutInflater.from(context.getActivityContext());			
		_context = context;
		
	}
	
	/**
	 * A null manager skips sorting, and with no gallery item set, getCount then returns 0 and the
	 * grid is empty.
	 */
	public void setGalleryData(GalleryManager gallery) {
		_galleryManager = gallery;
		
		if (_galleryManager != null) {
			sort();
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Passing null returns the grid to the gallery list; a non-null item is sorted by path before
	 * the refresh.
	 */
	public void setGalleryItem(GalleryItem galleryItem) {

		_galleryItem = galleryItem;

		if (_galleryItem != null) {
			sortItems();
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GalleryViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.gallery_grid_adapter_content, null);
			
			holder = new GalleryViewHolder();					
			holder.galleryName = (TextView) convertView.findViewById(R.id.galleryName);
			holder.gallerySize = (TextView) convertView.findViewById(R.id.gallerySize);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.gridItem);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.movieOverlay = (ImageView) convertView.findViewById(R.id.movieOverlay);
			
			convertView.setTag(holder);			
		} else {
			holder = (GalleryViewHolder) convertView.getTag();
		}

		// A final copy lets the click listener redraw this cell's frame.
		final GalleryViewHolder finalHolder = holder;

	
		// The mode is checked at click time, not bind time. isSelected is read after doNavigation,
		// so the frame shows any selection change the handler made.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			private int pos = position;
			
			@Override
			public void onClick(View v) {			
				if (_galleryItem != null) {
					GalleryImageItem item = (GalleryImageItem)getItem(pos);
					_context.doNavigation(item);
					if (item.isSelected()) {
						finalHolder.thumbnail.setPadding(5, 5, 5, 5);
						finalHolder.thumbnail.setBackgroundColor(android.graphics.Color.rgb(0x1D, 0xAB, 0xFC));
					} else {
						finalHolder.thumbnail.setPadding(0, 0, 0, 0);
						finalHolder.thumbnail.setBackgroundColor(0xFF000000);
					}						
				} else {
					GalleryItem item = (GalleryItem)getItem(pos);
					_context.doNavigation(item);
					if (item.isSelected()) {
						finalHolder.thumbnail.setBackgroundColor(android.graphics.Color.rgb(0x1D, 0xAB, 0xFC));
						finalHolder.thumbnail.setPadding(5, 5, 5, 5);
					} else {
						finalHolder.thumbnail.setPadding(0, 0, 0, 0);
						finalHolder.thumbnail.setBackgroundColor(0xFF000000);
					}
				}
			}			
		});
		
		// For example, a 1080-pixel-wide display with 3 columns gives 360-pixel square cells;
		// integer division drops any remainder.
		int number = _context.getWindowManager().getDefaultDisplay().getWidth();
		int size = number / _context.getNumColumnsForDevice();

		Bitmap thumbImage = null;
		boolean selected = false;
		
		// Image mode hides the name and size labels. For a movie with a positive duration, the
		// size label is reused as a duration badge: 125,000 ms gives m = 2 and s = 5, shown as
		// "2:05".
		if (_galleryItem != null) {
			GalleryImageItem item = (GalleryImageItem)getItem(position);
			holder.galleryName.setVisibility(View.GONE);
			holder.gallerySize.setVisibility(View.GONE);
			holder.thumbnail.setVisibility(View.VISIBLE);
			thumbImage = item.getThumbnail();
			selected = item.isSelected();
			
			if (item.isMovie()) {
				holder.movieOverlay.setVisibility(View.VISIBLE);
				long duration = item.getMovieDuration();
				if (duration > 0) {
					int s = (int)(duration / 1000) % 60;
					int m = (int)((duration / (1000 * 60)) % 60);
					int h = (int)((duration / (1000 * 60 * 60)) % 24);
					String durationText = null;
					if (h > 0) {
						durationText = String.format(Locale.US, "%d:%02d:%02d", h, m, s);
					} else if (m > 0) {
						durationText = String.format(Locale.US, "%d:%02d", m, s);
					} else {
						durationText = String.format(Locale.US, "0:%02d", s);
					}
					holder.gallerySize.setText(durationText);
					holder.gallerySize.setGravity(Gravity.RIGHT);
					holder.gallerySize.setPadding(0, 0, 5, 0);
					holder.gallerySize.setBackgroundColor(0x80000000);
					holder.gallerySize.setVisibility(View.VISIBLE);
				}
			} else {
				holder.movieOverlay.setVisibility(View.GONE);
			}
		} else {
			// Resets the gravity, padding and background that a duration badge may have left on a
			// recycled cell.
			GalleryItem item = (GalleryItem)getItem(position);
			holder.gallerySize.setGravity(Gravity.LEFT);
			holder.gallerySize.setPadding(0, 0, 0, 0);
			holder.gallerySize.setBackgroundColor(0x0);
			holder.galleryName.setVisibility(View.VISIBLE);
			holder.gallerySize.setVisibility(View.VISIBLE);
			holder.galleryName.setText(" " + item.getName());
			holder.gallerySize.setText(" " + item.getNumberOfItems());
			holder.thumbnail.setVisibility(View.VISIBLE);
			thumbImage  = item.getThumbnail();
			selected = item.isSelected(); 
			holder.movieOverlay.setVisibility(View.GONE);
		}
		
		// The same params object is given to both the thumbnail and the overlay, so the movie
		// overlay covers the thumbnail exactly.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
		params.width = size;
		params.height = size;
		 
		
		// Selected cells get a 5-pixel colored frame: the padding exposes the background color
		// around the image.
		if (selected) {
			holder.thumbnail.setPadding(5, 5, 5, 5);
			holder.thumbnail.setBackgroundColor(android.graphics.Color.rgb(0x1D, 0xAB, 0xFC));
		} else {
			holder.thumbnail.setPadding(0, 0, 0, 0);
			holder.thumbnail.setBackgroundColor(0xFF000000);
		}
		
		holder.thumbnail.setLayoutParams(params);
		holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		if (thumbImage != null) {
			holder.thumbnail.setImageBitmap(thumbImage);
		} else {
			holder.thumbnail.setImageResource(R.drawable.file_image);
		}
		
		holder.movieOverlay.setLayoutParams(params);
		holder.movieOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);

		holder.layout.setBackgroundResource(R.drawable.listselector_black);
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// Image mode takes precedence; with neither source set the count is 0.
		return _galleryItem != null ? _galleryItem.getNumberOfItems() : _galleryManager == null ? 0 : _galleryManager.numberOfGalleries();
	}

	@Override
	public Object getItem(int position) {
		// Returns a GalleryImageItem in image mode and a GalleryItem otherwise; getView and the
		// click listener cast using the same test.
		return (_galleryItem != null) ? _galleryItem.getItems().get(position) : _galleryManager == null ? null : _galleryManager.getGalleries().get(position);
	}

	/**
	 * Requires a non-null manager; orders galleries by name with a locale-aware Collator.
	 */
	public void sort() {
		Collections.sort(_galleryManager.getGalleries(), new Comparator<GalleryItem>() {
			final Collator _collator = Collator.getInstance();
			
			@Override
			public int compare(GalleryItem lhs, GalleryItem rhs) {
				return _collator.compare(lhs.getName(), rhs.getName());
			}
		});
	}

	/**
	 * Requires a non-null gallery item; orders images by their path string with a locale-aware
	 * Collator.
	 */
	public void sortItems() {
		Collections.sort(_galleryItem.getItems(), new Comparator<GalleryImageItem>() {
			final Collator _collator = Collator.getInstance();
			
			@Override
			public int compare(GalleryImageItem lhs, GalleryImageItem rhs) {
				return _collator.compare(lhs.getPath(), rhs.getPath());
			}
		});
	}
}
