package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.ContactRestoreListAdapter;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.IContactRestoreListHandler;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.tasks.ContactRestoreTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.IContactRestoreTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;

import java.io.File;

/**
 * Lists contact backups and, once the user confirms, downloads the chosen VCF file into the app
 * cache and then runs the restore task on it. Each step has its own progress dialog, and the task
 * callbacks post all of their work to the UI thread.
 */
public class ContactRestorePickerActivity extends SherlockListActivity 
	implements	IContactRestoreListHandler, IConnectivityHandler, IDownloadTaskHandler, IContactRestoreTaskHandler
{
	/* ========================================
	 *         Members
	 *==========================================*/
	
	/** Name to store the contact manager in the intent **/
	public static final String CONTACT_MANAGER_DATA = "CONTACT_MANAGER_DATA" ;
	
	/** Our backup list **/
		private ContactRestoreListAdapter		_adapter = null ;
	
		/** The contact manager we're using **/
	private ContactManager					_contactManager = null ;
	
	/** Helper for downloading contact backup VCF file to local device cache **/
	private DownloadTask				_downloadTask = null ;
	
	/** Helper for restoring contacts **/
	private ContactRestoreTask			_restoreTask = null ;
	
	/** Dialog for download of backup file **/
	private FileTransferDialog			_downloadingBox = null ;

	/** Progress for restore **/
	private ProgressDialog				_completingRestore = null ;
	
	/** Reference to temporary contact backup file in local device cache to be deleted when done **/
	private File						_vcfFile = null ;
	
	/** Was the download cancelled by the user? **/
	private volatile boolean			_cancelled = false ;
	
	/** Helper to monitor connectivity **/
	private ConnectivityHelper			_connectivity = null ;

		
	/* ========================================
	 *           Activity Lifecycle
	 *=========================================*/
	
	/*
	 * Create is called to initialize the activity the first time it's fired and before it's showed to the user. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_restore_picker);
			
		// ActionBarSherlock:
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
					
	    	// Set current activity within application
	    	IAirCruzerApplication app = (IAirCruzerApplication) getApplication() ;

	    	// The application tracks the visible activity: it is set here and in onRestart, and
	    	// cleared in onStop.
	    	app.setCurrentActivity(this) ;
		
		// Create the connectivity helper
		_connectivity = new ConnectivityHelper(app, this, this) ;
	    
	    	Log.d( "Air Cruzer", "ContactRestorePickerActivity::onCreate() - Initialized.");
	    
	    	// Extract parameters
	    	_contactManager = (ContactManager)getIntent().getExtras().getParcelable(CONTACT_MANAGER_DATA) ;
	    	
	    	// Screen:
	    	_adapter = new ContactRestoreListAdapter(this, _contactManager) ;		    
	    	setListAdapter(_adapter);

	    	// Context:
	    	registerForContextMenu(getListView());
	}

	/*
	 * Called when this activity is no longer visible to the user.
	 */
	@Override
	public void onStop()
	{
		// Clear current activity within application
		((IAirCruzerApplication) getApplication()).setCurrentActivity(null) ;

		// Force a garbage collection
		System.gc() ;		
		
		super.onStop();
	}

	/*
	 * Called after {@link #onStop} when the current activity is being re-displayed
	 * to the user (the user has navigated back to it).
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();

		// Restore current activity within application
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication() ;
		app.setCurrentActivity(this) ;
	}

	/*
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onResume()
	{
		super.onResume() ;
		
		// Allow the connectivity helper to manage resume process
		if (_connectivity != null)
		{
			// The connectivity helper drives resume and calls back through resumeCore and
			// disconnected.
			_connectivity.onResume() ;
		}
		else
		{
			// Then do our resume always, assume we'll be connected at this phase
			resumeCore(false) ;
		}
	}

	/*
	 * Called when the system is about to start resuming a previous activity
	 */
	@Override
	public void onPause()
	{
		// Allow the connectivity helper to manage pause process
		if (_connectivity != null)
		{
			_connectivity.onPause() ;
		}
		
		// The cached backup file is deleted in onDestroy, so a running download or restore keeps it.
		
		super.onPause() ;	

	}	
	
	/*
	 * Called when the activity is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Make sure our file is deleted on exit, if need be.
		if( _vcfFile != null )
		{
			_vcfFile.delete() ;
			_vcfFile = null ;
		}

		super.onDestroy() ;
	}

	/** Core part of resume.  Nothing to do here. **/
	public void resumeCore(boolean fromReconnect)
	{
		//<stub/>
	}
	
	/**
	 * Called when the device is disconnected.  Nothing to do here.
	 */
	public void disconnected()
	{
		//<stub/>
	}


	/*! END ACTIVITY LIFECYCLE */
	
	/* ==========================================
	 *      Initialization of Activity Menus
	 *===========================================*/
	
	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result ;

		switch( item.getItemId() )
		{
			// The action bar's up button acts like back.
			case android.R.id.home:
				{
					onBackPressed() ;

					result = true ;

					break ;
				}
	
			default:
				{
					result = super.onOptionsItemSelected( item ) ;

					break ;
				}
		}

		return result ;
	}
	
	/**
	 * Initialize the contents of the Activity's standard options menu.
	 * No menu is shown here.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    	// Do not display menu
	    	return true ;
	}
	
	/** 
	 * This hook is called whenever the context menu is being built for a
	 * view.  No context menu items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
	     if (view.getId() == android.R.id.list)
	     {
	     }
	}
	
	/**
	 * This hook is called when a context menu item has been selected.
	 * Nothing is done here.
	 */
	@Override
	public boolean onContextItemSelected( android.view.MenuItem item)
	{
		// Reports every context item as handled.
		return true ;
	}

	/** End context menu **/
	
	/* ==========================================
	 *  IContactRestoreListHandler Implementation
	 *==========================================*/
	
	/**
	 * Ask the user to confirm, then restore the contact backup given.
	 *
	 * @param backup - contact backup to restore
	 *
	 */
	@Override
	public void restoreContactBackup(ContactBackup backup)
	{
		// Send a dialog seeking confirmation
		AlertDialog ad = new AlertDialog.Builder(this).create();
		// Not cancellable: the user has to choose Continue or Cancel.
		ad.setCancelable(false) ;
		ad.setIcon(android.R.drawable.ic_dialog_alert) ;
		ad.setTitle(getResources().getString(R.string.restoreContacts)) ;
		// The backup's short date and time fill the message's format arguments.
		ad.setMessage(getResources().getString(R.string.restoreContactsMessage, backup.getShortDate(), backup.getShortTime())) ;
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.continueStr), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Dismiss
					dialog.dismiss() ;
						
					// Continue by downloading the backup file to the device
					doDownloadVCFFile(backup) ;				
				}
				
			});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Dismiss
					dialog.dismiss() ;							
				}
		});
		
		try
		{
			// show throws BadTokenException once the activity's window is gone. In that case it is
			// only logged, and nothing is downloaded.
			ad.show() ;
		}
		catch (WindowManager.BadTokenException ex)
		{
			// Bad window handle
			Log.e("Air Cruzer", "ContactRestoreActivity::restoreContactBackup() - Bad window handle showing dialog -->" + ex) ;				
		}	
	}
	
	/**
	 * Give them a context.
	 */
	@Override
	public Context getContextForAdaper()
	{
		return this ;
	}
	
	/** End list handler **/
	
	/* ==========================================
	 *             Show save box
	 *===========================================*/

	/**
	 * Show box indicating that a file save operating is in progress and provide button to allow user to cancel it.
	 *
	 */
	@SuppressLint("NewApi")
	private void showSaveDialog(long sx)
	{	
		// Show dialog if it isn't open
		if(_downloadingBox == null)
		{
			// sx is the expected size of the file, in bytes.
			_downloadingBox = new FileTransferDialog(this, false, 1, sx) ;

			// Back cancels the box, which runs the cancel listener below and stops the download.
			_downloadingBox.setCancelable(true) ;

			_downloadingBox.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				// Clears the field so the next showSaveDialog builds a new box.
				@Override
				public void onCancel (DialogInterface dialog)
				{
					// Remove flag to keep screen on
					getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) ;
								
					// Stop download task
					cancelSave() ;

					// Frees up the fullscreen dialog
					_downloadingBox = null ;
				}                       
			}) ;

			// Only back or cancel can stop the download; a touch outside the box does not.
			_downloadingBox.setCanceledOnTouchOutside(false) ;

			// Show the dialog
			// This can throw a BadTokenException in some circumstances
			try
			{
				_downloadingBox.show() ;
			}
			catch (WindowManager.BadTokenException ex)
			{
				// Bad window handle
				Log.e("Air Cruzer", "ContactRestoreActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex) ;				
			}
			catch( NullPointerException ex )
			{
				Log.e( "Air Cruzer", "ContactRestoreActivity::showSaveDialog() - Error setting dialog format -->" + ex);
			}

			// Add flag to keep screen on
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) ;
		}
	}
	
	/**
	 * Cancel save operation.
	 *
	 */
	private void cancelSave()
	{
		// Set before cancelling the task, so a download callback that is already on its way
		// reports a cancel and does not go on to the restore.
		_cancelled = true ;
		
		if( _downloadTask != null )
		{
			// true allows the running task to be interrupted.
			_downloadTask.cancel( true ) ;
		}
	}

	
	/**
	 * Hide box indicating a save operation when completed.
	 *
	 */
	private void hideSaveDialog()
	{
	    	// Dismiss the dialog
	    	if( _downloadingBox != null )
		{
		  	try
		  	{
				// Cleared before dismissing, so the screen is released even if dismiss throws.
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) ;

				_downloadingBox.dismiss() ;
		  	}
			catch( IllegalArgumentException e )
			{
				// If box is no longer attached, we just let it go.
				Log.e( "Air Cruzer", "ContactRestorePickerActivity::hideSaveBox() - Exception closing save progress box: " + e.toString() );
			}

			// Frees up the fullscreen dialog
			_downloadingBox = null ;
		}
	}

	/* ==========================================
	 *        Show completing restore box
	 *===========================================*/

	/**
	 * Show box indicating that restore is being completed.
	 *
	 */
	private void showCompletingRestoreDialog()
	{
		// Only one progress box exists at a time.
		if( _completingRestore == null )
		{
			try
			{
				_completingRestore = new ProgressDialog( this ) ;
				_completingRestore.setTitle( R.string.pleaseWait );
				_completingRestore.setMessage( getString(R.string.completingRestore) );
				_completingRestore.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Stop the restore and leave
								_restoreTask.cancel( true );
								// Cancelling the restore also closes this activity.
								_completingRestore.dismiss() ;
								_completingRestore = null; 
								finish(); 			
							}                            
						}) ;
				// Back cannot close the box; only its Cancel button stops the restore.
				_completingRestore.setCancelable(false);
				_completingRestore.setCanceledOnTouchOutside(false);

				_completingRestore.show() ;

				getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) ;
			}
			catch (WindowManager.BadTokenException ex)
			{
					// Bad window handle
					Log.e("Air Cruzer", "ContactRestorePickerActivity::showCompletingRestoreDialog() - Bad window handle showing dialog -->" + ex) ;				
			}	
		}
	}

	
	/**
	 * Hide box indicating restore being completed.
	 *
	 */
	private void hideCompletingRestoreDialog()
	{
	    	// Dismiss the dialog
	    	if( _completingRestore != null )
		{
		  	try
		  	{
				_completingRestore.dismiss() ;
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		  	}
			catch( IllegalArgumentException e )
			{
				// If box is no longer attached, we just let it go.
				Log.e( "Air Cruzer", "ContactRestorePickerActivity::hideCompletingRestoreDialog() - Exception closing completing restore update progress box: " + e.toString() );
			}

			// Frees up the fullscreen dialog
			_completingRestore = null ;
		}
	}

	/* ==========================================
	 *        Download contact backup VCF
	 *===========================================*/

	/**
	 * Start the process of downloading backup VCF file to local device cache for processing...
	 */
	private void doDownloadVCFFile(ContactBackup backup)
	{
		// Reset so that an earlier cancel does not affect this download.
		_cancelled = false ;
		
		Log.d("Air Cruzer", "ContactRestorePickerActivity::doDownloadVCFFile() - Downloading VCF file to device...") ;
	    	 	
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication() ;
    		
		// Get a file path to use for saving the file.
		File outputDir = getCacheDir();
		
		String path = outputDir.getAbsolutePath() ;  
		Log.d("Air Cruzer", "ContactRestorePickerActivity::doDownloadVCFFile() - " + path) ;

		// Adds a separator only when it is missing. The extension is then appended straight after
		// the display name, with nothing added between them.
		if(!path.endsWith("/"))
		{
			path += "/" ;
	    	}
		
		// Append the file name and extension
		path += backup.getFileEntry().getDisplayName() ;
		path += backup.getFileEntry().getExtension() ;
		
		// Kept so that onDestroy can delete it and the restore task can read it.
		_vcfFile = new File(path) ;
		
		_downloadTask = new DownloadTask( this, path, backup.getFileEntry().getFullUrl(false, true), backup.getFileEntry().getPath(), backup.getFileEntry().getLastModifiedDate().getTime(), backup.getFileEntry().getContentLength()) ;
                
		// If it doesn't have enough space, tell the user
                if(!_downloadTask.hasEnoughSpace())
		{
			// Show 'no space' message
			showNoSpaceDialog() ;
                    	
			// The task was never executed, so it sends no callbacks.
			_downloadTask = null ;
		}
		else
		{
			// Download the file
			_downloadTask.execute(app.getCurrentDevice().getHardwareManager()) ;
		
			// Show the saving box
			showSaveDialog(backup.getFileEntry().getContentLength()) ;
		
			if( _downloadingBox != null )
			{
				// Gives the box the file name and the total size, which later progress updates are
				// counted against.
				_downloadingBox.updateFile(backup.getFileEntry().getDisplayName() + backup.getFileEntry().getExtension(), backup.getFileEntry().getContentLength());
			}
		}
	}
	
	/**
	 * Displays a 'no space left on device' warning message.
	 */
	private void showNoSpaceDialog()
	{
		// Send warning message; the user must dismiss it
		AlertDialog ad = new AlertDialog.Builder(this).create() ;
		// The user has to press Dismiss.
		ad.setCancelable(false) ;
		ad.setCanceledOnTouchOutside(false) ;
		ad.setIcon(android.R.drawable.ic_dialog_alert) ;
		ad.setTitle(getResources().getString(R.string.downloadNoSpaceTitle)) ;
		ad.setMessage(getResources().getString(R.string.downloadContactNoSpaceMessage)) ;
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Dismiss
					dialog.dismiss() ;
				}
			}) ;
		
		try
		{
			ad.show() ;
		}
		catch (WindowManager.BadTokenException ex)
		{
			// Bad window handle
			Log.e("Air Cruzer", "ContactRestorePickerActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex) ;				
		}	
		
		return ;
	}

	/**
	 * Show a plain message box.
	 *
	 * @param icon - icon from AlertDialog
	 * @param title - id of title message
	 * @param message - id message to be displayed
	 * @param listener - handler for the OK button, or null to just dismiss
	 */
	private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
	{
		// Send the message dialog
		AlertDialog ad = new AlertDialog.Builder(this).create();

		ad.setCancelable(false) ;
		ad.setCanceledOnTouchOutside(false) ;

		ad.setIcon(icon) ;
		ad.setTitle(getResources().getString(title)) ;
		ad.setMessage(getResources().getString(message)) ;
                       
		// Standard on click listener
		if (listener == null)
		{
			// With no listener given, OK only closes the box.
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismiss
						dialog.dismiss() ;
					}
			}) ;
		}
		else
		{
			// Handler was provided
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener) ;			
		}

		// This can throw a BadTokenException in some circumstances
		try
		{
			ad.show() ;
		}
		catch (WindowManager.BadTokenException ex)
		{
			// Bad window handle
			Log.e("Air Cruzer", "MainActivity::showMessageBox() - Bad window handle showing dialog -->" + ex) ;				
		}
	}

	/* ==========================================
	 *    Implementation of IDownloadTaskHandler
	 *===========================================*/		
	
	@Override
	public void downloadSuccess(String localName)
	{
		runOnUiThread(	new Runnable() 
				{ 
					// Download callbacks may come off the UI thread, so dialog and field work is
					// posted here. The restore box is shown before the task starts, so its first
					// progress updates have a box to write to.
					@Override public void run()
					{
						// Close the save box
						hideSaveDialog() ;

						// Clear the download task
						_downloadTask = null ;
					
						// Cancelled by the user, or go on with the restore
						if (_cancelled == true)
						{
							// The download finished, but the user had already cancelled, so the
							// restore is not started.
							showMessageBox(android.R.drawable.ic_dialog_alert, R.string.restoreContacts, R.string.downloadContactCancelMessage, null) ;						
						}
						else
						{
							// Send backup file to restore task for processing
							_restoreTask = new ContactRestoreTask( ContactRestorePickerActivity.this, ContactRestorePickerActivity.this, _vcfFile) ;
				                            
							// Show the restore progress box
							showCompletingRestoreDialog() ;

							// Run the restore
							_restoreTask.execute( _contactManager ) ;							
						}
					} 
				});		
	}

	@Override
	public void downloadFailed(String localName)
	{
		runOnUiThread(	new Runnable() 
				{ 
					@Override public void run()
					{
						// Cleared first so a new download can begin from the failure message.
						_downloadTask = null ;  
                      
						// Close the dialog box
						hideSaveDialog() ;
                  
						// Display cancelled or failed to the user
						if (_cancelled == true)
						{
							showMessageBox(android.R.drawable.ic_dialog_alert, R.string.restoreContacts, R.string.downloadContactCancelMessage, null) ;
						}
						else
						{
							showMessageBox(android.R.drawable.ic_dialog_alert, R.string.restoreContacts, R.string.downloadContactErrorMessage, null) ;
						}
					} 
				});                         
	}

	@Override
	public void downloadUpdate(long bytesRead)
	{
		// Copied into a final local so the posted Runnable can read it.
		final long bytes = bytesRead ;
		
		runOnUiThread( new Runnable() {
							@Override public void run() {
								// The box may already be closed by a cancel or by success before
								// this runs; the update is then dropped.
								if(_downloadingBox != null){_downloadingBox.updateFileProgress(bytes);}
							}
						}
			);
	}
	
	/* ==========================================
	 *   Implementation of IContactRestoreTaskHandler
	 *===========================================*/	
	
	@Override
	public void contactRestoreProgress(int phase, int count, int total)
	{
		runOnUiThread( new Runnable() {
							@Override public void run() {
								if(_completingRestore != null)
					        	{
					        		// Shows the running count, e.g. "(42)"; phase and total are
					        		// not shown.
					        		_completingRestore.setMessage(getString(R.string.completingRestore) + String.format("  (%d)", count));
					        	}
							}
		} );
	}	
	
	@Override
	public void contactRestoreSuccessful(int total, int restored, int skipped)
	{
		final int t = total ;
		final int r = restored ;
		final int s = skipped ;
		
		runOnUiThread(	new Runnable() 
			{
				@Override public void run()
				{
					hideCompletingRestoreDialog() ;
					
					// Send the message dialog
					AlertDialog ad = new AlertDialog.Builder(ContactRestorePickerActivity.this).create();

					// Not cancellable: OK is the only way out, and it closes the activity.
					ad.setCancelable(false) ;
					ad.setIcon(android.R.drawable.ic_dialog_alert) ;
					ad.setTitle(getResources().getString(R.string.restoreContacts)) ;

					// A total of exactly 1 picks the singular text. Both texts take total,
					// restored and skipped as their format arguments, in that order.
					if (t == 1)
					{
						ad.setMessage(getResources().getString(R.string.restoreContactCompleteSingle, t, r, s)) ;					
					}
					else
					{
						ad.setMessage(getResources().getString(R.string.restoreContactCompletePlural, t, r, s)) ;
					}

					// Standard on click listener, close, as this was from the process...
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismiss
								dialog.dismiss() ;
								
								// Force exit to return user to prior user interface
								finish() ;
							}
						}) ;				

					// This can throw a BadTokenException in some circumstances
					try
					{
						ad.show() ;
					}
					catch (WindowManager.BadTokenException ex)
					{
						// Bad window handle
						Log.e("Air Cruzer", "ContactRestoreActivity::contactRestoreSuccessful() - Bad window handle showing dialog -->" + ex) ;				
					}	
		        }
			});		
	}
	
	@Override
	public void contactRestoreFailed()
	{
		runOnUiThread(	new Runnable() 
			{
				@Override
				public void run()
				{
					// Always closes the progress box before telling the user the outcome.
					hideCompletingRestoreDialog() ;
	                	                        
					// Display cancelled or failed to the user
					if (_cancelled == true)
					{
						showMessageBox(android.R.drawable.ic_dialog_alert, R.string.restoreContacts, R.string.downloadContactCancelMessage, null) ;
					}
					else
					{
						showMessageBox(android.R.drawable.ic_dialog_alert, R.string.restoreContacts, R.string.downloadContactErrorMessage, null) ;
					}
				} 
			});                         
	}		
}
