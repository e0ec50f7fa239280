/*
 * Keeps a backup's FileEntry together with its Date, formats that date and its time in the default
 * locale for display, and carries both across a Parcel. The Parcel write and read steps handle the
 * same two values in the same order.
 */
package com.lorberia.sdk.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.data.FileEntry;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A contact backup file on the device and the date taken from its name.
 */
public class ContactBackup implements Parcelable
{
	private FileEntry _entry = null;
	private Date _backupDate = null;
	
	public ContactBackup(FileEntry entry, Date backupDate)
	{
		this._entry = entry;
		this._backupDate = backupDate;
	}
	
	public ContactBackup(Parcel in)
	{
		readFromParcel(in);
	}
	
	public FileEntry getFileEntry()
	{
		return this._entry;
	}
	
	public Date getBackupDate()
	{
		return this._backupDate;
	}
	
	/**
	 * The short date with the full year, as ContactManager.getShortDateString formats it.
	 */
	public String getShortDate()
	{
		// The calendar gives the full year number, which replaces the short year the SHORT style
		// prints.
		Calendar date = new GregorianCalendar();
		date.setTime(_backupDate);
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		// The FieldPosition records where the year field lies in the formatted text, so only that
		// span is replaced, e.g. "1/5/14" becomes "1/5/2014" in a US locale.
		FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
		StringBuffer ret = df.format(_backupDate, new StringBuffer(), fp);
		ret.replace(fp.getBeginIndex(), fp.getEndIndex(), String.valueOf(date.get(Calendar.YEAR)));
		return ret.toString();
	}
	
	public String getShortTime()
	{
		return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(_backupDate);
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(_entry, flags);
		// The date must be non-null here. It travels as milliseconds since the epoch and is
		// rebuilt from that long.
		dest.writeLong(_backupDate.getTime());
	}
	
	private void readFromParcel(Parcel in)
	{
		// The FileEntry class loader is passed so the nested Parcelable can be created. The reads
		// follow the write order exactly.
		this._entry = in.readParcelable(FileEntry.class.getClassLoader());
		this._backupDate = new Date(in.readLong());
	}
	
	public static final Parcelable.Creator<ContactBackup> CREATOR = new Parcelable.Creator<ContactBackup>()
	{
		public ContactBackup createFromParcel(Parcel in)
		{
			return new ContactBackup(in);
		}
		public ContactBackup[] newArray(int size)
		{
			return new ContactBackup[size];
		}
	};
}
