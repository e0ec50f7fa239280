/*
 * Renders a list of file and folder rows for navigating into a destination folder, and sorts those
 * rows on request. The caller hands over rows with setEntries, may reorder them with
 * setSortingValues, and then getView draws each row through a recycled view holder. Folders other
 * than the one at _itemPath are clickable and pass the chosen FileEntry to the handler's
 * doNavigation. Files and the folder matching _itemPath are dimmed and not clickable. An empty
 * list still yields a single row showing the empty-folder text.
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

public class MoveListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Holds the caller's own list as passed to setEntries, not a copy, so setSortingValues
	 * reorders that list in place; it is also the lock object for both methods.
	 */
	protected List<FileEntry> _entries;       	// entries we are currently viewing
	protected LayoutInflater _inflater; 		// handles rendering our rows
	protected IMoveAdapterHandler _context;		// for callbacks into the rest of the app
	/**
	 * Shared by every adapter instance; the pattern gives a 12-hour clock followed by an AM/PM
	 * marker.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a");
	private boolean _hideExtensions;
	/**
	 * Compared with each directory's getFullUrl(false, false); a folder whose URL equals this path
	 * is drawn disabled.
	 */
	private String _itemPath;
	
	// used for rendering our rows in the list view to maximize performance during scrolling
	static class FileViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView fileDate;
		ImageView thumbnail;
		RelativeLayout layout;
		TextView duration;		// track length for videos
	}
	
	/**
	 * Starts with an empty list, so getCount reports one row and getView shows the empty-folder
	 * text until setEntries is called.
	 */
	public MoveListAdapter(IMoveAdapterHandler context, boolean hideExtensions, String itemPath) {
		_inflater = LayoutInflater.from(context.getActivityContext());
		_context = context;
		_entries = new ArrayList<FileEntry>();
		_hideExtensions = hideExtensions;
		_itemPath = itemPath;
	}
	
	
	//
	// set whether we should hide the extension or not from the filename
	//
	public void setHideExtensions(boolean hideExtensions) {
		_hideExtensions = hideExtensions;
	}
	
	
	/**
	 * A null argument becomes an empty list. No notifyDataSetChanged is issued here, so the caller
	 * must refresh the list view itself.
	 */
	public void setEntries(List<FileEntry> entries) {
		synchronized(_entries) {
			if (entries == null) {
				_entries = new ArrayList<FileEntry>();
			}
			else {
				_entries = entries;
			}
		}
	}
	
    
    // return the view for the ListView
    public View getView(final int position, View convertView, ViewGroup parent) {
    	FileViewHolder f;
    	
		// Row views are recycled, so every branch below resets colors, visibility, click listener
		// and alpha rather than relying on the inflated defaults.
		if (convertView == null) {
		   	convertView = _inflater.inflate(R.layout.move_adapter_content, null);
		   	f = new FileViewHolder();

		   	f.fileName = (TextView) convertView.findViewById(R.id.fileName);
		   	f.fileSize = (TextView) convertView.findViewById(R.id.size);
		   	f.fileDate = (TextView) convertView.findViewById(R.id.date);
		   	f.layout = (RelativeLayout)convertView.findViewById(R.id.lineItem);
		   	f.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
		   	f.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		   	f.duration = (TextView) convertView.findViewById(R.id.durationText);
		   
		   	convertView.setTag(f);
		}
        else {
        	f = (FileViewHolder)convertView.getTag();
        }
		
		// When the list is empty, getCount still returns 1, so position 0 falls through to the
		// empty-folder branch below.
		if (_entries.size() > 0) {
			// get the entry associated with the row we are rendering
			FileEntry fe = _entries.get(position);
			
			// set the file/folder name
			if (_hideExtensions)
				f.fileName.setText(fe.getDisplayName());
			else
				f.fileName.setText(fe.getDisplayName()+fe.getExtension());
			
			// Resets the state a recycled row may carry; duration stays hidden unless a video with
			// a thumbnail shows it again.
			f.fileDate.setVisibility(View.VISIBLE);
			f.thumbnail.setVisibility(View.VISIBLE);
			f.duration.setVisibility(View.INVISIBLE);
			
			if (fe.isDirectory()) {
				// Marks the folder at _itemPath with gray text, a faint icon and no click
				// listener, so it cannot be chosen.
				if (fe.getFullUrl(false, false).equals(_itemPath)) {
					// disable
					convertView.setOnClickListener(null);
					f.fileName.setTextColor(Color.GRAY);
					f.fileSize.setTextColor(0xffcccccc);
					f.fileDate.setTextColor(0xffcccccc);
					f.fileSize.setText("");
					f.fileSize.setVisibility(View.INVISIBLE);
					f.thumbnail.setImageResource(R.drawable.folder);
					f.thumbnail.setVisibility(View.VISIBLE);
					f.thumbnail.setAlpha(50);
				}
				else {
					convertView.setOnClickListener(new View.OnClickListener() {
						// Keeps the row index and looks the entry up again at click time; if the
						// list has shrunk, getItem returns null and no navigation happens.
						private int pos = position;
	    				@Override
	    				public void onClick(View v) {
      	            			FileEntry fe = (FileEntry)getItem(pos);
      	            			if (fe != null)
      	            				_context.doNavigation(fe);
	    				}
	    	        });
					
					f.fileName.setTextColor(Color.BLACK);
					f.fileSize.setTextColor(Color.GRAY);
					f.fileDate.setTextColor(0xff666666);
					f.fileSize.setText("");
					f.fileSize.setVisibility(View.INVISIBLE);
					f.thumbnail.setImageResource(R.drawable.folder);
					f.thumbnail.setVisibility(View.VISIBLE);
					f.thumbnail.setAlpha(255);
				}
			}
			else {
				// render the file size
				f.fileName.setTextColor(Color.GRAY);
				f.fileSize.setTextColor(0xffcccccc);
				f.fileDate.setTextColor(0xffcccccc);
				// File rows have no click listener; only folders other than _itemPath respond to
				// taps.
				convertView.setOnClickListener(null);
				f.fileSize.setText(fe.getFileSize());
				f.fileSize.setVisibility(View.VISIBLE);
				
				Bitmap thumbImage = fe.getThumbnail();
				f.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				f.thumbnail.setVisibility(View.VISIBLE);
				
				if (thumbImage != null) {
					f.thumbnail.setImageBitmap(thumbImage);
				}
				else {
				    // display an icon for various file types
					try{					
						// The content-type prefix is tested before the extension. For example, a
						// ".avi" file with an unrecognised content type still gets the video icon
						// through its extension check.
						if (fe.getContentType().startsWith("image")) {
							f.thumbnail.setImageResource(R.drawable.file_image);
						}
						else if (fe.getContentType().startsWith("video") || fe.getExtension().equalsIgnoreCase(".avi")) {
							f.thumbnail.setImageResource(R.drawable.file_video);
						}
						else if (fe.getContentType().startsWith("audio")) {
							f.thumbnail.setImageResource(R.drawable.file_audio);
						}
						else if (fe.getExtension().equalsIgnoreCase(".doc") || fe.getExtension().equalsIgnoreCase(".docx")) {
							f.thumbnail.setImageResource(R.drawable.file_doc);
						}
						else if (fe.getExtension().equalsIgnoreCase(".pdf")) {
							f.thumbnail.setImageResource(R.drawable.file_pdf);
						}
						else if (fe.getExtension().equalsIgnoreCase(".ppt") || fe.getExtension().equalsIgnoreCase(".pptx")) {
							f.thumbnail.setImageResource(R.drawable.file_png);
						}
						else if (fe.getExtension().equalsIgnoreCase(".txt")) {
							f.thumbnail.setImageResource(R.drawable.file_txt);
						}
						else if (fe.getExtension().equalsIgnoreCase(".mp3")) {
							f.thumbnail.setImageResource(R.drawable.file_audio);
						}
						else if (fe.getExtension().equalsIgnoreCase(".mov")) {
							f.thumbnail.setImageResource(R.drawable.file_video);
						}
						else if (fe.getExtension().equalsIgnoreCase(".xls") || fe.getExtension().equalsIgnoreCase(".xlsx")) {
							f.thumbnail.setImageResource(R.drawable.file_xls);
						}
						else if (fe.getExtension().equalsIgnoreCase(".zip")) {
							f.thumbnail.setImageResource(R.drawable.file_zip);
						}
						else {
							f.thumbnail.setImageResource(R.drawable.file_generic);
						}
					}
					catch (OutOfMemoryError e) {
						// If loading the icon runs out of memory, the thumbnail is cleared instead
						// of failing the whole row.
						f.thumbnail.setImageBitmap(null);
					}
				}
				// Every file row is drawn faded, whether it shows a real thumbnail or a type icon.
				f.thumbnail.setAlpha(50);
				
				// show the running time for videos that have a thumbnail
				if (fe.isSupportedVideo() && thumbImage != null) {
					// The duration is in milliseconds. For example, 3723000 gives hours 1, minutes
					// 2 and seconds 3, shown as "1:02:03"; 65000 shows "1:05"; 9000 shows "0:09".
					// Because hours wrap at 24, 25 hours shows as 1.
					long duration = fe.getVideoDuration();
					if (duration > 0) {
						int seconds = (int) (duration / 1000) % 60;
						int minutes = (int) ((duration / 60000) % 60);
						int hours = (int) ((duration / 3600000) % 24);
						String str;
						if (hours > 0)
							str = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
						else if (minutes > 0)
							str = String.format(Locale.US, "%d:%02d", minutes, seconds);
						else
							str = String.format(Locale.US, "0:%02d", seconds);
						
						f.duration.setTextColor(0xff666666);
						f.duration.setText(str);
						f.duration.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// set the last modified date
			Date date = fe.getLastModifiedDate();
			// A missing modification date blanks the text so a recycled row does not keep the
			// previous row's date.
			if (date != null)
				f.fileDate.setText(dateFormat.format(date));
			else
				f.fileDate.setText("");
		}
		else {
			// no entries, so show the empty folder text
			f.fileSize.setVisibility(View.INVISIBLE);
			// Placeholder row: only the name view stays visible, carrying the empty-folder
			// message, and it is not clickable.
			f.fileDate.setVisibility(View.INVISIBLE);
			f.fileName.setText(R.string.moveFolderEmpty);
			f.thumbnail.setVisibility(View.INVISIBLE);
			convertView.setOnClickListener(null);
		}
		
		// set the alternating background for each row
		if (position % 2 == 0)
			f.layout.setBackgroundResource(R.drawable.listselector);
		else
			f.layout.setBackgroundResource(R.drawable.listselector_other);
		
		return(convertView);
    }
	
	@Override
	public Filter getFilter() {
		// Filtering is not supported; no Filter object is provided.
		return null;
	}


	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are identified by position.
		return 0;
	}


	@Override
	public int getCount() {
		int count = _entries.size();
		// Reports one row for an empty list so the empty-folder placeholder can be shown.
		if (count == 0)
			count = 1;
		return count;
	}


	@Override
	public Object getItem(int position) {
		Object entry = null;
		// Any failed lookup, such as a position beyond the end of the list, yields null instead of
		// throwing.
		try {
			entry = (Object)_entries.get(position);
		}
		catch (Exception ex){
		}
		return(entry);
	}

    //
    // sort the entries. folders appear first if requested
    //
    public void setSortingValues(final String sorted, final boolean sortAscending, final boolean foldersFirst) {
		// Sorts _entries in place, which is the caller's list when one was given to setEntries;
		// the view is not notified here.
		synchronized(_entries) {
	        try {
	        	Collections.sort(_entries, new Comparator<FileEntry>() {
	        		final Collator _collator = Collator.getInstance();
	        		
	        		@Override
	        		public int compare(FileEntry lhs, FileEntry rhs) {
	        			// if folders go first, then handle that first
	        			if (foldersFirst) {
	        				// Folder-first ordering returns before the inversion step, so folders
	        				// stay ahead of files even when sortAscending is false.
	        				if (lhs.isDirectory() && rhs.isDirectory() == false) {
	        					return(-1);		// lhs goes first
	        				}
	        				else if (lhs.isDirectory() == false && rhs.isDirectory()) {
	        					return(1);		// rhs goes first
	        				}
	        			}
	        			
	        			// Stays 0 in date mode when either date is missing, so those entries
	        			// compare as equal.
	        			int result = 0;
	        			
        				// time to sort the entries by name, date, etc
        				if (sorted.equals("name")) {
        					// combine the display name and extension so we sort better
        					String lsorted = lhs.getDisplayName() + lhs.getExtension();
        					// Joins name and extension so that, for example, "report.doc" and
        					// "report.pdf" are ordered by their full names; the Collator compares
        					// according to the default locale.
        					String rsorted = rhs.getDisplayName() + rhs.getExtension();
        					result = _collator.compare(lsorted, rsorted);
        					
        				}
        				else if (sorted.equals("extension")) {
        					// Putting the extension first groups entries by type, for example all
        					// ".pdf" entries together, and then orders them by name within each
        					// group.
        					String lsorted = lhs.getExtension() + lhs.getDisplayName();
        					String rsorted = rhs.getExtension() + rhs.getDisplayName();
        					result = _collator.compare(lsorted, rsorted);
        				}
        				else if (sorted.equals("date")){
        					if (lhs.getLastModifiedDate() != null && rhs.getLastModifiedDate() != null)
        						result = lhs.getLastModifiedDate().compareTo(rhs.getLastModifiedDate());
        				}
        				else { // size by default
        					// Any sort key other than "name", "extension" or "date" sorts by size.
        					// Two folders are compared by name instead; a folder compared with a
        					// file uses content lengths when folders-first is off.
        					if (lhs.isDirectory() && rhs.isDirectory()) {
        						// sort by name if both are folders
        						String lsorted = lhs.getDisplayName() + lhs.getExtension();
        						String rsorted = rhs.getDisplayName() + rhs.getExtension();
        						result = _collator.compare(lsorted, rsorted);
        					}
        					else {
        						long llen = lhs.getContentLength();
        						long rlen = rhs.getContentLength();
        						// Compares content lengths numerically, so an entry of 5 bytes
        						// sorts before one of 10 when ascending.
        						result = Long.valueOf(llen).compareTo(Long.valueOf(rlen));
        					}
        				}
			        
        			
        				// invert the result if they want the order flipped
        				if (sortAscending == false)
        					result = result * -1;
        				
        				// returns positive for greater, negative for less, 0 for equal
        				return(result);
	        		}
	    		});
		    }
		    catch (Exception ex) {
		    	// leave the list as it is if sorting fails
		    }
		}
    }

}
