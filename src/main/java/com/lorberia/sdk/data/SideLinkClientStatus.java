/*
 * Carries one side-link client's SSID, connection state, IP address and raw status text, built
 * from reported values or rebuilt from a Parcel. The constructor derives the connected flag from
 * the status text and URL-decodes the SSID, and the parcel methods share one fixed field order.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SideLinkClientStatus implements Parcelable
{
	private String _ssid;					// Decoded ssid
	private boolean _connected;			// whether the ssid is connected
	private String _ip;						// ip address of the connected ssid
	private String _status;				// status string reported for the ssid

	public SideLinkClientStatus(String ssid, String status, String ip)
	{
		// A null status throws in parseStatus before any field is set.
		_connected = parseStatus(status);
		try
		{
			// Percent escapes are decoded as ISO-8859-15 bytes and '+' becomes a space, so
			// 'My%20Net+5' gives 'My Net 5'. If the charset is unsupported, the raw text is kept.
			_ssid = URLDecoder.decode(ssid, "ISO-8859-15");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Wearable", "SideLinkClientStatus::SideLinkClientStatus() - Error decoding ssid from side link client xml --> " + e);
			_ssid = ssid;
		}
		_ip = ip;
		_status = status;
	}
	
	public SideLinkClientStatus(Parcel src)
	{
		readFromParcel(src);
	}
	
	public static final Parcelable.Creator<SideLinkClientStatus> CREATOR = new Parcelable.Creator<SideLinkClientStatus>()
	{
		public SideLinkClientStatus createFromParcel(Parcel in)
		{
			return new SideLinkClientStatus(in);
		}

		public SideLinkClientStatus[] newArray(int size)
		{
			return new SideLinkClientStatus[size];
		}
	};

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_ssid);
		dest.writeString(_ip);
		dest.writeString(_status);
		// The connected flag goes last, as 1 or 0, matching the read order in readFromParcel.
		dest.writeInt(_connected ? 1 : 0);		
	}
	
	/*
	 * Called from the constructor to create this object from a parcel.
	 */
	private void readFromParcel(Parcel src)
	{
		_ssid = src.readString();		
		_ip = src.readString();
		_status = src.readString();
		_connected = src.readInt() == 1 ? true : false;
	}
	
	public String getSSID()
	{
		return _ssid;
	}
	
	public boolean isConnected()
	{
		return _connected;
	}

	public String getIP()
	{
		return _ip;
	}

	public String getStatus()
	{
		return _status;
	}
	
	/**
	 * Only a case-insensitive match of "connected" counts, so "Connected" is true and "connecting"
	 * is false.
	 */
	public boolean parseStatus(String status)
	{
		return status.equalsIgnoreCase("connected") ? true : false;
	}
}
