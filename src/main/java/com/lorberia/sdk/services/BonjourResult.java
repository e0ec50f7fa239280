package com.lorberia.sdk.services;

/**
 * A side-link device resolved by Bonjour: its service name, host address and port.
 */
public class BonjourResult
{
	private String _name = null;
	private String _address = null;
	private int _port = 0;
	
	public BonjourResult(String name, String address, int port)
	{
		this._name = name;
		this._address = address;
		this._port = port;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public String getAddress()
	{
		return this._address;
	}
	
	public int getPort()
	{
		return this._port;
	}
}
