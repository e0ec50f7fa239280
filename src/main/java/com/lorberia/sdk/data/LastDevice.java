/*
 * Holds a device name, a MAC string and an integer type. The constructor throws
 * IllegalArgumentException for a null or empty name or MAC, so neither getter can return null or
 * empty.
 */
package com.lorberia.sdk.data;

public class LastDevice
{
	private String _name = null;
	private String _mac = null;
	private int _type = 0;
	
	public LastDevice(String name, String mac, int type)
	{
		if ((name == null) || (name.length() == 0))
		{
			throw new IllegalArgumentException("name");
		}
		
		if ((mac == null) || (mac.length() == 0))
		{
			throw new IllegalArgumentException("mac");
		}
		
		this._name = name;
		this._mac = mac;
		this._type = type;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public String getMAC()
	{
		return this._mac;
	}
	
	public int getType()
	{
		return this._type;
	}
}
