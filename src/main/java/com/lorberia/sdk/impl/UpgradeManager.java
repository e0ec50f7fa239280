package com.lorberia.sdk.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * Internal Class
 * 
 * This class is used to support upgrading from V1 to V2 of the SDK.
 */
public class UpgradeManager
{
	private Context _context = null;
	
	/*
	 * Creates a new instance of the migration manager.
	 * 
	 * context: A Context object required for preference management.
	 */
	public UpgradeManager(Context context)
	{
		// The context is required for preferences, so null is rejected here rather than at first
		// use.
		if (context == null)
		{
			throw new IllegalArgumentException("context"); 
		}
		
		_context = context;
	}

	/*
	 * Executes any V1 cleanup code that is necessary.
	 */
	public void runV1CleanupIfNeeded()
	{
		//Get the preferences..
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		
		//If we haven't run before, run clean up code
		if (!preferences.getBoolean("AirStashFirstTimeV2", false))
		{
			Log.d("Wearable","UpgradeManager::runV1CleanupIfNeeded() - First time running app....");
			
			//Remove any temp files from v1 that may still be around
			removeOldTempFiles();
			
			//Set the flag that indicates we have run before, this prevents the code from running again
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is set even if cleanup hit errors, because removeOldTempFiles swallows all
            // exceptions. commit writes synchronously, so the flag persists before this method
            // returns.
            editor.putBoolean("AirStashFirstTimeV2", true);
            editor.commit();					
		}
		else
		{
			Log.d("Wearable","UpgradeManager::runV1CleanupIfNeeded() - V1 cleanup already performed.");
		}
	}

	/*
     * Removes any V1.x temporary files from the external storage directory.
	 */
	private void removeOldTempFiles()
	{
		Log.d("Wearable","UpgradeManager::removeOldTempFiles() - Checking for old .tmp files");
		
		int deletedFileCount = 0;
		
		// listFiles returns null when the directory cannot be listed. In that case nothing is
		// deleted and no count is logged.
		try
		{
			//Get the external storage directory.
			File directory = Environment.getExternalStorageDirectory();
			  
			//Get the list of files in the directory.
			File files[] = directory.listFiles();
			
			//Enumerate the list to process each file.
			if (files != null)
			{		
				for (File file : files)
				{
					// Directories are skipped, and a name must match both the prefix and the
					// suffix.
					if (file.isFile())
					{
						String fileName = file.getName();
						
						if (fileName.startsWith("AirStashTemp") && fileName.endsWith(".tmp"))
						{
							// The count is taken before delete, so it reports attempts even when
							// delete returns false.
							deletedFileCount += 1;
							
							Log.d("Wearable","UpgradeManager::removeOldTempFiles() - Removing v1.0 file: " + fileName);
							
							//Delete the file.
							file.delete();
						}	
					}
				}
				
				Log.d("Wearable","UpgradeManager::removeOldTempFiles() - Removed " + deletedFileCount  + " old .tmp file(s).");
			}
		}
		catch (Exception ex)
		{
			Log.e("Wearable","UpgradeManager::removeOldTempFiles() - Error removing old files --> " + ex);			
		}                 		
	}	
}
