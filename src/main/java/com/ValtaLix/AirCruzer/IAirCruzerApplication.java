/*
 * Extends the wearable application contract with UI helpers: a device-kind label, a Kindle check,
 * a size-to-bucket string, and a file-type summary for entries.
 */
package com.ValtaLix.AirCruzer;

import android.app.Activity;

import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;

public interface IAirCruzerApplication extends IWearableApplication
{
    public String  deviceKindAsString( final Activity activity,
    boolean lowerCase );
    
    public boolean isKindle();
    
    
    public String sizeToBucket( final long sizeBytes, final boolean isFolder );
    
    
    public String fileTypeStringForItems( final ArrayList<FileEntry> items );
    
    
}
