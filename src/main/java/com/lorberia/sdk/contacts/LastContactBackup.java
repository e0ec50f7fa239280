package com.lorberia.sdk.contacts;

import java.util.Date;

/**
 * Date of the last contact backup made to a device (MAC address) and card (serial).
 */
public class LastContactBackup
{
	private String _deviceSerial = null;
	private String _cardSerial = null;
	private Date _backupDate = null;
	
	public LastContactBackup(String deviceSerial, String cardSerial, Date backupDate)
	{
		this._deviceSerial = deviceSerial;
		this._cardSerial = cardSerial;
		this._backupDate = backupDate;
	}
	
	public String getDeviceSerial()
	{
		return this._deviceSerial;
	}
	
	public String getCardSerial()
	{
		return this._cardSerial;
	}
	
	public Date getBackupDate()
	{
		return this._backupDate;
	}
}
