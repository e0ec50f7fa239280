package com.lorberia.sdk.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This task is used to fetch a list of contact backup files from the device,
 * so they can be deleted or restored. All results are returned as an array list
 * of ContactBackup objects, each holding the file entry and the date parsed
 * from its name.
 */
public class ContactBackupListTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	// Fields
	IContactBackupListTaskHandler _handler = null;
	/**
	 * Stays null on failure. On success it may be empty.
	 */
	ArrayList<ContactBackup> _backups = null;
	private String _contactName = null;
	
	/**
	 * Constructor
	 * @param handler Event handler to receive progress and notifications
	 */
	public ContactBackupListTask(IContactBackupListTaskHandler handler, String contactName)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		if (contactName == null || contactName.length() == 0) throw new IllegalArgumentException("contactName");
		
		// Save values
		_contactName = contactName;
		_handler = handler;
		
		// Done
		return;
	}
	
	/**
	 * When the async task completes, this will be invoked on the UI thread.
	 * This will call into the success/failure method of the handler that was supplied
	 * to this task (so the client is notified).
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}
	
	/**
	 * Called on UI thread to fire success to the handler
	 */
	private synchronized void fireSuccess()
	{
		if (_handler != null)
		{
			_handler.contactBackupListSuccessful(_backups);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.contactBackupListFailed();
		}
	}
	
	/**
	 * Called on background thread to do the actual work (fetching contact list) in the background
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Extract the only parameter
		IHardwareManager mgr = params[0];
		
		// Fetch the list of contact directories from the person's folder
		String path = "/" + _contactName + "/";
		// The path is the contact name wrapped in slashes, e.g. "Family" gives "/Family/".
		if (mgr.doGetFileList(path))
		{
			Log.d("Wearable", "ContactBackupListTask::doInBackground() - Contact backup list returned: OK");
			
			/** 
			 * Create a list of contact backup's using the date processed. This will allow sorting 
			 * on the client side by the date applied.
			 */
			IWearableApplication app = WearableApplication.getApplication();
			// Entries come from the current device's manager, not from mgr. Without a current
			// device the task fails even after a successful list call.
			if (app.getCurrentDevice() != null && app.getCurrentDevice().getHardwareManager() != null)
			{
				// Extract the backups
				_backups = new ArrayList<ContactBackup>();
				ArrayList<FileEntry> entries = (ArrayList<FileEntry>) app.getCurrentDevice().getHardwareManager().getFileEntries(path);
				if (entries != null && entries.size() != 0)
				{
					for (FileEntry entry : entries)
					{
						// Verify valid
						if (entry.isContactFile() && entry.getDisplayName().startsWith("Backup_"))
						{
							// Get the date and time the backup was made
							try
							{
								// Drops the 7-character "Backup_" prefix. The parse ignores any
								// text after the timestamp.
								String dateStr = entry.getDisplayName().substring(7);
								// The pattern is "yyyy-MM-dd_HH-mm-ss" in the default time zone.
								// Names that fail to parse are silently skipped.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
								Date date = format.parse(dateStr);
								_backups.add(new ContactBackup(entry, date));
							}
							catch (Exception e)
							{
								// Do nothing
							}
						}
					}
				}
				// Success even when no file matched, so the list can be empty.
				return (true);
			}
			return (false);
		}
			
		// Error
		Log.d("Wearable", "ContactBackupListTask::doInBackground() - Contact backup list returned: error.");
		return (false);
	}
}
