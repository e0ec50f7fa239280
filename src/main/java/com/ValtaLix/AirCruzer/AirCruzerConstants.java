/*
 * Holds app-wide constants: the database name and version, the logging tag, a what's-new value,
 * and the action string for background transfer notifications.
 */
package com.ValtaLix.AirCruzer;

public class AirCruzerConstants
{
	public static final int    DB_VERSION = 22;
	public static final String DB_NAME    = "AirCruzer";
	
    /**
     * Logging tag as a value of "Air Cruzer"
     */
    public static final String TAG = "Air Cruzer";
    
    public static final int WHATS_NEW_VALUE = 2;
    
	public static final String BTS_NOTIFICATION_ACTION_AIRCRUZER = "com.ValtaLix.BackgroundTransferService.action.NOTIFY";
}
