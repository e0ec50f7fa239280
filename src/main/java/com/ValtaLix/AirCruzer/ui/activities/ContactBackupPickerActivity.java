/*
 * Lets the user pick contacts from a ContactManager handed over in the launching intent, write the
 * picked ones to a VCF file and upload it to a contacts folder on the application's current
 * device. On resume a ContactFetchTask fills the list behind a loading dialog. The Backup button
 * asks for confirmation and runs a ContactBackupTask, whose success callback stores the file. The
 * file then goes through CardValidator, free-space checks, CreateDirectoryTask and finally
 * UploadTask. Task callbacks hop onto the UI thread with runOnUiThread and share the _cancelled
 * flag, _vcfFile and the dialog fields, which are null whenever their dialog is not showing. The
 * action bar dropdown offers select all and deselect all, and is rebuilt from the current
 * selection count.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ActionBarArrayAdapter;
import com.ValtaLix.AirCruzer.ui.CardValidator;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.ContactBackupListAdapter;
import com.ValtaLix.AirCruzer.ui.IActionBarMenuHandler;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.IContactBackupListHandler;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.ICardValidationHandler;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.tasks.ContactBackupTask;
import com.lorberia.sdk.tasks.ContactFetchTask;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.IContactBackupTaskHandler;
import com.lorberia.sdk.tasks.IContactFetchTaskHandler;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;

public class ContactBackupPickerActivity extends SherlockListActivity implements 
	IContactBackupTaskHandler, IContactFetchTaskHandler, IConnectivityHandler, 
	IUploadTaskHandler, IContactBackupListHandler, 
	IActionBarMenuHandler, ICreateDirectoryTaskHandler
{
	/**
	 * Key of the Parcelable ContactManager extra; onCreate reads it with no check, so whoever
	 * starts this activity must put the manager under this key.
	 */
	public static final String CONTACT_MANAGER_DATA = "CONTACT_MANAGER_DATA";
		
	/**
	 * The adapter lists the same ContactManager whose selection the menu code reads, so selection
	 * changes show after notifyDataSetChanged.
	 */
	private ContactBackupListAdapter _adapter = null;
	private ContactManager _contactManager = null;
	/**
	 * Set by doUploadFile and cleared inside its own callback, which also calls isFileOkay on it,
	 * so it must still be set when cardValidated runs.
	 */
	private CardValidator _validator = null;
	
	private UploadTask _uploadTask = null;
	private ContactFetchTask _contactFetchTask = null;
	private ContactBackupTask _contactBackupTask = null;
	/**
	 * Each dialog field is null while its dialog is not shown; the show methods test for null so
	 * repeated calls never stack a second dialog.
	 */
	private FileTransferDialog _uploadingBox = null;
	private ProgressDialog _startingBackupBox = null;
	private ProgressDialog _loadingContactsBox = null;
	
	/**
	 * Assigned in contactBackupSuccessful and read all through the validate, create-directory and
	 * upload chain.
	 */
	private File _vcfFile = null;
	
	/**
	 * Set by the Cancel buttons and the upload dialog's cancel and read by the failure handlers to
	 * choose the cancel message over the error message; volatile makes a write visible to any
	 * thread that reads it.
	 */
	private volatile boolean _cancelled = false;
	
	private ConnectivityHelper _connectivity = null;
	
	/**
	 * Contact count from the last successful fetch, compared with the selected count to build the
	 * dropdown. It is 0 before the fetch ends, so 0 selected equals 0 total and the menu offers
	 * only deselect all.
	 */
	private int _totalContacts = 0;
	
    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_backup_picker);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		// Registers this activity with the application as current; onStop clears it and onRestart
		// sets it again.
		app.setCurrentActivity(this);
		
		_connectivity = new ConnectivityHelper(app, this, this);
		Log.d("Air Cruzer", "ContactBackupPickerActivity::onCreate() - Initialized.");
		
		_contactManager = getIntent().getExtras().getParcelable(CONTACT_MANAGER_DATA);
		
		_adapter = new ContactBackupListAdapter(this, _contactManager);
		setListAdapter(_adapter);
		
		registerForContextMenu(getListView());
		
		getBackupButton().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				startBackup(_contactManager.getSelectedContacts());
			}
		});
		
		// Starts disabled; onCreateOptionsMenu re-enables it whenever at least one contact is
		// selected.
		getBackupButton().setEnabled(false);
		
	    // setFastScrollAlwaysVisible only exists from API 11, hence the version guard and the
	    // NewApi suppression.
	    if(Build.VERSION.SDK_INT >= 11) 
	    {
	    	getListView().setFastScrollAlwaysVisible(true);
	    }
	}
	
	@Override
	public void onStop()
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		app.setCurrentActivity(null);
	
		System.gc();
		
		super.onStop();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		app.setCurrentActivity(this);
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
		// The helper was given this activity as its IConnectivityHandler and may call resumeCore
		// itself; without a helper the contact fetch starts at once.
		if(_connectivity != null)
		{
			_connectivity.onResume();
		}
		else
		{
			resumeCore(false);
		}
	}

	@Override
	public void onPause() 
	{
		if(_connectivity != null)
		{
			_connectivity.onPause();
		}
		
		super.onPause();			
	}
	
	@Override
	public void onDestroy()
	{
		// The VCF file is temporary. Every upload result handler deletes it, and it is removed
		// here too when the activity goes first. The field is kept, as a running backup or upload
		// still reports to this activity.
		if(_vcfFile != null)
		{
			_vcfFile.delete();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void disconnected()
	{
	}
	
	@Override
	public void resumeCore(boolean fromReconnect)
	{	
		// Every call makes a new fetch task and shows the loading dialog, and a successful fetch
		// clears the selection, so each call restarts the picking.
		_contactFetchTask = new ContactFetchTask(this, this);
		
		showLoadingContactsDialog();
		// The fetch fills _contactManager and reports through contactFetchProgress,
		// contactFetchSuccessful or contactFetchFailed.
		_contactFetchTask.execute(_contactManager);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean returnValue = false;
		
        switch (item.getItemId()) 
        {
            // The home button keeps its android.R.id.home id after onCreateOptionsMenu swaps its
            // icon, so a tap still goes back.
            case android.R.id.home:
                this.onBackPressed();
                returnValue = true;
                break;
                
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
        }
		
		return returnValue;
    }
    
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Turns the action bar into list navigation whose header reads "N selected"; it is rebuilt
		// each time supportInvalidateOptionsMenu runs, after a toggle, a fetch or a dropdown
		// choice.
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);		
		getSherlock().getActionBar().setIcon(R.drawable.done);
		getSherlock().getActionBar().setTitle("");
		getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		int itemCount = _contactManager.getSelectedContacts().size();
		getBackupButton().setEnabled(itemCount != 0);
		
		String title = itemCount + " " + getResources().getString(R.string.menuSelected);
		
		ActionBarArrayAdapter dropdown = null;
		
		// With 10 contacts, 10 selected gives only deselect all, 0 selected gives only select all,
		// and 4 selected gives both, with select all at position 0 and deselect all at position 1,
		// as onActionBarNavMenuItemClicked expects.
		if(itemCount == _totalContacts)
		{
			String[] items = new String[]{getResources().getString(R.string.deselectAll)};
			dropdown = new ActionBarArrayAdapter(this, items, title);
		}
		else if(itemCount == 0)
		{
			String[] items = new String[]{getResources().getString(R.string.selectAll)};
			dropdown = new ActionBarArrayAdapter(this, items, title);
		}
		else
		{
			String[] items = new String[]{getResources().getString(R.string.selectAll), getResources().getString(R.string.deselectAll)};
			dropdown = new ActionBarArrayAdapter(this, items, title);
		}
		
		dropdown.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSherlock().getActionBar().setListNavigationCallbacks(dropdown, null);
		
		return true;
	}
	    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if(v.getId() == android.R.id.list)
		{
		}
	}
	
	private Button getBackupButton()
	{
		return (Button)findViewById(R.id.backupButton);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean returnValue = true;
		return returnValue;
	}
	
	public void startBackup(final LongSparseArray<Contact> contacts)
	{
		// Confirmation before any work; the dialog cannot be cancelled, so the user must press
		// Continue, which runs doBackup, or Cancel.
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.backupContacts));
		ad.setMessage(getResources().getString(R.string.backupContactsMessage));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.continueStr), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				doBackup(contacts);
			}
		});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		// BadTokenException means the activity window is no longer valid; the dialog is then not
		// shown and only a log entry is written.
		try
		{	
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "ContactBackupActivity::restoreContactBackup() - Bad window handle showing dialog -->" + ex);
		}
	}

	@Override
	public Context getContextForAdaper() 
	{
		return this;
	}
	
	private void doBackup(final LongSparseArray<Contact> contacts)
	{
		// Reset so a cancel from an earlier run does not turn a new failure into a cancel message.
		_cancelled = false;
		
		// The task gets the contacts selected when the button was pressed and reports through the
		// contactBackup callbacks; success hands back the VCF file.
		_contactBackupTask = new ContactBackupTask(this, this, contacts);
		showStartingBackupDialog();
		_contactBackupTask.execute(_contactManager);
	}
	
	private void doUploadFile()
	{    	
    	// The validation result can come from outside the UI thread, so the handler moves its work
    	// onto it with runOnUiThread. validateCard is called only after _validator is assigned,
    	// because the handler uses that field.
    	_validator = new CardValidator((IWearableApplication)getApplication(), this, new ICardValidationHandler() 
    	{		
			@Override
			public void cardValidated(final boolean okay) 
			{
				ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
						
						if(okay)
						{		    	        	
							// The first check asks the validator about the file's path and length;
							// on refusal the file is deleted and the no-space dialog replaces the
							// upload.
							if(!_validator.isFileOkay(_vcfFile.getAbsolutePath(), _vcfFile.length()))
							{
								_vcfFile.delete();
								showNoSpaceDialog();
								return;
							}
							
	    	        		long size = _vcfFile.length();
	    	           		long free = app.getCurrentDevice().getFreeSpace();
	    	         		
		    	        	// A free value of 0 or less is taken as unknown and skips the check.
		    	        	// For example, a 5000-byte file with 4000 bytes free aborts, exactly
		    	        	// 5000 free also aborts, and 0 free goes on to upload.
		    	        	if(free > 0 && free <= size)
		    	        	{
		    	        		_vcfFile.delete();
		    	        		showNoSpaceDialog();
		    	        		return;
		    	        	}
		    	        	else
		    	        	{
		    	        		// The progress dialog is sized to the file, then the contacts
		    	        		// folder is created and the upload follows in the directory
		    	        		// callbacks.
		    	        		showUploadingDialog(size);	
		    	                if(_uploadingBox != null)
		    	                {
		    	                	_uploadingBox.createDirectory();
		    	                }
		    	        		createContactsDirectory();
		    	        	}
						}
						else
						{
							ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
			            	{
			            		@Override
			            		public void run() 
			            		{
			            			// Validation failed: the file is dropped, any progress dialog
			            			// closed, and _cancelled picks the message.
			            			_vcfFile.delete();
			            			hideUploadingDialog();
			            			
			            			if(_cancelled)
			            			{
			            				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactCancelMessage, null);
			            			}
			            			else
			            			{
			            				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactErrorMessage ,null);
			            			}
			            		}
			            	});
						}
						
						// Cleared so the next doUploadFile builds a fresh validator.
						_validator = null;
					}
				});			
			}
		});
    	
    	_validator.validateCard();
	}
	
	private void createContactsDirectory()
	{		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		
		String uploadCloudThePath = "/" + getString(R.string.contactsFolderName);
						    		
		// Reports to createDirectorySuccessful or createDirectoryFailed on this activity.
		CreateDirectoryTask create = new CreateDirectoryTask(this, uploadCloudThePath);
		create.execute(app.getCurrentDevice().getHardwareManager());
	}
	
	@Override
	public void createDirectorySuccessful(String cloudPath)
	{
		doUploadVCFFile();
	}
	
	/**
	 * A failed create does not stop the upload; any real problem then comes back through the
	 * upload callbacks.
	 */
	@Override
	public void createDirectoryFailed(String cloudPath)
	{
		doUploadVCFFile();
	}
	
	private void doUploadVCFFile()
	{			
		String uploadLocalThePath = _vcfFile.getAbsolutePath();
		String uploadCloudThePath = "/" + getString(R.string.contactsFolderName);
		
		// Makes the cloud path a folder path, for example "/Name" becomes "/Name/".
		if(!uploadCloudThePath.endsWith("/"))
 		{
			uploadCloudThePath += "/";
 		}
		
        if(_uploadingBox != null)
        {
        	// Switches the open progress dialog to this file's name and size before bytes are
        	// sent.
        	_uploadingBox.updateFile(_vcfFile.getName(), _vcfFile.length());
        }
        
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		
		// Progress and the result come back through uploadUpdate, uploadSuccess, uploadFailed and
		// uploadFailedDiskFull.
		_uploadTask = new UploadTask(this, uploadLocalThePath, uploadCloudThePath, true);
		_uploadTask.execute(app.getCurrentDevice().getHardwareManager());
	}
	
	@SuppressLint("NewApi")
	private void showUploadingDialog(long sx)
	{
		if(_uploadingBox == null)
		{
			// sx is the file size in bytes against which uploadUpdate reports progress.
			_uploadingBox = new FileTransferDialog(this, true, 1, sx);
			_uploadingBox.setCancelable(true);

			// Back or cancel on the dialog clears keep-screen-on, marks the run cancelled, stops
			// the upload, and nulls the field so later hideUploadingDialog calls do nothing.
			_uploadingBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					cancelSave();
					
					_uploadingBox = null;
				}
			});
			
			_uploadingBox.setCanceledOnTouchOutside(false);
			
			try
			{	
				_uploadingBox.show();
			}
			catch(WindowManager.BadTokenException ex)
			{
				Log.e("Air Cruzer", "ContactBackupActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex);
			}
			catch(NullPointerException ex)
			{
				Log.e("Air Cruzer", "ContactBackupActivity::showSaveDialog() - Error setting dialog format -->" + ex);
			}
						
			// The keep-screen-on flag is set even when showing failed; hideUploadingDialog or the
			// cancel listener clears it.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void cancelSave()
	{
		// The flag is set before the cancel so uploadFailed, if reported, shows the cancel
		// message.
		_cancelled = true;
		
		// The dialog opens before the upload task exists, during directory creation, so a cancel
		// then only sets the flag.
		if(_uploadTask != null)
		{
			_uploadTask.cancel(true);
		}
	}
	
	private void hideUploadingDialog()
	{
		if(_uploadingBox != null) 
		{
			try
			{
				// IllegalArgumentException from dismiss, thrown when the dialog's window is no
				// longer attached, is logged, and the field is nulled either way.
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				_uploadingBox.dismiss();
			}
	    	catch(IllegalArgumentException e)
	    	{
	    		Log.e("Air Cruzer", "ContactBackupPickerActivity::hideSaveBox() - Exception closing save progress box: " + e.toString());
	    	}
			
			_uploadingBox = null;
		}
	}
	
	private void showStartingBackupDialog()
	{
		if(_startingBackupBox == null)
		{
			try
			{
				_startingBackupBox = new ProgressDialog(this);
				_startingBackupBox.setTitle(R.string.pleaseWait);
				_startingBackupBox.setMessage(getString(R.string.startingBackup));
				_startingBackupBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// The flag makes contactBackupFailed, if it is reported, show the cancel
						// message rather than the error.
						_cancelled = true;						
						_contactBackupTask.cancel(true);
						
						_startingBackupBox.dismiss();
						_startingBackupBox = null;
					}
				});
				
				// Back and outside touches are ignored; only the Cancel button stops the backup.
				_startingBackupBox.setCancelable(false);
				_startingBackupBox.setCanceledOnTouchOutside(false);		
				_startingBackupBox.show();
				
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch(WindowManager.BadTokenException ex)
			{
				Log.e("Air Cruzer", "ContactBackupPickerActivity::showStartingBackupDialog() - Bad window handle showing dialog -->" + ex);
			}
		}
	}
	
	private void hideStartingBackupDialog()
	{
		if(_startingBackupBox != null) 
		{
			try
			{
				_startingBackupBox.dismiss();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
	    	catch(IllegalArgumentException e)
	    	{
	    		Log.e("Air Cruzer", "ContactBackupPickerActivity::hideCompletingBackupDialog() - Exception closing completing restore update progress box: " + e.toString());
	    	}
			
			_startingBackupBox = null;
			// The task reference is dropped only when the dialog was still set.
			_contactBackupTask = null;
		}
	}
	
	private void showLoadingContactsDialog()
	{
		if(_loadingContactsBox == null)
		{
			try
			{
				_loadingContactsBox = new ProgressDialog(this);
				_loadingContactsBox.setTitle(R.string.pleaseWait);
				_loadingContactsBox.setMessage(getString(R.string.loadingContacts));
				_loadingContactsBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Cancelling the load leaves nothing to pick, so the activity closes.
						_contactFetchTask.cancel(true);
						
						_loadingContactsBox.dismiss();
						_loadingContactsBox = null;					
						
						finish();
					}
				});
				
				_loadingContactsBox.setCancelable(false);
				_loadingContactsBox.setCanceledOnTouchOutside(false);		
				_loadingContactsBox.show();
				
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch(WindowManager.BadTokenException ex)
			{
				Log.e("Air Cruzer", "ContactBackupPickerActivity::showLoadingContactsDialog() - Bad window handle showing dialog -->" + ex);
			}
		}
	}
	
	private void hideLoadingContactsDialog()
	{
		if(_loadingContactsBox != null) 
		{
			try
			{
				_loadingContactsBox.dismiss();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
	    	catch(IllegalArgumentException e)
	    	{
	    		Log.e("Air Cruzer", "ContactBackupPickerActivity::hideLoadingContactsDialog() - Exception closing completing restore update progress box: " + e.toString());
	    	}
			
			_loadingContactsBox = null;
			_contactFetchTask = null;
		}
	}
	
	private void showNoSpaceDialog()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.uploadNoSpaceTitle));
		ad.setMessage(getResources().getString(R.string.uploadContactNoSpaceMessage));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
        try
		{	
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "ContactBackupPickerActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	private void showBackupCompleteDialog()
	{		
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.backupContacts));
		// The completion message is formatted with the number of contacts currently selected.
		ad.setMessage(getResources().getString(R.string.backupContactsCompleteMessage, _contactManager.getSelectedContacts().size()));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// Confirming the completed backup also closes the activity.
				finish();
			}
		});
		
        try
		{	
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "ContactBackupPickerActivity::showBackupCompleteDialog() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(title));
		ad.setMessage(getResources().getString(message));
		
		// A null listener gets a default OK button that only dismisses; a given listener is bound
		// to OK instead.
		if(listener == null)
		{
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
		}
		else
		{
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);			
		}
		
        try
		{	
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	@Override
	public void uploadSuccess(final String localPath)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			_vcfFile.delete();
    			
    			// The upload dialog is hidden before the completion dialog, whose OK finishes the
    			// activity.
    			hideUploadingDialog();
		    	showBackupCompleteDialog();
    		}
    	});
	}

	@Override
	public void uploadFailed(final String localPath) 
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			_vcfFile.delete();
    			hideUploadingDialog();

    			// _cancelled is true only when the user stopped the run, through cancelSave or a
    			// Cancel button.
    			if(_cancelled)
    			{
    				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactCancelMessage ,null);
    			}
    			else
    			{
    				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactErrorMessage ,null);
    			}
    		}
    	});	
	}

	@Override
	public void uploadFailedDiskFull(final String localPath) 
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			_vcfFile.delete();
    			hideUploadingDialog();
   	        	
    			showNoSpaceDialog();
    		}
    	});		
	}

	@Override
	public void uploadUpdate(final long bytes)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			// Progress can still arrive after the dialog was cancelled or hidden, hence the
    			// null check.
    			if(_uploadingBox != null)
    			{
    				_uploadingBox.updateFileProgress(bytes);
    			}
    		}
    	});	
	}

	@Override
	public void toggleSelectForContact(Contact backup) 
	{
		// Rebuilding the menu refreshes the count title, the dropdown entries and the Backup
		// button state.
		this.supportInvalidateOptionsMenu();
	}

	@Override
	public void contactFetchProgress(final int count, final int total)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			if(_loadingContactsBox != null)
    			{
	    			// Only the running count is shown, for example "  (120)"; total is not used.
	    			_loadingContactsBox.setMessage(getString(R.string.loadingContacts) + String.format("  (%d)", count));
    			}
    		}
    	});
	}

	@Override
	public void contactFetchSuccessful(final int count)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			// The total is stored before the menu is invalidated so the rebuild compares
    			// against the real count.
    			_totalContacts = count;
    			ContactBackupPickerActivity.this.supportInvalidateOptionsMenu();

    			hideLoadingContactsDialog();
    			
    			// With no contacts the message's OK finishes the activity, since there is nothing
    			// to back up.
    			if(count == 0)
    			{
    				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.loadingContactsNoMessage ,new DialogInterface.OnClickListener() 
	            	{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							finish();
						}
	            	});
    			}
    			else
    			{
    				// A fetch always starts with nothing selected, so the button is disabled and
    				// the list redrawn.
    				_contactManager.deSelectAllContacts();
    				getBackupButton().setEnabled(false);
        			_adapter.notifyDataSetChanged();    				
    			}
    		}
    	});
	}

	@Override
	public void contactFetchFailed()
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			hideLoadingContactsDialog();
    			
    			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.loadingContactsErrorMessage ,null);
    		}
    	});
	}
	
	@Override
	public void contactBackupProgress(final int count, final int total)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{	    			
    			if(_startingBackupBox != null)
    			{
	    			// Shows progress as count over total, for example "  (3/10)".
	    			_startingBackupBox.setMessage(getString(R.string.startingBackup) + String.format("  (%d/%d)", count, total));
    			}
    		}
    	});
	}
	
	@Override
	public void contactBackupSuccessful(final int total, final File vcfFile)
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			// The backup date is saved once the VCF is built, before the upload, so a failed
    			// upload still leaves it updated.
    			_contactManager.saveLastBackupDate();
    			// _vcfFile is set before doUploadFile because the validator callback reads it.
    			_vcfFile = vcfFile;
    			hideStartingBackupDialog();
    			doUploadFile();
    		}
    	});
	}
	
	@Override
	public void contactBackupFailed()
	{
		ContactBackupPickerActivity.this.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			hideStartingBackupDialog();
    			if(_cancelled)
    			{
    				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactCancelMessage ,null);
    			}
    			else
    			{
    				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.backupContacts, R.string.uploadContactErrorMessage ,null);
    			}
    		}
    	});		
	}

	@Override
	public Context getActivityContext() 
	{
		return this;
	}

	@Override
	public void onActionBarNavMenuItemClicked(int position) 
	{
		// Mirrors onCreateOptionsMenu: when all or none are selected the dropdown has one entry,
		// so the choice just toggles and position is ignored; otherwise position 0 selects all and
		// 1 deselects all. With 10 contacts and 0 selected, any position selects all; with 0
		// contacts the first branch deselects.
		int selectedCount = _contactManager.getSelectedContacts().size();
		
		if(_totalContacts == selectedCount)
		{
			_contactManager.deSelectAllContacts();
		}
		else if(selectedCount == 0)
		{
			_contactManager.selectAllContacts();
		}
		else
		{
			if(position == 0)
			{
				_contactManager.selectAllContacts();
			}
			
			if(position == 1)
			{
				_contactManager.deSelectAllContacts();
			}			
		}
		
		// Redraws the list checkboxes and rebuilds the menu so the count and entries match the new
		// selection.
		_adapter.notifyDataSetChanged();
		supportInvalidateOptionsMenu();
	}
}
