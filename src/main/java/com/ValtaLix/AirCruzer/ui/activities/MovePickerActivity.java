/*
 * Lets the user browse folders on the connected device and pick one as the destination for moving
 * an item, returning that folder's path as the activity result. A stack of DirectoryItem levels
 * tracks navigation, and each level holds a path and the list's saved scroll state. A listing is
 * drawn from the hardware manager's cache when it has entries for the path; otherwise a
 * FileListTask is queued, and its success or failure callback refreshes the adapter or pops back a
 * level. Folder creation checks the typed name, runs a CreateDirectoryTask and reloads the current
 * folder on success. The result starts as cancelled and becomes OK with RESULT_PATH only in
 * doMove.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.IMoveAdapterHandler;
import com.ValtaLix.AirCruzer.ui.MoveListAdapter;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.PathItem;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovePickerActivity extends SherlockActivity implements
	IFileListTaskHandler,
	IConnectivityHandler,
	IMoveAdapterHandler,
	ICreateDirectoryTaskHandler
{
	/**
	 * START_PATH is compared with the folder on screen, and Move stays disabled while they match.
	 * RESULT_PATH carries the chosen folder back in the same intent.
	 */
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	
	/**
	 * ITEM_NAME is matched against entries of the chosen folder to detect a clash. ITEM_TYPE
	 * chooses the folder or the file wording of the clash message. ITEM_PATH is handed to the
	 * adapter.
	 */
	public static final String ITEM_NAME = "ITEM_NAME";
	public static final String ITEM_TYPE = "ITEM_TYPE";
	public static final String ITEM_PATH = "ITEM_PATH";
	
	/**
	 * Non-null only while the loading dialog is up; the show and hide helpers test it so at most
	 * one dialog exists.
	 */
	private ProgressDialog _loadingData = null;
	private MoveListAdapter _adapter = null;
	/**
	 * Paths waiting to be listed. loadFileList resets it to a single current-folder item and
	 * nextFileList takes items from the front; access is synchronized on the list itself.
	 */
	private ArrayList<PathItem> _pathQueue = null;
	/**
	 * The one listing task in flight, cancelled before a new one starts and again in onPause.
	 */
	private FileListTask _fileTask = null;
	private ConnectivityHelper _connectivity = null;
	/**
	 * Navigation stack whose top is the folder on screen. getCurrentPath peeks it, so it must
	 * never be empty while the activity is live.
	 */
	private Stack<DirectoryItem> _directoryItems = null;
	/**
	 * Holds a rejected folder name so the create prompt can be refilled with it; reset to empty on
	 * cancel or on a valid attempt.
	 */
	private String _lastDirName = "";
	private String _basePath = "";
	private String _itemName = "";
	private boolean _isFolder = false;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.move_picker);
    	// Preset so that Back, Cancel or the up arrow report RESULT_CANCELED unless doMove later
    	// replaces the result.
    	setResult(Activity.RESULT_CANCELED, getIntent());
    	
    	//Set Actionbar BG to 333333 bg
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
    	
    	Log.d("Air Cruzer", "MovePickerActivity::onCreate() - Initialized.");

    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	app.setCurrentActivity(this);
    	_pathQueue = new ArrayList<PathItem>();
    	
    	// With no device or settings, control goes back to StartActivity, and CLEAR_TOP drops the
    	// activities above it. The early return leaves _adapter and _connectivity null, which
    	// resumeCore and onResume test.
    	if (app.getCurrentDevice() == null ||
    		app.getClientSettings() == null)
    	{
    		//If the application is dead, restart
    		Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, StartActivity.class);
			startActivity(intent);
			finish();
    		
    		return;
    	}
    	
    	boolean hideExtensions = app.getClientSettings().getHideExtensions();
		getListView().setVisibility(View.VISIBLE);
		
		String prepath = getIntent().getStringExtra(ITEM_PATH);
		_adapter = new MoveListAdapter(this, hideExtensions, prepath);
		getListView().setAdapter(_adapter);
		registerForContextMenu(getListView());
		getEmptyView().setVisibility(View.GONE);
		_connectivity = new ConnectivityHelper((IAirCruzerApplication)getApplication(), this, this);
		
		this.getEmptyView().setTextColor(Color.WHITE);
		
		//Load directory info
		Stack<DirectoryItem> items = app.getClientSettings().getAppStateDirectoryItems();
		// Rebuilt as new items holding only the saved paths, so scroll states start empty. Walking
		// from index 0 keeps the saved bottom-to-top order.
		this._directoryItems = new Stack<DirectoryItem>();
		for (int i = 0; i < items.size(); ++i)
		{
			DirectoryItem di = items.get(i);
			_directoryItems.push(new DirectoryItem(di.getPath()));
		}
		
		ActionBar bar = getSherlock().getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
    	
        //Setup button handlers
	    this.getMoveButton().setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View arg0) 
			{ 
				doMove(); 
			}
		});
	    
	    this.getCancelButton().setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View arg0) 
			{ 
				doCancel(); 
			}
		});
	    
	    //Get starting path
	    _basePath = getIntent().getStringExtra(START_PATH);
	    // True marks the item as a folder; a missing extra defaults to a file.
	    _itemName = getIntent().getStringExtra(ITEM_NAME);
	    _isFolder = getIntent().getBooleanExtra(ITEM_TYPE, false);
	    
	    // Move starts disabled, and updateFileList decides after each listing whether to enable
	    // it.
	    this.getMoveButton().setEnabled(false);
	    this.getMoveButton().setTextColor(Color.DKGRAY);
	    this.getCancelButton().setTextColor(Color.DKGRAY);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The up arrow reuses onBackPressed, so it climbs one level or closes the picker at
            // the root.
            case android.R.id.home: // go up one level
            	onBackPressed();
            	return true;
            	
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
    
    /*
     *  Return the path on the top of the stack
     */
    private String getCurrentPath()
    {
    	// Stack.peek throws EmptyStackException on an empty stack, so callers rely on at least one
    	// level.
    	DirectoryItem di = (DirectoryItem)_directoryItems.peek();
    	return di.getPath();
    }
    
    /*
     *  Return the ListView state on the top of the stack
     */
    private Parcelable getCurrentListState()
    {
    	// May be null, because pause and navigation store null when the list sits at its first
    	// item.
    	DirectoryItem di = (DirectoryItem)_directoryItems.peek();
    	return di.getListViewState();
    }
    
    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    public void onStop()
    {
    	((IAirCruzerApplication)getApplication()).setCurrentActivity(null);
    	
    	//Clean up allocations after stopping
		System.gc();
    	super.onStop();
    }

    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    public void onRestart()
    {
    	super.onRestart();
    	
    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	// Registers this activity again, undoing the clear done in onStop.
    	app.setCurrentActivity(this);
    }
    
    public Context getActivityContext()
    {
    	return this;
    }
    
    private ListView getListView()
    {
    	return (ListView)this.findViewById(R.id.move_list_view);
    }
    
    private TextView getEmptyView()
    {
    	return (TextView)this.findViewById(R.id.emptyLabel);
    }
    
    private Button getMoveButton()
    {
    	return (Button)this.findViewById(R.id.moveButton);
    }
    
    private Button getCancelButton()
    {
    	return (Button)this.findViewById(R.id.cancelButton);
    }
    
    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
    	super.onResume();
    	
    	// Null when onCreate redirected to StartActivity.
    	if (_connectivity != null)
    	{
    		_connectivity.onResume();
    	}
    }
    
    public void disconnected()
    {
    	//No-op
    }

    /*
     *  (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.IConnectivityHandler#resumeCore(boolean)
     */
    public void resumeCore(boolean fromReconnect)
    {
    	// A null adapter means onCreate bailed out, so nothing is loaded.
    	if (_adapter != null)
    	{
    		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    		if (app.getCurrentDevice() == null)
    		{
    			//This activity has been destroyed
    			finish();
    		}
    		else
    		{
    			IHardwareManager hw = app.getCurrentDevice().getHardwareManager();
    			if (hw == null ||
    				app.getCurrentDevice().getDeviceSettings() == null)
    			{
    				//This activity has been destroyed
    				finish();
    			}
				else if (!hw.hasFileEntriesForPath(getCurrentPath()))
    			{
					// Not cached, so fetch it from the device behind a progress dialog.
					showLoadingDataBox();
					loadFileList();
    			}
    			else
    			{
					//State is already present
					updateFileList(getCurrentListState());
					// The cached listing is drawn at once with its saved scroll state.
					// nextFileList then returns immediately if the queue is empty, and onPause
					// empties it.
					nextFileList();
				}
    		}
    	}
	}
    
    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed()
    {
    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	
    	//If we are at the top, finish
		if (getCurrentPath().equals("/"))
		{
			// At the root the stack is left alone, and the default Back finishes with the preset
			// cancelled result.
			super.onBackPressed();
		}
		else
		{
			//Otherwise pop
			if (_loadingData != null)
			{
				// Any loading dialog for the level being left is closed before popping.
				hideLoadingDataDialog();
			}
			
			_directoryItems.pop();
			
			// After the pop, the current path is the parent. A cached parent is redrawn with its
			// saved scroll state; otherwise a fresh load ends at the top through
			// updateFileList(null).
			if (app.getCurrentDevice().getHardwareManager().hasFileEntriesForPath(getCurrentPath()))
			{
				//State is already present
				updateFileList(getCurrentListState());
			}
			else
			{
				//Need to grab data
				showLoadingDataBox();
				loadFileList();
			}
		}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	 super.onCreateContextMenu(menu, v, menuInfo);
    }
    
	/*
	 *  Checks the current version of the hardware.  If the
	 *  version is supported will return true, otherwise false.
	 */
	private boolean supportDirCreate()
	{
		// Folder creation is offered only when the device settings report a version code of at
		// least 577.
		boolean ret = false;
		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		IHardwareManager hw = app.getCurrentDevice().getHardwareManager();
		
		// Null settings means the device session is gone, so the activity finishes and false keeps
		// the menu item away.
		if (hw.getDeviceSettings() == null)
		{
			//This activity has been destroyed
			finish();
		}
		else if (hw.getDeviceSettings().getVersionCode() >= 577)
		{
			ret = true;
		}
		
		return ret;
	}
	
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// This runs again whenever updateFileList invalidates the menu on API 11 and later, so the
    	// version check is repeated after each listing.
    	if (supportDirCreate())
    	{
    		//Create the menu item
        	MenuItem item = menu.add(1, 1, 1, getResources().getString(R.string.menuCreate));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
              public boolean onMenuItemClick(MenuItem item)
              {
          		MovePickerActivity.this.doDirCreate();
            	return true;
              }
            });
            
            item.setIcon(R.drawable.plus);
            // setShowAsAction is applied only on API 11 and later; older versions keep the item in
            // the menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
    	}
    	
        return true;
    }
    
    /*
     * Displays a dialog prompting the user for a path to
     * create.
     */
	private void doDirCreate()
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.createFolderTitle);
		alert.setMessage(R.string.createFolderMessage);
			
		// Set an EditText view to get user input 
		final EditText inputName = new EditText(this);
		// Refills a name that was rejected earlier so the user can edit it rather than retype it.
		inputName.setText(_lastDirName);
		alert.setView(inputName);
	
		alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				// Goes to the String overload, which validates the name and may reopen this
				// prompt.
				doDirCreate(inputName.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				//Forget the directory name
				_lastDirName = "";
			}
		});
	
		alert.show();
	}
    
    /**
	 * Update the current file list by required Settings.sorted field from settings
	 */
    @SuppressLint("NewApi")
	private void updateFileList(Parcelable state)
    {    	
    	//Setup most recent data from fetch
    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	
    	// Stays null when the device or its hardware manager is missing, and is then handled like
    	// an empty folder.
    	List<FileEntry> entries = null;
    	if (app.getCurrentDevice() != null && app.getCurrentDevice().getHardwareManager() != null)
    	{
    		entries = app.getCurrentDevice().getHardwareManager().getFileEntries(getCurrentPath());
    	}
    	
    	// An empty folder shows emptyLabel and hides the list; the adapter keeps its previous
    	// entries, but they stay hidden.
    	if (entries == null || entries.size() == 0)
    	{
    		getEmptyView().setVisibility(View.VISIBLE);
    		getListView().setVisibility(View.GONE);
    	}
    	else
    	{
    		getEmptyView().setVisibility(View.GONE);
    		getListView().setVisibility(View.VISIBLE);
    		
			_adapter.setEntries(entries);
			// Sort settings are read on every refresh, so any change to them shows up on the next
			// listing.
			_adapter.setSortingValues(app.getClientSettings().getSorted(), 
					app.getClientSettings().getSortAscending(), 
					app.getClientSettings().getFoldersFirst());
			_adapter.notifyDataSetChanged();
			
			// A null state puts the list at the top, and a saved state restores the earlier scroll
			// position.
			if (state != null)
	    	{
				getListView().onRestoreInstanceState(state);
	    	}
	    	else
	    	{
	    		getListView().setSelection(0);
	    	}
    	}
    	
    	//3.0+ , make sure the overflow is updated
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{
			invalidateOptionsMenu();
		}
    	
    	// Exact string comparison: with START_PATH "/Music/" and the current path "/Music/", Move
    	// is disabled, but "/Music" would not match.
    	if (this.getCurrentPath().equals(_basePath)) {
    		getMoveButton().setEnabled(false);
    		getMoveButton().setTextColor(Color.DKGRAY);
    	} else {
    		getMoveButton().setEnabled(true);
    		getMoveButton().setTextColor(Color.DKGRAY);
    	}
    }
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause()
	{
		// Drops pending paths and asks the running task to stop, so no listing starts while the
		// activity is paused.
		_pathQueue.clear();
		
		if (_fileTask != null)
		{
			_fileTask.cancel(true);
			_fileTask = null;
		}
		
		// If the user has scrolled beyond the first item
		// in the list then save it off.
		if (getListView().getFirstVisiblePosition() != 0)
		{
			// The top folder's scroll state is saved only when the list is scrolled past its first
			// item; otherwise null makes the next draw start at the top.
			_directoryItems.peek().setListViewState(getListView().onSaveInstanceState());
		}
		else
		{
			_directoryItems.peek().setListViewState(null);
		}
		
		if (_connectivity != null)
		{
			_connectivity.onPause();
		}
		
		// Closes the progress dialog before pausing; resumeCore shows a new one if it reloads.
		hideLoadingDataDialog();
		
		super.onPause();
	}
	
	private void hideLoadingDataDialog()
	{
		if (_loadingData != null)
		{
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached. The error is logged, and the reference is cleared either way.
			try
			{
				_loadingData.dismiss();
			} 
			catch (IllegalArgumentException ex) 
			{
				Log.e("Air Cruzer", "MovePickerActivity::hideLoadingDataDialog() - Exception closing loading update progress box: " + ex.toString());
			}
			
			_loadingData = null;
		}
	}
	
	private void showLoadingDataBox()
	{
		// A call while a dialog is already up does nothing.
		if (_loadingData == null)
		{
			try 
			{ 
				// ProgressDialog.show throws BadTokenException when the activity window is gone,
				// and then _loadingData stays null.
				_loadingData = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.loadingFolderData), true); 
			} 
			catch (WindowManager.BadTokenException ex) 
			{
				Log.e("Air Cruzer", "MovePickerActivity::showLoadingDataBox() - Bad window handle showing dialog -->" + ex);
			}
		}
	}
	
	/**
	 * Opens a tapped directory entry. For any other entry, only the scroll state of the current
	 * folder is saved.
	 */
	public void doNavigation(FileEntry entry)
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();

		// Saves the current folder's scroll state before pushing, so going back restores it.
		if (getListView().getFirstVisiblePosition() != 0)
		{
			_directoryItems.peek().setListViewState(getListView().onSaveInstanceState());
		}
		else
		{
			_directoryItems.peek().setListViewState(null);
		}
		
		if (entry.isDirectory())
		{
			String path = entry.getPath();
			// "/Music" becomes "/Music/". This lets getCurrentPath() + name build "/Music/New" and
			// keeps the START_PATH comparison in one form.
			if (!path.endsWith("/"))
			{
				//Normalize the directory
				path = path + "/";
			}
			
			Log.d("Air Cruzer", "MovePickerActivity::doNavigation() - Switching to path: " + path);
			
			_directoryItems.push(new DirectoryItem(path));
			
			// Cached entries go through fileListSuccessful with isCurrent true to reuse the same
			// UI refresh and queue-draining steps.
			if (app.getCurrentDevice().getHardwareManager().hasFileEntriesForPath(path))
			{
				//State is already present
				fileListSuccessful(app.getCurrentDevice().getHardwareManager().getFileEntries(path), true);
			}
			else
			{
				//Need to grab data
				showLoadingDataBox();
				loadFileList();
			}
		}
	}
	
	private void loadFileList()
    {
    	// Synchronized because the listing callbacks post their UI work through runOnUiThread,
    	// which means they may run on another thread.
    	synchronized(_pathQueue)
    	{
    		//Clear any existing paths in the queue
    		_pathQueue.clear();
    		
    		//Now push the primary list
    		_pathQueue.add(0, new PathItem(getCurrentPath(), true));
    	}
    	
    	//Finally load the list
    	nextFileList();
    }
    
    private void nextFileList()
    {
    	//Pull the next item from the queue
    	PathItem item = null;
    	synchronized(_pathQueue)
    	{
    		// An empty queue ends the chain of listings.
    		if (_pathQueue.isEmpty())
    		{
    			//Nothing left
    			return;
    		}
    		
    		//Cancel any task that is still running
    		if (_fileTask != null)
    		{
    			// Keeps at most one listing task alive.
    			_fileTask.cancel(true);
    			_fileTask = null;
    		}
    		
    		// Removing from the front keeps the queue first-in, first-out.
    		item = _pathQueue.remove(0);
		}
    	
    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	
    	//Load the list
    	_fileTask = new FileListTask(this, this, item.getPath(), item.IsCurrent());
		// The task works against the device's hardware manager and reports back through
		// fileListSuccessful or fileListFailed with the item's current flag.
		_fileTask.execute(app.getCurrentDevice().getHardwareManager());
    }

	/**
	 * Only a current-folder result redraws the screen. updateFileList then reads entries from the
	 * hardware manager cache rather than from the list passed in.
	 */
	public void fileListSuccessful(List<FileEntry> entries, boolean isCurrent)
	{
		//If this is for the current directory...
		if (isCurrent)
		{
			//...post an update to the UI
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					updateFileList(null);
		    		hideLoadingDataDialog();
				}
			});
		}
		
		// Clears the finished task and starts the next queued path, if there is one.
		_fileTask = null;
		nextFileList();
	}

	public void fileListFailed(boolean isCurrent)
	{
		//If this is for the current directory...
		if (isCurrent)
		{
			//...inform the user and go back up one level
			hideLoadingDataDialog();
			// With a null listener, the message only offers OK, which dismisses it.
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.folderLoadErrorTitle, R.string.folderLoadErrorMessage, null);
			
			// A folder that fails to load is popped unless it is the only one, and the parent is
			// shown again with its saved scroll state.
			if (_directoryItems.size() > 1)
			{
				_directoryItems.pop();
			}
			updateFileList(getCurrentListState());
		}

		// The task is cleared and the queue continues whether or not the failed path was the
		// current one.
		_fileTask = null;
		
		nextFileList();
	}
	
	/*
	 * Shows a message to the user saying something bad happened
	 */
	private void showMessageBox(int icon, int titleId, int messageId, android.content.DialogInterface.OnClickListener listener)
	{
		// Non-cancelable and untouchable outside, so only the OK button closes it.
		AlertDialog ad = new AlertDialog.Builder(this).create();  
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(titleId));
		ad.setMessage(getResources().getString(messageId));
		
		if (listener == null)
		{
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int i) 
				{
					dialog.dismiss();
					return;
				}
			});
		}
		else
		{
			//Use the provided handler
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);	
		}
		
		// Showing fails with BadTokenException when the activity window is gone; the error is
		// logged and the message is not shown.
		try { ad.show();  } catch (WindowManager.BadTokenException ex) { Log.e("Air Cruzer", "MovePickerActivity::showMessageBox() - Bad window handle showing dialog -->" + ex); }
	}
	
	/**
	 * Checks to verify that a filename is a valid Windows filename.
	 * 
	 * @param fileName the name to check
	 * @return TRUE for valid Windows filename, otherwise FALSE.
	 */
	public static boolean isValidDirName(String fileName) 
	{
	  // Pattern.COMMENTS ignores whitespace and text after #, so the notes inside the string are
	  // not part of the match, and the space in the last class is escaped. With CASE_INSENSITIVE,
	  // "con" and "COM1.txt" fail, "notes." fails because it ends in a dot, "" fails because at
	  // least one character is needed, and "Photos" matches.
	  String expression = "# Match a valid Windows filename (unspecified file system). \n" +
			  "^ # Anchor to start of string. \n" +
			  "(?! # Assert filename is not: CON, PRN, \n" +
			  " (?: # AUX, NUL, COM1, COM2, COM3, COM4, \n" +
			  " CON|PRN|AUX|NUL| # COM5, COM6, COM7, COM8, COM9, \n" +
			  " COM[1-9]|LPT[1-9] # LPT1, LPT2, LPT3, LPT4, LPT5, \n" +
			  " ) # LPT6, LPT7, LPT8, and LPT9... \n" +
			  " (?:\\.[^.]*)? # followed by optional extension \n" +
			  " $ # and end of string \n" +
			  ") # End negative lookahead assertion. \n" +
			  "[^<>:\"/\\\\|?*\\x00-\\x1F]* # Zero or more valid filename chars.\n" +
			  "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .] # Last char is not a space or dot. \n" +
			  "$ # Anchor to end of string. ";
	  
	  Pattern pattern = Pattern.compile(expression, 
			  Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
	  Matcher matcher = pattern.matcher(fileName);
	  boolean isMatch = matcher.matches();
	  
	  return isMatch;
	}
	
	private void doDirCreate(String name)
	{
		// The character check also rejects ',', '=', ';', '[' and ']', which the regex allows, and
		// it rejects null or empty names.
		if (containsBadDosCharacters(name) ||
			!isValidDirName(name))
		{
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderErrorMessage, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int i) 
				{
					dialog.dismiss();
					
					//Save the new directory name
					_lastDirName = name;
					
					//Show the prompt again
					MovePickerActivity.this.doDirCreate();
				}
			});
		}
		else if (directoryExists(name))
		{
			// Compares case-insensitively against the cached entries of the current folder, so
			// "photos" clashes with an existing "Photos".
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderExistsMessage, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int i) 
				{
					dialog.dismiss();
					
					//Save the new directory name
					_lastDirName = name;
					
					//Show the prompt again
					MovePickerActivity.this.doDirCreate();
				}
			});
		}
		else
		{
			//Clear the directory name
			_lastDirName = "";
			
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			
			// Paths pushed by doNavigation end with "/", so "/Music/" plus "New" gives
			// "/Music/New".
			String path = getCurrentPath() + name;
			// The outcome arrives in createDirectorySuccessful or createDirectoryFailed.
			CreateDirectoryTask task = new CreateDirectoryTask(this, path);
			task.execute(app.getCurrentDevice().getHardwareManager());
		}
	}
	
	private boolean directoryExists(String name)
	{
		boolean ret = false;
		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		
		//Check for the existence of this dir (check case insensitively)
		List<FileEntry> entries = app.getCurrentDevice().getHardwareManager().getFileEntries(getCurrentPath());
		// No cached entries means the name counts as new.
		if (entries != null && entries.size() != 0)
		{
			for (FileEntry entry : entries)
			{
				if (entry.isDirectory())
				{
					//Compare the names
					if (name.equalsIgnoreCase(entry.getDisplayName()))
					{
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	private boolean containsBadDosCharacters(String value)
	{
		// Starts true so that null or empty input counts as bad; it becomes false only after every
		// character passes.
		boolean ret = true;
		
		if (value != null && value.length() != 0)
		{
			int length = value.length();
			for (int i = 0; i < length; i++)
			{
				char c = value.charAt(i);
				
				switch (c)
				{
					case '\\':
					case '/':
					case ':':
					case '*':
					case '?':
					case '\"':
					case '<':
					case '>':
					case '|':
					case ',':
					case '=':
					case ';':
					case '[':
					case ']':
						
						//Bad character
						return ret;
				}
			}
			
			ret = false;
		}
		
		return ret;
	}

	public void createDirectorySuccessful(String path)
	{
		//Go ahead and reload the current item, it will update next
		showLoadingDataBox();
		// Reloads the current folder from the device so that the new folder appears in the list.
		loadFileList();
	}

	public void createDirectoryFailed(String path)
	{
		//Inform the user
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderFailedMessage, null);
	}
	
	private void doCancel()
	{
		finish();
	}
	
	private void doMove()
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		
		//Check for file of this name in current directory then error
		List<FileEntry> entries = app.getCurrentDevice().getHardwareManager().getFileEntries(getCurrentPath());
		if (entries != null)
		{
			for (FileEntry entry : entries)
			{
				// The display name joined with the extension must equal ITEM_NAME exactly, case
				// included, to block the move.
				String name = entry.getDisplayName() + entry.getExtension();
				if (name.equals(_itemName))
				{
					if (this._isFolder)
					{
						showMessageBox(android.R.drawable.ic_dialog_alert, R.string.moveDialogExistsTitleDirectory, R.string.moveDialogExistsMessageDirectory, null);
					}
					else
					{
						showMessageBox(android.R.drawable.ic_dialog_alert, R.string.moveDialogExistsTitleFile, R.string.moveDialogExistsMessageFile, null);
					}
					
					return;
				}
			}

			// The chosen folder goes back in the launching intent, replacing the cancelled result
			// set in onCreate.
			getIntent().putExtra(RESULT_PATH, getCurrentPath());
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}
}
