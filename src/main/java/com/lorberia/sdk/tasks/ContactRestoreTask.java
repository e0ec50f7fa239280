package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

/**
 * This task is used to restore contacts to the user's phone.
 * 
 * It will restore the contacts from a VCF file supplied.
 */
public class ContactRestoreTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{
	// Fields
	private IContactRestoreTaskHandler _handler = null;
	private Context _context = null;
	private File _vcfFile = null;
	/**
	 * The counts stay 0 unless the restore succeeds.
	 */
	private int _totalItems = 0;
	private int _skippedItems = 0;
	private int _restoredItems = 0;
	
	/**
	 * Constructor
	 * @param handler Event handler to receive progress and notifications
	 * @param context The context of the app to use to load Android resources
	 * @param vcfFile The VCF file to restore
	 */
	public ContactRestoreTask(IContactRestoreTaskHandler handler, Context context, File vcfFile)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		if (context == null) throw new IllegalArgumentException("context");
		if (vcfFile == null) throw new IllegalArgumentException("vcfFile");
		
		// Save values
		_vcfFile = vcfFile;
		_handler = handler;
		_context = context;
		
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
		// These callbacks fire without checking for cancellation.
		if (_handler != null)
		{
			_handler.contactRestoreSuccessful(_totalItems, _restoredItems, _skippedItems);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			_handler.contactRestoreFailed();
		}
	}
	
	/**
	 * Called on background thread to do the actual work (restoring contact list) in the background
	 */
	@Override
	protected Boolean doInBackground(ContactManager... params)
	{
		// Extract the only parameter
		ContactManager mgr = params[0];
		
		// Restore the contact list
		boolean success = mgr.doContactRestore(_context, _vcfFile, this);
		// Counts are read from the manager right after this restore and are left at 0 on failure.
		if (success)
		{
			_totalItems = mgr.getRestoredTotal();
			_restoredItems = mgr.getRestoredRestored();
			_skippedItems = mgr.getRestoredSkipped();
		}
		return (success);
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
			// Unlike the fetch and backup tasks, the phase is passed through.
			_handler.contactRestoreProgress(phase, progress, total);
		}
	}

	@Override
	public boolean shouldContinue() 
	{
		// Polled by ContactManager so cancellation stops the restore early.
		return (isCancelled() == false);
	}
}
