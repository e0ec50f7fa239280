/*
 * Parcelable record of a device error: its description, source file and line, plus optional
 * firmware version, hex address, program counter and date. The short constructor leaves version at
 * 0 and address, program counter and date null. Parceling writes the fields in a fixed order with
 * the date as epoch milliseconds, and readFromParcel must read them back in that same order.
 * summaryString and dump turn the fields into text, and the long summary is used only when a date
 * is present.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoredError implements Parcelable {

    public static final Parcelable.Creator<StoredError> CREATOR = new Parcelable.Creator<StoredError>() {
        public StoredError createFromParcel(Parcel in) {
            return new StoredError(in);
        }
        
        public StoredError[] newArray(int size) {
            return new StoredError[size];
        }
    };
    
    /**
     * Leaves version 0 and address, program counter and date null, so summaryString gives only the
     * short form.
     */
    public StoredError(String description, String file, int line) {
        super();
        this._description = description;
        this._file = file;
        this._line = line;
    }
    
    public StoredError(String description, String file, int line, int version, String address, String pc, Date date) {
        super();
        this._description = description;
        this._file = file;
        this._line = line;
        this._version = version;
        this._address = address;
        this._programCounter = pc;
        this._date = date;
    }

    public StoredError(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(_description);
        dest.writeString(_file);
        dest.writeInt(_line);
        dest.writeInt(_version);
        dest.writeString(_address);
        dest.writeString(_programCounter);
        // -1 marks a missing date
        dest.writeLong(_date != null ? _date.getTime() : -1L);
    }
    
    /**
     * Reads in exactly the order writeToParcel writes; changing either order alone shifts every
     * later field.
     */
    private void readFromParcel(Parcel in) {
        _description = in.readString();
        _file = in.readString();
        _line = in.readInt();
        _version = in.readInt();
        _address = in.readString();
        _programCounter = in.readString();
        long time = in.readLong();
        // Any stored time of -1 comes back as a null date, because -1 is the marker written for a
        // missing date.
        _date = time == -1L ? null : new Date(time);
    }

    private String _description;
    /**
     * Return the description for this error
     */
    public String getDescription() {
        return _description;
    }

    private String _file;
    /**
     * Return the file for this error
     */
    public String getFile() {
        return _file;
    }

    private int _line;
    /**
     * Return the line number for this error.
     */
    public int getLine() {
        return _line;
    }

    private int _version;
    /**
     * Return the firmware version at the time of this error.
     */
    public int getVersion() {
        return _version;
    }

    private String _address;
    /**
     * Return the hex address of this error
     */
    public String getAddress() {
        return _address;
    }

    private String _programCounter;
    /**
     * Return the hex program counter for this error.
     */
    public String getProgramCounter() {
        return _programCounter;
    }

    private Date _date;
    /**
     * Return the date of the error.
     */
    public Date getDate() {
        return _date;
    }

    /**
     * Returns an empty string when there is no date; otherwise formats it in the default time
     * zone, with Locale.US keeping digits and fields stable across device locales.
     */
    public String getDateString() {
        String result = "";
        if( _date != null ) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
            result = format.format(_date);
        }
        return result;
    }
    
    /**
     * Returns the summary string for the error
     */
    public String summaryString() {
        if( _date != null ) {
            // The address and program counter get a 0x prefix here, so they are expected as bare
            // hex digits.
            return String.format("%s (%s:%d)\nBuild: %d\nAddress: 0x%s, PC: 0x%s\nDate: %s", 
                    _description, _file, _line, _version, _address, _programCounter, getDateString());
        } else {
            return String.format("%s (%s:%d)", _description, _file, _line);
        }
    }
    
    /**
     * Logs the stored error to Android system logs
     */
    public void dump() {

        // Each field goes to its own debug line under the "Wearable" tag, and the date line is
        // logged only when a date is set.
        Log.d("Wearable", "StoredError::dump() - Description: " + _description);
        Log.d("Wearable", "StoredError::dump() - File: " + _file);
        Log.d("Wearable", "StoredError::dump() - Line: " + _line);
        Log.d("Wearable", "StoredError::dump() - Firmware Version: " + _version);
        Log.d("Wearable", "StoredError::dump() - Address: " + _address);
        Log.d("Wearable", "StoredError::dump() - Program Counter: " + _programCounter);
        if (_date != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
            Log.d("Wearable", "StoredError::dump() - Date: " + format.format(_date));
        }
    }
}
