package com.ValtaLix.AirCruzer.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;

/**
 * This class provides an adapter for the actionbar menu handling layer
 * It encapsulates the entire implementation layer.
 */
public class ActionBarArrayAdapter
	extends ArrayAdapter<String>
{
	private IActionBarMenuHandler _handler;
    private String _title;
    
    /**
     * Constructor - accepts a handler and list
     */
	public ActionBarArrayAdapter( IActionBarMenuHandler handler,
			                      String[] list,
			                      String title )
	{
        // handler must not be null; its context backs both the base adapter and the inflated title
        // view.
        super(handler.getActivityContext(), 0, list);
        _title   =  title;
        _handler = handler;
	}


    /**
     * This function sets the main view of our spinner - overrides our parent
     * It always shows the "title" text
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        if (convertView == null) 
        {
            // The collapsed view is inflated once and then reused through convertView; only its
            // text is reset.
            convertView = LayoutInflater.from(_handler.getActivityContext()).inflate(R.layout.sherlock_spinner_item, null);
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(_title);

        return convertView;
    }     


    /**
     * This function allows us to set our ID from the list.
     * The range is 1..MAX
     * 
     * @param int position - The 0 based ID
     * @return long - "Index"
     */
	@Override 
    public long getItemId(int position) 
	{ 
		// Ids are shifted by one, e.g. position 0 gives id 1, so no item reports id 0.
		return position+1;
	}
	
    /**
     * This method allows us to chain/override a drop down event
     * by attaching our own onClick handler to each drop down item
     */
    @Override
    public View getDropDownView(int position, View cv, ViewGroup parent) 
    {
        // A new listener is set on every call, so a recycled row always reports its current
        // position.
        View v = super.getDropDownView(position, cv, parent);
   
        // Well assign our own onClick!!!!
        v.setOnClickListener( new ActionBarItemClickListener(_handler, position, parent) );
        
        return v; 
    }
    
        
    /**
     * this class provides an class onClick implementation for each item in the
     * dropdown list
     */
    private class ActionBarItemClickListener 
    	implements android.view.View.OnClickListener 
    {
    	private IActionBarMenuHandler  _handler  = null;
    	private int                    _position = 0;
    	private View                   _parent   = null;
    	
    	/**
    	 * Default constructor 
    	 */
        public ActionBarItemClickListener(IActionBarMenuHandler handler, 
        		                          int position,
        				                  ViewGroup parent) 
        {
        	_handler  = handler;
        	_position = position;
        	_parent   = parent;
        }
        
        /**
         * Proxy for the clicked view
         */
        @Override
        public void onClick(View v) 
        {
        	// Call our original implementation 
        	_handler.onActionBarNavMenuItemClicked(_position);

        	// Collapse the drop down by sending a back key press
            View rv = _parent.getRootView();
            // A full down/up pair makes one back press, which closes the open drop-down after the
            // handler has run.
            rv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP  , KeyEvent.KEYCODE_BACK));
        }
    }
}
