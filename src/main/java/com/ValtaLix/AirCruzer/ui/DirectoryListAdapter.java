package com.ValtaLix.AirCruzer.ui;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This provides the adapter for directories of the content to be shown for downloading.
 */
public class DirectoryListAdapter extends BaseAdapter implements Filterable
{
    /**
     * Main constructor.
     * 
     * @param context
     *            The handler that provides the context and handles navigation
     */
    public DirectoryListAdapter(IDirectoryAdapterHandler context)
    {
        // The handler is used with no null check. Entries start empty so that getCount works
        // before setEntries is called.
        _inflater = LayoutInflater.from(context.getActivityContext());
        _context = context;
        _entries = new ArrayList<FileEntry>();
    }

    /**
     * Updates the adapter with the entries in the new folder
     * 
     * @param entries
     *            The new entries to show
     * @param parentName
     *            The name of the parent folder
     */
    public void setEntries(List<FileEntry> entries, String parentName)
    {
        // Maintain a handle to the directory information
        if (null == entries)
        {
            _entries = new ArrayList<FileEntry>();
        }
        else
        {
            // The caller's list is kept, not copied, and sort() reorders it in place, so the
            // caller sees the new order too. Nothing here notifies observers, so the caller must
            // do that after setting entries.
            _entries = entries;
        }
        // A null parent name marks the top level. No "up" row is shown, and positions index the
        // entries directly.
        _parentName = parentName;

        // Re-sort the internal list
        this.sort();
    }

    /**
     * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Check if we can re-use a view
        FileViewHolder holder = null;
        
        // A recycled row keeps whatever the last entry set, so each branch below sets the text,
        // color, image and listener again.
        if (convertView == null)
        {
            // Create and cache for smooth display
            convertView = _inflater.inflate(R.layout.directory_adapter_content, null);
            holder = new FileViewHolder();
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.lineItem);
            holder.fileName = (TextView)convertView.findViewById(R.id.fileName);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
            convertView.setTag(holder);
        }
        else
        {
            // Holder is passed through for scrolling over a cached item
            holder = (FileViewHolder)convertView.getTag();
        }

        // Check if we're on the first item and if we can move up
        // If so, display the "up" directory
        if (_parentName != null && position == 0)
        {
            // Position 0 is taken by the up row only when there is a parent name.
            holder.fileName.setText(_context.getActivityContext().getString(R.string.settingsDownloadUpTo) + " " + _parentName);
            holder.thumbnail.setImageResource(R.drawable.folder_up);
            holder.fileName.setTextColor(0xff000000);
            holder.thumbnail.setAlpha(0xff);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking up a level will load the previous folder
                    _context.doNavigation(null);
                }
            });
        }
        else
        {
            final FileEntry entry = (FileEntry) getItem(position);

            // Only show the displayed name for this entry
            holder.fileName.setText(entry.getDisplayName() + entry.getExtension());

            // Set the proper image and style for the current entry
            if (entry.isDirectory())
            {
                holder.fileName.setTextColor(0xff000000);

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    // The position is captured and the entry is looked up at click time, so the
                    // click follows the list as it is then.
                    private int _pos = position;

                    @Override
                    public void onClick(View v)
                    {
                        // Clicking down into a sub level will go to the next folder
                        FileEntry entry = (FileEntry) DirectoryListAdapter.this.getItem(_pos);
                        if (null != entry)
                        {
                            _context.doNavigation(entry);
                        }
                    }
                });

                holder.thumbnail.setImageResource(R.drawable.folder);

                // If we're scrolling over this entry, make sure our layout is
                // updated to match
                holder.layout.setBackgroundColor(0xffffffff);
                holder.thumbnail.setAlpha(0xff);
            }
            else
            {
                holder.fileName.setTextColor(0xffcccccc);
                // Files clear any listener left by a recycled folder row, so tapping a file does
                // nothing.
                convertView.setOnClickListener(null);

                holder.thumbnail.setImageResource(R.drawable.file_generic);

                // Files are shown dimmed since only folders can be chosen
                holder.thumbnail.setAlpha(0x80);
            }
        }

        // Set the background color for the line item
        if (position % 2 == 0)
        {
            // The parity counts the up row too, so the stripes stay in step with the rows shown.
            holder.layout.setBackgroundResource(R.drawable.listselector);
        }
        else
        {
            holder.layout.setBackgroundResource(R.drawable.listselector_other);
        }

        return convertView;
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
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        // Count all entries. If we have a parent folder, add one more
        return _entries.size() + (null == _parentName ? 0 : 1);
    }

    /**
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        Object retVal = null;

        try
        {
            // With a parent, row 0 maps to index -1. That index, and any other that is out of
            // range, throws and returns null.
            retVal = _entries.get(position - (null == _parentName ? 0 : 1));
        }
        catch (Exception e)
        {
        }

        return retVal;
    }

    /**
     * Sorts the entries that are presently stored
     */
    public void sort()
    {
        // Folders always come before files. Within each group, names are compared with a Collator
        // for the default locale, so "apple" sorts before "Banana" even though their first letters
        // differ in case.
        Collections.sort(_entries, new Comparator<FileEntry>()
        {
            final Collator _collator = Collator.getInstance();

            @Override
            public int compare(FileEntry lhs, FileEntry rhs)
            {
                // Always sort folders first
                int retVal = 0;
                if (lhs.isDirectory() && !rhs.isDirectory())
                {
                    retVal = -1;
                }
                else if (!lhs.isDirectory() && rhs.isDirectory())
                {
                    retVal = 1;
                }
                else
                {
                    // Sort folders and files by name
                    String lhsFile = lhs.getDisplayName() + lhs.getExtension();
                    // The compared name is the display name plus extension, the same text the row
                    // shows.
                    String rhsFile = rhs.getDisplayName() + rhs.getExtension();
                    retVal = _collator.compare(lhsFile, rhsFile);
                }

                return retVal;
            }
        });
    }

    /**
     * This class is used to store the current view
     */
    static class FileViewHolder
    {
        /**
         * The text view showing the name of the file
         */
        TextView fileName;

        /**
         * The layout for the list item
         */
        RelativeLayout layout;

        /**
         * The thumbnail or image view
         */
        ImageView thumbnail;
    }

    /**
     * The current layout inflater for this view
     */
    private LayoutInflater _inflater;

    /**
     * The current interface for the activity that has this adapter
     */
    private IDirectoryAdapterHandler _context;

    /**
     * The list of files currently shown
     */
    private List<FileEntry> _entries;

    /**
     * The current parent item
     */
    private String _parentName = null;
}
