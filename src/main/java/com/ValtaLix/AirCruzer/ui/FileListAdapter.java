/*
 * Shows a list of FileEntry rows, each with name, size, date, an icon or thumbnail and, while the
 * handler reports selection mode, a checkbox. The IFileAdapterHandler supplies the Context and the
 * selection state, and receives taps and long presses. setEntries replaces the backing list and
 * setSortingValues reorders it in place. Neither of them calls notifyDataSetChanged, so the caller
 * must refresh the list afterwards. getView binds a row whenever the list shows or recycles one,
 * using a holder kept as the row's tag.
 */
package com.ValtaLix.AirCruzer.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.lorberia.sdk.data.FileEntry;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * Caches one row's child views so a recycled row is rebound without repeating findViewById; it
	 * is stored as the row view's tag.
	 */
	static class FileViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView fileDate;
		RelativeLayout layout;
		ImageView thumbnail;
		ImageView checked;
		TextView duration;
	}	

	/**
	 * Shared by every adapter instance; formats modified dates as month/day/year with 12-hour time
	 * in the default locale.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
	protected LayoutInflater _inflater;
	/**
	 * Read on every bind and every click, so a row's look and its tap behaviour always follow the
	 * handler's current selection mode.
	 */
	protected IFileAdapterHandler _context;
	
	/**
	 * Holds the exact list object passed to setEntries, so sorting here also reorders the caller's
	 * list.
	 */
	protected List<FileEntry> _entries;

	public FileListAdapter(IFileAdapterHandler context) {
		_inflater = LayoutInflater.from(context.getActivityContext());			
		_context = context;
		_entries = new ArrayList<FileEntry>();
	}
	
	/**
	 * A null argument installs an empty list, so getCount and getView never see null.
	 */
	public void setEntries(List<FileEntry> entries) {
		synchronized (_entries) {
			if (entries == null) {
				_entries = new ArrayList<FileEntry>();
			} else {
				_entries = entries;
			}
		}
	}
	
	/**
	 * Returns the live backing list rather than a copy, so changes made by the caller show up in
	 * the adapter.
	 */
	public List<FileEntry> getEntries() {
		return _entries;
	}

	/**
	 * Reuses convertView when one is passed and otherwise inflates a row and attaches a new
	 * holder. The listeners are replaced on every bind so they capture the current position. Each
	 * view's visibility is set on every path, because a recycled row keeps whatever its last entry
	 * set.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.file_adapter_content, null);
			
			holder = new FileViewHolder();
			holder.fileName = ((TextView) convertView.findViewById(R.id.fileName));
			holder.fileSize = ((TextView) convertView.findViewById(R.id.size));
			holder.fileDate = ((TextView) convertView.findViewById(R.id.date));
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.lineItem);			
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.checked = (ImageView) convertView.findViewById(R.id.checkBox);
			holder.duration = (TextView) convertView.findViewById(R.id.durationText);
			
			convertView.setTag(holder);			
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}
		
		// Captures the position at bind time; getItem then looks the entry up at click time and
		// returns null if the list has shrunk, so the click is ignored.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			private int pos = position;
			
			@Override
			public void onClick(View v) {					
				FileEntry entry = (FileEntry) getItem(pos);
				if (entry != null) {		
					// In selection mode a tap on a file toggles its selection and updates only the
					// checkbox in place, with no rebind; a tap on a directory does nothing.
					// Outside selection mode every entry goes to doNavigation.
					if (_context.isSelecting()) {
						if (!entry.isDirectory()) {
							_context.toggleSelect(entry);
							// v is the row view itself, whose tag is the holder set when the row
							// was inflated.
							FileViewHolder holder = (FileViewHolder) v.getTag();
							if (_context.isEntrySelected(entry)) {
								holder.checked.setImageResource(R.drawable.checked);								
							} else {
								holder.checked.setImageResource(R.drawable.unchecked);
							}
						}
					} else {
						_context.doNavigation(entry);
					}
				}
				
			}
		});
		
		// A long press opens the entry through doLongNavigation only outside selection mode.
		// Returning true consumes the event in both cases, so no normal click follows.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {			
			
			private int pos = position;
			
			@Override
			public boolean onLongClick(View v) {
				if (!_context.isSelecting()) {
					FileEntry entry = (FileEntry) getItem(pos);
					if (entry != null) {
						_context.doLongNavigation(entry);
					}
				}
				
				return true;
			}
		});

		// Unlike getItem, this lookup is unguarded, so position must be below getCount.
		FileEntry entry = _entries.get(position);			
		
		holder.fileName.setText(entry.getDisplayName() + entry.getExtension());		
		// Resets views that some later branches change, so a recycled row does not keep the
		// previous entry's state.
		holder.fileDate.setVisibility(View.VISIBLE);
		holder.thumbnail.setVisibility(View.VISIBLE);
		holder.duration.setVisibility(View.INVISIBLE);
		if (entry.isDirectory()) {			
			holder.fileSize.setText("");
			holder.fileSize.setVisibility(View.INVISIBLE);
			holder.thumbnail.setImageResource(R.drawable.folder);
			holder.checked.setVisibility(View.GONE);
			if (_context.isSelecting()) {
				holder.layout.setBackgroundColor(0xffcccccc);
			} else {
				holder.layout.setBackgroundColor(0xffffffff);
			}
		}else {
			// Catches an OutOfMemoryError raised while loading or setting the thumbnail; the row
			// then shows no image instead of crashing.
			try {
				holder.fileSize.setText(entry.getFileSize());
				holder.fileSize.setVisibility(View.VISIBLE);
				Bitmap thumbImage = entry.getThumbnail(); 
				holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// Without a thumbnail, the first matching test picks the icon. The content type
				// prefix is checked for image, then supported video, other video and audio, and
				// after that the extension is compared case-insensitively. For example, ".PDF"
				// with type "application/pdf" gets the pdf icon, and an unknown extension gets the
				// generic icon.
				if (thumbImage != null) {
					holder.thumbnail.setImageBitmap(thumbImage);
				} else {
					if (entry.getContentType().startsWith("image")) {
						holder.thumbnail.setImageResource(R.drawable.file_image);				
					} else if (entry.isSupportedVideo()) {
						holder.thumbnail.setImageResource(R.drawable.file_video);					
					} else if (entry.getContentType().startsWith("video")) {
						holder.thumbnail.setImageResource(R.drawable.file_video_not);					
					} else if (entry.getContentType().startsWith("audio")) {
						holder.thumbnail.setImageResource(R.drawable.file_audio);					
					} else if (entry.getExtension().equalsIgnoreCase(".doc") || entry.getExtension().equalsIgnoreCase(".docx")) {
						holder.thumbnail.setImageResource(R.drawable.file_doc);				
					}  else if (entry.getExtension().equalsIgnoreCase(".pdf")) {
						holder.thumbnail.setImageResource(R.drawable.file_pdf);				
					} else if (entry.getExtension().equalsIgnoreCase(".ppt") || entry.getExtension().equalsIgnoreCase(".pptx")) {
						holder.thumbnail.setImageResource(R.drawable.file_png);				
					} else if (entry.getExtension().equalsIgnoreCase(".txt")) {
						holder.thumbnail.setImageResource(R.drawable.file_txt);				
					} else if (entry.getExtension().equalsIgnoreCase(".mp3")) {
						holder.thumbnail.setImageResource(R.drawable.file_audio);				
					} else if (entry.getExtension().equalsIgnoreCase(".xls") || entry.getExtension().equalsIgnoreCase(".xlsx")) {
						holder.thumbnail.setImageResource(R.drawable.file_xls);				
					} else if (entry.getExtension().equalsIgnoreCase(".zip")) {
						holder.thumbnail.setImageResource(R.drawable.file_zip);				
					} else {
						holder.thumbnail.setImageResource(R.drawable.file_generic);
					}
				}
				
			} catch (OutOfMemoryError e) {
				holder.thumbnail.setImageBitmap(null);
			}
			
			// The duration badge appears only for a supported video that has a thumbnail and a
			// positive duration. For example, 3,725,000 ms gives s = 3725 % 60 = 5, m = 62 % 60 =
			// 2 and h = 1, shown as "1:02:05"; 45,000 ms shows as "0:45".
			if (entry.isSupportedVideo() && entry.getThumbnail() != null) {
				long duration = entry.getVideoDuration();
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
					holder.duration.setText(durationText);
					holder.duration.setVisibility(View.VISIBLE);
				}
			}
			
			// The checkbox state is re-read from the handler on each bind, so scrolling back shows
			// the current selection.
			if (_context.isSelecting()) {				
				holder.checked.setVisibility(View.VISIBLE);
				if (_context.isEntrySelected(entry)) {
					holder.checked.setImageResource(R.drawable.checked);	
				} else {
					holder.checked.setImageResource(R.drawable.unchecked);
				}
			} else {
				holder.checked.setVisibility(View.GONE);	
			}
		}
			
		Date date = entry.getLastModifiedDate();
		if (date != null) {
			holder.fileDate.setText(dateFormat.format(date));
		} else {
			holder.fileDate.setText("");
		}
		
		// Runs after the directory branch and overrides the background it set. In selection mode
		// directories get one solid color and files alternate between two colors by position
		// parity. Otherwise rows alternate between two selector drawables; position 3, for
		// example, gets listselector_other.
		if (_context.isSelecting()) {
			if (entry.isDirectory()) {
				holder.layout.setBackgroundColor(0xffcccccc);
			} else {
				if (position % 2 == 0) {
					holder.layout.setBackgroundColor(0xffffffff);
				} else {
					holder.layout.setBackgroundColor(android.graphics.Color.rgb(0xee, 0xee, 0xee));
				}
			}
		} else {
			if (position % 2 == 0) {
				holder.layout.setBackgroundResource(R.drawable.listselector);
			} else {
				holder.layout.setBackgroundResource(R.drawable.listselector_other);			
			} 
		}
		
		return convertView;
	}

	/**
	 * Filtering is not supported; callers of getFilter receive null.
	 */
	@Override
	public Filter getFilter() {
		return null;
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {		
		return _entries.size();
	}

	/**
	 * Returns null instead of throwing for an out-of-range position; the click listeners rely on
	 * this.
	 */
	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = _entries.get(position);
		} catch (Exception e) {
		
		} 
		
		return item;
	}
	
	/**
	 * Sorts _entries in place, after which the caller must call notifyDataSetChanged. sorted picks
	 * the key: "name", "extension", "date", and any other value means size. With foldersFirst, a
	 * directory always comes before a file whatever the key, and sortAscending=false does not
	 * reverse that.
	 */
	public void setSortingValues(final String sorted, final boolean sortAscending, final boolean foldersFirst) {
		synchronized (_entries) {
			try {
				// Any exception thrown while sorting is swallowed, so the caller gets no error
				// from a failed sort.
				Collections.sort(_entries, new Comparator<FileEntry>() {
					final Collator _collator = Collator.getInstance();
					
					@Override
					public int compare(FileEntry lhs, FileEntry rhs) {
						int result = 0;
						
						if (foldersFirst) {
							if (lhs.isDirectory() && !rhs.isDirectory()) {
								return -1;
							} else if (!lhs.isDirectory() && rhs.isDirectory()) {
								return 1;
							}
						}
						
						// Compares the text shown in the row, name plus extension, with a
						// locale-aware Collator.
						if (sorted.equals("name")) {
							String l = lhs.getDisplayName() + lhs.getExtension();
							String r = rhs.getDisplayName() + rhs.getExtension();
							result = _collator.compare(l, r);							
						} else if (sorted.equals("extension")) {
							// Putting the extension first groups files by type and then by name;
							// ".pdf"+"a" sorts before ".txt"+"b".
							String l = lhs.getExtension() + lhs.getDisplayName();
							String r = rhs.getExtension() + rhs.getDisplayName();
							result = _collator.compare(l, r);
						} else if (sorted.equals("date")) {
							// Entries without a date sort before entries that have one.
							if (lhs.getLastModifiedDate() != null && rhs.getLastModifiedDate() != null) {
								result = lhs.getLastModifiedDate().compareTo(rhs.getLastModifiedDate());
							} else if (lhs.getLastModifiedDate() != null) {
								result = 1;
							} else if (rhs.getLastModifiedDate() != null) {
								result = -1;
							}
						}  else {
							// Size key: two directories compare by name because they have no size,
							// and any other pair compares by content length.
							if (lhs.isDirectory() && rhs.isDirectory()) {
								String l = lhs.getDisplayName() + lhs.getExtension();
								String r = rhs.getDisplayName() + rhs.getExtension();
								result = _collator.compare(l, r);
							} else {
								result = Long.valueOf(lhs.getContentLength()).compareTo(Long.valueOf(rhs.getContentLength()));
							}
						}
						
						// Descending order negates the key result; the folders-first returns above
						// skip this step.
						if (!sortAscending) {
							result *= -1;
						}
						
						return result;
					}
				});
			} catch (Exception e) {}
		}
		
	}

}
