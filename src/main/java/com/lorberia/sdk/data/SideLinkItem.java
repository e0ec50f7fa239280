/*
 * Holds the name, address and port of one SideLink connection and loads its settings manager on
 * demand. requestSettings first looks in a static cache keyed by the name's hash code; on a hit it
 * adopts those settings at once, otherwise it starts a SettingsTask with this object as handler.
 * The task's callback stores the result, updates the cache, runs the completion block and notifies
 * the application. The MAC is readable only once loading has ended with non-null settings, and
 * parceling writes and reads the fields in one fixed order.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

/**
 * A wrapper for a SideLink connection to the device.  The SideLinkItem
 * may or may not have settings at construction.  In order to compute a MAC
 * address, the settings must be fetched.
 *
 */
public class SideLinkItem implements ISettingsTaskHandler, Parcelable {

    
    /**
     * Shared by every instance, so a second item with the same name reuses settings fetched by the
     * first without starting another task.
     */
    private static SparseArray<ISettingsManager> _sideLinkSettingsCache = new SparseArray<ISettingsManager>();
    /**
     * After clearing, each later requestSettings call starts a new SettingsTask.
     */
    public static void clearSideLinkCache() {
        _sideLinkSettingsCache.clear();
    }

    public static final Parcelable.Creator<SideLinkItem> CREATOR = new Parcelable.Creator<SideLinkItem>() {
        public SideLinkItem createFromParcel(Parcel in) {
            return new SideLinkItem(in);
        }
        
        public SideLinkItem[] newArray(int size) {
            return new SideLinkItem[size];
        }
    };
    
    public SideLinkItem(Parcel in) {
        readFromParcel(in);
    }
    
    public SideLinkItem(String name, String address, int port, Runnable settingsCompleteBlock) {
        _name = name;
        _address = address;
        _port = port;
        _settingsCompleteBlock = settingsCompleteBlock;
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(_name);
        dest.writeString(_address);
        dest.writeInt(_port);
        // Booleans travel as ints, 1 for true and 0 for false, and readFromParcel treats only 1 as
        // true.
        dest.writeInt(_isLoadingSettings ? 1 : 0);
        dest.writeInt(_hasRequestedSettings ? 1 : 0);
        
        SettingsManager mgr = (SettingsManager)_settings;
        // The cast requires _settings to be null or a SettingsManager.
        dest.writeParcelable(mgr, flags);
    }
    
    private void readFromParcel(Parcel in) {
        _name = in.readString();
        _address = in.readString();
        _port = in.readInt();
        _isLoadingSettings = in.readInt() == 1;
        _hasRequestedSettings = in.readInt() == 1;
        
        // The completion block is not parceled, so an item rebuilt here has no block to run.
        _settings = (ISettingsManager)in.readParcelable(SettingsManager.class.getClassLoader());
    }
    
    /**
     * Starts true, so hasMAC stays false until a settings result arrives, even if settings were
     * never requested.
     */
    private boolean _isLoadingSettings = true;
    private boolean _hasRequestedSettings = false;
    private Runnable _settingsCompleteBlock;
    private ISettingsManager _settings;
    private String _name;
    private String _address;
    private int _port;
    
    /**
     * Return the name of the camera.
     */
    public String getName() {
        return _name;
    }
    
    /**
     * Return the address of the camera.
     */
    public String getAddress() {
        return _address;
    }
    
    public int getPort() {
        return _port;
    }
    
    public boolean hasRequestedSettings() {
        return _hasRequestedSettings;
    }
    
    public ISettingsManager getSettings() {
        return _settings;
    }
    
    /**
     * Requires a non-null name, since its hash code is the cache key.
     */
    public void requestSettings() {
        _hasRequestedSettings = true;
        
        ISettingsManager settings = _sideLinkSettingsCache.get(_name.hashCode());
        
        if (settings == null ) {
            SettingsTask task = new SettingsTask(_address, _port, true, this);
            task.execute(new IHardwareManager[] {null});
        } else {
            this._isLoadingSettings = false;
            this._settings = settings;
        }
    }
    
    public boolean hasMAC() {
        return !_isLoadingSettings && _settings != null;
    }
    
    public String getMAC() {
        return _settings == null ? "" : _settings.getMACAddress();
    }
    
    public boolean isLoadingSettings() {
        return _isLoadingSettings;
    }
    
    @Override
    public void settingsSuccessful(ISettingsManager settings) {
        
        // A failure arrives here with null, which ends loading but leaves hasMAC false.
        _settings = settings;
        _isLoadingSettings = false;
        if( _settings != null ) {
            _sideLinkSettingsCache.put(_name.hashCode(), _settings);
            if( _settingsCompleteBlock != null ) {
                _settingsCompleteBlock.run();
            }
            
            WearableApplication.getApplication().currentDeviceUpdated();
        } else {
            // Dropping the cached entry makes the next requestSettings fetch again.
            _sideLinkSettingsCache.remove(_name.hashCode());
        }
    }
    
    @Override
    public void settingsFailed() {
        settingsSuccessful(null);
    }
}
