/*
 * Holds the track metadata that the AAC and MP3 parsers extract. Each subclass constructor walks
 * its byte buffer, calls the protected setters as it finds title, artist, album, year and cover
 * data, and calls setValid(true) once parsing succeeds. Callers construct a subclass, then read
 * results through the public getters; anything not found keeps its empty-string or null default.
 * If the buffer ends before the tag does, the subclass records a header size and returns, leaving
 * the object invalid.
 */
package com.lorberia.sdk.data.audio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class UtilsBase {
	
	private boolean _isValid = false;
	/**
	 * -1 means no size was recorded; a subclass sets it only when its buffer is shorter than what
	 * it is reading.
	 */
	private int _headerSize = -1;
	
	private Bitmap _thumbnail = null;
	private String _title = "";
	private String _artist = "";
	private String _album = "";
	private String _year = "";

	public static String FORMAT_DATE_ISO  = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	public UtilsBase() {
	}
	
	public boolean isValid() {
		return this._isValid;
	}
	
	public int getHeaderSize(){
		return this._headerSize;
	}
	
	public Bitmap getThumbnail() {
		return _thumbnail;
	}

	public String getTitle() {
		return _title;
	}

	public String getArtist() {
		return _artist;
	}

	public String getAlbum() {
		return _album;
	}

	public String getYear() {
		return _year;
	}
	
	// Setters
	protected void setValid(boolean isValid) {
		this._isValid = isValid;
	}
	
	protected void setHeaderSize(int headerSize) {
		this._headerSize = headerSize;
	}
	
	protected void setThumbnail(Bitmap thumbnail) {
		this._thumbnail = thumbnail;
	}

	protected void setTitle(String title) {
		this._title = title;
	}

	protected void setArtist(String artist) {
		this._artist = artist;
	}

	protected void setAlbum(String album) {
		this._album = album;
	}

	protected void setYear(String year) {
		
		// If the year is in ISO format
		if(year.length() > 4) {
			Date theDate = this.fromISODateString(year);
			// Parsed correctly?
			if(theDate != null) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Zulu"));
				calendar.setTime(theDate);
				this._year = Integer.toString(calendar.get(Calendar.YEAR)); // year read in the same zone as parsed
			}
			else{
				this._year = year.substring(0, 4);
			} 
		}
		
		else {
			this._year = year;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Date fromISODateString(String isoDateString) {
		
		DateFormat formatter = new SimpleDateFormat(FORMAT_DATE_ISO);
		// The pattern's 'Z' is a literal, so the zone set here is what makes the string read as
		// UTC.
		formatter.setTimeZone(TimeZone.getTimeZone("Zulu"));
		
		Date date = null;
		try {
			date = formatter.parse(isoDateString);
		}
		catch(ParseException e) {
			Log.e("Wearable", "UtilsBase::fromISODateString() - Error parsing date out of: " + isoDateString + " --> " + e);
		}
		
		return date;
	}
	
	// Protected functions		
	protected void processImage(byte[] imageBytes) {
		
		try {
			// Get bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the image's own pixel size; bytes BitmapFactory cannot decode leave the
			// thumbnail null.
			options.inScaled = false;
			options.inPurgeable = true;
			this._thumbnail = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		
		}
		catch(Exception e) {
			Log.e("Wearable", "UtilsBase::processImage() - Error decoding image thumbnail.");
		}
	}
}
