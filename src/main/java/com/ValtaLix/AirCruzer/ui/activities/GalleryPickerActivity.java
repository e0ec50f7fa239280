package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ActionBarArrayAdapter;
import com.ValtaLix.AirCruzer.ui.CardValidator;
import com.ValtaLix.AirCruzer.ui.GalleryGridAdapter;
import com.ValtaLix.AirCruzer.ui.IActionBarMenuHandler;
import com.ValtaLix.AirCruzer.ui.IGalleryGridAdapterHandler;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.ICardValidationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.GalleryItem;
import com.lorberia.sdk.data.gallery.GalleryManager;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.GalleryTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IGalleryTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the activity for the picture gallery, and handles everything from the loading of galleries and images to uploading them
 * to the AirStash.
 *
 */
public class GalleryPickerActivity extends LocalActivityBase implements IUploadTaskHandler, ICreateDirectoryTaskHandler,
    IGalleryGridAdapterHandler, IGalleryTaskHandler, IActionBarMenuHandler, IFileListTaskHandler {
    // Task to load gallery data
    private GalleryTask _galleryTask;
    // Adapter to use with the grid view
    private GalleryGridAdapter _adapter = null;
	// Indicates if we have some items checked/selected
	private boolean _selectionMode = false;
    // Gallery data manager for the activity
    private GalleryManager _manager = null;

    //If non-null, the user is browsing within a gallery
    private GalleryItem _galleryItem = null;

    // List of items that were selected for uploading/deletion
    private ArrayList<FileEntry> _selectedItems = null;
    // File entries for files already in the upload folder on the device
    private List<FileEntry> _targetItems;
    // Determines if we have enough space to upload the selected items
    private CardValidator _validator = null;
    // Determines if editing operations on the AirStash (upload only) are allowed
    private volatile boolean _spaceOK = false;
    private volatile boolean _spaceWarn = false;
    private volatile boolean _spaceChecked = false;
    // Counter for the number of files upload so far
    private int _selectedFilesUploaded = 0;
    // Task to upload a single file to the device
    private UploadTask _uploadTask = null;

	/*
     * (non-Javadoc)
	 * @see 	android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Load the underlying data
		setContentView(R.layout.gallery_picker);
        IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		// Registers this as the current activity; onStop clears it and onRestart sets it again.
		app.setCurrentActivity(this);
        // Initialize the image cache
        ImageCache ic = ImageCache.getInstance();
        // The image cache is shared by the whole process and is created only once, in the app's
        // cache directory.
        if (ic == null)
            ImageCache.create(this.getApplicationContext().getCacheDir());
        Log.d("Air Cruzer", "GalleryPickerActivity::onCreate() - Initialized.");
        // Update the UI
        this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSherlock().getActionBar().setTitle(String.format(this.getResources().getString(R.string.galleryTitle), app.deviceKindAsString(this, true)));
        getErrorText().setVisibility(View.GONE);
        _selectedItems = new ArrayList<FileEntry>();
	}
	
	/*
     * (non-Javadoc)
     * @see 	com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#onStop()
     */
    @Override
    public void onStop() {
        IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		app.setCurrentActivity(null);
        // Don't waste bytes for no good reason
        System.gc();
        super.onStop();
    }

    /*
	 * (non-Javadoc)
	 * @see 	android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		app.setCurrentActivity(this);
	}
	
	/**
	 * Convenience method to get a reference to the gallery view in our app UI.
	 * @return
	 */
    private GridView getGalleryGrid() {
    	return (GridView)this.findViewById(R.id.gallery_grid_view);
    }
    
    /**
     * Convenience method to get a reference to the progress bar in our app UI.
     * @return
     */
    private ProgressBar getLoadingProgress() {
    	return (ProgressBar)this.findViewById(R.id.loadingProgress);
    }
    
    /**
     * Convenience method to get a reference to the error text in our app UI.
     * @return
     */
    private TextView getErrorText() {
    	return (TextView)this.findViewById(R.id.errorText);
    }
    
    /**
     * Handle back presses in a way that lets the user navigate through the gallery and then back to the device list.
     */
    @Override
    public void onBackPressed() {
        // If we are in selection mode back out of that, then back out of the gallery, and finally back to the device list
        if (_selectionMode) {
            // Back first leaves selection mode, then the open gallery, and only then the activity.
            switchSelectionMode();
        }
        else {
            if (_galleryItem != null) {
                // Returning to the top level also needs a menu refresh so the title changes back
                // to the galleries title.
                _adapter.setGalleryItem(null);
                _adapter.notifyDataSetChanged();
                _galleryItem = null;
                // If we back to the main gallery, we need to make sure we invalidate if not in selection mode
                this.supportInvalidateOptionsMenu();
            }
            else {
                super.onBackPressed();
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancel the gallery task
        if (_galleryTask != null) {
            // Cancelled on pause; onResume always starts a fresh load, so nothing is lost.
            _galleryTask.cancel(true);
            _galleryTask = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#onResume()
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Show the loading indicator
        getLoadingProgress().setVisibility(View.VISIBLE);
        // Create the view adapter, it only needs to be told when data has changed
        _adapter = new GalleryGridAdapter(this);
        // Every resume rebuilds the adapter and reloads the galleries; gallaryItems later restores
        // the open gallery by name.
        getGalleryGrid().setAdapter(_adapter);
        // How many columns will we show in portrait/landscape on the current device?
        getGalleryGrid().setNumColumns(getNumColumnsForDevice());

        // Start the task to load gallery items
        _galleryTask = new GalleryTask(this);
        _galleryTask.execute(this);

        // The space summary is refreshed here too, so it reflects the current connection state.
        updateSpace();
    }


    /*
	 * (non-Javadoc)
	 * @see 	com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
			case android.R.id.home:
                // Navigate back if possible, otherwise we exit to device list
                onBackPressed();
                return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In selection mode the title is replaced by a dropdown showing the selected count.
        // _manager is used without a null check because selection mode is only entered through the
        // select item, which stays disabled until gallery data has loaded.
        if (_selectionMode) {
            // Set the actionbar to show checked items
            this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
            this.getSherlock().getActionBar().setIcon(R.drawable.done);
            this.getSherlock().getActionBar().setTitle("");
            this.getSherlock().getActionBar().setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_LIST);
            String selectedTitle;
            if (_galleryItem != null)
                selectedTitle = _galleryItem.numberOfItemsSelected() + " " + getResources().getString(R.string.menuSelected);
            else
                selectedTitle = _manager.numberOfGalleriesSelected() + " " + getResources().getString(R.string.menuSelected);
            // The order of these option arrays must match onActionBarNavMenuItemClicked. When a
            // single option is shown the handler ignores the position; when two are shown, 0 is
            // select all and 1 is deselect all.
            ActionBarArrayAdapter actionBarAdapter;
            if (_galleryItem != null) {
                // Are ALL the items selected?
                if (_galleryItem.getNumberOfItems() == _galleryItem.numberOfItemsSelected()) {
                    String opts[] = {
                        getResources().getString(R.string.deselectAll)
                    };
                    actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                }
                else {
                    // Are NO Items selected?
                    if (_galleryItem.numberOfItemsSelected() == 0) {
                        String opts[] = {
                            getResources().getString(R.string.selectAll)
                        };
                        actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                    }
                    // SOME folders are selected
                    else {
                        String opts[] = {
                            getResources().getString(R.string.selectAll),
                            getResources().getString(R.string.deselectAll)
                        };
                        actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                    }
                }
            }
            else {
                if (_manager.numberOfGalleries() == _manager.numberOfGalleriesSelected()) {
                    String opts[] = {
                        getResources().getString(R.string.deselectAll)
                    };
                    actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                }
                else {
                    // Are NO Items selected?
                    if (_manager.numberOfGalleriesSelected() == 0) {
                        String opts[] = {
                            getResources().getString(R.string.selectAll)
                        };
                        actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                    }
                    // SOME folders are selected
                    else {
                        String opts[] = {
                            getResources().getString(R.string.selectAll),
                            getResources().getString(R.string.deselectAll)
                        };
                        actionBarAdapter = new ActionBarArrayAdapter(this, opts, selectedTitle);
                    }
                }
            }
            actionBarAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            this.getSherlock().getActionBar().setListNavigationCallbacks(actionBarAdapter, null);
            // Delete option
            MenuItem actionDelete = menu.add(1, 2, 2, getResources().getString(R.string.delete));
            actionDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem theCommand) {
                    doDelete();
                    return true;
                }
            });
            // Delete is enabled only when the current level has at least one selected item.
            if (_galleryItem != null) {
                if (_galleryItem.numberOfItemsSelected() == 0) {
                    actionDelete.setIcon(R.drawable.delete_dark);
                    actionDelete.setEnabled(false);
                }
                else {
                    actionDelete.setIcon(R.drawable.delete);
                    actionDelete.setEnabled(true);
                }
            }
            else {
                if (_manager.numberOfGalleriesSelected() == 0) {
                    actionDelete.setIcon(R.drawable.delete_dark);
                    actionDelete.setEnabled(false);
                }
                else {
                    actionDelete.setIcon(R.drawable.delete);
                    actionDelete.setEnabled(true);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                actionDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The upload option
	        MenuItem actionUpload = menu.add(1, 3, 3, getResources().getString(R.string.menuUpload));
	        actionUpload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem theCommand) {
	                doUpload();
	                return true;
	            }
	        });
            if (!_spaceChecked)
                updateSpace();
            // If space has not been measured, the upload icon falls back to green. With nothing
            // selected the item is always disabled and only its colour reflects the space state.
            // With a selection it is disabled only when space was measured and found short.
            if (_galleryItem != null) {
                if (_galleryItem.numberOfItemsSelected() == 0) {
    	            if (_spaceOK && !_spaceWarn)
                        actionUpload.setIcon(R.drawable.upload_green_dark);
    	            else if (_spaceWarn)
                        actionUpload.setIcon(R.drawable.upload_yellow_dark);
    	            else if (_spaceChecked)
                        actionUpload.setIcon(R.drawable.upload_red_dark);
                    else
                        actionUpload.setIcon(R.drawable.upload_green_dark);
                    actionUpload.setEnabled(false);
                }
                else {
    	            if (_spaceOK && !_spaceWarn) {
                        actionUpload.setIcon(R.drawable.upload_green);
    	                actionUpload.setEnabled(true);
    	            }
    	            else if (_spaceWarn) {
                        actionUpload.setIcon(R.drawable.upload_yellow);
    	            	actionUpload.setEnabled(true);
    	            }
    	            else if (_spaceChecked) {
                        actionUpload.setIcon(R.drawable.upload_red);
    	            	actionUpload.setEnabled(false);
    	            }
    	            else {
                        actionUpload.setIcon(R.drawable.upload_green);
    	            	actionUpload.setEnabled(true);
    	            }
                }
            }
            else {
                if (_manager.numberOfGalleriesSelected() == 0) {
    	            if (_spaceOK && !_spaceWarn)
                        actionUpload.setIcon(R.drawable.upload_green_dark);
    	            else if (_spaceWarn)
                        actionUpload.setIcon(R.drawable.upload_yellow_dark);
    	            else if (_spaceChecked)
                        actionUpload.setIcon(R.drawable.upload_red_dark);
                    else
                        actionUpload.setIcon(R.drawable.upload_green_dark);
                    actionUpload.setEnabled(false);
                }
                else {
    	            if (_spaceOK && !_spaceWarn) {
                        actionUpload.setIcon(R.drawable.upload_green);
    	                actionUpload.setEnabled(true);
    	            }
    	            else if (_spaceWarn) {
                        actionUpload.setIcon(R.drawable.upload_yellow);
    	            	actionUpload.setEnabled(true);
    	            }
    	            else if (_spaceChecked) {
                        actionUpload.setIcon(R.drawable.upload_red);
    	            	actionUpload.setEnabled(false);
    	            }
    	            else {
                        actionUpload.setIcon(R.drawable.upload_green);
    	            	actionUpload.setEnabled(true);
    	            }
                }
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				actionUpload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
        else {
            // Set the actionbar to show the current gallery title or images gallery
            IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
            this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSherlock().getActionBar().setIcon(R.drawable.icon);
            if (_galleryItem != null)
                this.getSherlock().getActionBar().setTitle(_galleryItem.getName());
            else
                this.getSherlock().getActionBar().setTitle(String.format(this.getResources().getString(R.string.galleryTitle), app.deviceKindAsString(this, true)));
            this.getSherlock().getActionBar().setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_STANDARD);
            this.getSherlock().getActionBar().setListNavigationCallbacks(null, null);
	        // This item enters selection mode, and its label reuses the upload string.
	        MenuItem actionSelect = menu.add(1, 1, 1, getResources().getString(R.string.menuUpload));
            actionSelect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem theCommand) {
	                switchSelectionMode();
	                return true;
	            }
	        });
            // The select item should be disabled until the gallery data is loaded
            if (_manager == null) {
                // Disabled until the first gallery load has set _manager.
                actionSelect.setIcon(R.drawable.upload2_dark);
                actionSelect.setEnabled(false);
            }
            else {
                actionSelect.setIcon(R.drawable.upload2);
                actionSelect.setEnabled(true);
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				actionSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.IGalleryGridAdapterHandler#getActivityContext()
     */
    @Override
    public Context getActivityContext() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.IGalleryGridAdapterHandler#doNavigation(com.lorberia.sdk.data.gallery.GalleryItem)
     */
    @Override
    public void doNavigation(GalleryItem item) {
        // Are we in selection mode?
        // In that case we want to toggle the selected state of the item and possible all its children
        if (_selectionMode) {
            // Are we selecting or deselecting this item?
            if (item.isSelected()) {
                // Deselect this item, and all children
                item.deselect();
                // The toggle applies to the gallery itself and to every image in it.
                item.deselectAll();
            }
            else {
                // Select this item and all children
                item.select();
                item.selectAll();
            }
            // Update the space summary
            updateSpace();
            // show the correct menu options
            this.supportInvalidateOptionsMenu();
        }
        else {
    		// Otherwise, navigate into the item
            _galleryItem = item;
            _adapter.setGalleryItem(_galleryItem);
            // Update the space summary
            updateSpace();
            // show the correct menu options
            this.supportInvalidateOptionsMenu();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.IGalleryGridAdapterHandler#doNavigation(com.lorberia.sdk.data.gallery.GalleryImageItem)
     */
    @Override
    public void doNavigation(GalleryImageItem item) {
        // Are we in selection mode?
        // In that case we want to toggle the selected state of the item.
        if (_selectionMode) {
            // Are we selecting or deselecting this item?
            if (item.isSelected())
                item.deselect();
            else
                item.select();
            // Update the space summary
            updateSpace();
            // show the correct menu options
            this.supportInvalidateOptionsMenu();
        }
        else {
        	// Otherwise, open the item in full screen mode for viewing
            IAirCruzerApplication app = ((IAirCruzerApplication)getApplication());
            ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();
            FileEntry currentFileEntry = null;
            // Only reached inside an open gallery, so _galleryItem is set here.
            List<GalleryImageItem> galleryItems = _galleryItem.getItems();
            // Builds a list of File Entries and sets the current File Entry to
            // the same index as the current item index. This will be used for
            // the PicturesActivity
            for (GalleryImageItem image : galleryItems) {
                FileEntry fileEntry = image.toFileEntry();
                // Matched by identity. The tapped image becomes the current entry, and the whole
                // gallery becomes the list paged through in PicturesActivity.
                if (image == item)
                    currentFileEntry = fileEntry;
                fileEntries.add(fileEntry);
            }
            // Sets the current File Entry list and the index for the PicturesActivity
            app.setCurrentLocalFileEntries(fileEntries);
            app.setCurrentFileEntry(currentFileEntry);
            app.setImageIndex(-1);
            Intent i = new Intent();
            i.putExtra("Local", true);
            i.setClass(this, PicturesActivity.class);
            startActivityForResult(i, 5);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set the correct number of columns based on device DPI
        getGalleryGrid().setNumColumns(getNumColumnsForDevice());
    }

    /*
     * (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.IGalleryGridAdapterHandler#getNumColumnsForDevice()
     */
    @Override
    public int getNumColumnsForDevice() {
        // Each column is 148 dp wide. For example, a 720 px wide screen at density 2.0 gives 296
        // px per column; 720 / 296 = 2.43, truncated to 2, plus 1 gives 3 columns. The +1 also
        // means a screen narrower than one column still gets 1.
        final float scalefactor =  getResources().getDisplayMetrics().density * 148;
        int number =  this.getWindowManager().getDefaultDisplay().getWidth();
        float numColumns = number / scalefactor;
        // We will always have at least 1 column, so we'll return that.
        return ((int)numColumns)+1;
    }

    /*
     * (non-Javadoc)
     * @see com.lorberia.sdk.tasks.IGalleryTaskHandler#gallaryItems(com.lorberia.sdk.data.gallery.GalleryManager)
     */
    @Override
    public void gallaryItems(final GalleryManager galleryManager) {
        // No task is running, so we'll null it so we don't cancel something else
        _galleryTask = null;
        // Assign the gallery manger
        _manager = galleryManager;
        // Tell the UI thread to refresh the data
        this.runOnUiThread(new Runnable() {
            // This callback can come off the UI thread, so the views are updated through
            // runOnUiThread. _galleryTask was cleared first so that onPause does not cancel a task
            // that has already finished.
            @Override
            public void run() {
                // Hide the loading indicator
                getLoadingProgress().setVisibility(View.GONE);
                // Show some sort of error message if we didn't find anything to show
                if (galleryManager.numberOfGalleries() == 0) {
                    // With no galleries, the error text is shown and the grid and space lines stay
                    // hidden.
                    getErrorText().setVisibility(View.VISIBLE);
                }
                else {
                    // Update the view now that we know what to show
                    getErrorText().setVisibility(View.GONE);
                    if (_adapter != null)
                        _adapter.setGalleryData(galleryManager);
                    if (_galleryItem != null) {
                        // The open gallery is looked up by name in the new data. If it no longer
                        // exists, the result is null and the grid shows the top level.
                        _galleryItem = galleryManager.findGalleryWithName(_galleryItem.getName());
                        if (_adapter != null)
                            _adapter.setGalleryItem(_galleryItem);
                    }
                    getGalleryGrid().setVisibility(View.VISIBLE);
                    // Show the storage space summary labels
                    getSizeText().setVisibility(View.VISIBLE);
                    getFreeText().setVisibility(View.VISIBLE);
                }
                // The menu is refreshed in both cases so the select item becomes enabled once
                // _manager is set.
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Toggles between selection and full image view modes
     */
    private void switchSelectionMode() {
        // Leaving selection mode clears the selection in the open gallery, or in all galleries at
        // the top level.
        _selectionMode = !_selectionMode;
        // If we just turned off selection mode we want to turn off selections.
        if (!_selectionMode) {
            if (_galleryItem != null)
                _galleryItem.deselectAll();
            else if (_manager != null)
                _manager.deselectAll();
        }
        // Tells android to update the menu
        this.supportInvalidateOptionsMenu();
        // Updates the storage summary
        updateSpace();
        _adapter.notifyDataSetChanged();
    }

    /**
     * Called by the UI thread after the user selects the Delete menu option. Confirms warning a the user, then deletes the items if they
     * are not canceling.
     */
    private void doDelete() {
        showConfirmDeleteBox();
    }

    /**
     * Warns the user that they are about to delete the selected items. Deletion will happen if OK is selected.
     */
    @SuppressWarnings("deprecation")
	public void showConfirmDeleteBox() {
        // The dialog can only be closed with its buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setCancelable(false);
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    	alertDialog.setTitle(this.getResources().getString(R.string.delete));
    	alertDialog.setMessage(this.getResources().getString(R.string.galleryDeleteMessage));
    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
                deleteSelectedEntries();
    			dialog.dismiss();
    		}
    	});
    	try {
    	    // If the window is already gone, the BadTokenException is logged instead of thrown.
    	    alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("Air Cruzer", "GelleryPickerActivity::doItemDelete() - Bad window handle showing dialog -->" + e);
		}
	}

    /**
     * Called by the UI thread to delete the selected FileEntries from the device.
     */
    private void deleteSelectedEntries() {
        // Takes every selected entry from the manager, across all galleries, and removes the local
        // files.
        _selectedItems = _manager.selectedItemsToFileEntries();
        Iterator<FileEntry> i = _selectedItems.iterator();
        while (i.hasNext()) {
            FileEntry entry = i.next();
			File targetFile = new File(entry.getFullUrl(false, false));
			targetFile.delete();
		}
        // A second pass asks the media scanner about each removed path. If a content Uri still
        // comes back, that row is deleted so the media store stops listing the missing file.
        i = _selectedItems.iterator();
		while (i.hasNext()) {
			FileEntry entry = i.next();
			MediaScannerConnection.scanFile(this, new String[] { entry.getFullUrl(false, false) }, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.d("Air Cruzer", "GalleryPickerActivity::deleteSelectedEntries() - Scanned " + path + ":");
					Log.d("Air Cruzer", "GalleryPickerActivity::deleteSelectedEntries() - New URI (should be null due to delete) -> uri=" + uri);
					if (uri != null)
						getContentResolver().delete(uri, null, null);
				}
			});
		}

        // Turn off the selection mode
        switchSelectionMode();
        // Clear the selected items reference
        _selectedItems = null;
        // Show the loading indicator
        getLoadingProgress().setVisibility(View.VISIBLE);
        // Create the view adapter once, it only needs to be told when data has changed
        _adapter = new GalleryGridAdapter(this);
        // A fresh adapter drops the views of the deleted items while the reload runs.
        getGalleryGrid().setAdapter(_adapter);
        // How many columns will we show in portrait/landscape on the current device?
        getGalleryGrid().setNumColumns(getNumColumnsForDevice());
        // notify the adapter.
        _adapter.notifyDataSetChanged();
        // Start the task to reload gallery items
        final Timer timer = new Timer();
        // The reload starts after 2,000 ms on the Timer's own thread. On Honeycomb and later the
        // task runs on the thread-pool executor instead of the default serial one.
        timer.schedule(new TimerTask() {
            public @SuppressLint("NewApi")
            void run() {
                _galleryTask = new GalleryTask(GalleryPickerActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    _galleryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GalleryPickerActivity.this);
                else
                    _galleryTask.execute(GalleryPickerActivity.this);
                timer.cancel();
            }
        }, 2000);
    }

    /**
     * Called by the UI thread to select the FileEntries that will be uploaded from the device.
     */
    private void doUpload() {
        _selectedFilesUploaded = 0;
        // The selected entries are captured before connecting, and the rest of the upload chain
        // works from this list.
        _selectedItems = _manager.selectedItemsToFileEntries();
        // Start the process of uploading files
        this.connectToAirCruzer();
    }

    /*
     * (non-Javadoc)
	 * @see 	com.ValtaLix.AirCruzer.ui.IActionBarMenuHandler#onActionBarNavMenuItemClicked(int)
     */
    @Override
    public void onActionBarNavMenuItemClicked(int position) {
        // Mirrors the option lists built in onCreateOptionsMenu; the position only matters when
        // both options are shown.
        if (_galleryItem != null) {
        // Are ALL the items selected?
            if (_galleryItem.getNumberOfItems() == _galleryItem.numberOfItemsSelected()) {
                _galleryItem.deselectAll();
            }
            else {
                // Are NO Items selected?
                if (_galleryItem.numberOfItemsSelected() == 0) {
                    _galleryItem.selectAll();
                }
                // SOME folders are selected
                else {
                    // Select All
                    if (position == 0)
                        _galleryItem.selectAll();
                    // Deselect All
                    if (position == 1)
                        _galleryItem.deselectAll();
                }
            }
        } else {
            if (_manager.numberOfGalleries() == _manager.numberOfGalleriesSelected()) {
                _manager.deselectAll();
            }
            else {
                // Are NO Items selected?
                if (_manager.numberOfGalleriesSelected() == 0) {
                    _manager.selectAll();
                }
                // SOME folders are selected
                else {
                    // Select All
                    if (position == 0)
                        _manager.selectAll();
                    // Deselect All
                    if (position == 1)
                        _manager.deselectAll();
                }
            }
        }
    	// Update the associated view for the data change
    	_adapter.notifyDataSetChanged();
    	// Update the space calculation for the new selections
        updateSpace();
    	// Update the menu, we may need to change items
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Convenience method to get the view in the activity layout that shows the size of the items to upload.
     * @return TextView
     */
    private TextView getSizeText() {
        return (TextView) this.findViewById(R.id.sizeText);
    }

    /**
     * Convenience method to get the view in the activity layout that shows the free space left on the AirStash.
     * @return TextView
     */
    private TextView getFreeText() {
        return (TextView) this.findViewById(R.id.freeText);
    }

    /**
     * Updates the text summary of how many items are selected, their combined size, and the free you'd have on an AirStash if the files were present there.
     */
    private void updateSpace() {
        if (!_selectionMode) {
            getSizeText().setVisibility(View.GONE);
            getFreeText().setVisibility(View.GONE);
        }
        else {
            getSizeText().setVisibility(View.VISIBLE);
            int fileCount = 0;
            long totalSize = 0;
            // The selection is re-read from the manager on every call, so it covers all galleries,
            // not only the open one.
            _selectedItems = _manager.selectedItemsToFileEntries();
            if (_selectedItems != null) {
                try{
                    int size = _selectedItems.size();
                    for (int i = 0; i < size; i++) {
                        FileEntry entry = _selectedItems.get(i);
                        fileCount = fileCount + 1;
                        totalSize = totalSize + entry.getContentLength();
                    }
                } catch(Exception e){
                    // Someone must have changed the _selectedItems array while we were updating the space.
                    Log.e("Air Cruzer", "GalleryPickerActivity::updateSpace() - Someone changed the items array while we were updating the space.");
                    // On any exception the count starts over from a fresh read of the selection.
                    updateSpace();
                    return;
                }
            }
            // Exactly one file uses the singular string; zero and all other counts use the plural
            // one.
            if (fileCount == 1) {
                // Singular message
                getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Single, WearableApplication.formatSize(totalSize)));
            }
            else {
                // Plural message
                getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Plural, fileCount, WearableApplication.formatSize(totalSize)));
            }

            // Without an existing device connection the free space is unknown. Upload is assumed
            // to fit, and the line is hidden with INVISIBLE so it keeps its place in the layout.
            if (_wasAlreadyConnected) {
                IWearableApplication app = (IWearableApplication)this.getApplication();
                long highestFreeSpace = app.getCurrentDevice().getFreeSpace();
                // Remaining space is the device's free space minus the selected total. At 0 or
                // less the line is red and upload is disabled. Up to 51,200 bytes (50 * 1024) it
                // is yellow, a warning that still allows upload. Above that it is green. For
                // example, 1,000,000 free with 960,000 selected leaves 40,000, which shows yellow.
                long freeSpace = highestFreeSpace - totalSize;
                if (freeSpace <= 0) {
                    // A negative remainder is shown as "-" followed by its absolute size.
                    getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Device, "-" + WearableApplication.formatSize((-1*freeSpace))));
                	getFreeText().setTextColor(Color.RED);
                	_spaceOK = false;
                	_spaceWarn = false;
    	        }
                else if (freeSpace <= (50 * 1024)) {
                    getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Device, WearableApplication.formatSize(freeSpace)));
                	getFreeText().setTextColor(Color.YELLOW);
        	        _spaceOK = true;
        	        _spaceWarn = true;
                }
                else {
                    getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Device, WearableApplication.formatSize(freeSpace)));
                	getFreeText().setTextColor(Color.GREEN);
        	        _spaceOK = true;
        	        _spaceWarn = false;
        	    }
                getFreeText().setVisibility(View.VISIBLE);
            }
            else {
        	    _spaceOK = true;
                _spaceWarn = false;
                getFreeText().setVisibility(View.INVISIBLE);
            }
            // Set only in selection mode. The menu uses it to tell "not measured yet" apart from
            // "no space".
            _spaceChecked = true;
        }
    }

    /* (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#cancelConnectedTask()
     */
    @Override
    protected void cancelConnectedTask() {
        // If the upload task is running, we need to cancel it
        super.cancelConnectedTask();
        // cancel(false) lets the running upload finish instead of interrupting it. Zeroing the
        // counter keeps its uploadSuccess from starting the next file.
        if (_uploadTask != null)
            _uploadTask.cancel(false);
        _selectedFilesUploaded = 0;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.tasks.IUploadTaskHandler#uploadSuccess(java.lang.String)
     */
    @Override
    public void uploadSuccess(String theFile) {
        // Continue with the next selected file, unless the upload was cancelled
        if (_selectedFilesUploaded != 0) {
            // A zero counter means the run was cancelled or failed while this upload was in
            // flight, so the chain stops here.
            uploadNextSelectedFile();
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.tasks.IUploadTaskHandler#uploadFailed(java.lang.String)
     */
    @Override
    public void uploadFailed(String theFile) {
        this.hideSaveDialog();
        disconnectAfterFailedUpload();
        // A zero counter ends the upload chain; see uploadSuccess.
        _selectedFilesUploaded = 0;
        this.showMessageBox(android.R.drawable.ic_dialog_alert, R.string.gallerySaveTitle, R.string.gallerySaveErrorMessage, null);
    }

    /**
     * Undoes the connection this activity made for the upload, as the last upload does.
     */
    private void disconnectAfterFailedUpload() {
        cleanupAfterConnectedTask();
        IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
        if (!_wasAlreadyConnected) {
            app.getConnectivityProxy().revertWifi();
            app.getConnectivityProxy().disableCurrentDeviceNetwork();
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.tasks.IUploadTaskHandler#uploadFailedDiskFull(java.lang.String)
     */
    @Override
    public void uploadFailedDiskFull(String theFile) {
        this.hideSaveDialog();
        disconnectAfterFailedUpload();
        _selectedFilesUploaded = 0;
        this.showMessageBox(android.R.drawable.ic_dialog_alert, R.string.gallerySaveTitle, R.string.airCruzerFull, null);
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.tasks.IUploadTaskHandler#uploadUpdate(long)
     */
    @Override
    public void uploadUpdate(final long countUploaded) {
        // Progress can arrive off the UI thread, so the dialog is only touched on it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSaveDialog(countUploaded);
            }
        });
    }

    /**
     * Creates a remote dir on the AirStash. OK if it's already there
     */
    private void createRemoteDirectory() {
        IAirCruzerApplication app = ((IAirCruzerApplication)this.getApplication());
        // Creation failure is treated like an existing folder, and the chain goes on to list it.
        String aircruzerFolder = "/" + this.getString(R.string.uploadPath);

    	CreateDirectoryTask task = new CreateDirectoryTask(this, aircruzerFolder);
    	task.execute(app.getCurrentDevice().getHardwareManager());
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler#createDirectorySuccessful(java.lang.String)
     */
	@Override
	public void createDirectorySuccessful(String dirName) {
        loadFileList();
	}

	/* (non-Javadoc)
	 * @see com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler#createDirectoryFailed(java.lang.String)
	 */
	@Override
	public void createDirectoryFailed(String dirName) {
        //Maybe it's just because the directory already existed; but, if not, it will fail in upload
        loadFileList();
    }

	/**
	 * Loads the existing file entries of the upload folder on the device
	 */
	private void loadFileList() {
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		String airCruzerFolder = "/" + this.getString(R.string.uploadPath);
		// The trailing '/' lists the contents of the upload folder.
		FileListTask task = new FileListTask(this, this, airCruzerFolder + '/', false);
		task.execute(app.getCurrentDevice().getHardwareManager());
	}

	/* (non-Javadoc)
	 * @see com.lorberia.sdk.tasks.IFileListTaskHandler#fileListSuccessful(java.util.List, boolean)
	 */
	@Override
	public void fileListSuccessful(List<FileEntry> fileEntries, boolean isRoot) {
		// Copied into a new list because targetFileName appends to it.
		_targetItems = new ArrayList<FileEntry>();
		_targetItems.addAll(fileEntries);
        uploadNextSelectedFile();
	}

	/* (non-Javadoc)
	 * @see com.lorberia.sdk.tasks.IFileListTaskHandler#fileListFailed(boolean)
	 */
	@Override
	public void fileListFailed(boolean isRoot) {
		//Well, we're uploading to an empty folder!
		_targetItems = new ArrayList<FileEntry>();
        uploadNextSelectedFile();
	}

	/**
	 * Chooses an appropriate file name for the file and adds it to the _targetItems list
     * @param fe  FileEntry to determine the new name for
     * @return  the filename of the new file on the device, or null if the local file is missing or was already uploaded
	 */
	private String targetFileName(FileEntry fe) {
		// The remote name comes from the image's date. The EXIF DateTime, read as "yyyy:MM:dd
		// HH:mm:ss", is used first, then the file's last-modified time. It is written as
		// "yyyy-MM-dd_HH-mm-ss" plus the original extension. A missing local file returns null at
		// once.
		String fileName = fe.getDisplayName() + fe.getExtension();
        File testFile = new File(fe.getFullUrl(false, false));
        if (!testFile.exists())
            return null;
        //Find a modified date
        Date modDate = null;
        // Any failure to read or parse EXIF is swallowed, so the file-time fallback below is used.
        try {
            ExifInterface exif = new ExifInterface(fe.getFullUrl(false, false));
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
				modDate = sdf.parse(dateTime);
            }
			//Exif reading blows up if it doesn't find the tags you want at the index they expect to find them
        } catch (IOException ioe) {}
		  catch (ParseException pe) {
		} catch (Exception e){}
            //Let's try lastModified
        if (modDate == null)
            modDate = new Date(testFile.lastModified());
        //If we found a reasonable date, let's format it as such
        if (modDate != null) {
            // modDate is always set by this point because the fallback never yields null.
            // File.lastModified() returns 0 when the time is unknown, which gives the epoch time
            // as the name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            fileName = sdf.format(modDate) + fe.getExtension();
        }
        // Check client settings table in order to determine if the change must be executed
		String mac = null;
		String serial = null;
        IWearableApplication app = WearableApplication.getApplication();
        if (app.getCurrentDevice() != null) {
            ISettingsManager deviceSettings = app.getCurrentDevice().getDeviceSettings();
            if (deviceSettings != null) {
                mac = deviceSettings.getMACAddress();
                CardStatus stats = deviceSettings.getCard(0);
                if (stats != null)
                    serial = stats.getSerial();

            }
        }
        //Is the name available?
        if (_targetItems != null) {
            boolean foundDupName = true;
            // The scan starts again from the top after every rename, because the new name may
            // match an entry that was already passed. It ends only when a full pass finds no
            // clash.
            while (foundDupName) {
                foundDupName = false;
                for(FileEntry fe2 : _targetItems) {
                    if (!fe2.isDirectory()) {
                        String targetFile = fe2.getDisplayName() + fe2.getExtension();
                        if (targetFile.equals(fileName)) {
                            // Check the client settings table for an entry with the same details
                            boolean shouldSkip = false;
                            // Skipping needs both the device MAC and the serial of card 0. If
                            // either is missing, a clashing name is always renamed and the file is
                            // uploaded again.
                            if ((mac != null) && (serial != null)) {
                                String finalPath = "/" + getString(R.string.uploadPath) + "/" + fileName;
                                long fileLength = app.getClientSettings().getFileUploadSize(fe.getFullUrl(false, false), mac, serial, finalPath);
                                long lastModified = app.getClientSettings().getFileUploadLastModified(fe.getFullUrl(false, false), mac, serial, finalPath);
                                // A result of -1 from either lookup means no record exists for
                                // this local file, device, card and target path. A record only
                                // counts as the same file when both the length and the
                                // last-modified time match the local file.
                                if ((fileLength != -1) && (lastModified != -1)) {
                                    // Compare values with file in the client database
                                    if ((testFile.length() == fileLength) && (testFile.lastModified() == lastModified)) {
										//Yes this is the same file as before; skip it
                                        shouldSkip = true;
                                    }
                                }
                            }
							// A null return makes uploadNextSelectedFile count this file as
							// skipped.
							if (shouldSkip) {
								return null;
							}
							foundDupName = true;
							fileName = incrementName(fileName);
							break;
						}
					}
				}
			}
		}
		FileEntry newFe = new FileEntry();
		String uploadFolder = "/" + this.getString(R.string.uploadPath);
		newFe.setFullUrl(uploadFolder + "/" + fileName, false, false);
		newFe.setContentLength(testFile.length());
		newFe.setLastModifiedDate(testFile.lastModified());
		// The chosen name is added so that later files in the same batch see it as taken.
		// _targetItems must already be set, which fileListSuccessful or fileListFailed does before
		// the first upload. The upload record below is written when the name is picked, before the
		// upload itself runs.
		_targetItems.add(newFe);
        //Save upload data to client settings
        if ((mac != null) && (serial != null))
			app.getClientSettings().saveFileUploadData(fe.getFullUrl(false, false), mac, serial, uploadFolder + "/" + fileName, testFile.length(), testFile.lastModified());
		return fileName;
	}
	
	/**
	 * Builds the next candidate name when the current one is taken. The extension after the last
	 * '.' is kept and only the part before it changes. "photo.jpg" becomes "photo_1.jpg", and
	 * "photo_1.jpg" becomes "photo_2.jpg". If the text after the last '_' is not a number, "_1" is
	 * appended, so "a_b.jpg" becomes "a_b_1.jpg" and the next call gives "a_b_2.jpg".
	 */
	private String incrementName(String fileName) {
		String extension = null;
		int i = fileName.lastIndexOf('.');
		String ret = fileName;
		if (i != -1) {
			extension = fileName.substring(i);
			ret = fileName.substring(0, i);
		}
		i = fileName.lastIndexOf('_');
		if (i == -1) {
			ret = ret + "_1";
		}
		else {
			String numStr = ret.substring(i+1);
			int numVal = 0;
			try {
				numVal = Integer.parseInt(numStr);
			}
			catch (NumberFormatException ex) {
				//It's not a number; consider it part of the file name and _1 it!
				ret = ret + "_1";
			}
			if (numVal != 0) {
				numVal += 1;
				String temp = ret.substring(0, i);
				temp = temp + "_";
				temp = temp + numVal;
				ret = temp;
			}
		}
		
		if (extension != null)
			ret = ret + extension;
			
		return ret;
	}

    /* (non-Javadoc)
     * @see com.ValtaLix.AirCruzer.ui.activities.LocalActivityBase#startConnectedTask()
     */
    @Override
    protected void startConnectedTask() {
        super.startConnectedTask();
        // Validates we can save these items to the AirStash
        _validator = new CardValidator((IWearableApplication)this.getApplication(), this, new ICardValidationHandler() {
			@Override
			public void cardValidated(final boolean resultOK) {
		        // The validation result can arrive off the UI thread, so all UI and selection
		        // state is handled on it.
		        GalleryPickerActivity.this.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
                        IAirCruzerApplication app = (IAirCruzerApplication)GalleryPickerActivity.this.getApplication();
                        // Can we handle all the files?
                        if (resultOK) {
                            // A single file rejected by the validator aborts the whole upload, not
                            // just that file.
                            for (FileEntry i : _selectedItems) {
                                if (!_validator.isFileOkay(i.getDisplayName(), i.getContentLength())){
                                    GalleryPickerActivity.this.cleanupAfterConnectedTask();
                                    // Disconnect from the Wifi device
                                    if (!_wasAlreadyConnected) {
                                        // Wi-Fi is reverted only when this activity made the
                                        // connection itself.
                                        app.getConnectivityProxy().revertWifi();
                                        app.getConnectivityProxy().disableCurrentDeviceNetwork();
                                    }
                                    _selectedFilesUploaded = 0;
                                    _adapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                            // Yes - Proceed with the upload process
                            // Determines if there is sufficient space on the device
                            long totalSize = 0;
                            for (FileEntry entry : _selectedItems) {
                                totalSize += (entry.getContentLength());
                            }
                            long flashAirFreeSpace = app.getCurrentDevice().getFreeSpace();
                            // A free space of 0 or less skips this check and the upload goes
                            // ahead. Otherwise the total must be strictly below the free space:
                            // 5,000 bytes free with 5,000 selected is refused.
                            if (flashAirFreeSpace > 0 && flashAirFreeSpace <= totalSize) {
                                // No, show a warning message to the user and exit
                                showNoSpaceDialog();
                                cleanupAfterConnectedTask();
                                if (!_wasAlreadyConnected) {
                                    app.getConnectivityProxy().revertWifi();
                                    app.getConnectivityProxy().disableCurrentDeviceNetwork();
                                }
                                _selectedFilesUploaded = 0;
                                _adapter.notifyDataSetChanged();
                                _validator = null;
                                return;
                            }
                            else {
                                // Yes, show the progress dialog
                                showSaveDialog(_selectedItems.size(), totalSize);
                                // Create the upload folder, then upload the first file
                                if (_uploadBox != null)
                                    _uploadBox.createDirectory();
                                // The chain runs as directory creation, then a listing of the
                                // upload folder, then the first file upload. Both the success and
                                // failure outcomes of the first two steps continue the chain.
                                createRemoteDirectory();
                                _validator = null;
                                return;
                            }
                        }
                        else {
                            // No - Disconnect/forget
                            GalleryPickerActivity.this.cleanupAfterConnectedTask();
                            // Disconnect from the Wifi device
                            if (!_wasAlreadyConnected) {
                                app.getConnectivityProxy().revertWifi();
                                app.getConnectivityProxy().disableCurrentDeviceNetwork();
                            }
                            _selectedFilesUploaded = 0;
                            _adapter.notifyDataSetChanged();
                        }
                        _validator = null;
		            }
		        });
			}
        });
        _validator.validateCard();
    }

    /**
     * Uploads the next file in the selected items to the device, advancing the _selectedFilesUploaded counter
     */
    private void uploadNextSelectedFile() {
        // Uploads one file per call, and each uploadSuccess calls back here for the next one. The
        // counter is advanced before the upload starts, so it stays nonzero while an upload runs.
        // Cancel and failure set it to 0, which stops uploadSuccess from chaining on. A skipped
        // file recurses here directly, which adds one stack frame per skipped file.
        IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
        // Did we just upload the last item?
        if (_selectedItems.size() == _selectedFilesUploaded) {
            // Disconnect from the Wifi device
            cleanupAfterConnectedTask();
            // showUploadCompletedBox reads _selectedFilesUploaded, so it must run before the
            // counter is reset below. At that point the counter equals the number of selected
            // entries, skipped ones included.
            hideSaveDialog();
            // Update the UI to enable buttons.
            if(_selectionMode)
                // If we are in selection mode, turn it off
                switchSelectionMode();
            else
                // Otherwise, we still need to change items (upload)
                supportInvalidateOptionsMenu();

            // Notify the user that they have sucessfully uploaded the items.
            showUploadCompletedBox();
            if (!_wasAlreadyConnected) {
                app.getConnectivityProxy().revertWifi();
                app.getConnectivityProxy().disableCurrentDeviceNetwork();
            }
            // Reset only after the completion box has read the count.
            _selectedFilesUploaded = 0;
            _adapter.notifyDataSetChanged();
        }
        // Not done, continue uploading the selected items
        else {
            // Get the next file entry to upload
            FileEntry entry = _selectedItems.get(_selectedFilesUploaded++);
            String localPath = entry.getFullUrl(false, false);
            String remotePath = "/" + this.getString(R.string.uploadPath);
            // Makes sure exactly one '/' separates the folder from the file name.
            if (!remotePath.endsWith("/"))
                remotePath += "/";
            // Used for the Progress details when uploading
            app.setCurrentFileEntry(entry);
            //Figure out what our target file name will be
            String fileName = this.targetFileName(entry);
            // null means the local file is missing or was already uploaded. The progress box is
            // still given its size so the totals add up.
            if (fileName == null) {
                //We skipped this file
                if (_uploadBox != null)
                    _uploadBox.updateSkippedFile(entry.getContentLength());
                uploadNextSelectedFile();
            }
            else {
                //The normal case!
                if (_uploadBox != null)
                    _uploadBox.updateFile(fileName, entry.getContentLength());
                // Upload the file
                _uploadTask = new UploadTask(this, localPath, remotePath, (_selectedItems.size() == _selectedFilesUploaded), fileName);
                _uploadTask.execute(app.getCurrentDevice().getHardwareManager());
            }
        }
    }

    /**
     * Informs the user there isn't space for these items on the AirStash.  Upload is cancelled.
     */
	@SuppressWarnings("deprecation")
	private void showNoSpaceDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(this.getResources().getString(R.string.uploadNoSpaceTitle));
        alertDialog.setMessage(this.getResources().getString(R.string.uploadNoSpaceMessage));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
            this.getResources().getString(R.string.dismiss),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("Air Cruzer", "GalleryPickerActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + e);
        }
    }

    /**
     * Tells the user the upload of their selected items is complete.
     */
    @SuppressWarnings("deprecation")
    private void showUploadCompletedBox() {
        String message;
        if(_selectedFilesUploaded == 1)
            message = getString(R.string.uploadImageCompletedMessageSingle);
        else
            message = String.format(getString(R.string.uploadImageCompleteMessagePlural), _selectedFilesUploaded);
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setCancelable(false);
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setIcon(android.R.drawable.ic_dialog_info);
    	alertDialog.setTitle(this.getResources().getString(R.string.uploadCompleteTitle));
    	alertDialog.setMessage(message);
    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
    		this.getResources().getString(R.string.dismiss),
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	try {
    	    alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("Air Cruzer", "GalleryPickerActivity::showUploadCompletedBox() - Bad window handle showing dialog -->" + e);
		}
	}

}
