/*
 * Holds the MAC, serial and size passed to the constructor unchanged and returns them through
 * getters; nothing is validated, so nulls pass through.
 */
package com.lorberia.sdk.data;

public class LastSDCard
{
	private String _mac = null;
	private String _serial = null;
	private long _size = 0;
	
	public LastSDCard(String mac, String serial, long size)
	{
		this._mac = mac;
		this._serial = serial;
		this._size = size;
	}
	
	public String getMAC()
	{
		return this._mac;
	}
	
	public String getSerial()
	{
		return this._serial;
	}
	
	public long getSize()
	{
		return this._size;
	}
}
