/*
 * Pairs a directory path with an opaque saved list-view state, so a browser can return to a folder
 * and restore how its list looked; both travel together through a Parcel.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryItem implements Parcelable {

	private String _path = null;
	private Parcelable _listState = null;
	
	public DirectoryItem(String path) {
		// A null or empty path throws; otherwise a trailing slash is added, so "docs" becomes
		// "docs/" and "docs/" stays as it is.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("path");
		
		_path = path;
		
		if (!_path.endsWith("/"))
			_path += "/";
	}
	
	public DirectoryItem(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_path);
		dest.writeParcelable(_listState, flags);
	}

	private void readFromParcel(Parcel source) {
		// The path is taken as stored, with no trailing-slash step on this route.
		_path = source.readString();
		_listState = source.readParcelable(null);
	}
	
    public static final Parcelable.Creator<DirectoryItem> CREATOR = new Parcelable.Creator<DirectoryItem>() {
        public DirectoryItem createFromParcel(Parcel source) {
            return new DirectoryItem(source);
        }

        public DirectoryItem[] newArray(int size) {
            return new DirectoryItem[size];
        }
    };
    
    public String getPath() { return _path; }
    public Parcelable getListViewState() { return _listState; }
    public void setListViewState(Parcelable state) { _listState = state; }
}
