/*
 * Feeds the device picker list. It shows four fixed rows (local files header, downloads, gallery,
 * online devices header). Next comes an optional greyed row for a last device missing from the
 * results, then either one searching row or one row per found device. updateAirStashAPs copies the
 * device list into _resultsCopy and drops the cached fixed views. getCount, getItem and getView
 * all shift device rows by 4 or 5, depending on whether the last-device row is shown. Binding a
 * connected device row makes it the application's current device and connects it, and
 * _connectedItem limits that to once per connected object.
 */
package com.ValtaLix.AirCruzer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.activities.AirCruzerPickerActivity;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.LastDevice;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapter for the device picker. Rows are: the local files section,
 * downloads, gallery, the online devices section, optionally the last
 * (offline) device, and then the found devices or a searching row.
 */
public class AirCruzerListAdapter
        extends
            BaseAdapter
        implements
            Filterable
{
    private LayoutInflater _inflater;
    /**
     * Adapter-owned copy of the device results, cleared and refilled in place by updateAirStashAPs
     * and indexed by getItem after the fixed rows.
     */
    private List<DeviceResult> _resultsCopy;
    /**
     * Cached row views, set back to null on each refresh so getView inflates them again; the
     * searching view is re-inflated on every bind regardless.
     */
    private View _searchingView   = null;
    private View _localSectionView = null;
    private View _downloadsView = null;
    private View _galleryView = null;
    private View _deviceSection = null;
    /**
     * When non-null and not among the results, this device gets its own disabled row at position
     * 4, shifting every device row down by one.
     */
    private LastDevice _lastDevice;
    private boolean _lastDeviceInResults;
    /**
     * Picker activity, used as the inflation context, for strings, for the application object and
     * as the target of row click callbacks.
     */
    private AirCruzerPickerActivity _context;
    /**
     * The connected item that was last made the current device, so rebinding its row does not
     * connect again.
     */
    private DeviceResult _connectedItem = null;
    
    /**
     * Allows for list refresh by using empty arraylist
     */
    public AirCruzerListAdapter(AirCruzerPickerActivity context, LastDevice lastDevice)
    {
        _inflater = LayoutInflater.from(context);
        _context = context;
        // Starts empty, so getCount gives the four fixed rows plus the searching row, plus one
        // more row when a last device was passed in.
        _resultsCopy = new ArrayList<DeviceResult>();
        _lastDevice = lastDevice;
        _lastDeviceInResults = false;
    }

    /**
     * Allows for list refresh by using current state in smartdevicelist. The list could be null if this method is called when
     * we are local but an async task is in play
     */
    public void updateAirStashAPs(SmartDeviceList smartDeviceList)
    {
        boolean updateOnLastDeviceChanging;
        if (smartDeviceList != null)
        {
            // refresh also when the last device or its presence in the results changed
            updateOnLastDeviceChanging = (_lastDeviceInResults != smartDeviceList.containsLastDevice()) || (_lastDevice != smartDeviceList.getLastDevice());
            // Stored only after the comparison above, which is by reference, so a different
            // LastDevice object counts as a change even if it describes the same device.
            _lastDevice = smartDeviceList.getLastDevice();
            _lastDeviceInResults = smartDeviceList.containsLastDevice();

            // Rows are rebuilt only when the list reports a change or the last-device row would
            // appear, vanish or change. Example: same results, but the last device drops out of
            // them, so the flag is true and the greyed row is added at position 4.
            if (smartDeviceList.hasChanged() || updateOnLastDeviceChanging)
            {
                IAirCruzerApplication app = (IAirCruzerApplication) _context.getApplication();
                List<DeviceResult> results = smartDeviceList.getDeviceResults(true, app);

                // Cleared and refilled rather than replaced, since getCount and getItem read this
                // same list object.
                _resultsCopy.clear();
                _resultsCopy.addAll(results);
                // Dropping the cached fixed rows makes getView rebuild them on its next pass.
                _searchingView = null;
                _localSectionView = null;
                _downloadsView = null;
                _galleryView = null;
                _deviceSection = null;
                notifyDataSetChanged();
            }
        }
        else
        {
            // we are local so clear out our list
            _resultsCopy.clear();
            // _lastDevice is kept, so with no list and a known last device the count is 6: the
            // four fixed rows, the greyed last-device row at 4 and the searching row at 5.
            _lastDeviceInResults = false;
            _searchingView = null;
            _localSectionView = null;
            _downloadsView = null;
            _galleryView = null;
            _deviceSection = null;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retVal;
        int idxAdjust = 0;
        
       
        // idxAdjust is 1 only when the last-device row takes position 4; it moves the searching
        // row from position 4 to 5.
        if (_lastDevice != null)
        {
            if (!_lastDeviceInResults)
            {
                idxAdjust = 1;
            }
        }
        
        // Rows 0 to 3 are built once and reused from their fields; convertView is never used, so
        // all other rows are inflated on every call.
        if (position == 0)
        {
            if (_localSectionView == null)
            {
                _localSectionView = _inflater.inflate(R.layout.aircruzer_adapter_content_section, null);
                TextView testTextView;
                
                testTextView = (TextView) _localSectionView.findViewById(R.id.sectionText);
                testTextView.setText(R.string.sectionLocalFiles);
                // A null tag marks header and local rows, while device and last-device rows carry
                // an AirStashViewHolder.
                _localSectionView.setTag(null);
            }
            retVal = _localSectionView;
        }        
        else if (position == 1)
        {
            if (_downloadsView == null)
            {
                IAirCruzerApplication app = (IAirCruzerApplication)(_context.getApplication());
                
                _downloadsView = _inflater.inflate(R.layout.aircruzer_adapter_content_local, null);
                
                TextView testTextView;
                ImageView iView;
                
                testTextView = (TextView) _downloadsView.findViewById(R.id.title);
                testTextView.setText(R.string.downloadsTitle);

                testTextView = (TextView) _downloadsView.findViewById(R.id.summary);
                // The summary is formatted with the device kind in normal case, whereas the
                // gallery title below asks for lower case.
                testTextView.setText(String.format(_context.getString(R.string.downloadsSubTitle), app.deviceKindAsString(_context, false)));

                iView = (ImageView) _downloadsView.findViewById(R.id.apImage);
                // Any failure loading the image, including running out of memory, falls back to
                // resource 0 so the row still renders without an image.
                try
                {
                    iView.setImageResource(R.drawable.local_folder);
                }
                catch (OutOfMemoryError e)
                {
                    iView.setImageResource(0);
                }
                catch (Exception e)
                {
                    iView.setImageResource(0);
                }
                
                _downloadsView.setTag(null);

                // Set once on the cached view; clicking the downloads row switches the picker to
                // local storage.
                _downloadsView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        _context.switchToLocalStorage();
                    }
                });
            }
            
            retVal = _downloadsView;
        }
        else if (position == 2)
        {
            if (_galleryView == null)
            {
                IAirCruzerApplication app = (IAirCruzerApplication)(_context.getApplication());
                
                _galleryView = _inflater.inflate(R.layout.aircruzer_adapter_content_local, null);

                TextView testTextView;
                ImageView iView;
                
                testTextView = (TextView) _galleryView.findViewById(R.id.title);
                testTextView.setText(String.format(_context.getString(R.string.galleryTitle), app.deviceKindAsString(_context, true)));

                testTextView = (TextView) _galleryView.findViewById(R.id.summary);
                testTextView.setText(String.format(_context.getString(R.string.gallerySubTitle), app.deviceKindAsString(_context, false)));

                iView = (ImageView) _galleryView.findViewById(R.id.apImage);
                try
                {
                    iView.setImageResource(R.drawable.gallery);
                }
                catch (OutOfMemoryError e)
                {
                    iView.setImageResource(0);
                }
                catch (Exception e)
                {
                    iView.setImageResource(0);
                }
                
                _galleryView.setTag(null);

                // Clicking the gallery row switches the picker to the local gallery; like
                // downloads, it is set once on the cached view.
                _galleryView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        _context.switchToLocalGallery();
                    }
                });
            }
            
            retVal = _galleryView;
        }
        else if (position == 3)
        {
            if (_deviceSection == null)
            {
                _deviceSection = _inflater.inflate(R.layout.aircruzer_adapter_content_section, null);
                ((TextView) _deviceSection.findViewById(R.id.sectionText)).setText(R.string.sectionOnlineDevices);
                _deviceSection.setTag(null);
            }
            retVal = _deviceSection;
        }
        else if ((position == 4) && (_lastDevice != null) && !_lastDeviceInResults) // Are we the last favorite
        {
            // Built only when a last device exists but is not among the results. It is greyed,
            // disabled and has no click listener, so it cannot be selected.
            retVal = _inflater.inflate(R.layout.aircruzer_adapter_content_favourite, null);
            retVal.setBackgroundResource(R.drawable.listselector);

            // Add it to the holder
            AirStashViewHolder holder = new AirStashViewHolder();

            holder.ssid = (TextView) retVal.findViewById(R.id.ssid);
            holder.apImage = (ImageView) retVal.findViewById(R.id.apImage);
            holder.wifiImage = (ImageView) retVal.findViewById(R.id.wifiImage);
            holder.layout = (RelativeLayout) retVal.findViewById(R.id.lineItem);

            retVal.setTag(holder);

            holder.wifiImage.setVisibility(View.GONE);
            holder.ssid.setText(_lastDevice.getName());
            // grey
            holder.ssid.setTextColor(0xFFCCCCCC);
            // The grey image is chosen from the MAC by the SettingsManager checks in order, and a
            // MAC matching none of them gets the a02 grey image.
            String macAddress = _lastDevice.getMAC();
            if (SettingsManager.isA01(macAddress))
            {
                try
                {
                    holder.apImage.setImageResource(R.drawable.a01_grey);
                }
                catch (OutOfMemoryError e)
                {
                    holder.apImage.setImageResource(0);
                }
                catch (Exception e)
                {
                    holder.apImage.setImageResource(0);
                }
            }
            else if (SettingsManager.isA02C(macAddress))
            {
                 try
                {
                    holder.apImage.setImageResource(R.drawable.a02c_grey);
                }
                catch (OutOfMemoryError e)
                {
                    holder.apImage.setImageResource(0);
                }
                catch (Exception e)
                {
                    holder.apImage.setImageResource(0);
                }
            }
            else if (SettingsManager.isA02S(macAddress))
            {
                try
                {
                    holder.apImage.setImageResource(R.drawable.a02s_grey);
                }
                catch (OutOfMemoryError e)
                {
                    holder.apImage.setImageResource(0);
                }
                catch (Exception e)
                {
                    holder.apImage.setImageResource(0);
                }
            }
            else if (SettingsManager.isA03S(macAddress))
            {
                try
                {
                    holder.apImage.setImageResource(R.drawable.a03s_grey);
                }
                catch (OutOfMemoryError e)
                {
                    holder.apImage.setImageResource(0);
                }
                catch (Exception e)
                {
                    holder.apImage.setImageResource(0);
                }
            }
            else
            {
                try
                {
                    holder.apImage.setImageResource(R.drawable.a02_grey);
                }
                catch (OutOfMemoryError e)
                {
                    holder.apImage.setImageResource(0);
                }
                catch (Exception e)
                {
                    holder.apImage.setImageResource(0);
                }
            }
            holder.apImage.setVisibility(View.VISIBLE);
            
            retVal.setOnClickListener(null);
            retVal.setEnabled(false);
        }
        else if (position == 4+idxAdjust && (_resultsCopy.size() == 0))
        {
            // no devices found yet, so show the searching row
            _searchingView = _inflater.inflate(R.layout.aircruzer_adapter_content_none, null);
            // Reached only when there are no results, at position 4 without the last-device row or
            // 5 with it.
            _searchingView.setTag(null);
            ProgressBar bar = ((ProgressBar) _searchingView.findViewById(R.id.progressBar));
            // Only a bar that starts visible is hidden and shown again, so its final state is
            // VISIBLE either way.
            if (bar.getVisibility() == View.VISIBLE)
            {
                bar.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.VISIBLE);
            }
            retVal = _searchingView;
        }
        else 
        {
            // If we didn't fail the above -- ensure it's a real value!
            retVal = _inflater.inflate(R.layout.aircruzer_adapter_content, null);
            // Device rows map to results through getItem; for example, with the last-device row
            // shown, position 5 is result 0.
            retVal.setBackgroundResource(R.drawable.listselector);
            
            // Add it to the holder
            AirStashViewHolder holder = new AirStashViewHolder();
            
            holder.ssid = (TextView) retVal.findViewById(R.id.ssid);
            holder.mac = (TextView) retVal.findViewById(R.id.mac);
            holder.apImage = (ImageView) retVal.findViewById(R.id.apImage);
            holder.wifiImage = (ImageView) retVal.findViewById(R.id.wifiImage);
            holder.sideLinkWait = (ProgressBar) retVal.findViewById(R.id.progressBar);
            holder.layout = (RelativeLayout) retVal.findViewById(R.id.lineItem);
            
            // The holder is stored as the tag, but since every call inflates a new row it is not
            // read back here.
            retVal.setTag(holder);
            
            // ensure our MAC address is hidden
            holder.mac.setVisibility(View.GONE);
            
            // Null when the position has no result; the name lookup further down then throws, and
            // the catch turns the row into a scanning placeholder.
            DeviceResult item = (DeviceResult) getItem(position);
            // Rows for missing items, or for devices still waiting for the side link, get no click
            // handling and are disabled.
            if (item == null || item.isWaitingForSideLink())
            {
                retVal.setOnClickListener(null);
                retVal.setEnabled(false);
            }
            else
            {

                retVal.setOnClickListener(new View.OnClickListener()
                {
                    // Only the position is captured and the item is fetched again on click, so a
                    // click after a refresh acts on whatever result now sits there, or does
                    // nothing if none does.
                    private int pos = position;
                
                    @Override
                    public void onClick(View v)
                    {
                        DeviceResult _ap = (DeviceResult) getItem(pos);
                        if (_ap != null)
                            _context.onSelected(_ap, false);
                    }
                });
            }
            
            
            try
            {
                holder.ssid.setText(item.getName());
                // Without a MAC no device family can be chosen, so the image is hidden but keeps
                // its space (INVISIBLE, not GONE).
                if (item.canGetMAC())
                {
                    String MAC = item.getMAC();

                    // Same family checks as the last-device row but with coloured images; any MAC
                    // not matched gets the a02 image.
                    if (SettingsManager.isA01(MAC))
                    {
                        try
                        {
                            holder.apImage.setImageResource(R.drawable.a01);
                        }
                        catch (OutOfMemoryError e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                        catch (Exception e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                    }
                    else if (SettingsManager.isA02C(MAC))
                    {
                        try
                        {
                            holder.apImage.setImageResource(R.drawable.a02c);
                        }
                        catch (OutOfMemoryError e)
                        {
                            holder.apImage.setImageResource(0);
                            
                        }
                        catch (Exception e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                    }
                    else if (SettingsManager.isA02S(MAC))
                    {
                        try
                        {
                            holder.apImage.setImageResource(R.drawable.a02s);
                        }
                        catch (OutOfMemoryError e)
                        {
                            holder.apImage.setImageResource(0);
                            
                        }
                        catch (Exception e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                    }
                    else
                    {
                        try
                        {
                            holder.apImage.setImageResource(R.drawable.a02);
                        }
                        catch (OutOfMemoryError e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                        catch (Exception e)
                        {
                            holder.apImage.setImageResource(0);
                        }
                    }
                    holder.apImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.apImage.setVisibility(View.INVISIBLE);
                }
                
                // Forgets the remembered item once it reports disconnected, so a later reconnect
                // of the same object calls connect again.
                if (!item.isConnected() && item == _connectedItem)
                    _connectedItem = null;
                if (item.isConnected())
                {
                    // a connected device becomes the current device
                    IAirCruzerApplication app = (IAirCruzerApplication)(_context.getApplication());
                    // Only the first bind of a newly connected item sets the current device and
                    // calls connect; later redraws of the same item skip this.
                    if (_connectedItem != item)
                    {
                        // The check above compares by reference, so a new DeviceResult object for
                        // the same device after a refresh counts as new and triggers another
                        // connect.
                        _connectedItem = item;
                        app.setCurrentDevice(item);
                        // connect runs on whatever getCurrentDevice returns after the set, passing
                        // whether this item is connected over the side link.
                        app.getCurrentDevice().connect(item.isConnectedViaSideLink());
                    }

                    try
                    {
                        holder.wifiImage.setImageResource(R.drawable.connected);
                    }
                    catch (OutOfMemoryError e)
                    {
                        holder.wifiImage.setImageResource(0);
                        
                    }
                    catch (Exception e)
                    {
                        holder.wifiImage.setImageResource(0);
                    }
                    // A connected row shows the connected icon and hides the side-link spinner.
                    holder.sideLinkWait.setVisibility(View.GONE);
                    holder.wifiImage.setVisibility(View.VISIBLE);
                }
                else if (item.isWaitingForSideLink())
                {
                    holder.wifiImage.setVisibility(View.INVISIBLE); // hide the image
                    holder.sideLinkWait.setVisibility(View.VISIBLE); // so the spinner will show 
                }
                else
                {
                    // Hide the progress bar incase that was on
                    try
                    {
                        // The icon comes from getWifiSignalImage, which holds the signal
                        // thresholds.
                        holder.wifiImage.setImageResource(getWifiSignalImage(item));
                    }
                    catch (OutOfMemoryError e)
                    {
                        holder.wifiImage.setImageResource(0);
                        
                    }
                    catch (Exception e)
                    {
                        holder.wifiImage.setImageResource(0);
                    }
                    holder.wifiImage.setVisibility(View.VISIBLE);
                    holder.sideLinkWait.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                // Any failure while binding, including a null item, leaves the row as a scanning
                // placeholder with no icons or spinner.
                holder.ssid.setText(R.string.scanning);
                holder.apImage.setVisibility(View.INVISIBLE);
                holder.wifiImage.setVisibility(View.INVISIBLE);
                holder.sideLinkWait.setVisibility(View.GONE);
            }
            
            holder.layout.setBackgroundResource(R.drawable.listselector);
        }
        
        return retVal;
    }

    /**
     * this function returns the drawable resource id for the dev list
     * to the listview adapter to get the proper wifi signal image
     * @param apResult
     * @return int image resource id
     */
    public int getWifiSignalImage(DeviceResult apResult)
    {
        // Both branches below always assign, so wifi0 is only the starting value.
        int theImage = R.drawable.wifi0;
        
        // Side-link devices ignore signal level. The secured sidelink_s image needs all three:
        // settings present, a security feature, and a security mode that may require a password.
        if (apResult.isSideLinkSupported())
        {
            // its a Sidelink AP                   
            if (apResult.getDeviceSettings() != null &&
                apResult.getDeviceSettings().getFeatures().hasSecurity() &&
                apResult.getDeviceSettings().getSecurity().securityMayRequirePassword())
            {
                theImage = R.drawable.sidelink_s;
            }
            else
            {
                theImage = R.drawable.sidelink;
            }
        }
        else
        {
            boolean secure = apResult.isSecure();
            // Each threshold is exclusive: above -60 gives wifi4, above -70 wifi3, above -85
            // wifi2, above -100 wifi1, otherwise wifi0, each with an _s variant when secure.
            // Example: -72 fails > -70 but passes > -85, giving wifi2, or wifi2_s if secure.
            int level = apResult.getLevel();
            if (level > -60)
            {
                theImage = secure ? R.drawable.wifi4_s : R.drawable.wifi4;
            }
            else if (level > -70)
            {
                theImage = secure ? R.drawable.wifi3_s : R.drawable.wifi3;
            }
            else if (level > -85)
            {
                theImage = secure ? R.drawable.wifi2_s : R.drawable.wifi2;
            }
            else if (level > -100)
            {
                theImage = secure ? R.drawable.wifi1_s : R.drawable.wifi1;
            }
            else
            {
                theImage = secure ? R.drawable.wifi0_s : R.drawable.wifi0;
            }
        }
        
        return theImage;
    }
    
    @Override
    public Filter getFilter()
    {
        return null;
    }

    @Override
    public long getItemId(int arg0)
    {
        // Every row reports id 0, so rows are told apart by position alone.
        return 0;
    }

    
    
    @Override
    public int getCount()
    {
        // With no results: 4 fixed rows plus the searching row, plus 1 whenever a last device
        // exists. With results: results + 4, plus 1 when the last-device row is shown. Example: 3
        // results and a last device not among them give 8 rows, with results at positions 5 to 7.
        int retVal = 5;
        
        if (_resultsCopy.size() == 0)
        {
            if (_lastDevice != null)
            {
                retVal += 1;
            }
        }
        else if (_lastDevice != null && !_lastDeviceInResults)
        {
            retVal = _resultsCopy.size() + 5;
        }
        else
        {
            retVal = _resultsCopy.size() + 4;
        }
        
        return retVal;
    }

    @Override
    public Object getItem(int idx)
    {
        Object theObject = null;
        
        try 
        {
            // Device rows start at 5 when the last-device row is shown, else at 4. Example: with
            // it shown, position 6 maps to result 1.
            if (_lastDevice != null && !_lastDeviceInResults)
            {
                theObject = (Object) _resultsCopy.get(idx-5);
            }
            else
            {
                theObject = (Object) _resultsCopy.get(idx-4);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            theObject = null;
        }
        
        return theObject;
    }
    
    
    /*
     * View Holder for SSIDs and the images
     */
    static class AirStashViewHolder
    {
        /**
         * Filled for each device or last-device row and stored as its tag; mac and sideLinkWait
         * are only looked up for found-device rows.
         */
        TextView           ssid;
        TextView           mac;
        ImageView          apImage;
        ImageView          wifiImage;
        ProgressBar        sideLinkWait;
        RelativeLayout     layout;
    }
    
}
