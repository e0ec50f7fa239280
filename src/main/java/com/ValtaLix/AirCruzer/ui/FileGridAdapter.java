package com.ValtaLix.AirCruzer.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.data.FileEntry;

import java.util.Locale;

/**
 * This adapter provides a grid of the files to be shown.
 */
public class FileGridAdapter extends FileListAdapter
{
    /**
     * Main constructor.
     * @param context The handler that provides the context, selection and navigation
     */
    public FileGridAdapter(IFileAdapterHandler context)
    {
        super(context);
    }
    
    /**
     * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Check if we can re-use a view
    	View retVal = null;
    	FileGridViewHolder holder = null;
        // A recycled cell may have had its name hidden, its duration shown or its size changed for
        // another entry. Everything is therefore set again below.
        if (convertView == null)
        {
            // Create and cache for smooth display
            retVal = _inflater.inflate(R.layout.file_grid_adapter_content, null);
            holder = new FileGridViewHolder();
            holder.fileName = (TextView)retVal.findViewById(R.id.fileName);
            holder.layout = (RelativeLayout)retVal.findViewById(R.id.gridItem);
            holder.thumbnail = (ImageView)retVal.findViewById(R.id.thumbnail);
            holder.checked = (ImageView)retVal.findViewById(R.id.checkBox);
            holder.duration = (TextView)retVal.findViewById(R.id.durationText);
            retVal.setTag(holder);
        }
        else
        {
            // Holder is passed through for scrolling over a cached item
            retVal = convertView;
            holder = (FileGridViewHolder) convertView.getTag();
        }
        
        // For grid view we have some heighten set to use as a default on the width
        // so get the real width
        int displayWidth = _context.getWindowManager().getDefaultDisplay().getWidth();
        
        // For grid view, we'll always make the items square because we're handling an image.
        // We're going to set the size as desired for the current screen and number of columns
        // for the current device
        final int gridSize = displayWidth / _context.getNumColumnsForDevice();

        // Set some reasonable listeners for when the content is clicked
        retVal.setOnClickListener( new View.OnClickListener()
        {
        	// The listeners are replaced on every bind and capture this position. The entry is
        	// fetched again when clicked.
        	private int _pos = position;
        	
        	@Override
        	public void onClick(View v)
        	{
	        	// Clicking an item in the grid will either select or 
	        	// unselect the item, or navigate to it
	        	FileEntry entry = (FileEntry)FileGridAdapter.this.getItem(_pos);
	        	if (null != entry)
	        	{
	        		if (_context.isSelecting())
	        		{
	        			// In selection mode folders ignore taps, and only files can be toggled.
	        			if (!entry.isDirectory())
	        			{
		        			// Go ahead and toggle the selection status
		        			_context.toggleSelect(entry);
		        			
		                    // Update the checkbox
		                    FileGridViewHolder holder = (FileGridViewHolder)v.getTag();
		                    // The checkbox is redrawn from the handler's selection state after the
		                    // toggle, not from the tap itself.
		                    if (_context.isEntrySelected(entry))
		                    {
		                        holder.checked.setImageResource(R.drawable.checked);
		                    }
		                    else
		                    {
		                        holder.checked.setImageResource(R.drawable.unchecked);
		                    }
	        			}
	        		}
	        		else
	        		{
	        			// Regular navigation for the entry
	        			_context.doNavigation(entry);
	        		}
	        	}
        	}
        });
        retVal.setOnLongClickListener(new View.OnLongClickListener()
        {
        	private int _pos = position;
        	
        	@Override
        	public boolean onLongClick(View v)
        	{
        		if (!_context.isSelecting())
        		{
		        	// Long clicking an item passes it on for long navigation
		        	FileEntry entry = (FileEntry)FileGridAdapter.this.getItem(_pos);
		        	if (null != entry)
		        	{
		        		_context.doLongNavigation(entry);
		        	}
        		}
        		
        		// The long press is always consumed, even in selection mode where it does nothing,
        		// so no regular click follows it.
        		return true;
        	}
        });
        
        // Only show the displayed name for this entry
        FileEntry entry = _entries.get(position);
        // This entry comes straight from _entries by position, while the listeners go through
        // getItem, so the position must be a valid index.
        holder.fileName.setText(entry.getDisplayName() + entry.getExtension());
        // Visibility is reset on every bind because a thumbnail hides the name and a video shows
        // the duration.
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.fileName.setVisibility(View.VISIBLE);
        holder.duration.setVisibility(View.INVISIBLE);
        
        // Set the proper image and style for the current entry
        if (entry.isDirectory())
        {
            // Folders get the folder icon, scaled to fit the grid cell
        	holder.thumbnail.setImageResource(R.drawable.folder);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
        	// Each cell is a square of display width divided by the column count, truncated. For
        	// example, 1080 pixels over 3 columns gives 360, and over 4 gives 270. The column
        	// count must be above zero.
        	params.width = gridSize;
        	params.height = gridSize;
        	holder.thumbnail.setLayoutParams(params);
        	// Icons use CENTER_INSIDE so the whole icon fits. Real thumbnails below use
        	// CENTER_CROP to fill the square.
        	holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        	// No checkbox for this entry
        	holder.checked.setVisibility(View.GONE);
        	
        	// If we're scrolling over this entry, make sure our layout is updated to match
        	if (_context.isSelecting())
        	{
        		holder.layout.setBackgroundColor(0xffcccccc);
        	}
        	else
        	{
        		holder.layout.setBackgroundColor(0xffffffff);
        	}
        }
        else
        {  
        	// Loading a thumbnail can run out of memory. The cell is then left with no image
        	// rather than failing the whole grid.
        	Bitmap img = null;
        	try
        	{
                // Try to get the thumbnail and set it
	            img = entry.getThumbnail();
	            if (null != img)
	            {
	            	// We're using a thumbnail, so we won't need the file name
	            	holder.thumbnail.setImageBitmap(img);
	            	holder.fileName.setVisibility(View.GONE);
	            	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
	            	params.width = gridSize;
	            	params.height = gridSize;
	            	holder.thumbnail.setLayoutParams(params);
	            	holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            }
	            else
	            {
	            	// Still make sure to set the image for the type since we don't have a thumbnail
	            	if (entry.getContentType().startsWith("image"))
	            	{
		                holder.thumbnail.setImageResource(R.drawable.file_image);
	                }
	                else if (entry.isSupportedVideo())
	                {
	                    // Supported video is tested before the generic video type, so only
	                    // unsupported videos get the file_video_not icon.
	                    holder.thumbnail.setImageResource(R.drawable.file_video);
	                }
	        		else if (entry.getContentType().startsWith("video"))
	        		{
	        			holder.thumbnail.setImageResource(R.drawable.file_video_not);
	        		}
	        		else if (entry.getContentType().startsWith("audio"))
	        		{
	        			holder.thumbnail.setImageResource(R.drawable.file_audio);
		            }
	        		else if (entry.getExtension().equalsIgnoreCase(".doc") || entry.getExtension().equalsIgnoreCase(".docx") )
	        		{
		                // Extension checks include the leading dot and ignore case. They run only
		                // when the content type matched none of the tests above.
		                holder.thumbnail.setImageResource(R.drawable.file_doc);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".pdf"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_pdf);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".ppt") || entry.getExtension().equalsIgnoreCase(".pptx"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_png);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".txt"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_txt);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".mp3"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_audio);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".xls") || entry.getExtension().equalsIgnoreCase(".xlsx"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_xls);
	        		}
	        		else if (entry.getExtension().equalsIgnoreCase(".zip"))
	        		{
		                holder.thumbnail.setImageResource(R.drawable.file_zip);
	        		}
		            else
		            {
		                holder.thumbnail.setImageResource(R.drawable.file_generic);
		            }
	            	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
	            	params.width = gridSize;
	            	params.height = gridSize;
	            	holder.thumbnail.setLayoutParams(params);
	            	holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            }
        	}
        	catch (OutOfMemoryError e)
        	{
        		// Reset the image if we can't handle it
        		holder.thumbnail.setImageBitmap(null);
        	}
        	
        	// If this is a video, then set the duration as well
            if (entry.isSupportedVideo() && null != img)
            {
	            // The duration is in milliseconds. For example, 3725000 gives 1:02:05, 65000 gives
	            // 1:05 and 9000 gives 0:09. Hours are taken modulo 24. A value of zero or less
	            // leaves the duration hidden.
	            long duration = entry.getVideoDuration();
	            if (duration > 0)
	            {
	                int sec = (int)(duration / 1000) % 60;
	                int min = (int)((duration / (1000*60)) % 60);
	                int hr = (int)((duration / (1000*60*60)) % 24);
	                String durationText;
	                if (hr > 0)
	                {
	            		// Locale.US keeps the digits and separators the same whatever the device
	            		// locale.
	            		durationText = String.format(Locale.US, "%d:%02d:%02d", hr, min, sec);
	                }
	                else if (min > 0)
	                {
	                    durationText = String.format(Locale.US, "%d:%02d", min, sec);
	                }
	                else
	                {
	                    durationText = String.format(Locale.US, "0:%02d", sec);
	                }
	    	        holder.duration.setText(durationText);
	    	        holder.duration.setVisibility(View.VISIBLE);
	            }
            }
        	
            // Show the checkbox
            if (_context.isSelecting())
            {
        		holder.checked.setVisibility(View.VISIBLE);
        		if (_context.isEntrySelected(entry))
        		{
        			holder.checked.setImageResource(R.drawable.checked);
        		}
        		else
        		{
        			holder.checked.setImageResource(R.drawable.unchecked);
        		}
            }
            else
            {
        		// Outside selection mode the checkbox is GONE, so it takes no space in the cell.
        		holder.checked.setVisibility(View.GONE);
            }
        }
        
        // Setup the background color for the line item
        if (_context.isSelecting())
        {
        	// The list selector is used only outside selection mode. While selecting, folders are
        	// grey because they cannot be chosen.
        	if (entry.isDirectory())
        	{
        		holder.layout.setBackgroundColor(0xffcccccc);
        	}
        	else
        	{
        		holder.layout.setBackgroundColor(0xffffffff);
        	}
        }
        else
        {
        	holder.layout.setBackgroundResource(R.drawable.listselector);
        }

        return retVal;
    }

    /**
     * @see android.widget.BaseAdapter#getFilter()
     */
    @Override
    public Filter getFilter()
    {
        // We don't support a filter
        return null;
    }

    /**
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // We don't use an ID value
        return 0;
    }

    /**
     * This class is used to store the current view
     */
    static class FileGridViewHolder
    {
        /**
         * The text view showing the name of the file
         */
        TextView fileName;
        
        /**
         * The file, folder, or thumbnail image for the item
         */
        ImageView thumbnail;
        
        /**
         * The checkbox to show whether the item is currently selected or not
         */
        ImageView checked;
        
        /**
         * The text view for the duration of a video
         */
        TextView duration;
        
        /**
         * The layout for the grid item
         */
        RelativeLayout layout;
   }
}
