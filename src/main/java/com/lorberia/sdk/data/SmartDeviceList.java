package com.lorberia.sdk.data;

import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A synchronized list of scanned devices that merges successive scan
 * results and keeps track of the last device.
 */
public class SmartDeviceList implements ISettingsTaskHandler {
    /**
     * The synchronized list of results.
     */
    private ArrayList<DeviceResult> _results = null;
    
    /**
     * This denotes whether the list has happened upon the last device.
     */
    private volatile boolean _hasLastDevice = false;
    
    /**
     * Whether or not the list has changed.
     */
    private volatile boolean _hasChanged = false;
    
    /**
     * Used to fetch the DirectLink address of devices in the list.
     */
    private ConnectivityProxy _connectivityProxy = null;
    
    /**
     * The connected SideLink device whose settings are being requested again.
     */
    private DeviceResult _currentDevice = null;
    
    /**
     * Device to move to the front of scan results. While it is null, isLastItem is always false
     * and no reordering happens.
     */
    private LastDevice _lastDevice = null;

    public SmartDeviceList(ConnectivityProxy connectivityProxy) {
        super();
        _results = new ArrayList<DeviceResult>();
        _lastDevice = null;
        _connectivityProxy = connectivityProxy;
    }

    /**
     * Perform a synchronized assignment of the last device.
     * @param lastDevice
     */
    public void updateLastDevice(LastDevice lastDevice) {
        synchronized (this) {
            this._lastDevice = lastDevice;
        }
    }

    /**
     * Perform a synchronized removal of a device.
     * @param deviceResult
     */
    public void removeDevice(DeviceResult deviceResult) {
        synchronized (this) {
            if (_results.contains(deviceResult)) {
                _results.remove(deviceResult);
                _hasChanged = true;
            }
        }
    }

    /**
     * Perform a synchronized reset.
     */
    public void reset() {
            // Keeps only the connected device, or the last one in list order if several report
            // connected. A SideLink device is left out of the list and its settings are fetched
            // again. It returns through settingsSuccessful.
            synchronized (this) {

                DeviceResult currentDevice = null;
                for( DeviceResult result : _results ) {
                    if( result.isConnected() ) {
                        currentDevice = result;
                    }
                }
                
                _results.clear();
                
                if( currentDevice != null ) {
                    if( !currentDevice.isConnectedViaSideLink() ) {
                        currentDevice.setLongLife();
                        _results.add(currentDevice);
                    } else {
                        // request the settings of the SideLink connection again
                        this._currentDevice = currentDevice;
                        SettingsTask task = new SettingsTask(currentDevice.getAddress(), currentDevice.getPort(), true, SmartDeviceList.this);
                        task.execute(new IHardwareManager[] {null});
                    }
                }
            }
    }

    /**
     * Get a synchronized size of the list of DeviceResults.
     * @return
     */
    public int size() {
        synchronized (this) {
            // One extra slot is counted whenever the last device is absent, including when none is
            // set. For example, 3 results without the last device give 4.
            return _results.size() + (didFindLastDevice() ? 0 : 1);
        }
    }

    /**
     * Return the last device.
     */
    public LastDevice getLastDevice() {
        // Not synchronized, unlike updateLastDevice.
        return _lastDevice;
    }
    
    /**
     * Get a synchronized check on whether the list has encountered the last
     * device.
     * @return
     */
    public boolean containsLastDevice() {
        synchronized (this) {
            return _hasLastDevice;
        }
    }

    /**
     * Get a synchronized check on whether the list has changed.
     * @return
     */
    public boolean hasChanged() {
        synchronized (this) {
            return _hasChanged;
        }
    }


    /**
     * Mark the list as changed.
     */
    public void forceChanged() {
        synchronized (this) {
            _hasChanged = true;
        }
    }

    /**
     * Returns a copy of the results, optionally only those that can give a MAC,
     * limited by the filter if one is given.
     * @param shouldReturnOnlyCastableDevices
     * @return
     */
    public List<DeviceResult> getDeviceResults(boolean shouldReturnOnlyCastableDevices, IDeviceFilter filter) {
        synchronized (this) {
           // A fresh list so callers can iterate without holding the lock. The DeviceResult
           // objects themselves are shared, not copied.
           ArrayList<DeviceResult> currentCopy = new ArrayList<DeviceResult>();
           
           if( !shouldReturnOnlyCastableDevices ) {
               if( filter == null ) {
                   currentCopy.addAll(_results);
               } else {
                   for(DeviceResult result : _results) {
                       if( filter.allowDevice(result) ) {
                           currentCopy.add(result);
                       }
                   }
               }
           } else {
               for( DeviceResult result : _results ) {
                   if( result.canGetMAC() ) {
                       if (filter != null ) {
                           if( filter.allowDevice(result) ) {
                               currentCopy.add(result);
                           }
                       } else {
                           currentCopy.add(result);
                       }
                   }
               }
           }
            return currentCopy;
        }
    }

    /**
     * Perform special synchronization during add.  The scan results are merged
     * with the previous results and given the total lifetime as well, so even if
     * they are out of date, they are still displayed as long as they are not dead.
     * 
     * @param scanResults
     */
    public void importScanResults(List<DeviceResult> scanResults) {

        // scanResults is changed in place: it is reordered and matched entries are removed.
        // Callers should not reuse it. _hasChanged reflects only this import.
        synchronized (this) {
            
            // reset this
            _hasChanged = false; 
            
            ArrayList<DeviceResult> newResults = new ArrayList<DeviceResult>();
            
            if( this._results.size() == 0 && scanResults.size() == 0 ) {
                
                this._hasLastDevice = false;
                
            } else {
                
                moveLastDeviceToTop(scanResults);
                
                // On the first import the scan is taken as-is, with no life reduction.
                if( this._results.size() == 0 ) {
                    _hasChanged = true;
                    this._results.addAll(0,scanResults);
                    this._hasLastDevice = didFindLastDevice();
                    fetchNeededSideLinkSettings();
                } else {
                    
                    if( scanResults.size() > 0 ) {
                        // When the last device heads both lists, the two are merged so it stays
                        // first.
                        if( isLastItem(this._results.get(0)) && isLastItem(scanResults.get(0)) ) {
                            newResults.add(mergeResult(this._results.remove(0), scanResults.remove(0)));
                        } else if( isLastItem(scanResults.get(0)) ) {
                            _hasChanged = true;
                            newResults.add(scanResults.remove(0));
                        }
                    }
                    
                    // now merge the scan results
                    for( DeviceResult deviceResult : _results ) {
                        // An old entry with no match loses one life per import and is dropped once
                        // dead.
                        DeviceResult item = matchingResultInList(deviceResult,scanResults);
                        if( item != null ) {
                            newResults.add(mergeResult(deviceResult,item));
                            // Removing the matched entry lets each scan entry merge at most once.
                            // Whatever remains afterwards is new.
                            scanResults.remove(item);
                        } else {
                            deviceResult.reduceLife();
                            if( !deviceResult.isDead() ) {
                                newResults.add(deviceResult);
                            } else {
                                _hasChanged = true;
                            }
                        }
                    }
                    
                    // now that all old devices are added, add the ones left
                    // over from the scan results like this:
                    if( scanResults.size() != 0 ) {
                        newResults.addAll(scanResults);
                        _hasChanged = true;
                    }
    
                    // finally, update the original list with the new one
                    _results = newResults;
                    
                    // be sure to reduce SideLink as well
                    for( DeviceResult deviceResult : _results ) {
                        // The |= keeps any change already recorded during this import.
                        _hasChanged |= deviceResult.reduceSideLinkWait();
                    }
                    
                    // update the last device state with the latest list
                    this._hasLastDevice = didFindLastDevice();
                    
                    fetchNeededSideLinkSettings();
                }
            }
        }
    }

    /**
     * Must be called while holding the lock on this list. Each SideLink item requests settings
     * only once. For DirectLink devices the address lookup runs on every pass, and newly fetched
     * settings flag a change once before their flag is cleared.
     */
    private void fetchNeededSideLinkSettings() {
        // request settings for SideLinkItems that have not requested them yet
        for( DeviceResult result : _results ) {
            if( result.isSideLinkSupported() ) {
                SideLinkItem item = result.getSideLinkItem();
                if( !item.hasRequestedSettings() ) {
                    item.requestSettings();
                }
            } else if( result.isDirectLinkSupported() ) {
            	
            	result.getAirStashAddress(_connectivityProxy);
            	if( result.getDeviceSettings() != null && result.hasFetchedDirectLinkSettings() ) {
            		_hasChanged = true;
            		result.clearFetchedDirectLinkSettings();
            	}
            }
        }
    }
    
    /**
     * Keeps the existing object and updates its links from the new scan. A link missing from the
     * scan loses one life and is cleared only when dead.
     */
    private DeviceResult mergeResult(DeviceResult deviceResult,
            DeviceResult item) {

        if( deviceResult.isSideLinkSupported() && item.isSideLinkSupported() ) {
            
            deviceResult.renewSideLinkLife();
            
        } else if( !deviceResult.isSideLinkSupported() && item.isSideLinkSupported() ) {
            
            _hasChanged = true;
            deviceResult.addSideLink(item.getSideLinkItem(),item.getSideLinkLife());
            
        } else if( deviceResult.isSideLinkSupported() && !item.isSideLinkSupported() ) {
            
            deviceResult.reduceSideLinkLife();
            if( deviceResult.isSideLinkDead() ) {
                _hasChanged = true;
                deviceResult.clearSideLinkItem();
            }
        }
        
        if( deviceResult.isDirectLinkSupported() && item.isDirectLinkSupported() ) {
            
            deviceResult.addDirectLink(item.getDirectLinkItem(), _connectivityProxy.shouldWaitForSideLink());
            
        } else if( !deviceResult.isDirectLinkSupported() && item.isDirectLinkSupported() ) {
            
            _hasChanged = true;
            deviceResult.addDirectLink(item.getDirectLinkItem(), _connectivityProxy.shouldWaitForSideLink());
            
        } else if( deviceResult.isDirectLinkSupported() && !item.isDirectLinkSupported() ) {
            
            deviceResult.reduceDirectLinkLife();
            if( deviceResult.isDirectLinkDead() ) {
                _hasChanged = true;
                deviceResult.clearDirectLinkItem();
            }
        }
        
        return deviceResult;
    }

    /**
     * Helper to determine if a scanResult object contains a matching
     * SideLinkItem or DirectLinkItem MAC address as part of its DeviceResult.
     * If MAC is not availble, be sure to match unique names as well.
     * @param deviceResult
     * @param scanResults
     * @return
     */
    private DeviceResult matchingResultInList(
            DeviceResult deviceResult, List<DeviceResult> scanResults) {

        if( scanResults.size() == 0 ) {
            return null;
        }
        
        for( DeviceResult result : scanResults ) {
            
            boolean hasMatch = false;
            
            // first priority is to check for MAC
            if( !result.canGetMAC() || !deviceResult.canGetMAC() ) {
                hasMatch = result.getName().equals(deviceResult.getName());
            }
            else {
                hasMatch =  result.getMAC().equalsIgnoreCase(deviceResult.getMAC());
            }
            
            if( hasMatch ) {
                return result;
            }
        }
        
        return null;
    }

    /**
     * Helper to scan the results, looking for the last device, and move it
     * to the top of the list.
     * @param scanResults
     */
    private void moveLastDeviceToTop(List<DeviceResult> scanResults) {

        int index = getIndexOfLastDevice(scanResults);
        // Index 0 is already on top, and -1 means not found.
        if( index > 0 ) {
            scanResults.add(0,scanResults.remove(index));
        }
    }

    /**
     * Get the index of the last device
     * @param scanResults
     * @return
     */
    private int getIndexOfLastDevice(List<DeviceResult> scanResults) {

        int indexOfLastDevice = -1;
        
        if (_lastDevice != null ) {
            for (DeviceResult result : scanResults) {
                if (this.isLastItem(result)) {
                    indexOfLastDevice = scanResults.indexOf(result);
                    break;
                }
            }
        }
        
        return indexOfLastDevice;
    }

    /**
     * Helper to determine if this result matches the last device, by MAC
     * if available, otherwise by name.
     * @param result
     * @return
     */
    private boolean isLastItem(DeviceResult result) {
        
        boolean contains = false;
        if( _lastDevice != null ) {
            // Compared by MAC whenever this result can give one, even if the last device was
            // recorded by name only.
            if( result.canGetMAC() ) {
                contains =  result.getMAC().equalsIgnoreCase(_lastDevice.getMAC());
            } else {
                contains =  result.getName().equals(_lastDevice.getName());
            }
        }

        return contains;
    }

    /**
     * Helper method to determine whether or not the list 
     * contains the last device.
     */
    private boolean didFindLastDevice() {
        return getIndexOfLastDevice(_results) != -1;
    }

    /**
     * Re-imports the reset device as a one-item scan so it reappears in the list. With no pending
     * device, an empty scan is imported, which still costs every listed entry one life.
     */
    @Override
    public void settingsSuccessful(ISettingsManager settings) {
        ArrayList<DeviceResult> currentResults = new ArrayList<DeviceResult>();
        
        if( this._currentDevice != null ) {
            this._currentDevice.setLongLife();
            this._currentDevice.getSideLinkItem().settingsSuccessful(settings);
            currentResults.add(this._currentDevice);
            this._currentDevice = null;
        }
        
        // ensure we display the item to the user
        importScanResults(currentResults);
        
    }

    @Override
    public void settingsFailed() {
        // The device stays out of the list until a later scan finds it again.
        this._currentDevice = null;
    }
}
