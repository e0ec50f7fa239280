/*
 * An Android activity that browses the phone's own storage one folder at a time, shows the entries
 * in a list or a grid, and lets the user open, share, rename, delete or upload them to the
 * connected device. The folder stack and a cached entry list live in the application object.
 * getLocalFileEntries fills that cache from disk, and updateFileList hands it to the visible
 * adapter and restores the saved scroll position. Thumbnails load in a DeviceThumbnailTask that
 * reports back through thumbnailLoaded. Selection mode keeps _selectedItems, which drives the
 * space labels, the action bar and uploads. An upload runs through startConnectedTask, card
 * validation, remote folder creation and then uploadNextSelectedFile, which uploadSuccess calls
 * again after each file.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ActionBarArrayAdapter;
import com.ValtaLix.AirCruzer.ui.CardValidator;
import com.ValtaLix.AirCruzer.ui.FileGridAdapter;
import com.ValtaLix.AirCruzer.ui.FileListAdapter;
import com.ValtaLix.AirCruzer.ui.IActionBarMenuHandler;
import com.ValtaLix.AirCruzer.ui.IFileAdapterHandler;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.lorberia.sdk.IBackgroundTransferNotificationHandler;
import com.lorberia.sdk.ICardValidationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.IThumbnailHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalStorageActivity extends LocalActivityBase implements
		IUploadTaskHandler, IThumbnailHandler, IFileAdapterHandler,
		ICreateDirectoryTaskHandler, IActionBarMenuHandler,
        IBackgroundTransferNotificationHandler, IMoveRenameTaskHandler
{
	/**
	 * The single adapter attached to whichever view is visible. switchViewType replaces it, so
	 * code that reaches the adapter must read this field each time rather than keep an old
	 * reference.
	 */
	private FileListAdapter _adapter = null;
	/**
	 * At most one thumbnail task is kept. startThumbnailTask cancels the previous one first, and
	 * the field is null when no task is running, so the scroll listener checks for null before
	 * calling it.
	 */
	private DeviceThumbnailTask _thumbnailTask = null;
	/**
	 * Mirrors the view type saved in client settings. Every branch that saves or restores scroll
	 * state, or patches a thumbnail, uses it to pick between the grid and the list.
	 */
	private boolean _gridView = false;
	/**
	 * Only toggleSelectionMode flips this, and it clears the selection each time, so the selection
	 * never survives a change of mode.
	 */
	private boolean _isSelecting = false;
	/**
	 * Insertion order matters: uploads walk this list by index using _selectedFilesUploaded as the
	 * cursor.
	 */
	private ArrayList<FileEntry> _selectedItems = null;
	private CardValidator _validator = null;
	/**
	 * The three space flags are written by updateSpace and read by onCreateOptionsMenu to choose
	 * the upload icon and whether it is enabled. _spaceChecked stays false until updateSpace has
	 * run once in selection mode, and until then the menu falls back to the green icon.
	 */
	private volatile boolean _spaceOK = false;
	private volatile boolean _spaceWarn = false;
	private volatile boolean _spaceChecked = false;
	/**
	 * Counts uploads started so far. It is also the index of the next file in _selectedItems and
	 * acts as an in-progress marker: zero means no chain is running, so uploadSuccess does nothing
	 * after a cancel or failure has reset it.
	 */
	private int _selectedFilesUploaded = 0;
	/**
	 * Kept so cancelConnectedTask can cancel the most recently started upload.
	 */
	private UploadTask _uploadTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Registers this activity with the application. onStop clears the registration and
		// onRestart sets it again, so it follows the activity's visibility.
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(this);

        // The image cache is created once, in the app's cache directory, if no other screen has
        // created it yet. getInstance is then assumed non-null on the next line.
        ImageCache ic = ImageCache.getInstance();
        if (ic == null)
        {
            ImageCache.create(getApplicationContext().getCacheDir());
        }

        // Sets the cache's device name to a fixed marker before any thumbnail task runs for local
        // files.
        ImageCache.getInstance().setDeviceName("__LOCAL__");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));

		Log.d("Air Cruzer", "LocalStorageActivity::onCreate() - Initialized.");
		app = (IAirCruzerApplication) getApplication();

		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		_selectedItems = new ArrayList<FileEntry>();

		// The column count depends on screen width and density, and onConfigurationChanged
		// recomputes it on rotation.
		getGridView().setNumColumns(getNumColumnsForDevice());
		_gridView = app.getClientSettings().getViewType();

		// Only the visible view gets an adapter and context-menu registration. switchViewType
		// repeats this setup when the type changes.
		if (_gridView)
		{
			getGridView().setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			_adapter = new FileGridAdapter(this);
			getGridView().setAdapter(_adapter);
			registerForContextMenu(getGridView());
		}
		else
		{
			getGridView().setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			_adapter = new FileListAdapter(this);
			getListView().setAdapter(_adapter);
			registerForContextMenu(getListView());
		}

		// The folder is not loaded here. onResume does that, because _adapter is already set by
		// then, and updateFileList shows this label if the folder turns out to be empty.
		getEmptyView().setVisibility(View.GONE);
		OnScrollListener scrollHandler = new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Acts only when scrolling stops, not during a fling. It passes the first visible
				// position to the thumbnail task so work moves to the rows now on screen.
				if (scrollState == SCROLL_STATE_IDLE)
				{
					if (_thumbnailTask != null)
					{
						Log.d("Air Cruzer",
								"LocalStorageActivity::onCreate()::onScrollStateChanged() - Scroll Stopped - updating next thumbnail position");
						_thumbnailTask.fastForward(view.getFirstVisiblePosition());
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}
		};

		// Both views share one listener because either view can become visible after a view-type
		// switch.
		getListView().setOnScrollListener(scrollHandler);
		getGridView().setOnScrollListener(scrollHandler);
	}

	@Override
	public void onStop()
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(this);
	}

	@Override
	public boolean isSelecting()
	{
		return _isSelecting;
	}

	@Override
	public Context getActivityContext()
	{
		return this;
	}

	private ListView getListView()
	{
		return ((ListView)findViewById(R.id.main_list_view));
	}

	private GridView getGridView()
	{
		return ((GridView)findViewById(R.id.main_grid_view));
	}

	private TextView getEmptyView()
	{
		return ((TextView)findViewById(R.id.emptyLabel));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// _adapter is set in onCreate, so this guard only skips the refresh if creation did not
		// reach that point.
		if (_adapter != null)
		{
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			// Clearing the cached entries forces the folder to be read from disk again, so changes
			// made while the activity was paused show up.
			app.setCurrentLocalFileEntries(null);
			// Seeds the folder stack with the configured downloads folder when it is empty, so the
			// calls below always have a current directory.
			if (app.getCurrentLocalDirectory() == null)
				app.pushCurrentLocalDirectory(new DirectoryItem(app.getClientSettings().getLocalDownloadsFolder()));
            // Restores the scroll position that onPause saved for this folder. A null state
            // scrolls to the top.
            updateFileList(app.getCurrentLocalDirectory().getListViewState());
			// updateFileList may already have started a task. startThumbnailTask cancels it before
			// starting a new one, so only one task runs.
			startThumbnailTask();
			if (app.getCurrentDevice() != null)
			{
				IHardwareManager hardware = app.getCurrentDevice().getHardwareManager();
				// Saves the connected device's settings when they report a change.
				if (hardware != null && hardware.getDeviceSettings() != null)
					if (hardware.getDeviceSettings().hasChanged())
						saveSettings();
			}
			updateSpace();
		}
	}

	public void onBackPressed()
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// In selection mode, back only leaves that mode. The folder and the stack are left as they
		// are.
		if (_isSelecting)
		{
			toggleSelectionMode();
		}
		else
		{
			// Thumbnail loading stops before the folder changes so the old task cannot patch rows
			// of the new list.
			stopThumbnailTask();
            // At the root, the whole stack and the entry cache are cleared before the activity
            // finishes, so the next visit starts again from the downloads folder.
            if (app.isRootLocalDirectory())
            {
                app.setCurrentLocalFileEntries(null);
                app.popAllLocalDirectories();
                super.onBackPressed();
            }
            else
            {
                // Popping one level and clearing the cache makes updateFileList read the parent
                // folder and restore the scroll state saved when the user left it.
                app.popCurrentLocalDirectory();
                app.setCurrentLocalFileEntries(null);
                if (app.getCurrentLocalDirectory() == null)
                    super.onBackPressed();
                else
                    updateFileList(app.getCurrentLocalDirectory().getListViewState());
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The action bar's up arrow behaves the same as the back key.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// No context menu is offered in selection mode. The entry comes from getCurrentFileEntry,
		// which doLongNavigation sets just before it opens the menu.
		if (_isSelecting == false)
		{
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			FileEntry entry = app.getCurrentFileEntry();
			// The item order value is the action code that onContextItemSelected dispatches on: 1
			// select, 2 share, 3 rename, 4 delete. Folders get only rename and delete.
			if (entry.isDirectory())
			{
				menu.add(0, v.getId(), 3, getResources().getString(R.string.contextMenuRenameDirectory));
				menu.add(0, v.getId(), 4, getResources().getString(R.string.contextMenuDeleteDirectory));
			}
			else
			{
				menu.add(0, v.getId(), 1, getResources().getString(R.string.select));
				menu.add(0, v.getId(), 2, getResources().getString(R.string.contextMenuShare));
				menu.add(0, v.getId(), 3, getResources().getString(R.string.contextMenuRenameFile));
				menu.add(0, v.getId(), 4, getResources().getString(R.string.contextMenuDeleteFile));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// The scroll state is saved before the action runs so the refresh after a rename or delete
		// returns to the same place. At the top it is stored as null, and updateFileList then
		// calls setSelection(0) instead of restoring.
		if (_gridView)
		{
			if (getGridView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
                        getGridView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}
		else
		{
			if (getListView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
						getListView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}

		FileEntry entry = app.getCurrentFileEntry();
		// Dispatches on the order given in onCreateContextMenu, not on the item id, because every
		// item uses the view's id. Select first turns selection mode on, which clears the list,
		// and then adds this entry.
		if (item.getOrder() == 1)
		{
			toggleSelectionMode();
			toggleSelect(entry);
		}
		else if (item.getOrder() == 2)
		{
			doItemShare(entry);
		}
		else if (item.getOrder() == 3)
		{
			doItemRename(entry);
		}
		else if (item.getOrder() == 4)
		{
			doItemDelete(entry);
		}
		else
		{
			handled = false;
		}

		return (handled);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateTitle();
		getGridView().setNumColumns(getNumColumnsForDevice());
	}

	@Override
	public int getNumColumnsForDevice()
	{
		// For example, at density 2.0 the divisor is 296. On a screen 1080 pixels wide, 1080 / 296
		// = 3.6, which truncates to 3, and adding 1 gives 4 columns. The +1 means the result is
		// never below one.
		float scalefactor = getResources().getDisplayMetrics().density * 148.0f;
		int number = getWindowManager().getDefaultDisplay().getWidth();
		return ((int) (number / scalefactor) + 1);
	}

	private ArrayList<FileEntry> getLocalFileEntries()
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		ArrayList<FileEntry> results = null;
		// A non-null cache in the application is returned as is, so menus, selection checks and
		// thumbnail tasks do not hit the disk. Callers clear the cache to force a reread.
		if (app.getCurrentLocalFileEntries() != null)
		{
			results = app.getCurrentLocalFileEntries();
		}
		else
		{
            if (app.getCurrentLocalDirectory() == null)
                app.pushCurrentLocalDirectory(new DirectoryItem(app.getClientSettings().getLocalDownloadsFolder()));
			String path = app.getCurrentLocalDirectory().getPath();

			results = new ArrayList<FileEntry>();
			File rootDir = new File(path);
			// listFiles returns null if the path is not a readable directory. The result is then
			// an empty list, which is still cached.
			File[] items = rootDir.listFiles();
			if (items != null)
			{
				for (File file : items)
				{
					String url = file.getAbsolutePath();
					FileEntry entry = new FileEntry();
					entry.setFullUrl(url, false, true);
					entry.setLastModifiedDate(file.lastModified());
					// java.io.File has no creation time, so the modified time fills both dates.
					entry.setCreationDate(file.lastModified());
					if (file.isDirectory())
					{
						// Folders get this content type and a length of zero, so they add nothing
						// to upload size totals.
						entry.setContentType("text/directory");
						entry.setContentLength(0);
					}
					else
					{
						entry.setContentLength(file.length());
						entry.setContentType(FileEntry.getMimeType(url));
					}
					results.add(entry);
				}
			}

			// The list is cached unsorted, in whatever order listFiles returned. Sorting is left
			// to the adapter through setSortingValues.
			app.setCurrentLocalFileEntries(results);
		}

		return (results);
	}

	private void updateFileList(Parcelable state)
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		updateTitle();
		List<FileEntry> entries = getLocalFileEntries();
		// For an empty folder both views are hidden and the adapter is not given the empty list.
		// The label alone shows, and no thumbnail task is started.
		if (entries == null || entries.size() == 0)
		{
			getEmptyView().setVisibility(View.VISIBLE);
			getGridView().setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
		}
		else
		{
			getEmptyView().setVisibility(View.GONE);
			if (_gridView)
				getGridView().setVisibility(View.VISIBLE);
			else
				getListView().setVisibility(View.VISIBLE);

			// Sort options are applied after the entries are set, so the adapter sorts the new
			// list before notifyDataSetChanged redraws it.
			_adapter.setEntries(entries);
			_adapter.setSortingValues(app.getClientSettings().getSorted(), app
					.getClientSettings().getSortAscending(), app
					.getClientSettings().getFoldersFirst());
			_adapter.notifyDataSetChanged();
			if (_gridView)
			{
				if (state != null)
					getGridView().onRestoreInstanceState(state);
				else
					getGridView().setSelection(0);
			}
			else
			{
				if (state != null)
					getListView().onRestoreInstanceState(state);
				else
					getListView().setSelection(0);
			}

			// Thumbnails are only loaded for non-empty folders, once the adapter holds the new
			// list.
			startThumbnailTask();
		}

		// Always recomputes the space labels and rebuilds the menu, because the upload and grid
		// items enable or disable based on the entry count.
		updateSpace();
		supportInvalidateOptionsMenu();
	}

	private void updateTitle()
	{
		try
		{
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
            if (app.getCurrentLocalDirectory() == null)
                app.pushCurrentLocalDirectory(new DirectoryItem(app.getClientSettings().getLocalDownloadsFolder()));
			String title = app.getCurrentLocalDirectory().getPath();
			// String.split drops trailing empty strings. For example,
			// "/storage/emulated/0/Download/" gives the last part "Download", which becomes the
			// title. A path with no slash keeps its full text.
			String[] parts = title.split("/");
			if (parts.length > 1)
				title = parts[parts.length - 1];
			String downloads = Environment.DIRECTORY_DOWNLOADS;
			// At the root, a folder whose path does not contain the standard downloads name is
			// titled with the phone's model instead.
			if (app.isRootLocalDirectory()
					&& !app.getCurrentLocalDirectory().getPath()
							.contains(downloads))
				title = Build.MODEL;

			getSherlock().getActionBar().setTitle(title);
		}
		catch (Exception ex)
		{
			Log.e("Air Cruzer",
					"LocalStorageActivity::updateTitle() - Error updating title.");
		}
	}

	@Override
	protected void onPause()
	{
		// The thumbnail task is stopped before the activity goes to the background, and onResume
		// starts a fresh one.
		stopThumbnailTask();
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Saves the scroll position into the current folder's stack item so onResume and back
		// navigation can restore it. At the top it is stored as null.
		if (app.getCurrentLocalDirectory() != null)
		{
			if (_gridView)
			{
				if (getGridView().getFirstVisiblePosition() != 0)
					app.getCurrentLocalDirectory().setListViewState(
							getGridView().onSaveInstanceState());
				else
					app.getCurrentLocalDirectory().setListViewState(null);
			}
			else
			{
				if (getListView().getFirstVisiblePosition() != 0)
					app.getCurrentLocalDirectory().setListViewState(
							getListView().onSaveInstanceState());
				else
					app.getCurrentLocalDirectory().setListViewState(null);
			}
		}

		super.onPause();
	}

	private void startThumbnailTask()
	{
		stopThumbnailTask();

		// The hardware manager argument is null because local thumbnails need no device. The task
		// gets the same cached list the adapter shows, so positions reported back match adapter
		// indexes.
		_thumbnailTask = new DeviceThumbnailTask(this, false);
		_thumbnailTask.setLocalEntries(getLocalFileEntries());
		_thumbnailTask.execute((IHardwareManager) null);
	}

	@Override
	public void thumbnailTaskCancelComplete()
	{
	}

	@Override
	public void thumbnailTaskCompleted()
	{
		// Dropping the reference when the task finishes makes the scroll listener stop calling it,
		// and makes stopThumbnailTask skip the cancel.
		_thumbnailTask = null;
	}

	private void stopThumbnailTask()
	{
		if (_thumbnailTask != null)
		{
			// cancel(true) lets the task be interrupted while it is decoding.
			_thumbnailTask.cancel(true);
			_thumbnailTask = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Read from the cache, so rebuilding the menu does not touch the disk unless the cache was
		// cleared.
		List<FileEntry> entries = getLocalFileEntries();

		MenuItem item = null;
		// In selection mode the action bar turns into a list navigation spinner. Its title shows
		// the selected count, and its options depend on the selection: only "deselect all" when
		// every file is selected, only "select all" when none are, and both otherwise.
		// onActionBarNavMenuItemClicked receives the chosen index.
		if (_isSelecting)
		{
			getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
			getSherlock().getActionBar().setIcon(R.drawable.done);
			getSherlock().getActionBar().setTitle("");

			getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			String title = _selectedItems.size() + " " + getResources().getString(R.string.menuSelected);
			ActionBarArrayAdapter adapter;
			if (isAllSelected())
			{
                String[] options = { getResources().getString(R.string.deselectAll) };
				adapter = new ActionBarArrayAdapter(this, options, title);
			}
			else if (_selectedItems.size() == 0)
			{
                String[] options = { getResources().getString(R.string.selectAll) };
				adapter = new ActionBarArrayAdapter(this, options, title);
			}
			else
			{
                String[] options = {
						getResources().getString(R.string.selectAll),
						getResources().getString(R.string.deselectAll) };
				adapter = new ActionBarArrayAdapter(this, options, title);
			}

			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			getSherlock().getActionBar().setListNavigationCallbacks(adapter,
					null);

			item = menu.add(1, 2, 2, getResources().getString(R.string.delete));
			item.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					doDeleteSelectedItems();
					return (true);
				}
			});

			// Delete is disabled and dimmed until at least one file is selected.
			if (_selectedItems.size() == 0)
			{
				item.setIcon(R.drawable.delete_dark);
				item.setEnabled(false);
			}
			else
			{
				item.setIcon(R.drawable.delete);
				item.setEnabled(true);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Honeycomb
																		// 3.0
																		// or
																		// higher

			item = menu.add(1, 3, 3, getResources().getString(R.string.menuUpload));
			item.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					doUploadSelectedItems();
					return (true);
				}
			});
			
			// Makes sure the space flags were computed at least once before they choose the upload
			// icon.
			if (_spaceChecked == false)
				updateSpace();

			// With nothing selected, upload is disabled, but the dimmed icon still shows the space
			// color. Otherwise the icon is green when space is fine, yellow when little space
			// would remain, and red (disabled) only once a check has found too little space. An
			// unchecked state defaults to green and enabled.
			if (_selectedItems.size() == 0)
			{
				if (_spaceOK && !_spaceWarn)
					item.setIcon(R.drawable.upload_green_dark);
				else if (_spaceWarn)
					item.setIcon(R.drawable.upload_yellow_dark);
				else if (_spaceChecked)
					item.setIcon(R.drawable.upload_red_dark);
				else
					item.setIcon(R.drawable.upload_green_dark);
				item.setEnabled(false);
			}
			else if (_spaceOK && !_spaceWarn)
			{
				item.setIcon(R.drawable.upload_green);
				item.setEnabled(true);
			}
			else if (_spaceWarn)
			{
				item.setIcon(R.drawable.upload_yellow);
				item.setEnabled(true);
			}
			else if (_spaceChecked)
			{
				item.setIcon(R.drawable.upload_red);
				item.setEnabled(false);
			}
			else
			{
				item.setIcon(R.drawable.upload_green);
				item.setEnabled(true);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Honeycomb
																		// 3.0
																		// or
																		// higher
		}
		else
		{
			getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
			getSherlock().getActionBar().setIcon(R.drawable.icon);
			updateTitle();
			getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSherlock().getActionBar().setListNavigationCallbacks(null, null);

			// Outside selection mode this upload item does not upload anything. It enters
			// selection mode, and it is disabled when the folder has no entries.
			item = menu.add(1, 1, 1, getResources().getString(R.string.menuUpload));
			if (_isSelecting || entries.size() == 0)
			{
				item.setIcon(R.drawable.upload2_dark);
				item.setEnabled(false);
			}
			else
			{
				item.setIcon(R.drawable.upload2);
				item.setEnabled(true);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Honeycomb
																		// 3.0
																		// or
																		// higher

			item.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					toggleSelectionMode();
					return (true);
				}
			});

			if (_isSelecting == false)
			{
				// API 14 and above picks by whether the phone has a hardware menu key. Both
				// branches currently add the same items, because createV11SettingsMenu delegates
				// to createV7SettingsMenu.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					if (Build.VERSION.SDK_INT >= 14)
					{
						if (ViewConfiguration.get(this).hasPermanentMenuKey())
							createV7SettingsMenu(menu);
						else
							createV11SettingsMenu(menu);
					}
					else
					{
						createV11SettingsMenu(menu);
					}
				}
				else
				{
					createV7SettingsMenu(menu);
				}
			}
		}

		return (true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createV11SettingsMenu(Menu parentMenu)
	{
		createV7SettingsMenu(parentMenu);
	}

	private void createV7SettingsMenu(Menu menu)
	{
		List<FileEntry> entries = getLocalFileEntries();

		// The three items always go to the overflow: enter selection mode, switch view type, and
		// open settings.
		MenuItem item = menu.add(1, 2, 2,
				getResources().getString(R.string.menuSelectItems));
		item.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				toggleSelectionMode();
				return (true);
			}
		});

		item.setIcon(R.drawable.select);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// The label names the type the user would switch to, not the current one.
		item = menu.add(1, 4, 4, getResources().getString(
				_gridView ? R.string.menuList : R.string.menuGrid));
		item.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				stopThumbnailTask();
				switchViewType();
				return (true);
			}
		});

		// The view switch is disabled for an empty folder.
		if (_isSelecting || entries.size() == 0)
		{
			item.setIcon(_gridView ? R.drawable.list_dark : R.drawable.grid_dark);
			item.setEnabled(false);
		}
		else
		{
			item.setIcon(_gridView ? R.drawable.list : R.drawable.grid);
			item.setEnabled(true);
		}
		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		item = menu.add(1, 5, 5, getResources().getString(R.string.menuSettings));
		item.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switchToSettings();
				return (true);
			}
		});

		item.setIcon(R.drawable.settings);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	private void switchToSettings()
	{
		Log.d("Air Cruzer","LocalStorageActivity::switchToSettings() - Switching to settings view.");
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		// Request code 0. This class does not handle the result here.
		startActivityForResult(intent, 0);
	}

	private void switchViewType()
	{
		// The new type is saved to client settings right away, so onCreate starts with it next
		// time.
		_gridView = !_gridView;
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.getClientSettings().setViewType(_gridView);

		updateSpace();
		supportInvalidateOptionsMenu();

		// A new adapter is created for the view that becomes visible, and it is registered for the
		// context menu. updateFileList(null) then fills it and scrolls it to the top, because the
		// old view's saved state does not apply to the other view.
		if (_gridView)
		{
			_adapter = new FileGridAdapter(this);
			getGridView().setAdapter(_adapter);
			registerForContextMenu(getGridView());
			getGridView().setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		}
		else
		{
			_adapter = new FileListAdapter(this);
			getListView().setAdapter(_adapter);
			registerForContextMenu(getListView());
			getGridView().setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}

		updateFileList(null);
	}

	public void doItemRename(final FileEntry entry)
	{
		// Thumbnails pause while the rename dialog is open. The cancel button,
		// moveRenameSuccessful and moveRenameFailed each restart them.
		stopThumbnailTask();
		getNewFileName(entry);
	}

	public void doItemDelete(final FileEntry entry)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		// The dialog cannot be dismissed by back or an outside touch, so only its two buttons
		// close it.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteLocalDirectoryMessage : R.string.deleteLocalFileMessage));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deleteEntry(entry);
				dialog.dismiss();
			}
		});

		// show throws BadTokenException if the activity's window is already gone. The dialog is
		// then dropped and the error is logged.
		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "LocalStorageActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void deleteEntry(FileEntry entry)
	{
        File file = new File(entry.getPath());

		// The recursive delete runs first, and its result is only acted on after the list refresh,
		// so the failure dialog appears over the updated list.
		boolean result = deleteRecursive(file);

        // Scanning the deleted path lets the media store drop its row. If the scan still returns a
        // URI, that row is deleted through the content resolver.
        MediaScannerConnection.scanFile(this, new String[]
		{ entry.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
		{
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
                Log.d("Air Cruzer", "LocalStorageActivity::deleteEntry() - Scanned " + path + ":");
                Log.d("Air Cruzer", "LocalStorageActivity::deleteEntry() - New URI (should be null due to delete) -> uri=" + uri);

                if (uri != null)
                    getContentResolver().delete(uri, null, null);
			}
		});

		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Clearing the cache makes updateFileList read the folder from disk, keeping the saved
		// scroll position.
		app.setCurrentLocalFileEntries(null);
		updateFileList(app.getCurrentLocalDirectory().getListViewState());
		
		if (!result)
			deleteFailed(entry);
	}

    private boolean deleteRecursive(File fileOrDirectory)
    {
    	boolean result = true;
        // Children go first because File.delete fails on a folder that is not empty. The &= keeps
        // trying every child after a failure. For example, in a folder with two files where one
        // cannot be deleted, the other is still removed, the folder delete fails and the result is
        // false.
        if (fileOrDirectory.isDirectory())
        {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    result &= deleteRecursive(child);
        }

        // The non-short-circuit & means delete is called even when a child already failed.
        return ((boolean)(result & fileOrDirectory.delete()));
    }
	
	public void deleteFailed(final FileEntry entry)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteFailedLocalDirectoryMessage : R.string.deleteFailedLocalFileMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, 
				getResources().getString(R.string.okay),
				 new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "LocalStorageActivity::deleteFailed() - Bad window handle showing dialog -->" + ex);
		}
	}

	public void doItemShare(final FileEntry entry)
	{
		File file = new File(entry.getPath());

		// Shares the raw file URI, typed by the entry's content type, through the system chooser.
		// If no app can handle it the exception is swallowed and nothing is shown.
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType(entry.getContentType());
		try
		{
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.contextMenuShare)));
		}
		catch (android.content.ActivityNotFoundException ex)
		{
        }
	}

	@Override
	protected void cancelConnectedTask()
	{
		super.cancelConnectedTask();
		if (_uploadTask != null)
			_uploadTask.cancel(false);
		_selectedFilesUploaded = 0;
	}

	@Override
	public void doLongNavigation(FileEntry entry)
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// onCreateContextMenu reads the entry back from the application, so it must be stored
		// before the menu is shown.
		app.setCurrentFileEntry(entry);

		if (_gridView)
			getGridView().showContextMenu();
		else
			getListView().showContextMenu();
	}

	@Override
	public void doNavigation(FileEntry entry)
	{
		// Scroll state is saved for the folder being left, before a new one is pushed, so back
		// navigation can return to the same position.
		stopThumbnailTask();
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		if (_gridView)
		{
			if (getGridView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
						getGridView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}
		else
		{
			if (getListView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
						getListView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}

		if (entry.isDirectory())
		{
			String path = entry.getPath();
			// Pushed folder paths always end in a slash. copyFromComplete compares them with
			// removeFileName output, which also ends in a slash.
			if (!path.endsWith("/"))
				path = path + "/";
			Log.d("Air Cruzer", "LocalStorageActivity::doNavigation() - Switching to path: " + path);
			app.pushCurrentLocalDirectory(new DirectoryItem(path));
			app.setCurrentLocalFileEntries(null);
			updateFileList(null);
		}
		else if (entry.isImage())
		{
			// The viewers read the whole folder list and the chosen entry from the application. An
			// index of -1 is passed instead of a position.
			app.setCurrentLocalFileEntries(getLocalFileEntries());
			app.setCurrentFileEntry(entry);
			app.setImageIndex(-1);

			Intent intent = new Intent();
			intent.putExtra("Local", true);
			intent.setClass(this, PicturesActivity.class);
			startActivityForResult(intent, 5);
		}
		else if (entry.isAudio())
		{
			app.setCurrentLocalFileEntries(getLocalFileEntries());
			app.setCurrentFileEntry(entry);
			app.setAudioIndex(-1);

			Intent intent = new Intent();
			intent.putExtra("Local", true);
			intent.setClass(this, MusicActivity.class);
			startActivityForResult(intent, 5);
		}
		else if (entry.isVideo())
		{
			// Video and other files open through ACTION_VIEW on the file URI. The error box
			// appears when no app matches, or when the only match's description contains either of
			// the two literal strings checked here.
			Uri uri = Uri.fromFile(new File(entry.getPath()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, entry.getContentType());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
			if (matches == null || matches.size() == 0 ||
					(matches.size() == 1 && (matches.get(0).toString().contains("AirStash") || matches.get(0).toString().contains("AirCruzer"))))
			{
				showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
			}
			else
			{
				final List<Intent> targetedShareIntents = new ArrayList<Intent>();
				// Builds one intent per handler, pinned to its package, and skips any package
				// whose name contains either literal string so those handlers do not appear in the
				// chooser.
				for (ResolveInfo info : matches)
				{
					String packageName = info.activityInfo.packageName;
					if (packageName.contains("AirStash") || packageName.contains("AirCruzer"))
						continue;

					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
					targetedShareIntent.setDataAndType(uri, entry.getContentType());
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}

				if (targetedShareIntents.size() >= 1)
				{
					// The last intent becomes the chooser's main target and the others are added
					// as initial intents. For example, three handlers with one excluded leave two
					// intents: one is the target and one is an extra choice.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getResources().getText(R.string.completeActionUsing));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					try
					{
						startActivity(chooserIntent);
					}
					catch (android.content.ActivityNotFoundException ex)
					{
						showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
					}
				}
				else
				{
					showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
				}
			}		}
		else
		{
			Uri uri = Uri.fromFile(new File(entry.getPath()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, entry.getContentType());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
			if (matches == null || matches.size() == 0 ||
					(matches.size() == 1 && (matches.get(0).toString().contains("AirStash") || matches.get(0).toString().contains("AirCruzer"))))
			{
				showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
			}
			else
			{
				final List<Intent> targetedShareIntents = new ArrayList<Intent>();
				for (ResolveInfo info : matches)
				{
					String packageName = info.activityInfo.packageName;
					if (packageName.contains("AirStash") || packageName.contains("AirCruzer"))
						continue;

					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
					targetedShareIntent.setDataAndType(uri, entry.getContentType());
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}

				if (targetedShareIntents.size() >= 1)
				{
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getResources().getText(R.string.completeActionUsing));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					try
					{
						startActivity(chooserIntent);
					}
					catch (android.content.ActivityNotFoundException ex)
					{
						showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
					}
				}
				else
				{
					showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileOpenErrorTitle, R.string.fileOpenErrorMessage, null);
				}
			}
		}
	}

	@Override
	public void uploadSuccess(String localPath)
	{
		// A non-zero counter means a multi-file upload is running, so the next file starts. After
		// a reset to zero by a failure or cancel, the chain stops.
		if (_selectedFilesUploaded != 0)
			uploadNextSelectedFile();
	}

	@Override
	public void uploadFailed(String localPath)
	{
		hideSaveDialog();
		// A failure ends the whole batch. Files that were not started yet stay selected.
		_selectedFilesUploaded = 0;
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveTitle, R.string.fileSaveErrorMessage, null);
	}

	@Override
	public void uploadFailedDiskFull(String localPath)
	{
		hideSaveDialog();
		_selectedFilesUploaded = 0;
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveTitle, R.string.airCruzerFull, null);
	}

	@Override
	public void uploadUpdate(final long bytes)
	{
		// updateSaveDialog touches views, so the progress value is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateSaveDialog(bytes);
			}
		});
	}

	@Override
	public void thumbnailLoaded(final FileEntry entry)
	{
		// The position is looked up in the adapter's current list. An entry that is no longer
		// there, for example after the folder changed, is ignored.
		final int position = _adapter.getEntries().indexOf(entry);
		if (position == -1)
			return;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_gridView)
				{
					Bitmap image = entry.getThumbnail();
					if (image == null)
						return;

					int first = getGridView().getFirstVisiblePosition();
					int last = getGridView().getLastVisiblePosition();
					// Only a row on screen is patched. The child index is relative to the first
					// visible row: with first = 10 and position 13, child 3 is updated.
					if (position < first || position > last)
						return;

					View convertView = getGridView().getChildAt(position - first);
					ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
					thumbnail.setImageBitmap(image);

					thumbnail.setVisibility(View.VISIBLE);
				}
				else
				{
					Bitmap image = entry.getThumbnail();
					if (image == null)
						return;

					int first = getListView().getFirstVisiblePosition();
					int last = getListView().getLastVisiblePosition();
					if (position < first || position > last)
						return;

					View convertView = getListView().getChildAt(position - first);
					ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
					thumbnail.setImageBitmap(image);

					thumbnail.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public Bitmap getDefaultMusicImage()
	{
		// The resource is decoded each time this is called.
		return (BitmapFactory.decodeResource(getResources(), R.drawable.music_thumb));
	}

	private void toggleSelectionMode()
	{
		_isSelecting = !_isSelecting;
		// Entering or leaving selection mode always starts with an empty selection. Rebuilding the
		// menu swaps the action bar between its two layouts.
		_selectedItems.clear();
		supportInvalidateOptionsMenu();

		updateSpace();

		// Redrawing makes the adapter pick up the new isSelecting state.
		_adapter.notifyDataSetChanged();
	}

	private void doSelectAll()
	{
		// Acts as a toggle. If every file is already selected it clears the selection, otherwise
		// it adds each file not yet selected. Folders are never added.
		if (isAllSelected())
		{
			_selectedItems.clear();
		}
		else
		{
			List<FileEntry> entries = getLocalFileEntries();
			for (FileEntry entry : entries)
			{
				if (!entry.isDirectory() && !_selectedItems.contains(entry))
					_selectedItems.add(entry);
			}
		}

		supportInvalidateOptionsMenu();

		updateSpace();

		_adapter.notifyDataSetChanged();
	}

	
	private void doUploadSelectedItems()
	{
		// Starts from the first selected file. The rest of the upload continues from
		// startConnectedTask once the inherited connect call has done its work.
		_selectedFilesUploaded = 0;
		stopThumbnailTask();
		connectToAirCruzer();
	}

	private void doDeleteSelectedItems()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		ad.setMessage(getResources().getString(
				R.string.deleteLocalFilesMessage));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Thumbnails stop before the files are removed, so the task does not load entries
				// that are being deleted.
				stopThumbnailTask();
				deleteSelectedEntries();
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "LocalStorageActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void deleteSelectedEntries()
	{
		// Each selected file gets one plain delete. The result is not checked and folders are not
		// recursed, because selection only offers files.
		Iterator<FileEntry> iterator = _selectedItems.iterator();
		while (iterator.hasNext())
		{
	        FileEntry item = iterator.next();
	        File file = new File(item.getPath());
	        file.delete();
        }

		// The second loop reports each path to the media store, which drops rows left for deleted
		// files.
		iterator = _selectedItems.iterator();
		while (iterator.hasNext())
		{
	        final FileEntry item = iterator.next();
	        MediaScannerConnection.scanFile(this, new String[]
			{ item.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
	                Log.d("Air Cruzer", "LocalStorageActivity::deleteSelectedEntries() - Scanned " + path + ":");
	                Log.d("Air Cruzer", "LocalStorageActivity::deleteSelectedEntries() - New URI (should be null due to delete) -> uri=" + uri);

					if (uri != null)
                        getContentResolver().delete(uri, null, null);
				}
			});
        }
        
        // Must run after both loops, because leaving selection mode clears _selectedItems, which
        // they iterate.
        toggleSelectionMode();
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentLocalFileEntries(null);
		updateFileList(app.getCurrentLocalDirectory().getListViewState());
		startThumbnailTask();
	}
	

	@Override
	protected void cleanupAfterConnectedTask()
	{
		super.cleanupAfterConnectedTask();
		// Thumbnail loading resumes once connected work is over, after doUploadSelectedItems
		// stopped it.
		startThumbnailTask();
	}

	private void createRemoteDirectory()
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// The remote destination folder name comes from a string resource. Success and failure
		// both go on to the first upload.
		String path = "/" + getString(R.string.uploadPath);
		CreateDirectoryTask create = new CreateDirectoryTask(this, path);
		create.execute(app.getCurrentDevice().getHardwareManager());
	}

	@Override
	public void createDirectorySuccessful(String path)
	{
		uploadNextSelectedFile();
	}

	@Override
	public void createDirectoryFailed(String path)
	{
		uploadNextSelectedFile();
	}

	@Override
	protected void startConnectedTask()
	{
		super.startConnectedTask();

        // The validation callback may arrive off the UI thread, so it posts its work to the UI
        // thread, where it touches dialogs and the adapter.
        _validator = new CardValidator((IWearableApplication) getApplication(), this, new ICardValidationHandler()
        {
            @Override
            public void cardValidated(final boolean okay)
            {
                LocalStorageActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
                        if (okay)
                        {
                            // Each selected file is checked by name and size through the
                            // validator. One rejected file cancels the whole batch before anything
                            // is sent.
                            boolean allValid = true;
                            for (FileEntry entry : _selectedItems)
                            {
                                if (_validator.isFileOkay(entry.getDisplayName() + entry.getExtension(), entry.getContentLength()) == false)
                                {
                                    allValid = false;
                                    break;
                                }
                            }

                            if (allValid == false)
                            {
                                cleanupAfterConnectedTask();
                                // The device network is only reverted if this operation opened the
                                // connection. A connection that already existed is left up.
                                if (_wasAlreadyConnected == false)
                                {
                                    app.getConnectivityProxy().revertWifi();
                                    app.getConnectivityProxy().disableCurrentDeviceNetwork();
                                }
                                _selectedFilesUploaded = 0;
                                _adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                long size = 0;
                                for (FileEntry item : _selectedItems)
                                {
                                    size += item.getContentLength();
                                }

                                // The check applies only when the reported free space is positive,
                                // and it counts "just enough" as too little. For example, with
                                // 1000 bytes free, a 1000-byte total shows the no-space dialog.
                                long free = app.getCurrentDevice().getFreeSpace();
                                if (free > 0 && free <= size)
                                {
                                    showNoSpaceDialog();
                                    cleanupAfterConnectedTask();
                                    if (_wasAlreadyConnected == false)
                                    {
                                        app.getConnectivityProxy().revertWifi();
                                        app.getConnectivityProxy().disableCurrentDeviceNetwork();
                                    }
                                    _selectedFilesUploaded = 0;
                                    _adapter.notifyDataSetChanged();
                                    _validator = null;
                                }
                                else
                                {
                                    // The save dialog gets the file count and the total size.
                                    // Creating the remote folder then starts the first upload
                                    // through the createDirectory callbacks.
                                    showSaveDialog(_selectedItems.size(), size);
                                    if (_uploadBox != null)
                                        _uploadBox.createDirectory();
                                    createRemoteDirectory();
                                    _validator = null;
                                }
                            }
                        }
                        else
                        {
                            cleanupAfterConnectedTask();
                            if (_wasAlreadyConnected == false)
                            {
								app.getConnectivityProxy().revertWifi();
								app.getConnectivityProxy().disableCurrentDeviceNetwork();
                            }
                            _selectedFilesUploaded = 0;
                            _adapter.notifyDataSetChanged();
                            _validator = null;
                        }
                    }
                });
            }
        });

		_validator.validateCard();
	}

	private void showUploadCompletedBox()
	{
		String message = null;
		// Reads the counter, so it must be called before uploadNextSelectedFile resets it to zero.
		if (_selectedFilesUploaded == 1)
			message = getString(R.string.uploadCompletedMessageSingle);
		else
			message = String.format(getString(R.string.uploadCompleteMessagePlural), _selectedFilesUploaded);

		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.uploadCompleteTitle));
		ad.setMessage(message);

		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.dismiss),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "LocalStorageActivity::showUploadCompletedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void uploadNextSelectedFile()
	{
        IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// The counter goes up when each upload starts, and this method is only called again after
		// a success. When the counter reaches the list size, every file has been sent, so the
		// batch ends: cleanup, selection mode off, summary, then a network revert if needed.
		if (_selectedItems.size() == _selectedFilesUploaded)
		{
			cleanupAfterConnectedTask();
			hideSaveDialog();
			toggleSelectionMode();
			showUploadCompletedBox();
			if (_wasAlreadyConnected == false)
			{
				app.getConnectivityProxy().revertWifi();
				app.getConnectivityProxy().disableCurrentDeviceNetwork();
			}
			_selectedFilesUploaded = 0;
		}
		else
		{
			FileEntry entry = _selectedItems.get(_selectedFilesUploaded++);
			// The source path is built from the current folder plus the entry's name and
			// extension, so it assumes the file sits in the folder being shown. A slash is added
			// when the folder path lacks one.
			String sourcePath = app.getCurrentLocalDirectory().getPath();
			if (!sourcePath.endsWith("/")) sourcePath = sourcePath + "/";
			sourcePath = sourcePath + entry.getDisplayName();
			sourcePath = sourcePath + entry.getExtension();
			String destPath = "/" + getString(R.string.uploadPath);
			if (!destPath.endsWith("/")) destPath = destPath + "/";
			app.setCurrentFileEntry(entry);
            if (_uploadBox != null)
                _uploadBox.updateFile(entry.getDisplayName() + entry.getExtension(), entry.getContentLength());
			// The last argument is read after the post-increment above, so it compares the list
			// size with the advanced count.
			_uploadTask = new UploadTask(this, sourcePath, destPath, _selectedItems.size() == _selectedFilesUploaded);
			_uploadTask.execute(app.getCurrentDevice().getHardwareManager());
		}
	}

	@Override
	public void toggleSelect(FileEntry entry)
	{
		// Selection is based on list membership, so a second toggle on an equal entry removes it.
		if (_selectedItems.contains(entry))
			_selectedItems.remove(entry);
		else
			_selectedItems.add(entry);

		updateSpace();
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean isEntrySelected(FileEntry entry)
	{
		// Uses FileEntry equality, the same check as toggleSelect and the select-all logic.
		boolean selected = _selectedItems.contains(entry);
		return (selected);
	}

	private boolean isAllSelected()
	{
		List<FileEntry> entries = getLocalFileEntries();

		// Folders are ignored. A folder with no files, or an empty folder, therefore counts as all
		// selected.
		for (FileEntry entry : entries)
		{
			if (!entry.isDirectory() && !_selectedItems.contains(entry))
				return (false);
		}

		return (true);
	}

	private void showNoSpaceDialog()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.uploadNoSpaceTitle));
		ad.setMessage(getResources().getString(R.string.uploadNoSpaceMessage));

		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.dismiss),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "LocalStorageActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
		}
	}

	@Override
	public void onActionBarNavMenuItemClicked(int index)
	{
		// When the spinner shows only one option, either state, all or none, calls the select-all
		// toggle, whatever the index. With both options shown, index 0 selects all and index 1
		// clears.
		if (isAllSelected())
			doSelectAll();
		else if (_selectedItems.size() == 0)
			doSelectAll();
		else
		{
			if (index == 0)
				doSelectAll();
			if (index == 1)
				_selectedItems.clear();
		}

		_adapter.notifyDataSetChanged();

		updateSpace();
		supportInvalidateOptionsMenu();
	}

	private TextView getSizeText()
	{
		return ((TextView)findViewById(R.id.sizeText));
	}

	private TextView getFreeText()
	{
		return ((TextView)findViewById(R.id.freeText));
	}

	private void updateSpace()
	{
		// Outside selection mode the labels are hidden and the flags are left unchanged.
		if (_isSelecting == false)
		{
			getSizeText().setVisibility(View.GONE);
			getFreeText().setVisibility(View.GONE);
		}
		else
		{
			getSizeText().setVisibility(View.VISIBLE);
			getFreeText().setVisibility(View.VISIBLE);

			int files = 0;
			long requiredSize = 0;

			// Adds up the sizes of the selected entries. Folders add zero because their length is
			// set to 0 when the list is built.
			if (_selectedItems != null)
			{
				try
				{
					int count = _selectedItems.size();
					for (int index = 0; index < count; ++index)
					{
						FileEntry item = _selectedItems.get(index);
						files++;
						requiredSize += item.getContentLength();
					}
				}
				catch (Exception ex)
				{
					// Should never get here, but just in case the list was
					// somehow changed...
					Log.e("Air Cruzer","GalleryPickerActivity::updateSpace() - Someone changed the items array while we were updating the space.");
					updateSpace();
					return;
				}
			}

			if (files == 1)
			{
				getSizeText()
					.setText(getResources().getString(
							R.string.pickerSpaceSummaryLine1Single,WearableApplication.formatSize(requiredSize)));
			}
			else
			{
				getSizeText()
					.setText(getResources().getString(
							R.string.pickerSpaceSummaryLine1Plural,
                            files,
                            WearableApplication.formatSize(requiredSize)));
			}

			// The free-space line is computed only when the device was already connected.
			// Otherwise space counts as fine and the line is blank.
			if (_wasAlreadyConnected)
			{
				IWearableApplication app = (IWearableApplication) getApplication();

				long freeSpace = app.getCurrentDevice().getFreeSpace();
				freeSpace -= requiredSize;
				// The remaining space picks the state. If it is zero or less, the shortfall is
				// shown with a minus sign in red: 1000 free and 3000 required gives -2000. If it
				// is at most 51200 bytes (50 * 1024), the text is yellow and the warn flag is set.
				// Anything above that is green.
				if (freeSpace <= 0)
				{
					getFreeText()
						.setText(getResources().getString(
								R.string.pickerSpaceSummaryLine2Device,
                                "-" + WearableApplication.formatSize(-1 * freeSpace)));
					getFreeText().setTextColor(Color.RED);
					_spaceOK = false;
					_spaceWarn = false;
				}
				else if (freeSpace <= 50 * 1024)
				{
					getFreeText()
						.setText(getResources().getString(
								R.string.pickerSpaceSummaryLine2Device,
                                WearableApplication.formatSize(freeSpace)));
					getFreeText().setTextColor(Color.YELLOW);
					_spaceOK = true;
					_spaceWarn = true;
				}
				else
				{
					getFreeText()
						.setText(getResources().getString(
								R.string.pickerSpaceSummaryLine2Device,
                                WearableApplication.formatSize(freeSpace)));
					getFreeText().setTextColor(Color.GREEN);
					_spaceOK = true;
					_spaceWarn = false;
				}
			}
			else
			{
				_spaceOK = true;
				_spaceWarn = false;
				getFreeText().setText("");
			}

			_spaceChecked = true;
		}
	}

    @Override
    public void itemsUpdated()
    {
        // Intentionally left blank
    }

    @Override
    public void progressUpdate(long key, float progress, long bytes)
    {
        // Intentionally left blank
    }

    @Override
    public void copyToComplete(FileEntry newEntry)
    {
        // Intentionally left blank
    }

    private String removeFileName(String path)
    {
        // Keeps every segment except the last and ends with a slash. For example,
        // "/sdcard/Download/a.jpg" splits into "", "sdcard", "Download", "a.jpg" and returns
        // "/sdcard/Download/".
        String[] parts = path.split("/");
        String result = "";
        for (int index = 0; index < parts.length - 1; ++index)
        {
            result += parts[index];
            result += "/";
        }
        return (result);
    }

	@Override
	public void copyFromComplete(FileEntry newEntry)
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		if (app.getCurrentLocalDirectory() != null)
		{
			String path = app.getCurrentLocalDirectory().getPath();
            // The refresh only runs when the copied file's parent folder string exactly equals the
            // current folder path, trailing slash included.
            if (path.equals(removeFileName(newEntry.getPath())))
			{
				// This is a background callback, so the refresh is posted to the UI thread. The
				// scroll state is saved first so the list stays in place.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						if (_gridView)
						{
							if (getGridView().getFirstVisiblePosition() != 0)
								app.getCurrentLocalDirectory().setListViewState(
										getGridView().onSaveInstanceState());
							else
								app.getCurrentLocalDirectory().setListViewState(null);
						}
						else
						{
							if (getListView().getFirstVisiblePosition() != 0)
								app.getCurrentLocalDirectory().setListViewState(
										getListView().onSaveInstanceState());
							else
								app.getCurrentLocalDirectory().setListViewState(null);
						}

						updateFileList(app.getCurrentLocalDirectory().getListViewState());
					}
				});
			}
		}
	}

	private void getNewFileName(final FileEntry entry)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(this);
		final View renameLayout = factory.inflate(R.layout.rename_alert, null);
        final EditText input = (EditText) renameLayout.findViewById(R.id.nameField);
		alert.setView(renameLayout);

		if (entry.isDirectory())
		{
			alert.setTitle(R.string.renameDialogTitleDirectory);
			alert.setMessage(R.string.renameDialogMessageDirectory);
		}
		else
		{
			alert.setTitle(R.string.renameDialogTitleFile);
			alert.setMessage(R.string.renameDialogMessageFile);
		}
		
		// Suggestions are turned off, and the field is filled with the full name including the
		// extension, which is what the user edits.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(entry.getDisplayName() + entry.getExtension());
		
		alert.setPositiveButton(R.string.rename,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				
				dialog.dismiss();

				String value = input.getText().toString();
				// An empty or invalid name reopens the dialog through showBadName. Invalid means
				// the value fails CardStatus.isValidLocalName.
				if (value == null || value.length() == 0)
				{
					showBadName(entry, value);
				}
				else if (CardStatus.isValidLocalName(value) == false)
				{
					showBadName(entry, value);
				}
				else
				{
					IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
                    // Duplicates are matched against the cached folder list by exact,
                    // case-sensitive name. Leaving the name unchanged also matches the entry
                    // itself and is reported as already existing.
                    for (FileEntry item : app.getCurrentLocalFileEntries())
                    {
                        String fileName = item.getDisplayName() + item.getExtension();
                        if (fileName.equals(value))
                        {
                            showAlreadyExists(entry, value);
                            return;
                        }
                    }

					// The rename runs with a null hardware manager because the file is local.
					// moveRenameSuccessful or moveRenameFailed then refreshes the list and
					// restarts thumbnails.
					MoveRenameTask task = new MoveRenameTask(LocalStorageActivity.this, entry, value, false);
					task.execute((IHardwareManager) null);
				}
			}
		});
		
		alert.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener()
		{
		  public void onClick(DialogInterface dialog, int whichButton)
		  {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				
		    dialog.dismiss();
		    // Cancel restarts the thumbnails that doItemRename stopped.
		    startThumbnailTask();
		  }
		});
		
		// The keyboard is forced open before the dialog shows, and both buttons hide it again.
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		alert.show();
	}

	private void showAlreadyExists(final FileEntry entry, String value)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (entry.isDirectory())
			ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleDirectory));
		else
			ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleFile));
		
		ad.setMessage(getResources().getString(R.string.renameDialogDuplicateNameMessage, value));
		
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Closing the duplicate-name message reopens the rename dialog for the same entry,
				// so the user can try again until a name is accepted or they cancel.
				getNewFileName(entry);
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::showAlreadyExists() - Bad window handle showing dialog -->" + ex);
		}		
	}

	private void showBadName(final FileEntry entry, String value)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (entry.isDirectory())
			ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleDirectory));
		else
			ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleFile));
		
		ad.setMessage(getResources().getString(R.string.renameDialogBadNameMessage, value));
		
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Same retry loop as for duplicates: OK brings the rename dialog back.
				getNewFileName(entry);
			}
		});

		try
		{
			ad.show();
		}
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::showBadName() - Bad window handle showing dialog -->" + ex);
		}		
	}

	private void showMoveRenameFailed(FileEntry entry, boolean wasMove)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		// The title depends on both the entry type and whether the operation was a move or a
		// rename. The message depends only on the latter.
		if (entry.isDirectory())
		{
			if (wasMove)
				ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleDirectory));
			else
				ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleDirectory));
		}
		else
		{
			if (wasMove)
				ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleFile));
			else
				ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleFile));
		}
		
		if (wasMove)
			ad.setMessage(getResources().getString(R.string.moveDialogErrorMessage));
		else
			ad.setMessage(getResources().getString(R.string.renameDialogErrorMessage));
		
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener()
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
		catch (BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::showMoveRenameFailed() - Bad window handle showing dialog -->" + ex);
		}		
	}

	@Override
	public void moveRenameSuccessful(FileEntry entry, boolean wasMove)
	{
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Scroll state is saved before the cache is cleared, so the reloaded folder keeps the
		// user's position even though the renamed entry may sort to a different place.
		if (_gridView)
		{
			if (getGridView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
						getGridView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}
		else
		{
			if (getListView().getFirstVisiblePosition() != 0)
				app.getCurrentLocalDirectory().setListViewState(
						getListView().onSaveInstanceState());
			else
				app.getCurrentLocalDirectory().setListViewState(null);
		}

		app.setCurrentLocalFileEntries(null);
		updateFileList(app.getCurrentLocalDirectory().getListViewState());
		updateTitle();
        startThumbnailTask();
	}

	@Override
	public void moveRenameFailed(FileEntry entry, boolean wasMove)
	{
		showMoveRenameFailed(entry, wasMove);
        // Thumbnails paused for the rename resume even when it failed.
        startThumbnailTask();
	}
}
