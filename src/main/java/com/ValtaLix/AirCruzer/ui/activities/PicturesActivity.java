/*
 * Shows a swipeable full-screen gallery of the image entries in one folder, read either from a
 * connected device or from the phone. The user can play a slideshow, shuffle, repeat, delete,
 * upload the current photo to the device or download it to the phone. resumeCore builds two
 * parallel lists: _pictures in folder order and _shuffledPictures in play order, and every gallery
 * position is read from whichever one _shuffle selects. The application's image index records the
 * position whose full image was last requested; getImageAtIndex ignores a request for that same
 * position, so callers reset it to -1 to force a reload. Image fetches run one at a time from
 * _imageQueue, and the slideshow and control-hide timers run off the UI thread, posting view
 * changes back with runOnUiThread.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ValtaLix.AirCruzer.AirCruzerApplication;
import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.AirCruzerGallery;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.PictureGalleryAdapter;
import com.ValtaLix.AirCruzer.ui.PictureGalleryAdapter.PictureViewHolder;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DownloadImageTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadImageTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements each task callback interface itself, so every background task started here is built
 * with this activity as its handler and reports back through the matching methods below.
 */
public class PicturesActivity extends LocalActivityBase implements IDownloadImageTaskHandler, IConnectivityHandler,
		IDeleteTaskHandler, ICreateDirectoryTaskHandler, IUploadTaskHandler, IDownloadTaskHandler, IFileListTaskHandler
{	
	/**
	 * Created only for remote browsing and left null in local mode, which is how onPause and
	 * onResume tell the two modes apart.
	 */
	private ConnectivityHelper _connectivity;
	/**
	 * Image entries in folder order; these are the positions shown while shuffle is off.
	 */
	private ArrayList<FileEntry> _pictures;
	/**
	 * Same entries as _pictures in play order. applyShuffle writes it with set, so it must hold
	 * exactly as many entries as _pictures; resumeCore fills both together and actionAfterDelete
	 * removes from both.
	 */
	private ArrayList<FileEntry> _shuffledPictures;
	/**
	 * True while the slideshow runs; finishImageDownload uses it to choose between restarting the
	 * slide timer and starting the control-hide timer.
	 */
	private boolean _isSlideShow;
	/**
	 * Pending one-shot slide advance, guarded by the activity lock and cleared by its own task
	 * when it fires.
	 */
	private Timer _nextImageTimer;
	/**
	 * Only one image fetch runs at a time: startNextImageRequest starts a new one only while this
	 * is null, and the success and failure callbacks set it back to null.
	 */
	private DownloadImageTask _downloadImageTask;
	/**
	 * Gallery positions still to fetch, the selected one first and then its neighbours; the edits
	 * in getImageAtIndex and startNextImageRequest hold its lock.
	 */
	private ArrayList<Integer> _imageQueue;
	private PictureGalleryAdapter _adapter;
	/**
	 * Read from the Local intent extra; true means entries come from the phone and the menu offers
	 * upload instead of download.
	 */
	private boolean _isLocal = false;
	private Timer _buttonHideTimer;
	/**
	 * Position of the fetch started last by startNextImageRequest, used by the progress and
	 * failure callbacks to find the matching gallery cell.
	 */
	private int _indexBeingDownloaded = -1;
	private UploadTask _uploadTask = null;
	private DownloadTask _downloadTask = null;
	/**
	 * Non-null only while the download progress dialog is up; showDownloadDialog does nothing
	 * while it is set.
	 */
	private FileTransferDialog _downloadingBox = null;
	/**
	 * Connected in onResume and disconnected in onPause; downloadSuccess asks it to index the
	 * saved file only while it is connected.
	 */
	private MediaScannerConnection _mediaScanner = null;
	private boolean _shuffle = false;
	private boolean _repeatAll = false;
	/**
	 * Listing of the remote upload folder plus a placeholder for each name handed out by
	 * targetFileName, so a later file in the same batch cannot reuse a name.
	 */
	private ArrayList<FileEntry> _targetItems = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pictures);
		_pictures = new ArrayList<FileEntry>();
		_shuffledPictures = new ArrayList<FileEntry>();
		((IAirCruzerApplication)getApplication()).setCurrentActivity(this);

		IAirCruzerApplication application = (IAirCruzerApplication)getApplication();
		Log.d("Air Cruzer", "PicturesActivity::onCreate() - Initialized.");
		
		// Built with no client callback; its only use is the scanFile call in downloadSuccess.
		_mediaScanner = new MediaScannerConnection(this, null);	
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			// A missing bundle or extra leaves the activity in remote mode.
			_isLocal = bundle.getBoolean("Local", false);
		}
		// Local mode gets no connectivity helper, and onResume then calls resumeCore directly.
		if (!_isLocal)
			_connectivity = new ConnectivityHelper((IAirCruzerApplication)getApplication(), this, this);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Unregisters the activity from the application while it is hidden; onRestart registers it
	 * again.
	 */
	@Override
	public void onStop() 
	{
		((IAirCruzerApplication)getApplication()).setCurrentActivity(null);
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
	
	/**
	 * Returns the list that gallery positions currently index, chosen by the shuffle flag.
	 */
	public ArrayList<FileEntry> getItems() { return _shuffle ? _shuffledPictures : _pictures; }

	@Override
	protected void onPause() 
	{
		// Disconnecting here pairs with the connect in onResume.
		_mediaScanner.disconnect();
		if (_connectivity != null)
			_connectivity.onPause();
		super.onPause();
		// Stops both timers and drops the keep-screen-on flag set by resumeCore, so no slide
		// advance or control hide fires while paused and the screen may sleep.
		stopTimer();
		stopButtonTimer();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();

		// Connected on every resume so downloads finished while visible can be indexed.
		_mediaScanner.connect();
		if (_connectivity != null)
			_connectivity.onResume();
		else
			resumeCore(false);
	}
	
	/**
	 * Nothing is torn down on disconnect; lists and views stay as they were.
	 */
	@Override
	public void disconnected() { }

	
	/**
	 * Rebuilds both picture lists from scratch and resets the viewer. For a remote folder it reads
	 * the hardware manager's entries for the application's current directory; otherwise it uses
	 * the application's local entries. If there are no entries at all, the activity finishes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void resumeCore(boolean fromReconnect) 
	{
		_pictures = new ArrayList<FileEntry>();
		_shuffledPictures = new ArrayList<FileEntry>();
		List<FileEntry> entries;
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		// A remote folder is read only while a current device exists; without one, even remote
		// mode falls back to the local entries.
		if (((IAirCruzerApplication)getApplication()).getCurrentDevice() != null && !_isLocal)
			entries = ((IAirCruzerApplication)getApplication()).
				getCurrentDevice().getHardwareManager().getFileEntries(((IAirCruzerApplication)getApplication()).getCurrentDirectory().getPath());
		else
			entries = ((IAirCruzerApplication)getApplication()).getCurrentLocalFileEntries();

		if (entries != null)
		{
			// Keeps plain images and gallery-backed items, adding each to both lists in the same
			// order so the play order starts as a copy of folder order.
			for(FileEntry entry : entries)
				if (entry.isImage() || entry.isBackedByGalleryItem())
				{
					_pictures.add(entry);
					_shuffledPictures.add(entry);
				}

			int index = 0;
			// A stored image index other than -1 wins; otherwise the start position is found by
			// looking up the application's current file entry.
			if (((IAirCruzerApplication)getApplication()).getImageIndex() == -1)
				index = _pictures.indexOf(((IAirCruzerApplication)getApplication()).getCurrentFileEntry());
			else
				index = ((IAirCruzerApplication)getApplication()).getImageIndex();
			// Fallback search: the first entry equal to the start entry, else the first whose
			// display name matches ignoring case (IMG1 matches img1). With no match the viewer
			// opens at position 0.
			if (index == -1) // Couldn't find it - what to do?
			{
				Log.e("Air Cruzer", "PicturesActivity::onResumeCore() - Can't find starting image.");
				index = 0;
				FileEntry startEntry = ((IAirCruzerApplication)getApplication()).getCurrentFileEntry();
				for(FileEntry entry : _pictures)
					if (entry.equals(startEntry))
					{
						index = _pictures.indexOf(entry);
						break;
					}
					else if (entry.getDisplayName().equalsIgnoreCase(startEntry.getDisplayName()))
					{
						index = _pictures.indexOf(entry);
						break;
					}
			} // end if
			((IAirCruzerApplication)getApplication()).setImageIndex(index);
			_isSlideShow = false;
			_downloadImageTask = null;
			// A new adapter, an empty fetch queue and no running fetch, so nothing from an earlier
			// build carries over.
			_imageQueue = new ArrayList<Integer>();
			_adapter = new PictureGalleryAdapter(this);
			getImage().setAdapter(_adapter);
			getImage().setSelection(index);
			getImage().setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					updateButtons(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					updateButtons(false);
				}
			});
			setupHandlers();
			getPlayButton().setImageResource(R.drawable.play);
			// Colour 0 is fully transparent, so the control icons draw with no button backdrop.
			getPlayButton().setBackgroundColor(0);
			getPreviousButton().setBackgroundColor(0);
			getNextButton().setBackgroundColor(0);
			getShuffleButton().setBackgroundColor(0);
			getRepeatButton().setBackgroundColor(0);
			// Keeps the screen on while viewing; onPause clears the flag again.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Resetting to -1 just before the call defeats getImageAtIndex's same-position check,
			// so the start image is always requested.
			app.setImageIndex(-1);
			getImageAtIndex(index);
		}// end if
		else
			finish();
	}
	
	/**
	 * Sets the action bar title from the selected entry and adds a Delete item plus either Upload
	 * (local mode) or Download (remote mode).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		FileEntry entry = null;
		if (_shuffle)
		{
			if (_shuffledPictures != null && getImage() != null)
			{
				int index = getImage().getSelectedItemPosition();
				// An invalid or out-of-range selection leaves entry null, and the title is then
				// left as it was.
				if (index != AdapterView.INVALID_POSITION && index < _shuffledPictures.size())
				{
					entry = _shuffledPictures.get(index);
				}
			}
		}
		else
		{
			if (_pictures != null && getImage() != null)
			{
				int index = getImage().getSelectedItemPosition();
				if (index != AdapterView.INVALID_POSITION && index < _pictures.size())
				{
					entry = _pictures.get(index);
				}
			}
		}

		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlock().getActionBar().setIcon(R.drawable.icon);
		// Gallery-backed items are titled by their date name and plain files by their display
		// name; updateButtons applies the same rule on every selection.
		if (entry != null)
        	if (entry.isBackedByGalleryItem())
              	getSherlock().getActionBar().setTitle(entry.getBackingGalleryItem().getDateName());
        	else
              	getSherlock().getActionBar().setTitle(entry.getDisplayName());
		//set up items here
		MenuItem deleteItem = menu.add(1, 2, 2, getResources().getString(R.string.delete));
		deleteItem.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doDelete();
				return true;
			}	
		});
		deleteItem.setIcon(R.drawable.delete);
		deleteItem.setEnabled(true);
        // Always-visible action placement is requested only on API 11 or newer.
        if (Build.VERSION.SDK_INT >= 11)
        {
    		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        if (_isLocal)
        {
    		MenuItem uploadItem = menu.add(1, 3, 3, getResources().getString(R.string.menuUpload));
    		uploadItem.setOnMenuItemClickListener(new OnMenuItemClickListener()
    		{
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    				doUpload();
    				return true;
    			}	
    		});
    		uploadItem.setIcon(R.drawable.upload_green);
    		uploadItem.setEnabled(true);
            if (Build.VERSION.SDK_INT >= 11)
            {
        		uploadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        else
        {
    		// Shares item id 3 and order 3 with the upload item; exactly one of the two is added,
    		// depending on _isLocal.
    		MenuItem uploadItem = menu.add(1, 3, 3, getResources().getString(R.string.menuDownload));
    		uploadItem.setOnMenuItemClickListener(new OnMenuItemClickListener()
    		{
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    				doDownload();
    				return true;
    			}	
    		});
    		uploadItem.setIcon(R.drawable.download_green);
    		uploadItem.setEnabled(true);
            if (Build.VERSION.SDK_INT >= 11)
            {
        		uploadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
	    switch (item.getItemId())
	    {
		    // The action bar home icon behaves like the Back key.
		    case android.R.id.home:
		        // app icon in action bar clicked; go home
		    	onBackPressed();
		    	ret = true;
		        break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
	    }
	    return ret;
	}	

	/**
	 * Pauses the slideshow first so it cannot move the selection while the confirmation is open;
	 * the delete acts on whatever is selected when the user confirms.
	 */
	private void doDelete()
	{
		stopTimer();
		if (_isLocal)
			showConfirmLocalDeleteBox();
		else
			showConfirmDeleteBox();
	}
	
	/**
	 * Asks before deleting on the device. Only the positive button starts deleteEntry, and the
	 * dialog cannot be dismissed by Back or an outside touch.
	 */
	public void showConfirmDeleteBox()
	{
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		ad.setMessage(getResources().getString(R.string.deletePhotoMessage));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				deleteEntry();
				dialog.dismiss();
				return;
			}});
		// show can throw if the activity window is already gone; the failure is only logged, as in
		// the other dialogs here.
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	/**
	 * Deletes the selected entry on the device in a DeleteTask; the result arrives in
	 * deleteSuccessful or deleteFailed.
	 */
	private void deleteEntry()
	{
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = null;
		if (_shuffle)
			entry = _shuffledPictures.get(index);
		else
			entry = _pictures.get(index);
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		DeleteTask delTask = new DeleteTask(this, entry, true);
		delTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	/**
	 * Removes the deleted entry from the list returned for the current directory, then updates
	 * this viewer's own lists and selection.
	 */
	@Override
	public void deleteSuccessful(FileEntry entry) 
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		List<FileEntry> entries = app.getCurrentDevice().getHardwareManager().getFileEntries(app.getCurrentDirectory().getPath());
		entries.remove(entry);
		actionAfterDelete();
	}
	 
	@Override
	public void deleteFailed(FileEntry entry)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		// The message differs for a directory and a plain file.
		ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteFailedDirectoryMessage : R.string.deleteFailedFileMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "PicturesActivity::deleteFailed() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	/**
	 * Local variant: on confirm, the phone file is deleted and the lists are updated at once, with
	 * no background task.
	 */
	public void showConfirmLocalDeleteBox()
	{
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.delete));
		ad.setMessage(getResources().getString(R.string.localDeleteMessage));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				deleteLocalEntry();
				actionAfterDelete();
				dialog.dismiss();
				return;
			}});
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "GelleryPickerActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * After a configuration change such as rotation, resets any zoom on the selected cell and
	 * rebuilds the gallery views around the same position. Nothing happens if no adapter exists
	 * yet or the cell has no holder.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (_adapter != null)
		{
			int index = getImage().getSelectedItemPosition();
			PictureViewHolder holder = _adapter.getHolderAt(index);
			if (holder != null)
			{
				holder.image.resetImageToNormalSize();
				_adapter.notifyDataSetInvalidated();
				_adapter.notifyDataSetChanged();
				getImage().setSelection(index);
				_adapter.notifyDataSetInvalidated();
				_adapter.notifyDataSetChanged();
				holder.image.requestLayout();
			}
		}
	}
	
	/**
	 * Removes the selected entry from both lists and picks what to show next. With five entries
	 * and position 2 selected, position 2 then shows what was at 3. With position 4 (the last)
	 * selected, the view first steps back to 3 and then the entry is removed. With a single entry
	 * the activity closes.
	 */
	private void actionAfterDelete()
	{
		int index = getImage().getSelectedItemPosition();
		if (_shuffle)
		{
			if (index != _shuffledPictures.size() - 1) // if not the last one
			{
				// remove(int) returns the removed entry, which is then removed by object from the
				// other list, keeping both lists the same size.
				_pictures.remove(_shuffledPictures.remove(index));
				index = getImage().getSelectedItemPosition();
				getImage().setSelection(index);
				_adapter.notifyDataSetChanged();
				updateButtons(true);
			} // end if not the last one
			else if (index != 0) // is the last one, not the only one
			{
				goPrevious();
				_pictures.remove(_shuffledPictures.remove(index));
				updateButtons(true);
			} // end else the last, not only
			else
				onBackPressed();
		}
		else
		{
			if (index != _pictures.size() - 1) // if not the last one
			{
				_shuffledPictures.remove(_pictures.remove(index));
				index = getImage().getSelectedItemPosition();
				getImage().setSelection(index);
				_adapter.notifyDataSetChanged();
				updateButtons(true);
			} // end if not the last one
			else if (index != 0) // is the last one, not the only one
			{
				goPrevious();
				_shuffledPictures.remove(_pictures.remove(index));
				updateButtons(true);
			} // end else the last, not only
			else
				onBackPressed();
		}
	}

	/**
	 * Deletes the phone file and then removes its media store rows so other gallery apps stop
	 * listing it.
	 */
	private void deleteLocalEntry()
	{
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = null;
		if (_shuffle)
			entry = _shuffledPictures.get(index);
		else
			entry = _pictures.get(index);
		if (entry != null)
		{
			File entryFile = new File(entry.getFullUrl(false, false));
	    	entryFile.delete();
	    	removePath(entry.getFullUrl(false, false));
	    	// A second pass with the /Download/ segment lowercased catches rows recorded under
	    	// that spelling of the path.
	    	removePath(entry.getFullUrl(false, false).replace("/Download/", "/download/"));
		}
	}
	
	/**
	 * Stops the slideshow and calls the base class's connect step; the overridden
	 * startConnectedTask below is where the upload steps begin.
	 */
	private void doUpload()
	{
		stopTimer();
		connectToAirCruzer();
	}

	/**
	 * First step of the upload chain: free-space check, then createRemoteDirectory, then
	 * loadFileList, then uploadEntry.
	 */
	@Override
	protected void startConnectedTask()
	{
		super.startConnectedTask();
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = null;
		if (_shuffle)
			entry = _shuffledPictures.get(index);
		else
			entry = _pictures.get(index);
		if (entry != null)
		{
			long size = entry.getContentLength();
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			long free = app.getCurrentDevice().getFreeSpace();
			// A free value of zero or less is treated as unknown and the upload goes ahead.
			// Otherwise a file at least as large as the free space is refused: 5,000 bytes free
			// and a 5,000-byte photo shows the no-space dialog.
			if (free > 0 && free <= size)
			{
				showNoSpaceDialog(true);
				cleanupAfterConnectedTask();
				// Wi-Fi is restored only when the base class made the connection for this task.
				if (!_wasAlreadyConnected)
				{
					app.getConnectivityProxy().revertWifi();
					app.getConnectivityProxy().disableCurrentDeviceNetwork();
				}
			}
			else
			{
				createRemoteDirectory();
			}
		}
	}
	
	/**
	 * Asks the device to create the upload folder at its root. Both callbacks continue to
	 * loadFileList, so a failed create does not stop the upload.
	 */
	private void createRemoteDirectory()
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		String path = "/" + getString(R.string.uploadPath);
		CreateDirectoryTask create = new CreateDirectoryTask(this, path);
		create.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	@Override
	public void createDirectorySuccessful(String path) 
	{
		loadFileList();
	}

	@Override
	public void createDirectoryFailed(String path) 
	{
		loadFileList();
	}

	/**
	 * Uses the hardware manager's stored listing of the upload folder when it has one, otherwise
	 * fetches it with a FileListTask. Either way uploadEntry runs next with _targetItems filled.
	 */
	private void loadFileList()
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		String path = "/" + getString(R.string.uploadPath);
		if (app.getCurrentDevice().getHardwareManager().hasFileEntriesForPath(path))
		{
			_targetItems = new ArrayList<FileEntry>();
			_targetItems.addAll(app.getCurrentDevice().getHardwareManager().getFileEntries(path));
			uploadEntry();
		}
		else
		{
			FileListTask fileList = new FileListTask(this, this, path + "/", false);
			fileList.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
		}		
	}
	
	@Override
	public void fileListSuccessful(List<FileEntry> entries, boolean isCurrent) 
	{
		_targetItems = new ArrayList<FileEntry>();
		_targetItems.addAll(entries);
		uploadEntry();
	}

	/**
	 * Uploads even without a listing. _targetItems keeps its earlier value, and if that is null,
	 * targetFileName skips the duplicate check.
	 */
	@Override
	public void fileListFailed(boolean isCurrent)
	{
		uploadEntry();
	}

	/**
	 * Chooses the remote file name for an upload and records it. Returns null when the file is
	 * missing locally, or when the same file was already uploaded to this device and card under
	 * that name.
	 */
	private String targetFileName(FileEntry entry)
	{
		String name = entry.getDisplayName() + entry.getExtension();
		File file = new File(entry.getFullUrl(false, false));
		if (file == null || !file.exists())
		{
			return null;
		}

		Date originalDate = null;
		try
		{
		    // The EXIF DateTime tag is parsed in the EXIF colon format; any read or parse error
		    // leaves the date null, and the file's modification time is used instead.
		    ExifInterface exif = new ExifInterface(entry.getFullUrl(false, false));
		    String dateTime = exif.getAttribute("DateTime");
		    if (dateTime != null)
		    {
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		        originalDate = sdf.parse(dateTime);
		    }
		}
		catch (IOException ex)
		{
		}
		catch(ParseException ex)
		{
		}
		catch (Exception ex)
		{
		}

		if (originalDate == null)
			originalDate = new Date(file.lastModified());
	
		if (originalDate != null)
		{
			// The name becomes the capture time in yyyy-MM-dd_HH-mm-ss form plus the entry's
			// extension, so two shots taken in the same second collide and are renamed in the loop
			// below.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
			name = formatter.format(originalDate) + entry.getExtension();
		}
		
		// The MAC address and first card serial key the upload history. If either is missing, a
		// clashing name is always renamed and never skipped.
		String macAddress = null;
		String serial = null;
		IWearableApplication app = WearableApplication.getApplication();
		if (app.getCurrentDevice() != null)
		{
			ISettingsManager settings = app.getCurrentDevice().getDeviceSettings();
			if (settings != null)
			{
				macAddress = settings.getMACAddress();
				CardStatus status = settings.getCard(0);
				if (status != null)
					serial = status.getSerial();
			}
		}

		// Check for existing files with the same name
		boolean done = false;
		if (_targetItems != null)
		{
			// Rescans the whole listing after each rename, since the new name can collide with
			// another entry; the loop ends when a full pass finds no file with the same name.
			while (!done)
			{
				done = true;
				for (FileEntry existing : _targetItems)
				{
					if (!existing.isDirectory())
					{
						String existingName = existing.getDisplayName() + existing.getExtension();
						if (existingName.equals(name))
						{
							if (macAddress != null && serial != null)
							{
								String target = "/" + getString(R.string.uploadPath) + "/" + name;
								long storedSize = app.getClientSettings().getFileUploadSize(entry.getFullUrl(false, false), macAddress, serial, target);      
								long storedLastModified = app.getClientSettings().getFileUploadLastModified(entry.getFullUrl(false, false), macAddress, serial, target);
								// -1 means no stored history. Only when the stored size and
								// modification time both equal the local file's is the file
								// treated as already uploaded.
								if (storedSize != -1 && storedLastModified != -1)
								{
									if (file.length() == storedSize && file.lastModified() == storedLastModified)
									{
										return null;
									}
								}
							}
							done = false;				
							name = incrementName(name);
							break;
						}
					}
				}
			}
		}
		// The placeholder carries the chosen name, size and time so later calls in this batch see
		// the name as taken.
		FileEntry tempEntry = new FileEntry();
		String path = "/" + getString(R.string.uploadPath);
		tempEntry.setFullUrl(path + "/" + name, false, false);
		tempEntry.setContentLength(file.length());
		tempEntry.setLastModifiedDate(file.lastModified());
		if (_targetItems != null)
			_targetItems.add(tempEntry); // add this to the list so if this file is duplicated in this batch, we'll weed out the dupe
		if (macAddress != null && serial != null)
		{
			// The history is saved when the name is chosen, before the upload runs, keyed by local
			// path, device, card and remote path.
			app.getClientSettings().saveFileUploadData(entry.getFullUrl(false, false), macAddress, serial, path + "/" + name, file.length(), file.lastModified());
		}
		return name;
	}
	
	/**
	 * Appends or bumps a numeric suffix before the extension. photo.jpg has no underscore and
	 * becomes photo_1.jpg. a_b.jpg has a non-numeric tail "b", so it becomes a_b_1.jpg. Next,
	 * a_b_1.jpg parses tail 1 and becomes a_b_2.jpg.
	 */
	private String incrementName(String name)
	{
		String newName = name;
		// Strip off the extension if there is one
		String extension = null;
		int extIndex = name.lastIndexOf('.');
		if (extIndex != -1)
		{
			extension = name.substring(extIndex);
			newName = name.substring(0, extIndex);
		}
		
		// See if there is already an index at the end
		int nextIdx = name.lastIndexOf('_');
		if (nextIdx == -1)
		{
			// Not there, so put one in
			newName += "_1";
		}
		else
		{
			int counter = 0;
			// The tail is cut from the name without its extension, using the underscore position
			// found in the full name.
			String idx = newName.substring(nextIdx + 1);
			try
			{
				counter = Integer.parseInt(idx);
			}
			catch (NumberFormatException nfe)
			{
				newName += "_1";
			}
			
			if (counter != 0)
			{
				// It is there, so increment it
				counter++;
				newName = newName.substring(0, nextIdx);
				newName += "_";
				newName += counter;
			}
		}
		
		// Add the extension back in
		if (extension != null)
			newName += extension;
		return newName;
	}

	/**
	 * Uploads the selected entry into the upload folder under the name from targetFileName. A null
	 * name counts the bytes as skipped in the base class's upload box and reports success without
	 * any transfer.
	 */
	@SuppressLint("NewApi")
	private void uploadEntry()
	{
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = getPictureEntry(index);
		String sourcePath = entry.getFullUrl(false, false);
		String destPath = "/" + getString(R.string.uploadPath);
		if (!destPath.endsWith("/"))
			destPath += "/";
		// Stores the entry as the application's current file entry before the transfer starts.
		app.setCurrentFileEntry(entry);
		String destName = targetFileName(entry);
		if (destName == null)
		{
			if (_uploadBox != null)
			{
				_uploadBox.updateSkippedFile(entry.getContentLength());
			}
			uploadSuccess(destPath);
		}
		else
		{
			if (_uploadBox != null)
			{
				_uploadBox.updateFile(entry.getDisplayName() + entry.getExtension(), entry.getContentLength());
			}
			_uploadTask = new UploadTask(PicturesActivity.this, sourcePath, destPath, true, destName);
 			_uploadTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
		}
	}

	@Override
	protected void cancelConnectedTask()
	{
		super.cancelConnectedTask();
		// cancel(false) lets a running upload finish its current work rather than interrupting its
		// thread.
		if (_uploadTask != null)
			_uploadTask.cancel(false);
	}

	/**
	 * Ends the connected task and shows the completion box. When the connection was made for this
	 * upload, it also restores the previous Wi-Fi and turns off the device network.
	 */
	@Override
	public void uploadSuccess(String localPath) 
	{
		cleanupAfterConnectedTask();
		hideSaveDialog();
		showUploadCompletedBox();
		if (!_wasAlreadyConnected)
		{
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			app.getConnectivityProxy().revertWifi();
			app.getConnectivityProxy().disableCurrentDeviceNetwork();
		}
	}

	@Override
	public void uploadFailed(String localPath) 
	{
		hideSaveDialog();
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = getPictureEntry(index);
		// The error text depends on whether the selected entry is a gallery movie.
		if (entry.isBackedByGalleryItem() && entry.getBackingGalleryItem().isMovie())
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.gallerySaveTitle, R.string.uploadErrorVideoMessage, null);
		else
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.gallerySaveTitle, R.string.uploadErrorPhotoMessage, null);
	}

	@Override
	public void uploadFailedDiskFull(String localPath) 
	{
		hideSaveDialog();
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.gallerySaveTitle, R.string.airCruzerFull, null);
	}

	/**
	 * Progress arrives off the UI thread, so the dialog update is posted to it.
	 */
	@Override
	public void uploadUpdate(final long bytes)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateSaveDialog(bytes);
			}
		});
	}
	
	/**
	 * Picks the video or photo wording from the selected entry, the same test uploadFailed uses.
	 */
	private void showUploadCompletedBox()
	{
		hideSaveDialog();
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = getPictureEntry(index);
		String message;
		if (entry.isBackedByGalleryItem() && entry.getBackingGalleryItem().isMovie())
			message = getString(R.string.uploadCompletedVideoMessageSingle);
		else
			message = getString(R.string.uploadCompletedPhotoMessageSingle);

		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.uploadCompleteTitle));
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "PicturesActivity::showUploadCompletedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * Checks local free space before downloading the selected entry. Free bytes are block size
	 * times available blocks, for example 4,096 × 1,000 = 4,096,000; a file of that size or larger
	 * gets the no-space dialog instead.
	 */
	private void doDownload()
	{
		stopTimer();
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = getPictureEntry(index);
		if (entry != null)
		{
			long size = entry.getContentLength();
			@SuppressWarnings("deprecation")
			long bytesAvailable = 0;
			ArrayList<FileEntry> al = new ArrayList<FileEntry>();
			al.add(entry);
            // The configured downloads folder is measured first and the external storage root if
            // that fails. If both fail, the download starts with no space check.
            try
           	{
           		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
                StatFs stat = new StatFs(app.getClientSettings().getLocalDownloadsFolder());
                bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            }
           	catch(Exception e)
           	{
                try
                {
                    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                    bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
                }
               	catch(Exception e1)
               	{
               		showDownloadDialog(1, size, al);
        			downloadEntry();
        			return;
               	}
        	}
           	if (size >= bytesAvailable)
           		showNoSpaceDialog(false);
           	else
           	{
           		showDownloadDialog(1, size, al);
    			downloadEntry();
           	}
		}
	}
	

	/**
	 * Opens the cancellable transfer dialog only if none is showing and keeps the screen on while
	 * it is up. Cancelling clears the flag, stops the download task and forgets the dialog.
	 */
	private void showDownloadDialog(int fileCount, long totalBytes, ArrayList<FileEntry> items)
	{
        if (_downloadingBox == null)
        {
        	_downloadingBox = new FileTransferDialog(this, false, fileCount, totalBytes);
        	_downloadingBox.setCancelable(true);
        	_downloadingBox.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
		  			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					cancelSave();
					_downloadingBox = null;
				}
			});
        	_downloadingBox.setCanceledOnTouchOutside(false);
           	try
           	{
           		_downloadingBox.show();
           	}
           	catch (WindowManager.BadTokenException ex)
           	{
           		Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex);
           	}
           	catch (NullPointerException ex)
           	{
           		Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Error setting dialog format -->" + ex);
           	}
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}

	/**
	 * Posts byte progress to the UI thread; updates that arrive after the dialog is gone are
	 * dropped.
	 */
	@Override
	public void downloadUpdate(final long totalBytes)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{        
		        if (_downloadingBox != null) 
				{
		        	_downloadingBox.updateFileProgress(totalBytes);
		        }
			}
		});
	}

	@Override
	public void downloadSuccess(String localPath) 
	{
		// The saved file is handed to the media scanner only while it is connected, that is,
		// between onResume and onPause.
		if (_mediaScanner.isConnected())
		{
			_mediaScanner.scanFile(localPath, null);
		}
		hideDownloadDialog();
		_downloadTask = null;
		showDownloadCompletedBox();
	}

	@Override
	public void downloadFailed(String localPath) 
	{
		hideDownloadDialog();
		_downloadTask = null;
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveErrorPhotoMessage, R.string.fileSaveErrorMessage, null);
	}	

	/**
	 * dismiss can throw IllegalArgumentException if the dialog's window is already detached; the
	 * field is cleared either way.
	 */
	private void hideDownloadDialog()
	{
		if (_downloadingBox != null) 
		{
  			try
  			{
  				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  				_downloadingBox.dismiss();
  			}
  			catch (IllegalArgumentException ex)
  			{
  				Log.e("Air Cruzer", "PicturesActivity::hideSaveBox() - Exception closing save progress box: " + ex.toString());
  			}
  			_downloadingBox = null;
		}
		
	}

	private void cancelSave() 
	{
		if (_downloadTask != null)
		{
			// cancel(true) allows the running download thread to be interrupted.
			_downloadTask.cancel(true);
		}
	}
	
    /**
     * Saves into the downloads folder under display name plus extension, adding a separator if
     * needed: folder Pictures and entry IMG1 with .jpg give Pictures/IMG1.jpg.
     */
    private void downloadEntry()
    {
		int index = getImage().getSelectedItemPosition();
    	FileEntry entry = getPictureEntry(index);
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		String downloadsPath = app.getClientSettings().getLocalDownloadsFolder();
		if (!downloadsPath.endsWith("/"))
			downloadsPath += "/";
		downloadsPath += entry.getDisplayName();
		downloadsPath += entry.getExtension();
		app.setCurrentFileEntry(entry);
		if (_downloadingBox != null)
		{
			_downloadingBox.updateFile(entry.getDisplayName() + entry.getExtension(), entry.getContentLength());
		}
		// The task also receives the entry's path, last-modified time and expected length.
		_downloadTask = new DownloadTask(PicturesActivity.this, downloadsPath, entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate().getTime(), entry.getContentLength());
 		_downloadTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
    }

	/**
	 * Views are looked up on every call rather than cached in fields.
	 */
	private AirCruzerGallery getImage()
	{
		return (AirCruzerGallery)findViewById(R.id.picture);
	}
	
	private ImageButton getPlayButton()
	{
		return (ImageButton)findViewById(R.id.playButton);
	}
	
	private ImageButton getPreviousButton()
	{
		return (ImageButton)findViewById(R.id.prevButton);
	}
	
	private ImageButton getNextButton()
	{
		return (ImageButton)findViewById(R.id.nextButton);
	}
	
	private ImageButton getShuffleButton()
	{
		return (ImageButton)findViewById(R.id.shuffleButton);
	}
	
	private ImageButton getRepeatButton()
	{
		return (ImageButton)findViewById(R.id.repeatButton);
	}

	private LinearLayout getButtonLayout()
	{
		return (LinearLayout)findViewById(R.id.buttonLayout);
	}
	
	/**
	 * Loads the full image for a position and queues its neighbours. Gallery-backed items need no
	 * fetch. For file entries the queue is rebuilt as selected, next, previous, leaving out any
	 * already in the image cache. A running fetch for another entry is cancelled; one already
	 * running for this same entry is kept and its progress shown again.
	 */
	public void getImageAtIndex(int index)
	{
		AirCruzerApplication app = (AirCruzerApplication)getApplication();
		// Does nothing when the position equals the stored index; callers force a reload by
		// setting the index to -1 first.
		if (app.getImageIndex() != index)
		{
			app.setImageIndex(index);
			FileEntry entry = null;
			if (_shuffle)
				entry = _shuffledPictures.get(index);
			else
				entry = _pictures.get(index);
			if (entry.isBackedByGalleryItem())
			{
				updateButtons(true);
				finishImageDownload();
				_adapter.notifyDataSetChanged();
			}
			else // entry is the file entry we want
			{
				synchronized(_imageQueue)
				{
					_imageQueue.clear();
					boolean downloadNeeded = true;
					if (_downloadImageTask != null)
					{
						// There's an outstanding request - what is it for?
						if (_downloadImageTask.getEntry() == entry)
						{
							// request for this one - no need to start downloading again
							downloadNeeded = false;
							downloadImageUpdate(_downloadImageTask.getProgress());
						}
						else
						{
							_downloadImageTask.cancel(true);
							_downloadImageTask = null;
						}
					}
					if (entry != null && entry.getLastModifiedDate() != null)
					{
						// The cache key is the path plus ?q= and the last-modified time in
						// milliseconds, so a changed file gets a new key.
						String url = entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
						if (ImageCache.getInstance().hasImage(url))
						{
							finishImageDownload();
							_adapter.notifyDataSetChanged();
							downloadNeeded = false;
						}
					}
					if (downloadNeeded)
					{
						// The control bar is hidden while the selected image is still loading.
						getButtonLayout().setVisibility(LinearLayout.GONE);
						_imageQueue.add(0, index);
					}
					// preload pics on either side
					if (index != _pictures.size() - 1)
					{
						FileEntry nextEntry = null;
						if (_shuffle)
							nextEntry = _shuffledPictures.get(index + 1);
						else
							nextEntry = _pictures.get(index + 1);
						String url = nextEntry.getPath() + "?q=" + nextEntry.getLastModifiedDate().getTime();
						if (!ImageCache.getInstance().hasImage(url))
						{
							_imageQueue.add(index + 1);
						}
					}
					// The previous neighbour is queued after the next one, so with position 3
					// selected and nothing cached, the queue is 3, 4, 2.
					if (index != 0)
					{
						FileEntry prevEntry = null;
						if (_shuffle)
							prevEntry = _shuffledPictures.get(index - 1);
						else
							prevEntry = _pictures.get(index - 1);
						String url = prevEntry.getPath() + "?q=" + prevEntry.getLastModifiedDate().getTime();
						if (!ImageCache.getInstance().hasImage(url))
						{
							_imageQueue.add(index - 1);
						}
					}
				}
				// Runs outside the queue lock and starts the head of the queue only if no fetch is
				// running.
				startNextImageRequest();
			}
		}
	}
	
	/**
	 * Starts a DownloadImageTask for the head of the queue when none is running. In remote mode
	 * with a device, the task gets its hardware manager; otherwise it gets a null manager.
	 */
	private void startNextImageRequest()
	{
		synchronized(_imageQueue)
		{
			if (!_imageQueue.isEmpty() && _downloadImageTask == null)
			{
				IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
				Integer item = _imageQueue.remove(0);
				_indexBeingDownloaded = item;
				FileEntry entry = null;
				if (_shuffle)
					entry = _shuffledPictures.get(item);
				else
					entry = _pictures.get(item);
				_downloadImageTask = new DownloadImageTask(PicturesActivity.this, entry);
				if (((IAirCruzerApplication)getApplication()).getCurrentDevice() != null && !_isLocal)
					_downloadImageTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
				else
					_downloadImageTask.execute(new IHardwareManager[] { null });
			}
		}
	}

	private void setupHandlers()
	{
		// Flings report no intermediate selections, so only the position a fling stops on is
		// loaded.
		getImage().setCallbackDuringFling(false);
		getImage().setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) 
			{
				// Every selection change, by swipe, button or timer, goes through getImageAtIndex.
				getImageAtIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
			
		});
		
		getImage().setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				onTap();
			}
		});
		
		getPlayButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				_isSlideShow = !_isSlideShow;
				if (_isSlideShow)
				{
					getPlayButton().setImageResource(R.drawable.pause);
					setupTimer();
				}
				else
				{
					getPlayButton().setImageResource(R.drawable.play);
					stopTimer();
				}
	        }
		});
		
		getPreviousButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Held on the activity lock that the slide timer also uses, so a manual step and a
				// timed advance do not interleave. Clickable is cleared first, so a second tap
				// before the next updateButtons is ignored.
				synchronized(PicturesActivity.this)
				{
					if (getPreviousButton().isClickable())
					{
						updateButtons(false);
						goPrevious();
					}
				}
			}
		});
		
		getNextButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				synchronized(PicturesActivity.this)
				{
					if (getNextButton().isClickable())
					{
						updateButtons(false);
						goNext();
					}
				}
			}
		});
		
		getShuffleButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				handleShuffleButton();
			}
		});
	
		getRepeatButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				handleRepeatButton();
			}
		});
	}
	
	/**
	 * Toggles wrap-around at both ends of the list and refreshes the arrows, which stay enabled at
	 * the ends while repeat is on.
	 */
	private void handleRepeatButton()
	{
		_repeatAll = !_repeatAll;
		if (_repeatAll)
			getRepeatButton().setImageResource(R.drawable.repeat);
		else
			getRepeatButton().setImageResource(R.drawable.repeat_dark);
		updateButtons(true);
	}
	
	/**
	 * Turning shuffle on reshuffles with the current item first. Turning it off maps the shown
	 * shuffled position back to its folder position: shuffled position 0 holding the entry at
	 * folder position 7 reselects 7. If the lookup throws, the stored index itself is used.
	 */
	private void handleShuffleButton()
	{
		_shuffle = !_shuffle;
		updateButtons(true);
		if (_shuffle)
		{
			getShuffleButton().setImageResource(R.drawable.shuffle);
			applyShuffle(false);
		}
		else
		{
			getShuffleButton().setImageResource(R.drawable.shuffle_dark);
			int currentPosition = 0;
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			currentPosition = app.getImageIndex();
			try
			{
				FileEntry currentItem = _shuffledPictures.get(currentPosition);
				currentPosition = _pictures.indexOf(currentItem);
			}
			catch (Exception ex) { }
			getImage().setSelection(currentPosition);
			app.setImageIndex(-1);
			getImageAtIndex(currentPosition);
			updateButtons(true);
		}
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Finds the entry's position in the active list, and only if it is still the stored index is
	 * the bitmap put into its cell. Either way the running task is cleared and the next queued
	 * fetch starts.
	 */
	@Override
	public void downloadImageSuccess(final Bitmap image, final FileEntry entry)
	{
		int pos = 0;
		if (_shuffle)
			pos = _shuffledPictures.indexOf(entry);
		else
			pos = _pictures.indexOf(entry);
		final int index = pos;
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		if (index == app.getImageIndex())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					PictureViewHolder holder = null;
					IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
					holder = _adapter.getHolderAt(app.getImageIndex());
					if (holder != null)
					{
						holder.image.setImageBitmap(image);
						holder.loadingText.setVisibility(View.GONE);
						holder.statusBar.setVisibility(View.GONE);
						holder.image.setVisibility(View.VISIBLE);
					}
					finishImageDownload();
					_adapter.notifyDataSetChanged();
				}
			});
		}
		_downloadImageTask = null;
		startNextImageRequest();
	}
	
	/**
	 * Drops the head of the queue if it is the selected position, since that position is already
	 * being fetched, then posts a progress bar update. The percentage is bytes over content
	 * length: 250,000 of 1,000,000 bytes gives 25.
	 */
	@Override
	public void downloadImageUpdate(final long bytes)
	{
		final int index = getImage().getSelectedItemPosition();
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		if (index == app.getImageIndex())
		{
			if (_imageQueue.size() > 0 && _imageQueue.get(0) == index)
				_imageQueue.remove(0);
			runOnUiThread(new Runnable()
			{
				private long _bytes = bytes;
				
				@Override
				public void run()
				{
					FileEntry entry = null;
					if (_shuffle)
						entry = _shuffledPictures.get(_indexBeingDownloaded);
					else
						entry = _pictures.get(_indexBeingDownloaded);
					PictureViewHolder holder = _adapter.getHolderAt(_indexBeingDownloaded);
					if (holder != null)
					{
						long content = entry.getContentLength();
						double percent = (double)_bytes / (double)content;
						int value = (int)(percent * 100);
						holder.statusBar.setProgress(value);
					}
				}
			});
		}
	}
	
	/**
	 * In a slideshow, the 5-second timer restarts only once each image is in place, so a slow
	 * fetch does not shorten the next slide. Outside a slideshow, the controls hide after 5
	 * seconds.
	 */
	private void finishImageDownload()
	{
		if (_isSlideShow)
			setupTimer();
		else
			setupButtonTimer();
		updateButtons(true);
	}
	
	/**
	 * With enabled false, both arrows are disabled and made unclickable. With true, each arrow is
	 * enabled unless it is at its end of the list and repeat is off, and the title follows the
	 * selection. Sizes come from _pictures, which matches the shuffled list's size.
	 */
	private void updateButtons(boolean enabled)
	{
		if (_pictures != null)
		{
			if (enabled)
			{
				try
				{
	               	int index = getImage().getSelectedItemPosition();
	               	FileEntry entry = null;
	               	if (_shuffle)
	               		entry = _shuffledPictures.get(index);
	               	else
	               		entry = _pictures.get(index);
	               	if (entry.isBackedByGalleryItem())
	               		getSherlock().getActionBar().setTitle(entry.getBackingGalleryItem().getDateName());
	               	else
	               		getSherlock().getActionBar().setTitle(entry.getDisplayName());
	               	
					getPreviousButton().setEnabled(index != 0 || _repeatAll);
					getNextButton().setEnabled(index != _pictures.size() - 1 || _repeatAll);
					getNextButton().setImageResource(index != _pictures.size() - 1 || _repeatAll ? R.drawable.next_enabled : R.drawable.next_disabled);
					getPreviousButton().setImageResource(index != 0 || _repeatAll ? R.drawable.prev_enabled : R.drawable.prev_disabled);
					getPreviousButton().setClickable(true);
					getNextButton().setClickable(true);
				}
				catch(ArrayIndexOutOfBoundsException ex)
				{
					Log.e("Air Cruzer", "PicturesActivity::updateButtons() - Index out of range in update buttons");
					getPreviousButton().setEnabled(false);
					getNextButton().setEnabled(false);
					getPreviousButton().setClickable(false);
					getNextButton().setClickable(false);
				}
			}
			else
			{
				getPreviousButton().setEnabled(false);
				getNextButton().setEnabled(false);
				getPreviousButton().setClickable(false);
				getNextButton().setClickable(false);
			}
		}
	}
	
	/**
	 * Replaces any pending slide advance with one that fires once after 5000 ms on the timer's
	 * thread. The next advance is scheduled only after the newly selected image finishes, through
	 * finishImageDownload.
	 */
	private void setupTimer()
	{
		if (_nextImageTimer != null)
		{
			synchronized(this)
			{
				_nextImageTimer.cancel();
				_nextImageTimer = null;
			}
		}
		synchronized(this)
		{
			_nextImageTimer = new Timer();
			_nextImageTimer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					final int index;
					synchronized(PicturesActivity.this)
					{
						// Clears its own field before acting; stopTimer resets the slideshow state
						// only while this field is set.
						_nextImageTimer = null;
						int tempIndex = getImage().getSelectedItemPosition() + 1;
						// At the end of the list it wraps to 0 when repeat is on, reshuffling
						// every entry first in shuffle mode. Without repeat it ends the slideshow
						// and returns without moving.
						if (tempIndex == _pictures.size())
						{
							if (_repeatAll)
								tempIndex = 0;
							else
							{
								_isSlideShow = false;		
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										updateButtons(true);
										getPlayButton().setImageResource(R.drawable.play);
									}
								});
								return;
							}
							if (_shuffle)
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										applyShuffle(true);
									}
								});
						}
						index = tempIndex;
					}
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							getImage().setSelection(index);
							updateButtons(true);
						}
					});					
				}
			}, 5000);
		}
	}
	
	/**
	 * Restarts the 5-second countdown after which the control bar is hidden on the UI thread.
	 */
	private void setupButtonTimer()
	{
		if (_buttonHideTimer != null)
		{
			stopButtonTimer();
		}
		synchronized(this)
		{
			_buttonHideTimer = new Timer();
			_buttonHideTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					synchronized(PicturesActivity.this)
					{
						_buttonHideTimer = null;
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							getButtonLayout().setVisibility(LinearLayout.GONE);
						}
					});					
				}
			}, 5000);
		}
	}
	
	/**
	 * Acts only when a slide advance is pending: it cancels it, ends the slideshow and resets the
	 * play icon on the UI thread. With no pending timer, the slideshow flag is left alone.
	 */
	private void stopTimer()
	{
		if (_nextImageTimer != null)
		{
			synchronized(this)
			{
				_nextImageTimer.cancel();
				_nextImageTimer = null;
			}
			_isSlideShow = false;		
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getPlayButton().setImageResource(R.drawable.play);
				}
			});
		}
	}
	
	private void stopButtonTimer()
	{
		if (_buttonHideTimer != null)
		{
			synchronized(this)
			{
				_buttonHideTimer.cancel();
				_buttonHideTimer = null;
			}
		}
	}

	/**
	 * Uses the position of the fetch that was running. If that is still the stored index, its cell
	 * shows the load-error text in place of the image. The queue then moves on either way.
	 */
	@Override
	public void downloadImageFailed()
	{
		final int index = _indexBeingDownloaded;
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		if (index == app.getImageIndex())
		{
			Log.e("Air Cruzer", "PicturesActivity::downloadImageFailed() - Error downloading image.");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					PictureViewHolder holder = _adapter.getHolderAt(index);
					if (holder != null)
					{
						holder.loadingText.setText(R.string.photoLoadError);
						holder.loadingText.setVisibility(View.VISIBLE);
						holder.statusBar.setVisibility(View.INVISIBLE);
						holder.image.setVisibility(View.GONE);
					}						
					finishImageDownload();
				}
			});
		}
		_downloadImageTask = null;
		startNextImageRequest();
	}
	
	/**
	 * At position 0 it wraps to the last entry only when repeat is on; otherwise it just refreshes
	 * the buttons. A normal step changes the selection, whose listener loads the image.
	 */
	synchronized private void goPrevious()
	{
		int pos = getImage().getSelectedItemPosition();
		if (pos == 0)
		{
			if (_repeatAll)
			{
				pos = _pictures.size() - 1;
				getImage().setSelection(pos);
			}
			updateButtons(true);
		}
		else
		{
			getImage().setSelection(pos - 1);
		}
	}
	
	/**
	 * Mirror of goPrevious: at the last position it wraps to 0 only when repeat is on, otherwise
	 * it just refreshes the buttons.
	 */
	synchronized private void goNext()
	{
		int pos = getImage().getSelectedItemPosition();
		if (pos == _pictures.size() - 1)
		{
			if (_repeatAll)
			{
				pos = 0;
				getImage().setSelection(pos);
			}
			updateButtons(true);
		}
		else
		{
			getImage().setSelection(pos + 1);
		}
	}

	/**
	 * Showing the controls starts the 5-second hide timer; hiding them cancels it.
	 */
	public void onTap()
	{
		if (getButtonLayout().getVisibility() == LinearLayout.GONE)
		{
			getButtonLayout().setVisibility(LinearLayout.VISIBLE);
			setupButtonTimer();
		}
		else
		{
			stopButtonTimer();
			getButtonLayout().setVisibility(LinearLayout.GONE);
		}
	}
	
	/**
	 * Throws for any position outside the active list, including INVALID_POSITION (-1).
	 */
	public FileEntry getPictureEntry(int position)
	{
		if (_shuffle)
			return _shuffledPictures.get(position);
		else
			return _pictures.get(position);
	}
	

	private void showNoSpaceDialog(boolean upload)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		// The flag picks the upload or the download wording for title and message.
		ad.setTitle(getResources().getString(upload ? R.string.uploadNoSpaceTitle : R.string.downloadNoSpaceTitle));
		ad.setMessage(getResources().getString(upload ? R.string.uploadNoSpaceMessage : R.string.downloadNoSpaceMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "MainActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	private void showDownloadCompletedBox()
	{
		// The message template is filled with the platform's standard downloads directory name.
		String message = String.format(getString(R.string.downloadCompletedPhotoMessageSingle), Environment.DIRECTORY_DOWNLOADS);
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); 
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.downloadCompleteTitle));
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				return;
			}});
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("Air Cruzer", "PicturesActivity::showDownloadCompletedBox() - Bad window handle showing dialog -->" + ex);
		}
	}
	
    /**
     * Opens the selected entry's path in another app through a chooser. Apps whose package names
     * contain either of the two names filtered below are left out; if no other handler remains, an
     * error box is shown.
     */
    public void handleMovieClick() 
    {
        stopTimer();
        
		int index = getImage().getSelectedItemPosition();
		FileEntry entry = null;
		if (_shuffle)
			entry = _shuffledPictures.get(index);
		else
			entry = _pictures.get(index);
		
       	File file = new File(entry.getPath());
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, entry.getContentType());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);
        
       	// A single resolver whose description contains one of those names counts as no handler at
       	// all.
       	if (resInfoList == null || resInfoList.size() == 0 || (resInfoList.size() == 1 && (resInfoList.get(0).toString().contains("AirStash") || resInfoList.get(0).toString().contains("AirCruzer"))))
       	{
       		showMessageBox(android.R.drawable.ic_dialog_info, R.string.galleryOpenErrorTitle, R.string.galleryOpenErrorMessage, null);
       		return;
       	}
            
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (ResolveInfo resInfo : resInfoList) 
        {
            String packageName = resInfo.activityInfo.packageName;
            if (!packageName.contains("AirStash") && !packageName.contains("AirCruzer"))
            {
	            Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW);
	            targetedShareIntent.setDataAndType(uri, entry.getContentType());
	            targetedShareIntent.setPackage(packageName);
	            targetedShareIntents.add(targetedShareIntent);
            }
        }
        if (targetedShareIntents.size() < 1)
        {
       		showMessageBox(android.R.drawable.ic_dialog_info, R.string.galleryOpenErrorTitle, R.string.galleryOpenErrorMessage, null);
       		return;
        }
        // The last targeted intent becomes the chooser's main intent and the rest are passed as
        // initial intents, so each remaining app appears once.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getResources().getText(R.string.completeActionUsing));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));  
        try
        {
        	startActivity(chooserIntent);
        }
        catch(ActivityNotFoundException ex)
        {
    		showMessageBox(android.R.drawable.ic_dialog_info, R.string.galleryOpenErrorTitle, R.string.galleryOpenErrorMessage, null);
        }
    } 	

    /**
     * Deletes every media store image row whose DATA column equals the path exactly; a null or
     * empty path is ignored.
     */
    private void removePath(String path) 
    {
		String[] FIELDS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE }; 
	    if (path != null && path.length() != 0) 
	    {
	        // to match the path
	        String select = MediaStore.Images.Media.DATA + "=?";
	        String[] selArgs = new String[] { path };
	        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  // this is the content URI we're going to search
	        Cursor ca = this.getContentResolver().query(contentUri, FIELDS, select, selArgs, null);
	        ca.moveToFirst();   
	        while (!ca.isAfterLast()) 
	        { 
                int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));                    
                contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                this.getContentResolver().delete(contentUri, null, null);
                ca.moveToNext();
	        }
	        ca.close();
		}
    }
    
    /**
     * Refills _shuffledPictures in place with a Fisher–Yates shuffle of _pictures. With all false,
     * the current item is kept at position 0 and the rest are shuffled after it; with all true,
     * every entry is shuffled. The view then jumps to position 0.
     */
    private void applyShuffle(final boolean all)
    {
    	FileEntry currentItem = null;
		final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		int currentPosition = app.getImageIndex();
		try
		{
			currentItem = _pictures.get(currentPosition);
		}
		catch(Exception ex) { }
		ArrayList<FileEntry> toShuffle = new ArrayList<FileEntry>();
		for(int i = 0; i < _pictures.size(); i++)
			toShuffle.add(_pictures.get(i));
		if (!all && currentItem != null)
			toShuffle.remove(currentItem);
		// Proper shuffle algorithm shuffles the list from the end to the top
		Random rnd = new Random();
	    // Each pass swaps slot i with a random slot from 0 to i; for 4 entries, i runs 3, 2, 1.
	    for (int i = toShuffle.size() - 1; i > 0; i--)
	    {
	      int index = rnd.nextInt(i + 1);
	      FileEntry swap = toShuffle.get(index);
	      toShuffle.set(index, toShuffle.get(i));
	      toShuffle.set(i, swap);
	    }
	    boolean keepCurrent = !all && currentItem != null;
	    if (keepCurrent)
	    	_shuffledPictures.set(0, currentItem);
	    for(int i = 0; i < toShuffle.size(); i++)
		   _shuffledPictures.set(i + (keepCurrent ? 1 : 0), toShuffle.get(i));
	    if (_shuffledPictures.size() > 1) // No sense checking if only one
	    {
	    	// Since no shuffle algorithm is really all that random, especially over a low number of rounds, 
	    	// have a special check so we don't have the same item come up immediately again
	    	FileEntry nextItem = null;
			try
			{
				nextItem = _shuffledPictures.get(1);
			}
			catch(Exception ex) { }
	    	// If the item now at position 1 is the one just shown, it is swapped with the last
	    	// slot so the same picture does not come up twice in a row.
	    	if (nextItem != null && currentItem != null && nextItem.equals(currentItem) && _pictures.size() > 1)
	    	{
	    		FileEntry swap = _shuffledPictures.get(1);
				_shuffledPictures.set(1, _shuffledPictures.get(_pictures.size() - 1));
				_shuffledPictures.set(_pictures.size() - 1, swap);
	    	}
	    }
		// The selection change runs on the UI thread. Setting the index to -1 forces
		// getImageAtIndex to load position 0 even if 0 was already stored.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getImage().setSelection(0);
				app.setImageIndex(-1);
				getImageAtIndex(0);
				updateButtons(true);
			}
		});	
    }
}
