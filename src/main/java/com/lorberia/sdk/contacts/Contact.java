package com.lorberia.sdk.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A phone contact (id and display name) and whether it is selected for backup.
 */
public class Contact implements Parcelable
{
	private long _contactId = 0;
	private String _displayName = null;
	private boolean _selected = false;
	
	public Contact(long contactId, String displayName)
	{
		this._contactId = contactId;
		this._displayName = displayName;
	}
	
	public Contact(Parcel in)
	{
		readFromParcel(in);
	}
	
	public long getContactID()
	{
		return this._contactId;
	}
	
	public String getDisplayName()
	{
		return this._displayName;
	}
	
	/**
	 * The index letter: the first character upper-cased in the default locale, "#" for a digit,
	 * null for an empty name. ContactManager.hasContactWithDisplayName builds the same key.
	 */
	public String getKey()
	{
		if (_displayName == null || _displayName.length() == 0)
			return null;
		String key = _displayName.substring(0, 1).toUpperCase(Locale.getDefault());
		if (key.charAt(0) >= '0' && key.charAt(0) <= '9')
			key = "#";
		return key;
	}
	
	public boolean isSelected()
	{
		return this._selected;
	}
	
	public void setSelected(boolean selected)
	{
		this._selected = selected;
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(_contactId);
		dest.writeString(_displayName);
		dest.writeInt(_selected ? 1 : 0);
	}
	
	private void readFromParcel(Parcel in)
	{
		this._contactId = in.readLong();
		this._displayName = in.readString();
		this._selected = in.readInt() == 1;
	}
	
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>()
	{
		public Contact createFromParcel(Parcel in)
		{
			return new Contact(in);
		}
		public Contact[] newArray(int size)
		{
			return new Contact[size];
		}
	};
}
