/*
 * Holds one network's name, raw name bytes, SNR, connected flag, integer security code and
 * password. The constructor stores every value as given, without checks, and afterwards only the
 * password can change.
 */
package com.lorberia.sdk.data;

public class NetworkResult
{
	private String _name;
	private byte[] _rawName;
	private int _snr = 0;
	private boolean _connected = false;
	private int _security = 0;
	private String _password;

	public NetworkResult(String name, byte[] rawName, int snr, boolean connected, int security, String password)
	{
		this._name = name;
		// The array reference itself is stored and later returned, so a change a caller makes to
		// it shows through getNameRaw.
		this._rawName = rawName;
		this._snr = snr;
		this._connected = connected;
		this._security = security;
		this._password = password;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public byte[] getNameRaw()
	{
		return this._rawName;
	}
	
	public int getSNR()
	{
		return this._snr;
	}
	
	public boolean isConnected()
	{
		return this._connected;
	}
	
	public int getSecurity()
	{
		return this._security;
	}
	
	public String getPassword()
	{
		return this._password;
	}
	
	public void setPassword(String newPass)
	{
		this._password = newPass;
	}
}
