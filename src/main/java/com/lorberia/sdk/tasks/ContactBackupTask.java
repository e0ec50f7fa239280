package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;

import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

/**
 * This task is used to backup contacts to the device.
 * 
 * It will write the supplied contacts into a VCF backup file.
 */
public class ContactBackupTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{
	// Fields
	private IContactBackupTaskHandler _handler = null;
	private Context _context = null;
	private File _vcfFile = null;
	/**
	 * Only the size of this map is reported on success, as the backup count.
	 */
	private LongSparseArray<Contact> _contacts;
	
	/**
	 * Constructor
	 * @param handler Event handler to receive progress and notifications
	 * @param contacts The list of contacts being backed up
	 */
	public ContactBackupTask(IContactBackupTaskHandler handler, Context context, LongSparseArray<Contact> contacts)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		if (context == null) throw new IllegalArgumentException("context");
		if (contacts == null) throw new IllegalArgumentException("contacts");
		
		// Save values
		_handler = handler;
		_context = context;
		_contacts = contacts;
		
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
		// The handler is not notified once the task was cancelled.
		if (_handler != null && isCancelled() == false)
		{
			// The count is the size of the supplied map, not a count returned by the writer.
			_handler.contactBackupSuccessful(_contacts.size(), _vcfFile);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null && isCancelled() == false)
		{
			_handler.contactBackupFailed();
		}
	}
	
	/**
	 * Called on background thread to do the actual work (writing the VCF file) in the background
	 */
	@Override
	protected Boolean doInBackground(ContactManager... params)
	{
		// Extract the only parameter
		ContactManager mgr = params[0];
		
		// Write the contacts to a VCF file
		String path = mgr.writeContactsToVCF(_context, _contacts, this);
		// A null path means the writer failed or stopped early.
		if (path == null)
		{
			return (false);
		}
		else
		{
			_vcfFile = new File(path);
			// A file finished after cancellation is deleted, so a cancelled backup leaves no file
			// behind.
			if (isCancelled())
			{
				// All done, we don't need the file
				_vcfFile.delete();
				return (false);
			}
			else
			{
				// Return success
				return (true);
			}
		}
	}

	/**
	 * Interface implementation for ContactManager progress
	 */
	@Override
	public void reportContactProgress(int phase, int progress, int total) 
	{
		// Send progress to the handler
		if (_handler != null)
		{
			// The phase is dropped. The handler runs on whichever thread the manager reports from.
			_handler.contactBackupProgress(progress, total);
		}
	}

	@Override
	public boolean shouldContinue() 
	{
		// Polled by ContactManager so cancellation stops the work early.
		return (isCancelled() == false);
	}
}
