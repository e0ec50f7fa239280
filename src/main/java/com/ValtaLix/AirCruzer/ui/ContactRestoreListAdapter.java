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
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.contacts.ContactManager;

/**
 * This adapter provides a list of the contact backups that can be restored.
 */
public class ContactRestoreListAdapter extends BaseAdapter implements Filterable
{
    /**
     * Main constructor.
     * @param handler The handler that provides the context and restores a chosen backup
     * @param contacts The manager for accessing the contacts
     */
    public ContactRestoreListAdapter(IContactRestoreListHandler handler, ContactManager contacts)
    {
        // Both arguments are required. The handler's context is read at once for the inflater, and
        // the manager supplies every count and item.
        if (null == handler)
        {
            throw new IllegalArgumentException("handler");
        }
        if (null == contacts)
        {
            throw new IllegalArgumentException("contacts");
        }
        
        _inflater = LayoutInflater.from(handler.getContextForAdaper());
        _handler = handler;
        _contactManager = contacts;
    }
    
    /**
     * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new view is created for each item
        View retVal = _inflater.inflate(R.layout.contact_restore_adapter_content, null);
        retVal.setBackgroundResource(R.drawable.listselector_black);
        BackupViewHolder holder = new BackupViewHolder();
        holder.backupName = (TextView)retVal.findViewById(R.id.backupName);
        holder.image = (ImageView)retVal.findViewById(R.id.thumbnail);
        holder.layout = (RelativeLayout)retVal.findViewById(R.id.lineItem);
        retVal.setTag(holder);
        
        // Set the view values
        ContactBackup value = (ContactBackup)getItem(position);
        // getItem returns null for a position that is out of range, which leaves the row disabled.
        if (null != value)
        {
            final ContactBackup backup = (ContactBackup)value;
            
            retVal.setOnClickListener(new View.OnClickListener()
            {
                // The click reads the backup again by position instead of using the one bound
                // here. If the list changed since binding, it restores the backup now at that
                // position, or nothing.
                private int _pos = position;
                
                @Override
                public void onClick(View v)
                {
                	ContactBackup c = (ContactBackup) ContactRestoreListAdapter.this.getItem(_pos);
                    if (null != c)
                    {
                    	_handler.restoreContactBackup(c);
                    }
                }
            });
            retVal.setEnabled(true);
               
            // Set the name and date for this item
            String prefix = _handler.getContextForAdaper().getString(R.string.settingsContactRestoreLast, backup.getShortDate(), backup.getShortTime());
            // The string resource takes the backup's short date and short time as its two format
            // arguments.
            holder.backupName.setText(prefix);
            
            // Since there's no actual thumbnail for this yet, just set it to an icon
            holder.image.setImageResource(R.drawable.contact_backup_thumb);
        }
        else
        {
            // Reset the click listener and disable the item since this is not allowed
            retVal.setOnClickListener(null);
            retVal.setEnabled(false);
        }
        
        // Setup the background selector for the line item
        holder.layout.setBackgroundResource(R.drawable.listselector_black);
        return retVal;
    }

    /**
     * @see android.widget.BaseAdapter#getFilter()
     */
    @Override
    public Filter getFilter()
    {
        return null;
    }

    /**
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        // There is no snapshot here. Each call reads the manager's current backup list.
        return _contactManager.getContactBackups().size();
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
        	// An out-of-range position yields null instead of throwing, and both getView and the
        	// click handler rely on that.
        	retVal = _contactManager.getContactBackups().get(position);
        }
        catch (IndexOutOfBoundsException e)
        {
        }
        
        return retVal;
    }

    /**
     * This class is used to store the current view holder information
     */
    static class BackupViewHolder
    {
        /**
         * The text view showing the name of the backup
         */
        TextView backupName;
        
        /**
         * The icon for the backup item
         */
        ImageView image;
        
        /**
         * The line item layout for the list item
         */
        RelativeLayout layout;
    }
    
    /**
     * The current layout inflater for this view
     */
    private LayoutInflater _inflater;
    
    /**
     * The current interface for the activity that has this adapter
     */
    private IContactRestoreListHandler _handler;
    
    /**
     * The manager for accessing the contacts
     */
    private ContactManager _contactManager;
}
