/*
 * Record of a direct-link network found by a scan, holding its name, MAC, an integer level and a
 * security code, passed between components through a Parcel in the same field order in which it is
 * written.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectLinkItem implements Parcelable {

	private String _name = null;
	private String _mac = null;
	private int _level = 0;
	/**
	 * Security code: 0 means open, 1 WEP and 2 WPA2, as read by the needs*Password methods;
	 * getSecurityType returns it raw.
	 */
	private int _password = 0;
	
	public DirectLinkItem(String name, String mac, int level, int password) {
		// TODO: Check for null/empty arguments
		
		_name = name;
		_mac = mac;
		_level = level;
		_password = password;
	}
	
	public DirectLinkItem(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_name);
		dest.writeString(_mac);
		dest.writeInt(_level);
		dest.writeInt(_password);
	}
	
	private void readFromParcel(Parcel source) {
		_name = source.readString();
		_mac = source.readString();
		_level = source.readInt();
		_password = source.readInt();
	}

	public static final Parcelable.Creator<DirectLinkItem> CREATOR = new Parcelable.Creator<DirectLinkItem>() {
		public DirectLinkItem createFromParcel(Parcel source) {
			return new DirectLinkItem(source);
		}
		
		public DirectLinkItem [] newArray(int size) {
			return new DirectLinkItem[size];
		}
	};

	public String getName() { return _name; }
	public String getMAC() { return _mac; }
	public int getLevel() { return _level; }
	
	/**
	 * Any nonzero code needs a password, including values other than 1 and 2.
	 */
	public boolean needsPassword() { return _password != 0; }
	public boolean needsWPA2Password() { return _password == 2; }
	public boolean needsWEPPassword() { return _password == 1; }
	public int getSecurityType() { return _password; }
}
