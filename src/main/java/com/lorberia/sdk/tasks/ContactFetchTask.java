package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.util.ArrayList;

/**
 * This task is used to fetch the list of contacts.
 */
public class ContactFetchTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{
	// Fields
	private IContactFetchTaskHandler _handler = null;
	private Context _context = null;
	/**
	 * Sum of the sizes of all lists in the manager's contact data.
	 */
	private int _totalItems = 0;
	
	/**
	 * Constructor
	 * @param handler Event handler to receive progress and notifications
	 */
	public ContactFetchTask(IContactFetchTaskHandler handler, Context context)
	{
		// Verify parameters
		if (handler == null) throw new IllegalArgumentException("handler");
		if (context == null) throw new IllegalArgumentException("context");
		
		// Save values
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
		if (_handler != null && isCancelled() == false)
		{
			_handler.contactFetchSuccessful(_totalItems);
		}
	}
	
	/**
	 * Called on UI thread to fire failure to the handler
	 */
	private synchronized void fireFail()
	{
		if (_handler != null && isCancelled() == false)
		{
			_handler.contactFetchFailed();
		}
	}
	
	/**
	 * Called on background thread to do the actual work (fetching contact list) in the background
	 */
	@Override
	protected Boolean doInBackground(ContactManager... params)
	{
		// Extract the only parameter
		ContactManager mgr = params[0];
		
		// Fetch the list of contacts
		mgr.doFetchContacts(_context, this);
		// If cancelled, the total stays 0 and the fire methods skip the handler.
		if (isCancelled() == false)
		{
			// Calculate the number of contact items
			_totalItems = 0;
			for (ArrayList<Contact> contacts : mgr.getContactData().values())
			{
				// For example, lists of 3 and 2 contacts give a total of 5.
				_totalItems += contacts.size();
			}
		}

		// Return success
		return (true);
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
			// The phase is dropped. Only progress and total are forwarded.
			_handler.contactFetchProgress(progress, total);
		}
	}

	@Override
	public boolean shouldContinue() 
	{
		return (isCancelled() == false);
	}
}
