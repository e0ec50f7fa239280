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
import com.ValtaLix.AirCruzer.ui.activities.NetworkPickerActivity;
import com.lorberia.sdk.data.NetworkResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Row 0 is always the "other network" entry, and scanned networks start at row 1. With no
 * networks, row 1 shows the scanning text.
 */
public class NetworkListAdapter extends BaseAdapter implements Filterable {

   	private LayoutInflater _inflater; 		// handles rendering our rows
   	private List<NetworkResult> _networks;
   	private NetworkPickerActivity _context;
   	
	// holds the views of a row in the list view
    static class AirStashViewHolder {
   		TextView ssid;
   		ImageView wifiImage;
   		RelativeLayout layout;
	}
	
	
	public NetworkListAdapter(NetworkPickerActivity context) {
		_inflater = LayoutInflater.from(context);
		_context = context;
		_networks = new ArrayList<NetworkResult>();
	}

	//
	// replace the networks shown in our listview
	//
	public void updateNetworks(List<NetworkResult> networks) {
		// Null or empty input gives an empty list. Otherwise the list is copied, so later changes
		// by the caller do not affect the rows.
		if (networks == null || networks.size() == 0) {
			_networks = new ArrayList<NetworkResult>();

		}
		else {
			_networks = new ArrayList<NetworkResult>(networks);
			
		}
		notifyDataSetChanged();
	}
	
    // return the view
    public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so no state carries
		// over between rows.
		convertView = _inflater.inflate(R.layout.network_adapter_content, null);
		
		AirStashViewHolder holder = new AirStashViewHolder();
		
		holder.ssid = (TextView) convertView.findViewById(R.id.ssid);
		holder.wifiImage = (ImageView) convertView.findViewById(R.id.wifiImage);
		holder.layout = (RelativeLayout)convertView.findViewById(R.id.lineItem);
					
		convertView.setTag(holder);

		if (position == 0) {
            // set the other network row
            convertView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                        // user has explicitly clicked on this other network row
                        _context.onSelectOtherNetwork();
	            }
            });
            holder.ssid.setText(R.string.otherNetwork);
            holder.wifiImage.setVisibility(View.INVISIBLE);
		}
		else {
			// setup the click handler for this row
			if (_networks.size() > 0) {
				convertView.setOnClickListener(new View.OnClickListener() {
					// getItem subtracts one, so pos maps straight to a network index.
					private int pos = position;
					@Override
					public void onClick(View v) {
						// getItem adjusts our index by 1 to deal with the other network entry
						NetworkResult ap = (NetworkResult)getItem(pos);
						if (ap != null) {
							// tell our context we have a selection
							_context.onSelected(ap);
					    }
					}
	    		});
			}
			else {
				convertView.setOnClickListener(null);
			}
			
			if (_networks.size() > 0) {
                // render the network for this row
				try {
					// If the data changed and getItem returns null, the resulting exception shows
					// the scanning text instead.
					NetworkResult ap = (NetworkResult)getItem(position);
					holder.ssid.setText(ap.getName());
					holder.wifiImage.setImageResource(getWifiSignalImage(ap));
					holder.wifiImage.setVisibility(View.VISIBLE);
                }
				catch (Exception ex) {
					// underlying data probably changed. make sure we display *something*
					holder.ssid.setText(R.string.scanningNetwork);
					holder.wifiImage.setVisibility(View.INVISIBLE);
				}
			}
			else {
                // display text showing we are scanning for networks
				holder.ssid.setText(R.string.scanningNetwork);
				holder.wifiImage.setVisibility(View.INVISIBLE);
            }
		}
		
        // set the alternating background for each row
        if (position % 2 == 0) holder.layout.setBackgroundResource(R.drawable.listselector_black); else holder.layout.setBackgroundResource(R.drawable.listselector_black_other);
        
		return(convertView);
    }
	
	
	//
	// return the resource id of the image to use based on signal strength and security type
	// from the access point
	//
	private int getWifiSignalImage(NetworkResult ap) {
		int imgid = R.drawable.network_wifi0;
		boolean secure = isSecure(ap);
		int snr = ap.getSNR();

        // Signal bars by SNR: above 32 gives 4, 17-32 gives 3, 9-16 gives 2, 1-8 gives 1, and 0 or
        // below gives 0. For example, 20 shows 3 bars. Secure networks use the "_s" variant.
        if (snr > 32)
            imgid = secure ? R.drawable.network_wifi4_s : R.drawable.network_wifi4;
        else if (snr > 16)
            imgid = secure ? R.drawable.network_wifi3_s : R.drawable.network_wifi3;
        else if (snr > 8)
            imgid = secure ? R.drawable.network_wifi2_s : R.drawable.network_wifi2;
        else if (snr > 0)
            imgid = secure ? R.drawable.network_wifi1_s : R.drawable.network_wifi1;
        else
            imgid = secure ? R.drawable.network_wifi0_s : R.drawable.network_wifi0;

		return(imgid);
	}
	
	
	//
	// return true if the AP is encrypted
	//
	private boolean isSecure(NetworkResult ap) {
		// Any non-zero security value counts as secured.
		return(ap.getSecurity() != 0);
	}

	
	@Override
	public Filter getFilter() {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	/**
	 * Always at least two rows, "other network" plus scanning text, otherwise networks plus one.
	 */
	@Override
	public int getCount() {
		// show the other network entry even if we don't have any networks yet
		if (_networks.size() == 0)
			return(2);
		
		return(_networks.size() + 1);
	}


	@Override
	public Object getItem(int position) {
		Object entry = null;
		// Position 0 maps to index -1, which throws and yields null, so the "other network" row
		// has no item.
		try {
			// index from 1 from entry to account for our other network entry
		    entry = (Object)_networks.get(position-1);
		}
		catch (IndexOutOfBoundsException ex){
		}
		return(entry);
	}

}
