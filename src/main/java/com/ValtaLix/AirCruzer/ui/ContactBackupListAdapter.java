package com.ValtaLix.AirCruzer.ui;

import android.graphics.Bitmap;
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
import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This adapter provides a list of the content to be shown for contact backup.
 */
public class ContactBackupListAdapter extends BaseAdapter implements Filterable
{
    /**
     * Main constructor.
     * @param handler The handler that provides the context and receives selection changes
     * @param contacts The manager for accessing the contacts
     */
    public ContactBackupListAdapter(IContactBackupListHandler handler, ContactManager contacts)
    {
        // Both arguments are required. The handler's context is read at once for the inflater, and
        // the manager is read on every refresh and image lookup.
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // We want to re-cycle the views if we can, but the layout is so
        // much different for headings and text, we're really creating
        // a new one each time
        View retVal = null;
        RestoreViewHolder holder;
        // Each position maps to either a String header or a Contact. See getItem for how positions
        // are laid out.
        Object value = getItem(position);
        
        // A null item is not a String, so a position past the end falls to the contact branch and
        // comes out disabled.
        if (value instanceof String)
        {
            retVal = _inflater.inflate(R.layout.contact_backup_header_adapter_content, null);
            retVal.setBackgroundResource(R.drawable.listselector_black);
            holder = new RestoreViewHolder();
            holder.name = (TextView)retVal.findViewById(R.id.headerName);
            holder.layout = (RelativeLayout)retVal.findViewById(R.id.lineItem);
            retVal.setTag(holder);
            // Headers take no clicks and are disabled, so the list treats them as rows that cannot
            // be chosen.
            retVal.setOnClickListener(null);
            retVal.setEnabled(false);

            // Set the view values
            if (null != value)
            {
                holder.name.setText((String)value);
            }
        }
        else
        {
        	retVal = _inflater.inflate(R.layout.contact_backup_adapter_content, null);
            retVal.setBackgroundResource(R.drawable.listselector_black);
            holder = new RestoreViewHolder();
            holder.name = (TextView)retVal.findViewById(R.id.contactName);
            holder.image = (ImageView)retVal.findViewById(R.id.thumbnail);
            holder.checkBox = (ImageView)retVal.findViewById(R.id.checkBox);
            holder.layout = (RelativeLayout)retVal.findViewById(R.id.lineItem);
            retVal.setTag(holder);

            // Set the view values
            if (null != value)
            {
                final Contact contact = (Contact)value;
                
                retVal.setOnClickListener(new View.OnClickListener()
                {
                    // The listener looks the item up again by position when clicked, so it acts on
                    // whatever contact sits at that position in the current snapshot.
                    private int _pos = position;
                    
                    @Override
                    public void onClick(View v)
                    {
                    	Contact c = (Contact) ContactBackupListAdapter.this.getItem(_pos);
                        if (null != c)
                        {
                            // Toggle the selection of this contact
                        	c.setSelected(!c.isSelected());
                        	
                            // Update the checkbox
                            RestoreViewHolder holder = (RestoreViewHolder)v.getTag();
                            // The tag is the holder set above, because the listener is on the same
                            // row view. The checkbox is changed in place rather than by redrawing
                            // the list.
                            if (c.isSelected())
                            {
                                holder.checkBox.setImageResource(R.drawable.checked);
                            }
                            else
                            {
                                holder.checkBox.setImageResource(R.drawable.unchecked);
                            }
                            
                            // The handler hears of the change only after the contact's own flag
                            // and the checkbox have been updated.
                            _handler.toggleSelectForContact(c);
                        }
                    }
                });
                retVal.setEnabled(true);
                   
                // Set the name for this item
                holder.name.setText(contact.getDisplayName());
                
                // Attempt to set the image if one is available
                Bitmap img = _contactManager.getImageForContact(_handler.getContextForAdaper(), contact);
                // The manager is asked for the photo on every bind, and this adapter keeps no
                // copy. A null result falls back to the default thumbnail.
                if (null != img)
                {
                    holder.image.setImageBitmap(img);
                }
                else
                {
                    holder.image.setImageResource(R.drawable.contact_thumb);
                }
                
                // Set the proper checkbox image
                if (contact.isSelected())
                {
                    holder.checkBox.setImageResource(R.drawable.checked);
                }
                else
                {
                    holder.checkBox.setImageResource(R.drawable.unchecked);
                }
            }
            else
            {
                // Reset the click listener and disable the item since this is not allowed
                retVal.setOnClickListener(null);
                retVal.setEnabled(false);
            }
            
            // Setup the background selector for the line item
            holder.layout.setBackgroundResource(R.drawable.listselector_black);
        }
        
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
        // The count is the headers plus every list in the snapshot map. For example, keys [A, B]
        // holding 2 and 1 contacts give 2 + 3 = 5. Before the first notify call the snapshot is
        // null and the list is empty.
        int len = 0;
        
        if (null == _keys)
        {
            len = 0;
        }
        else
        {
            // Add the number of headers
            len += _keys.size();
            
            // Add the number of child items for each header
        	for (ArrayList<Contact> contacts : _contactData.values())
        	{
        		len += contacts.size();
        	}
        }
        
        return len;
    }

    /**
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        // Rows are laid out as each header followed by its contacts. With keys [A, B], A holding 2
        // and B holding 1: 0 = A, 1 and 2 = A's contacts, 3 = B, 4 = B's contact. A position past
        // the end walks every key and returns null.
        Object retVal = null;
        
        try
        {
	        if (null != _keys)
	        {
	        	// Walk each header and figure out if the position is under it
	        	for (String key : _keys)
	        	{
	        		// Check to see if this is the current header
	        		if (position == 0)
	        		{
	        			retVal = key;
	        			break;
	        		}
	        		
	        		position--;	// Move to the next item, this is to account for the header
	        		
	        		// Check if we're under the children for this header
	        		ArrayList<Contact> pictures = _contactData.get(key);
	        		// Every key in _keys needs a list in _contactData. A missing one throws
	        		// NullPointerException, which the catch below does not take.
	        		if (position < pictures.size())
	        		{
	        			retVal = pictures.get(position);
	        			break;
	        		}
	        		
	        		// Not in this header, so re-position and carry on
	        		position -= pictures.size();
	        	}
	        }
        }
        catch (IndexOutOfBoundsException e)
        {
        }
        
        return retVal;
    }
    
    /**
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged()
    {
        // Both clones are shallow. The key list and the map are copied, but each per-key contact
        // list is still the manager's own list. The snapshot is taken before the list is told, so
        // the count that the list then reads is the new one.
        
        // Save the keys and the contact data in case it changes while we're reading it.
        _keys = (ArrayList<String>)_contactManager.getContactKeys().clone();
        _contactData  = (HashMap<String, ArrayList<Contact>>) _contactManager.getContactData().clone();
        
        super.notifyDataSetChanged();
    }

    /**
     * @see android.widget.BaseAdapter#notifyDataSetInvalidated()
     */
    @Override
    public void notifyDataSetInvalidated()
    {
        // As in notifyDataSetChanged, only the key list and the map are copied, and the per-key
        // lists stay shared with the manager.
        
        // Update the keys and the contact data
        _keys = (ArrayList<String>)_contactManager.getContactKeys().clone();
        _contactData  = (HashMap<String, ArrayList<Contact>>) _contactManager.getContactData().clone();
        
        super.notifyDataSetInvalidated();
    }

    /**
     * This class is used to store the current view
     */
    static class RestoreViewHolder
    {
        /**
         * The text view showing the name of the contact
         */
        TextView name;
        
        /**
         * The thumbnail for the contact if available
         */
        ImageView image;
        
        /**
         * The selection checkbox for the list item
         */
        ImageView checkBox;
        
        /**
         * The layout for the list item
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
    private IContactBackupListHandler _handler;
    
    /**
     * The manager for accessing the contacts
     */
    private ContactManager _contactManager;
    
    /**
     * The keys for the contacts data
     */
    private ArrayList<String> _keys = null;
    
    /**
     * The data for backing the contacts data
     */
    private HashMap<String, ArrayList<Contact>> _contactData = null;
}
