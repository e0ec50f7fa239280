/*
 * Holds which optional device capabilities are present (exFAT, security, cachent, move/rename),
 * each as a presence flag plus an integer version, and carries them across Android Parcel
 * boundaries. The setters derive each flag from the version, so callers only ever pass a version
 * number. writeToParcel and readFromParcel must keep the same field order, because a Parcel stores
 * no field names. setCachent also updates a static flag on FileEntry, so the last call made on any
 * instance decides that process-wide value.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DeviceFeatures implements Parcelable {
	
	private boolean _hasExFat = false;
	private int _exFatVersion = 0;
	
	private boolean _hasSecurity = false;
	private int _securityVersion = 0;
	
	private boolean _hasCachent = false;
	private int _cachentVersion = 0;
	
	private boolean _hasMoveRename = false;
	private int _moveRenameVersion = 0;
	
	public DeviceFeatures() {
	}
	
	public DeviceFeatures(Parcel source) {
		this.readFromParcel(source);
	}
	
	public static final Parcelable.Creator<DeviceFeatures> CREATOR = new Parcelable.Creator<DeviceFeatures>() {
		public DeviceFeatures createFromParcel(Parcel source) {
			return new DeviceFeatures(source);
		}
		
		public DeviceFeatures[] newArray(int size) {
			return new DeviceFeatures[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as the ints 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(_hasExFat ? 1 : 0);
		dest.writeInt(_exFatVersion);
		
		dest.writeInt(_hasSecurity ? 1 : 0);
		dest.writeInt(_securityVersion);

		dest.writeInt(_hasCachent ? 1 : 0);
		dest.writeInt(_cachentVersion);

		dest.writeInt(_hasMoveRename ? 1 : 0);
		dest.writeInt(_moveRenameVersion);		
	}
	
	private void readFromParcel(Parcel source) {
		_hasExFat = (source.readInt() == 1);
		_exFatVersion = source.readInt();
		
		_hasSecurity = (source.readInt() == 1);
		_securityVersion = source.readInt();
		
		_hasCachent = (source.readInt() == 1);
		_cachentVersion = source.readInt();

		_hasMoveRename = (source.readInt() == 1);
		_moveRenameVersion = source.readInt();
	}
	
	public boolean hasExFat() { return _hasExFat; }
	public int getExFatVersion() { return _exFatVersion; }
	
	public boolean hasSecurity() { return _hasSecurity; }
	public int getSecurityVersion() { return _securityVersion; }
	
	public boolean hasCachent() { return _hasCachent; }
	public int getCachentVersion() { return _cachentVersion; }
	
	public boolean hasMoveRename() { return _hasMoveRename; }
	public int getMoveRenameVersion() { return _moveRenameVersion; }
	
	/**
	 * A version of 0 or below marks the feature absent; e.g. setExFat(3) gives true and 3,
	 * setExFat(0) gives false and 0, and a negative version is still stored as given.
	 */
	public void setExFat(int ver) {
		_hasExFat = ver > 0;
		_exFatVersion = ver;
	}
	
	public void setSecurity(int ver) {
		_hasSecurity = ver > 0;
		_securityVersion = ver;
	}
	
	public void setCachent(int ver)  {
		_hasCachent = ver > 0;
		_cachentVersion = ver;
		
		// This is a static side effect shared by every FileEntry, not something kept per instance.
		FileEntry.supportsCacheHint = _hasCachent;
	}
	
	public void setMoveRename(int ver) {
		_hasMoveRename = ver > 0;
		_moveRenameVersion = ver;
	}
	
	/**
	 * Writes every field to the debug log under the "Wearable" tag, one line each.
	 */
	public void dump() {
		Log.d("Wearable", "DeviceFeatures::Dump() - Supports ExFat: " + (_hasExFat ? "Yes" : "No"));
		Log.d("Wearable", "DeviceFeatures::Dump() - ExFat Version: " + _exFatVersion);
		Log.d("Wearable", "DeviceFeatures::Dump() - Supports Security: " + (_hasSecurity ? "Yes" : "No"));
		Log.d("Wearable", "DeviceFeatures::Dump() - Security Version: " + _securityVersion);   
		Log.d("Wearable", "DeviceFeatures::Dump() - Supports Cachent: " + (_hasCachent ? "Yes" : "No"));
		Log.d("Wearable", "DeviceFeatures::Dump() - Cachent Version: " + _cachentVersion);
		Log.d("Wearable", "DeviceFeatures::Dump() - Supports Move & Rename: " + (_hasMoveRename ? "Yes" : "No"));
		Log.d("Wearable", "DeviceFeatures::Dump() - Move & Rename Version: " + _moveRenameVersion);
	}
}
