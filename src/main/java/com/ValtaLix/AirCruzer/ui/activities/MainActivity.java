/*
 * Runs the main browser screen for a connected wireless storage device: it lists one remote folder
 * at a time as a list or a grid and lets the user open, share, download, upload, delete, rename,
 * move and create entries, save device settings and flash firmware. The application object holds
 * the shared state: current device, directory stack, current file entry and any file handed in by
 * intent. Each background task reports back through the handler interfaces this class implements,
 * and those callbacks decide the next step. The connectivity helper calls resumeCore, which loads
 * or reuses the folder listing. The thumbnail task is stopped before most remote operations and
 * restarted once the list is redrawn.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ActionBarArrayAdapter;
import com.ValtaLix.AirCruzer.ui.CardValidator;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.FileGridAdapter;
import com.ValtaLix.AirCruzer.ui.FileListAdapter;
import com.ValtaLix.AirCruzer.ui.IActionBarMenuHandler;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.IFileAdapterHandler;
import com.ValtaLix.AirCruzer.ui.dialogs.FileTransferDialog;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IBackgroundTransferNotificationHandler;
import com.lorberia.sdk.ICardValidationHandler;
import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.PathItem;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.ISaveSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.IThumbnailHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;
import com.lorberia.sdk.tasks.SaveSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements every task handler interface itself, so each task is built with this activity as its
 * callback target. Several of those callbacks can arrive off the UI thread, which is why many of
 * them post their work through runOnUiThread before touching views or dialogs.
 */
public class MainActivity extends SherlockActivity implements
        ISaveSettingsTaskHandler, IFirmwareTaskHandler, IFileListTaskHandler,
        ICreateDirectoryTaskHandler, IUploadTaskHandler, IDownloadTaskHandler,
        IDeleteTaskHandler, IConnectivityHandler, IThumbnailHandler, IFileAdapterHandler,
        IActionBarMenuHandler, IBackgroundTransferNotificationHandler,
        IMoveRenameTaskHandler {

    /**
     * Intent extra key that goToAirStashPicker sets to "1" when it sends the user back to
     * StartActivity after a disconnect.
     */
    public static final String SHOW_AP_LIST = "SHOW_AP_LIST";

    /**
     * Held in a field only while an upload's card check runs, so the anonymous validation callback
     * can reach the same validator to call isFileOkay. Every exit of that callback sets it back to
     * null.
     */
    private CardValidator _validator;

    /**
     * Each progress or transfer dialog is null while hidden. Its show method creates it only when
     * the field is null, and its hide method dismisses it and nulls the field, so repeated show
     * calls never stack dialogs. onResume also reads _uploadingBox and _deleteBox to decide
     * whether to resume connectivity.
     */
    private ProgressDialog _firmwareUpdateBox = null;
    private FileTransferDialog _uploadingBox = null;
    private FileTransferDialog _downloadingBox = null;
    private ProgressDialog _deleteBox = null;
    private ProgressDialog _loadingData = null;
    private ProgressDialog _savingSettingsBox = null;
    private FileListAdapter _adapter = null;
    /**
     * Text last typed into the new-folder dialog. It is set when the name is rejected, so the
     * reopened dialog shows what the user typed, and it is reset to empty on cancel or after the
     * card check passes.
     */
    private String _lastDirName = "";
    /**
     * Entry of the single file being downloaded by doDownloadToTemp; downloadSuccess reads its
     * content type to build the view or share intent.
     */
    private FileEntry _downloadingEntry = null;
    /**
     * Download in flight. cancelSave cancels it when the save dialog is dismissed; in a batch it
     * is replaced for each file by downloadNextSelectedFile.
     */
    private DownloadTask _downloadTask = null;
    private UploadTask _uploadTask = null;
    /**
     * Queue of folders waiting to be listed. loadFileList replaces its contents with the current
     * folder and nextFileList takes from the head, both while holding the list's own lock. onPause
     * clears it so no further list tasks start after the pause.
     */
    private ArrayList<PathItem> _pathQueue = null;
    /**
     * The one folder listing task that may run. nextFileList cancels it before starting another,
     * and the list callbacks null it when they finish.
     */
    private FileListTask _fileTask = null;
    /**
     * These two flags select what downloadSuccess does with a single downloaded file: nothing when
     * saving, a share chooser when sharing, and a view chooser when both are false.
     */
    private boolean _isSavingFile = false;
    private boolean _isSharingFile = false;
    /**
     * Created at the end of onCreate, so it stays null when onCreate returns early; onResume and
     * onPause check for null before using it.
     */
    private ConnectivityHelper _connectivity = null;
    /**
     * Deleted in onDestroy and after every upload result.
     */
    private File _tempContentFile = null;
    /**
     * The running thumbnail loader, or null. startThumbnailTask always stops the old one before
     * creating a new one, so at most one reference is kept here.
     */
    private DeviceThumbnailTask _thumbnailTask = null;

    /**
     * True shows the grid and false the list; loaded from the client settings in onCreate and
     * written back by switchViewType.
     */
    private boolean _gridView = false;
    /**
     * While true, taps select files instead of opening them, the action bar shows the selection
     * menus and updateSpace shows the size labels.
     */
    private boolean _isSelecting = false;
    /**
     * Files picked in selection mode, shared by the download and delete batches. The delete batch
     * consumes it from the head, while the download batch walks it by index.
     */
    private ArrayList<FileEntry> _selectedItems = null;
    /**
     * Count of files deleted so far in a batch; deleteUpdate copies it into the delete progress
     * bar.
     */
    private int _selectedFilesDeleted = 0;
    /**
     * Both index of the next file and count of files started in a download batch. Non-zero means a
     * batch is running, which is how downloadSuccess tells a batch file from a single download.
     */
    private int _selectedFilesDownloaded = 0;

    /**
     * Set by updateSpace from local free space minus the selected size. OK and not warn means
     * plenty of room, warn means at most 102400 bytes left, and both false after a check means the
     * selection does not fit.
     */
    private volatile boolean _spaceOK = false;
    private volatile boolean _spaceWarn = false;

    /**
     * False until updateSpace has run in selection mode; while false the download icon defaults to
     * the plain green state.
     */
    private volatile Boolean _spaceChecked = false;

    /**
     * Created without a client in onCreate, connected in onResume and disconnected in onPause.
     * downloadSuccess scans batch files only while it is connected.
     */
    private MediaScannerConnection _mediaScanner = null;

    /**
     * Set when a cancel is sent to the thumbnail task and cleared by thumbnailTaskCancelComplete.
     */
    private volatile Boolean _waitingForThumbnailToCancel = false;

    /**
     * Registers this activity with the application, sends the user back to StartActivity when no
     * device or client settings exist, and runs the firmware and client checks once per
     * application unless a file arrived by intent. It then builds the list or grid adapter, starts
     * any pending upload, creates the connectivity helper and installs the scroll listener. An
     * early return leaves _adapter and _connectivity null, which resumeCore and onResume allow
     * for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Replaces the theme's action bar background with a fixed solid color.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#333333")));
        // Store the current activity in the application so it can be
        // shown when the background operation is complete.
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Stored so the application can bring this activity back when a background operation ends;
        // onStop clears it and onRestart sets it again.
        app.setCurrentActivity(this);
        Log.d("Air Cruzer", "MainActivity::onCreate() - Initialized.");
        final ActionBar actionBar = getSherlock().getActionBar();
        // Setup the actionbar
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Created before the device check so that onBackPressed, onPause and other handlers never
        // see null collections even when onCreate returns early.
        _pathQueue = new ArrayList<PathItem>();
        _selectedItems = new ArrayList<FileEntry>();
        // Passing null as the client means no scan-complete callbacks are received; scans are just
        // requested.
        _mediaScanner = new MediaScannerConnection(this, null);
        // If no device is already setup, go back to the start activity
        if (app.getCurrentDevice() == null ||
                app.getClientSettings() == null) {
            // Nuke this activity - already exists, going back to start
            final Intent intent = new Intent();
            // CLEAR_TOP removes this activity and anything above StartActivity from the back
            // stack, and finish makes sure this instance goes away even if it was not on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, StartActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Skip this check if we have a file intent to upload
        if (app.getIntentFile() == null) {
            // If we haven't already done a firmware check for this activity, do so now
            if (!app.didFirmwareCheck()) {
                // Run the firmware check
                if (!doFirmwareCheck()) {
                    // doFirmwareCheck returns false only when the device settings are missing, and
                    // in that case it has already started StartActivity and finished this one.
                    return; // firmware is not okay - go home
                }
                // Run the client app version check
                if (!doClientAppCheck()) {
                    return; // client is not okay - go home
                }
            }
        }
        // Column count depends on screen width and density; onConfigurationChanged recalculates it
        // after rotation.
        getGridView().setNumColumns(getNumColumnsForDevice());
        // Setup the view type
        _gridView = app.getClientSettings().getViewType();
        // Both views exist in the layout; only the active one is visible, bound to the adapter and
        // registered for the long-press context menu.
        if (_gridView) {
            getGridView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
            _adapter = new FileGridAdapter(this);
            getGridView().setAdapter(_adapter);
            registerForContextMenu(getGridView());
        } else {
            getGridView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            _adapter = new FileListAdapter(this);
            getListView().setAdapter(_adapter);
            registerForContextMenu(getListView());
        }
        // Hidden until updateFileList finds out whether the folder is empty.
        getEmptyView().setVisibility(View.GONE);
        // Upload any file handed in by intent
        if (app.getIntentFile() != null) {
            // A path ending in ".df2" in any case, for example "/sdcard/AIRST.DF2", goes to
            // uploadFile with usePath false; uploadFile then sees the same extension and offers
            // the firmware dialog.
            if (app.getIntentFile().getPath()
                    .toLowerCase(Locale.US).endsWith(".df2")) {
                final String file = app.getIntentFile().getPath();
                // The intent file is cleared before the upload starts, so a later onCreate with
                // the same application state takes the normal firmware-check branch instead of
                // uploading again.
                app.setIntentFile(null);
                uploadFile(file, false);
            } else {
                // A content Uri is first mapped to a real path through the media store; when that
                // yields null or empty, its bytes are copied to a cache file. Both helpers return
                // an empty string on failure, which the length test below turns into an error box.
                if (app.getIntentFile().getScheme()
                        .compareToIgnoreCase("content") == 0) {
                    String file = getRealPathFromURI(app.getIntentFile());
                    if (file == null || file.length() == 0) {
                        file = copyToTempContentFile(app.getIntentFile());
                    }
                    app.setIntentFile(null);
                    // Any file handed in by intent, apart from firmware images, uploads with
                    // usePath true, so it lands in the dedicated upload folder rather than the
                    // folder being viewed.
                    if (file.length() != 0) {
                        uploadFile(file, true);
                    } else {
                        showMessageBox(android.R.drawable.ic_dialog_alert,
                                R.string.fileUploadTitle,
                                R.string.fileUploadErrorMessage, null);
                    }
                } else {
                    // Non-content schemes such as file Uris use the Uri's path directly.
                    final String file = app.getIntentFile().getPath();
                    app.setIntentFile(null);
                    uploadFile(file, true);
                }
            }
        }
        // Start up the connectivity helper
        _connectivity =
                new ConnectivityHelper((IAirCruzerApplication) getApplication(),
                        this, this);
        // When scrolling stops, move the thumbnail loader to the first visible item
        final AbsListView.OnScrollListener scrollHandler = new AbsListView.OnScrollListener()
        {
            // Only the idle state matters: after a fling stops, the thumbnail loader jumps to the
            // first visible row so visible items get images before off-screen ones.
            @Override
            public void onScrollStateChanged(AbsListView view,
                    int scrollState)
            {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Ensure loading is updated
                    if (_thumbnailTask != null) {
                        Log.d("Air Cruzer", "MainActivity::onCreate()::onScrollStateChanged() - Scroll Stopped - updating next thumbnail position");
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
        // One listener instance serves both views, since only one of them is visible at a time.
        getListView().setOnScrollListener(scrollHandler);
        getGridView().setOnScrollListener(scrollHandler);
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. Any failure, such
     * as a Uri without that column, is logged and returns an empty string; onCreate then uploads a
     * copy of the content instead.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        // Starts as empty so that any exception, including a cursor with no rows, returns "" and
        // triggers the copy fallback in onCreate. A null column value is returned as null, which
        // onCreate also accepts.
        String res = "";
        try {
            final String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
            final Cursor cursor = managedQuery(contentUri, proj,
                    null, null, null);
            final int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor moveToFirst returns false and getString then throws, which the
            // catch turns into the empty result.
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } catch (Exception ex) {
            Log.e("Air Cruzer",
                    "MainActivity::getRealPathFromURI() - Exception parsing uri: " + ex
                    );
        }
        return res;
    }

    /**
     * Copies the content of a Uri that has no file path to _tempContentFile, named by the
     * provider's display name in the cache folder, and returns its path. The upload results and
     * onDestroy delete it.
     */
    private String copyToTempContentFile(Uri contentUri)
    {
        String res = "";
        try {
            final Cursor cursor = getContentResolver().query(contentUri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            cursor.moveToFirst();
            // Only the last path segment of the provider's display name is used, so a name
            // containing directory parts still produces a file directly inside the cache folder. A
            // second copy with the same name overwrites the first.
            _tempContentFile = new File(getCacheDir(), new File(cursor.getString(0)).getName());
            cursor.close();
            // Streams start null so the finally blocks can tell which of them were opened before a
            // failure.
            InputStream in = null;
            OutputStream out = null;
            try {
                in = getContentResolver().openInputStream(contentUri);
                out = new FileOutputStream(_tempContentFile);
                // Copies in 1024-byte chunks until read returns -1 at end of stream; the last
                // chunk writes only numRead bytes.
                final byte[] buffer = new byte[1024];
                int numRead = 0;
                while ((numRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, numRead);
                }
            } finally {
                // The nested finally closes the output stream even when closing the input throws.
                try {
                    if (in != null) {
                        in.close();
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            // Reached only after a full copy, so a partial copy leaves res empty and onCreate
            // reports the upload error.
            res = _tempContentFile.getAbsolutePath();
        } catch (Exception ex) {
            Log.e("Air Cruzer",
                    "MainActivity::copyToTempContentFile() - Exception copying uri: " + ex
                    );
        }
        return res;
    }

    /**
     * Clears the application's reference so it does not hold onto a stopped activity; onRestart
     * restores it.
     */
    @Override
    public void onStop()
    {
        // Remove the current activity in the application
        ((IAirCruzerApplication)getApplication()).setCurrentActivity(null);
        System.gc();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Removes any content copy that was never uploaded, for example when the user leaves
        // before the upload finishes.
        if (_tempContentFile != null) {
            _tempContentFile.delete();
            _tempContentFile = null;
        }
        super.onDestroy();
    }

    /**
     * Pairs with onStop: registers this activity with the application again when it comes back
     * into view.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        // Restore the current activity in the application
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        app.setCurrentActivity(this);
    }

    /**
     * Queried by the adapters to decide whether rows show selection state.
     */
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

    /**
     * Views are looked up on every call rather than cached; each lookup is a findViewById on the
     * content view.
     */
    private ListView getListView()
    {
        return (ListView) findViewById(R.id.main_list_view);
    }

    private GridView getGridView()
    {
        return (GridView) findViewById(R.id.main_grid_view);
    }

    private TextView getEmptyView()
    {
        return (TextView) findViewById(R.id.emptyLabel);
    }

    /**
     * Reconnects the media scanner, then resumes connectivity only when no upload or delete dialog
     * is showing and onCreate got far enough to create the helper.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Connect the media scanner so downloaded files can be scanned
        _mediaScanner.connect();
        // While an upload or delete dialog is open the helper is not resumed here, so resumeCore
        // does not reload the list in the middle of that operation.
        if (_uploadingBox == null &&
                _deleteBox == null &&
                _connectivity != null)
        {
            _connectivity.onResume();
        }
    }

    /**
     * Required by IConnectivityHandler; no action is taken here when the connection drops.
     */
    @Override
    public void disconnected()
    {

    }

    /**
     * Called by the connectivity helper once the device is reachable. It clears the
     * firmware-updating flag, returns to StartActivity when the device, its hardware manager or
     * its settings are missing, saves changed device settings, and then either loads the current
     * folder or redraws it from the cached entries.
     */
    @Override
    public void resumeCore(boolean fromReconnect)
    {
        // If the adapter doesn't exist, don't bother
        if (_adapter == null) {
            // A null adapter means onCreate returned early and this activity is already finishing.
            return;
        }
        // Refreshes the size labels, which shows or hides them according to selection mode.
        updateSpace();
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Clears the flag that doFirmwareUpdate set, so an update interrupted by a reconnect does
        // not stay marked as in progress.
        app.setUpdatingFirmware(false);
        // The device may have been dropped while this activity was in the background.
        if (app.getCurrentDevice() == null) {
            // Nuke this activity - already exists, going back to start
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, StartActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Get the current device hardware manager
        final IHardwareManager mgr =
                app.getCurrentDevice().getHardwareManager();
        if (mgr == null || app.getCurrentDevice().getDeviceSettings() == null) {
            // Nuke this activity - already exists, going back to start
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, StartActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Check if there are settings to be saved, do so now
        if (app.getCurrentDevice().getDeviceSettings().hasChanged()) {
            // Save the settings
            saveSettings();
        }
        // If the directory has not been loaded yet, load it;
        // otherwise just update the UI with the known files
        final String path = app.getCurrentDirectory().getPath();
        // Check if the data was downloaded yet
        if (!mgr.hasFileEntriesForPath(path)) {
            // Show loading until we're complete
            showLoadingDataBox();
            // No cached entries for this path, so the loading box stays up until
            // fileListSuccessful or fileListFailed hides it.
            loadFileList();
        } else {
            // Redraw from cache using the saved scroll state; nextFileList then starts any folder
            // still queued, and the thumbnail task is restarted.
            updateFileList(app.getCurrentDirectory().getListViewState());
            nextFileList();
            startThumbnailTask();
        }
    }

    /**
     * Back leaves selection mode first. Otherwise it stops thumbnails and closes the settings
     * dialog; at the root it closes the remaining dialogs and lets the system finish the activity,
     * and in a subfolder it pops one level and shows the parent from cache or reloads it.
     */
    @Override
    public void onBackPressed()
    {
        if (_isSelecting) {
            // Toggle selection mode
            toggleSelectionMode();
        } else {
            // Stop the thumbnail task - but not on this thread or it can overlap
            stopThumbnailTask(false);
            // Closing the saving dialog here does not cancel the save task; its callbacks can
            // still show their result box later.
            hideSavingSettingsDialog();
            // If we're already in the root directory, go back to the picker
            final IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            // Root is the literal path "/"; deeper paths end in "/" because doNavigation appends
            // one before pushing.
            if (app.getCurrentDirectory().getPath().equals("/")) {
                hideFirmwareUpdateDialog();
                hideUploadDialog();
                hideLoadingDataDialog();
                hideSaveDialog();
                // Hands off to the default back handling, which finishes this activity.
                super.onBackPressed();
            } else {
                // A folder load may still be in progress; its dialog is closed before moving up.
                if (_loadingData != null) {
                    hideLoadingDataDialog();
                }
                // Move up a directory
                app.popCurrentDirectory();
                // If we have the file list already, update the UI
                if (app.getCurrentDevice().getHardwareManager()
                        .hasFileEntriesForPath(app.getCurrentDirectory().getPath())) {
                    // Update the UI
                    updateFileList(app.getCurrentDirectory().getListViewState());
                } else {
                    // Get the list of files
                    showLoadingDataBox();
                    // When the parent folder has no cached entries, it is fetched from the device
                    // like a first visit.
                    loadFileList();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the back key, including leaving selection mode.
            case android.R.id.home:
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
     * Disconnects from the device: pops the directory stack to the root, shows a toast with the
     * device name or a fixed fallback name, reverts WiFi or disables the device network when the
     * revert fails, and reopens StartActivity with SHOW_AP_LIST so it shows the access point list.
     */
    private void goToAirStashPicker()
    {
        // Move home
        final IAirCruzerApplication appp =
                (IAirCruzerApplication)getApplication();
        // Pops until the path is "/", so the next session starts at the root of the device.
        while (!appp.getCurrentDirectory().getPath().equals("/")) {
            appp.popCurrentDirectory();
        }
        String text = getResources()
                .getString(R.string.wifiServiceDisconnect);
        // The name lookup is wrapped in a try so any failure still ends with the fallback name
        // instead of aborting the disconnect.
        String dev = null;
        try {
            final DeviceResult device =
                    ((IAirCruzerApplication)getApplication())
                        .getCurrentDevice();
            if (device != null) {
                dev = device.getName();
            }
            // An empty name is treated like a missing one; for example a device named "Kitchen"
            // gives the disconnect text, a space and "Kitchen".
            if (dev == null || dev.length() == 0) {
                text = text + " ";
                text = text + "AirStash";
            } else {
                text = text + " ";
                text = text + dev;
            }
        } catch (Exception ex) {
            text = text + " ";
            text = text + "AirStash";
        }
        // Uses the application context because this activity finishes right after the toast is
        // shown.
        final Toast tx =
                Toast.makeText(getApplication().getApplicationContext(),
                        text, Toast.LENGTH_LONG);
        tx.show();
        // Revert the wifi
        final IAirCruzerApplication app1 =
                (IAirCruzerApplication)getApplication();
        // revertWifi returning false means the previous network could not be restored, so the
        // device network is disabled instead.
        if (!app1.getConnectivityProxy().revertWifi()) {
            app1.getConnectivityProxy().disableCurrentDeviceNetwork();
        }
        // Nuke this activity - already exists, set it back to picker
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, StartActivity.class);
        // StartActivity reads this extra to decide what to show first.
        intent.putExtra(SHOW_AP_LIST, "1");
        startActivity(intent);
        finish();
        return;
    }

    /**
     * Reads the feature flags reported by the device settings; callers need a current device with
     * settings, or the call chain fails.
     */
    private boolean supportsMoveRename()
    {
        final IAirCruzerApplication appp =
                (IAirCruzerApplication)getApplication();
        return appp.getCurrentDevice().getDeviceSettings()
                .getFeatures().hasMoveRename();
    }

    /**
     * Builds the long-press menu for the entry saved by doLongNavigation. The order value passed
     * to each add, 1 to 5, is the action code that onContextItemSelected switches on. Files get
     * select and share, both types get rename and move when the device supports them, and delete
     * appears only when the firmware version allows it for that type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Don't do anything if we're selecting items
        if (_isSelecting) {
            // In selection mode a long press gets no menu, since taps already toggle selection.
            return;
        }
        // Prepare the context menu
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Set by doLongNavigation just before showContextMenu, so it is the entry that was
        // long-pressed.
        final FileEntry item = app.getCurrentFileEntry();
        // Rename uses order 3 and move order 4 for both files and folders; only the label text
        // differs.
        if (supportsMoveRename()) {
            if (item.isDirectory()) {
                menu.add(Menu.NONE, v.getId(), 3, getResources()
                        .getString(R.string.contextMenuRenameDirectory));
                menu.add(Menu.NONE, v.getId(), 4, getResources()
                        .getString(R.string.contextMenuMoveDirectory));
            } else {
                menu.add(Menu.NONE, v.getId(), 3, getResources()
                        .getString(R.string.contextMenuRenameFile));
                menu.add(Menu.NONE, v.getId(), 4, getResources()
                        .getString(R.string.contextMenuMoveFile));
            }
        }
        // Folders get no select or share entries; selection and downloads work on files only.
        if (item.isDirectory()) {
            if (supportsDelete(item)) {
                menu.add(Menu.NONE, v.getId(), 5, getResources()
                        .getString(R.string.contextMenuDeleteDirectory));
            }
        } else {
            // Order 1 starts selection mode with this file already selected, and order 2 downloads
            // the file and opens a share chooser.
            menu.add(Menu.NONE, v.getId(), 1, getResources()
                    .getString(R.string.select));
            menu.add(Menu.NONE, v.getId(), 2, getResources()
                    .getString(R.string.contextMenuShare));
            if (supportsDelete(item)) {
                menu.add(Menu.NONE, v.getId(), 5, getResources()
                        .getString(R.string.contextMenuDeleteFile));
            }
        }
    }

    /**
     * Saves the scroll position before acting, because every action can end in a list refresh that
     * restores it, and then dispatches on the order value set in onCreateContextMenu. Unknown
     * orders return false so the system can handle them.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean menuItemOK = true;
        // Store the current ListView position before doing anything else
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // A position of zero stores null, which makes updateFileList jump to the top instead of
        // restoring a saved state.
        if (_gridView) {
            if (getGridView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory()
                    .setListViewState(getGridView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        } else {
            if (getListView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory()
                    .setListViewState(getListView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        }
        // Read again here because the context menu only carries the order, not the entry.
        final FileEntry item1 = app.getCurrentFileEntry();
        // Selection mode is entered before selecting, because toggleSelectionMode clears
        // _selectedItems; in the other order the new selection would be cleared at once.
        if (item.getOrder() == 1) {
            toggleSelectionMode();
            toggleSelect(item1);
        } else if (item.getOrder() == 2) {
            doItemCopy(item1);
        } else if (item.getOrder() == 3) {
            doItemRename(item1);
        } else if (item.getOrder() == 4) {
            doItemMove(item1);
        } else if (item.getOrder() == 5) {
            doItemDelete(item1);
        } else {
            menuItemOK = false;
        }
        return menuItemOK;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateTitle();
        // Width changes on rotation, so the column count is recomputed.
        getGridView().setNumColumns(getNumColumnsForDevice());
    }

    /**
     * Divides the screen width in pixels by 148 density-scaled pixels and adds one. For example,
     * density 2.0 gives 296 pixels per column, and a 1080-pixel-wide screen gives 1080 / 296 =
     * 3.64, truncated to 3, plus 1 = 4 columns.
     */
    @Override
    public int getNumColumnsForDevice()
    {
        final float scalefactor =
                getResources().getDisplayMetrics().density * 148.0f;
        final int number = getWindowManager().getDefaultDisplay().getWidth();
        // The +1 rounds up, so a width narrower than one column still yields one column rather
        // than zero.
        return ((int) (number / scalefactor)) + 1;
    }

    /**
     * Decides whether delete is offered from the device firmware version code. Folders need at
     * least 580 and files at least 192, so a device reporting 400 can delete files but not
     * folders. A null item uses the file threshold, which is how the selection menu, holding only
     * files, asks.
     */
    private boolean supportsDelete(FileEntry item)
    {
        boolean okay = false;
        // Fetch the version
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        final int version =
                app.getCurrentDevice().getDeviceSettings().getVersionCode();
        // Directory deletion needs a newer firmware build than file deletion
        if (item != null && item.isDirectory()) {
            // Compare against the marker
            if (version >= 580) {
                okay = true;
            }
        } else {
            // Compare against the marker
            if (version >= 192) {
                okay = true;
            }
        }
        return okay;
    }

    /**
     * Redraws the current folder from the hardware manager's cached entries. An empty folder shows
     * only the empty label; otherwise the entries and sort settings go to the adapter, the scroll
     * position is restored from state or reset to the top, and thumbnails restart. Space labels
     * and the options menu are refreshed in both cases.
     */
    private void updateFileList(Parcelable state)
    {
        // Get the current device
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Update the title
        updateTitle();
        // Check if the directory is built yet
        final List<FileEntry> list =
                app.getCurrentDevice().getHardwareManager()
                    .getFileEntries(app.getCurrentDirectory().getPath());
        // An empty folder never starts the thumbnail task here; callers that need it start it
        // themselves.
        if (list.size() == 0) {
            // Directory is empty
            getEmptyView().setVisibility(View.VISIBLE);
            getGridView().setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);
        } else {
            getEmptyView().setVisibility(View.GONE);
            if (_gridView) {
                getGridView().setVisibility(View.VISIBLE);
            } else {
                getListView().setVisibility(View.VISIBLE);
            }
            // The adapter receives the cached list object itself; removals from that list
            // elsewhere show up after the next notifyDataSetChanged.
            _adapter.setEntries(list);
            // Sorting flags come from the client settings each time, so changes made on the
            // settings screen apply on the next redraw.
            _adapter.setSortingValues(
                    app.getClientSettings().getSorted(),
                    app.getClientSettings().getSortAscending(),
                    app.getClientSettings().getFoldersFirst());
            _adapter.notifyDataSetChanged();
            // A state saved from one view type is restored only into the view type that is visible
            // now.
            if (_gridView) {
                if (state != null) {
                    getGridView().onRestoreInstanceState(state);
                } else {
                    getGridView().setSelection(0);
                }
            } else {
                if (state != null) {
                    getListView().onRestoreInstanceState(state);
                } else {
                    getListView().setSelection(0);
                }
            }
            // Start the thumbnail task
            startThumbnailTask();
        }
        // The options menu depends on whether entries exist, so it is rebuilt after every redraw.
        updateSpace();
        supportInvalidateOptionsMenu();
    }

    /**
     * Sets the action bar title to the last segment of the current path, or to the device name at
     * the root. It shows an empty title when there is no device or hardware manager.
     */
    private void updateTitle()
    {
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        if (app.getCurrentDevice() == null) {
            getSherlock().getActionBar().setTitle("");
            return;
        }
        final IHardwareManager mgr =
                app.getCurrentDevice().getHardwareManager();
        if (mgr == null) {
            getSherlock().getActionBar().setTitle("");
            return;
        }
        String title = app.getCurrentDirectory().getPath();
        // For "/Photos/2019/" the split gives ["", "Photos", "2019"], so the title is "2019". For
        // "/" the split gives an empty array, so the title stays "/" and is then replaced with the
        // device name.
        final String[] parts = title.split("/");
        if (parts.length > 1) {
            title = parts[parts.length - 1];
        }
        if (title.equals("/")) {
            // Use the device name as the title
            title = mgr.getDeviceName();
        }
        getSherlock().getActionBar().setTitle(title);
    }

    /**
     * Saves the scroll position, drops queued loads and the running list task, and stops
     * thumbnails before pausing connectivity and the media scanner.
     */
    @Override
    protected void onPause()
    {
        // The scroll position is stored in the current directory item, which lives in the
        // application and so survives this activity being paused.
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Store the current ListView position before doing anything else
        if (_gridView) {
            if (getGridView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(
                        getGridView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        } else {
            if (getListView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(
                        getListView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        }
        // Clear out all remaining updates
        _pathQueue.clear();
        // cancel(true) may interrupt the task's thread; nulling the field makes the next
        // nextFileList start fresh.
        if (_fileTask != null) {
            _fileTask.cancel(true);
            _fileTask = null;
        }
        // Stop the thumbnail task - but send a cancel
        stopThumbnailTask(false);
        // May be null when onCreate returned early.
        if (_connectivity != null) {
            _connectivity.onPause();
        }
        // Batch downloads that finish after this point are not scanned, since downloadSuccess
        // checks isConnected.
        _mediaScanner.disconnect();
        super.onPause();
    }

    /**
     * Restarts thumbnail loading for the current hardware manager. Stopping first ensures only one
     * loader is referenced; the old one gets a cancel request and may finish on its own.
     */
    private void startThumbnailTask()
    {
        stopThumbnailTask(false);
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // The task reports through thumbnailLoaded, thumbnailTaskCompleted and
        // thumbnailTaskCancelComplete on this activity.
        _thumbnailTask = new DeviceThumbnailTask(this, false);
        _thumbnailTask.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * Sends a non-interrupting cancel to the running thumbnail task and drops the reference, so
     * callers can start other remote work right away.
     */
    private void stopThumbnailTask(boolean waitForComplete)
    {
        if (_thumbnailTask != null) {
            // Raised before cancelling so that a cancel acknowledgement arriving at any point
            // after this clears it.
            _waitingForThumbnailToCancel = true;
            // Send a cancel; the task acknowledges it with a cancel ack
            _thumbnailTask.cancel(false);
            // Waiting for completion is disabled
            if (false) {
                while (_waitingForThumbnailToCancel && _thumbnailTask != null) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Nulling right after the cancel lets startThumbnailTask create a new task while the
            // old one is still winding down.
            _thumbnailTask = null;
        }
    }

    @Override
    public void thumbnailTaskCancelComplete()
    {
        _waitingForThumbnailToCancel = false;
    }

    /**
     * Clears the reference when the task finishes on its own.
     */
    @Override
    public void thumbnailTaskCompleted()
    {
        _thumbnailTask = null;
    }

    /**
     * Rebuilt on every supportInvalidateOptionsMenu call. In selection mode the action bar becomes
     * a done icon plus a drop-down with a selected count and select/deselect options, with delete
     * and download actions whose icons follow the space flags. Otherwise it shows a download
     * action that enters selection mode, followed by the settings menu items.
     */
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Fetch the current data
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Starts as an empty list so that a failed lookup still lets the menu be built, with the
        // download action disabled.
        List<FileEntry> entries = new ArrayList<FileEntry>();
        try {
            entries = app.getCurrentDevice().getHardwareManager()
                    .getFileEntries(app.getCurrentDirectory().getPath());
        } catch (Exception ex) {
            Log.e("Air Cruzer", "MainActivity::onCreateOptionsMenu() - Fetching current directory/device failed: " + ex);
        }
        if (_isSelecting) {
            getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
            getSherlock().getActionBar().setIcon(R.drawable.done);
            getSherlock().getActionBar().setTitle("");
            getSherlock().getActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            // Label text such as "3 " followed by the localized "selected" word, shown above the
            // drop-down entries.
            final String val1 =
                    _selectedItems.size() + " " +
                        getResources().getString(R.string.menuSelected);
            ActionBarArrayAdapter adapter = null;
            // The drop-down has one or two entries: only deselect when every file is picked, only
            // select when none is, and both otherwise. onActionBarNavMenuItemClicked relies on
            // these shapes when reading the clicked index.
            if (isAllSelected()) {
                final String[] ent = {
                        getResources().getString(R.string.deselectAll),
                };
                adapter = new ActionBarArrayAdapter(this, ent, val1);
            } else if (_selectedItems.size() == 0) {
                final String[] ent = {
                        getResources().getString(R.string.selectAll),
                };
                adapter = new ActionBarArrayAdapter(this, ent, val1);
            } else {
                final String[] ent = {
                        getResources().getString(R.string.selectAll),
                        getResources().getString(R.string.deselectAll),
                };
                adapter = new ActionBarArrayAdapter(this, ent, val1);
            }
            // The passed listener is null; clicks on the drop-down reach
            // onActionBarNavMenuItemClicked through the adapter instead.
            adapter.setDropDownViewResource(
                    R.layout.sherlock_spinner_dropdown_item);
            getSherlock().getActionBar().setListNavigationCallbacks(adapter,
                    null);
            // Uses the file threshold because selections hold only files.
            if (supportsDelete(null)) {
                final MenuItem deleteItem = menu.add(1,
                        2,
                        2,
                        getResources()
                            .getString(R.string.delete));
                deleteItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                doDeleteSelectedItems();
                                return true;
                            }
                        });
                // Disabled with a dark icon until at least one file is selected.
                if (_selectedItems.size() == 0) {
                    deleteItem.setIcon(R.drawable.delete_dark);
                    deleteItem.setEnabled(false);
                } else {
                    deleteItem.setIcon(R.drawable.delete);
                    deleteItem.setEnabled(true);
                }
                // Always-show is requested only on Honeycomb and later; older versions keep the
                // library's default placement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    deleteItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            final MenuItem downloadItem =
                    menu.add(1,
                            3,
                            3,
                            getResources()
                                .getString(R.string.menuDownload));
            downloadItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            doDownloadSelectedItems();
                            return true;
                        }
                    });
            // Makes sure the space flags below reflect the current selection before they choose
            // the icon.
            if (!_spaceChecked) {
                updateSpace();
            }
            // With nothing selected the action is always disabled and only the dark icon color
            // varies. With a selection, green and yellow allow downloading, while red (checked,
            // neither OK nor warn) disables it. For example, 2 MB free and 3 MB selected gives a
            // negative margin, so the icon is red and disabled.
            if (_selectedItems.size() == 0) {
                if (_spaceOK && !_spaceWarn) {
                    downloadItem.setIcon(R.drawable.download_dark_green);
                } else if (_spaceWarn) {
                    downloadItem.setIcon(R.drawable.download_dark_yellow);
                } else if (_spaceChecked) {
                    downloadItem.setIcon(R.drawable.download_dark_red);
                } else {
                    downloadItem.setIcon(R.drawable.download_dark_green);
                }
                downloadItem.setEnabled(false);
            } else {
                if (_spaceOK && !_spaceWarn) {
                    downloadItem.setIcon(R.drawable.download_green);
                    downloadItem.setEnabled(true);
                } else if (_spaceWarn) {
                    downloadItem.setIcon(R.drawable.download_yellow);
                    downloadItem.setEnabled(true);
                } else if (_spaceChecked) {
                    downloadItem.setIcon(R.drawable.download_red);
                    downloadItem.setEnabled(false);
                } else {
                    downloadItem.setIcon(R.drawable.download_green);
                    downloadItem.setEnabled(true);
                }
            }
            // Same Honeycomb guard as the delete action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            // Outside selection mode the up arrow, app icon, title and standard navigation come
            // back, undoing the selection-mode bar.
            getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
            getSherlock().getActionBar().setIcon(R.drawable.icon);
            updateTitle();
            getSherlock().getActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Removes the selection drop-down adapter so standard mode shows no list.
            getSherlock().getActionBar().setListNavigationCallbacks(null, null);
            // Here the download action only enters selection mode; the files are downloaded from
            // the selection-mode menu.
            final MenuItem downloadItem =
                    menu.add(1,
                            1,
                            1,
                            getResources()
                                .getString(R.string.menuDownload));
            // Disabled when the folder has no entries, since there would be nothing to select.
            if (_isSelecting || entries.size() == 0) {
                downloadItem.setIcon(R.drawable.download_dark);
                downloadItem.setEnabled(false);
            } else {
                downloadItem.setIcon(R.drawable.download);
                downloadItem.setEnabled(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            downloadItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            toggleSelectionMode();
                            return true;
                        }
                    });
            // Only populate the settings menu when we're not selecting
            if (!_isSelecting) {
                // Chooses between the two menu builders by platform version and, from API 14, by
                // whether the device has a hardware menu key; both builders currently add the same
                // items.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (Build.VERSION.SDK_INT >= 14) {
                        // Split decision - do we have a physical menu button or not?
                        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                            createV7SettingsMenu(menu);
                        } else {
                            createV11SettingsMenu(menu);
                        }
                    } else {
                        createV11SettingsMenu(menu);
                    }
                } else {
                    createV7SettingsMenu(menu);
                }
            }
        }
        return true;
    }

    /**
     * Delegates to createV7SettingsMenu, so both branches in onCreateOptionsMenu build an
     * identical menu.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createV11SettingsMenu(Menu parentMenu)
    {
        createV7SettingsMenu(parentMenu);
    }

    /**
     * Adds the overflow items: select and grid/list toggle only when the folder has entries, and
     * create folder, settings and disconnect always. Items use group 1 with order values 2 to 6,
     * so they keep a fixed order after the download action added with order 1.
     */
    private void createV7SettingsMenu(Menu menu)
    {
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Stays null when no device or hardware manager exists, which hides the select and
        // view-type items.
        List<FileEntry> list = null;
        if (app.getCurrentDevice() != null && app.getCurrentDevice().getHardwareManager() != null) {
            list =
                    app.getCurrentDevice()
                        .getHardwareManager()
                            .getFileEntries(
                                        app.getCurrentDirectory().getPath()
                                            );
        }
        if (list != null && list.size() > 0) {
            final MenuItem selectItem =
                    menu.add(1,
                            2,
                            2,
                            getResources()
                                .getString(R.string.menuSelectItems));
            selectItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            toggleSelectionMode();
                            return true;
                        }
                    });
            selectItem.setIcon(R.drawable.select);
            selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Thumbnails stop before the folder dialog opens; they restart after the folder list
        // reloads.
        final MenuItem createItem =
                menu.add(1,
                        3,
                        3,
                        getResources()
                            .getString(R.string.menuCreate));
        createItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        stopThumbnailTask(false);
                        doDirCreate();
                        return true;
                    }
                });
        createItem.setIcon(R.drawable.create_folder);
        createItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The label names the view the click switches to: the list label while the grid is
        // showing, and the grid label otherwise.
        if (list != null && list.size() > 0) {
            final MenuItem gridItem =
                    menu.add(1,
                            4,
                            4,
                            getResources()
                                .getString((_gridView) ? R.string.menuList : R.string.menuGrid));
            gridItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            stopThumbnailTask(false);
                            switchViewType();
                            return true;
                        }
                    });
            // The label is worked out in the same way, but this test also disables the toggle in
            // selection mode.
            if (_isSelecting || list.size() == 0) {
                gridItem.setIcon((_gridView) ? R.drawable.list_dark : R.drawable.grid_dark);
                gridItem.setEnabled(false);
            } else {
                gridItem.setIcon((_gridView) ? R.drawable.list : R.drawable.grid);
                gridItem.setEnabled(true);
            }
            gridItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Opens SettingsActivity; a RESULT_OK from it triggers a device refresh in
        // onActivityResult.
        final MenuItem settingsItem =
                menu.add(1,
                        5,
                        5,
                        getResources()
                            .getString(R.string.menuSettings));
        settingsItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switchToSettings();
                        return true;
                    }
                });
        settingsItem.setIcon(R.drawable.settings);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Disconnect runs goToAirStashPicker, which ends this activity.
        final MenuItem disconnectItem =
                menu.add(1,
                        6,
                        6,
                        getResources()
                            .getString(R.string.menuDisconnect));
        disconnectItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        goToAirStashPicker();
                        return true;
                    }
                });
        disconnectItem.setIcon(R.drawable.device_grey);
        disconnectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Flips between grid and list, saves the choice to the client settings, builds a fresh adapter
     * of the matching type on the newly shown view, and redraws from cache at the top, because a
     * saved scroll state of the other view type cannot be reused.
     */
    private void switchViewType()
    {
        _gridView = !_gridView;
        final IAirCruzerApplication appp =
                (IAirCruzerApplication)getApplication();
        appp.getClientSettings().setViewType(_gridView);
        // Update the file list
        updateSpace();
        // The menu label and icon for the toggle depend on _gridView, so the menu is rebuilt right
        // after the flip.
        supportInvalidateOptionsMenu();
        if (_gridView) {
            _adapter = new FileGridAdapter(this);
            getGridView().setAdapter(_adapter);
            // Registered on each switch so the newly visible view also opens the long-press menu.
            registerForContextMenu(getGridView());
            getGridView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        } else {
            _adapter = new FileListAdapter(this);
            getListView().setAdapter(_adapter);
            registerForContextMenu(getListView());
            getGridView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
        updateFileList(null);
    }

    private void switchToSettings()
    {
        Log.d("Air Cruzer", "MainActivity::switchToSettings() - Switching to settings view.");
        final Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        // Request code 0; any RESULT_OK other than code 7 leads onActivityResult to
        // doDeviceRefresh.
        startActivityForResult(intent, 0);
    }

    /**
     * Shows the saving dialog and writes changed device settings through SaveSettingsTask; the
     * result arrives in settingsSavedSuccessful or settingsSavedFailed.
     */
    private void saveSettings()
    {
        showSavingSettingsDialog();
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        final SaveSettingsTask saveTask = new SaveSettingsTask(this);
        saveTask.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * May be called from the task's worker thread, so all work is posted to the UI thread.
     */
    @Override
    public void settingsSavedSuccessful(final boolean updateWiFi)
    {
        // When the WiFi settings changed, connectivity is paused before the message appears, so
        // the helper does not react while the link changes.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Pause the connectivity helper when the WiFi settings change
                if (_connectivity != null) {
                    if (updateWiFi) {
                        _connectivity.onPause();
                    }
                }
                doSettingsSavedSuccess(updateWiFi);
            }
        });
    }

    /**
     * Shows a completion message whose text depends on whether WiFi changed. On OK after a WiFi
     * change, it clears the stored WiFi password for this device (keyed by its MAC address) and
     * disables the device network, then refreshes the device in every case.
     */
    private void doSettingsSavedSuccess(final boolean updateWiFi)
    {
        hideSavingSettingsDialog();
        showMessageBox(
                android.R.drawable.ic_dialog_info,
                R.string.settingsSave,
                (updateWiFi)
                    ? R.string.settingsSaveWiFiUpdate
                    : R.string.settingsSaveComplete,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        if (updateWiFi) {
                            final IAirCruzerApplication appp =
                                    (IAirCruzerApplication)getApplication();
                            // Clear the stored WiFi password for this device
                            final IClientSettingsManager settings =
                                    appp.getClientSettings();
                            if (settings != null) {
                                final ISettingsManager sMgr =
                                        appp.getCurrentDevice().getDeviceSettings();
                                // No password is cleared when the device reports no MAC address,
                                // since there is no key to clear it under.
                                final String key = sMgr.getMACAddress();
                                if (key != null) {
                                    settings.setWifiPassword(key, null);
                                }
                            }
                            // Just nuke wifi right now
                            appp.getConnectivityProxy().disableCurrentDeviceNetwork();
                        }
                        // Runs after a WiFi change too, even though the device network was just
                        // disabled.
                        doDeviceRefresh();
                    }
                });
    }

    @Override
    public void settingsSavedFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                doSettingsSavedFailed();
            }
        });
    }

    /**
     * Offers retry or cancel after a failed save. Retry runs saveSettings again with the same
     * pending changes, and cancel reverts them on the device settings object so hasChanged no
     * longer reports them.
     */
    private void doSettingsSavedFailed()
    {
        hideSavingSettingsDialog();
        // Not cancelable, so the user has to pick one of the two buttons.
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.settingsSave));
        ad.setMessage(getResources().getString(R.string.settingsSaveError));
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.retry),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        saveSettings();
                    }
                });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        final IAirCruzerApplication appp =
                                (IAirCruzerApplication)getApplication();
                        appp.getCurrentDevice().getDeviceSettings().revert();
                    }
                });
        // Showing can fail with BadTokenException when the activity window is already gone; that
        // is only logged.
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Returns false, after sending the user to StartActivity, only when the device settings are
     * missing. Every version code, including those below 669, returns true.
     */
    @SuppressWarnings("deprecation")
    private boolean doClientAppCheck()
    {
        boolean okay = true;
        Log.d("Air Cruzer", "MainActivity::doClientAppCheck() - Checking client app version.");
        // Get the hardware manager
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        final IHardwareManager mgr =
                app.getCurrentDevice().getHardwareManager();
        if (mgr.getDeviceSettings() == null) {
            // Nuke this activity - already exists, going back to start
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, StartActivity.class);
            startActivity(intent);
            finish();
            return false;
        } else {
            // Older builds are accepted as well
            final int version =
                    mgr.getDeviceSettings().getVersionCode();
            if (version >= 669) {
                return okay;
            }
        }
        return okay;
    }

    /**
     * Marks the firmware check as done in the application, then for device model 3 offers an
     * update when the build is below 1105. The threshold is the same whether or not the hardware
     * reports exFAT support, and other models are only logged. It returns false only when device
     * settings are missing, after redirecting to StartActivity.
     */
    @SuppressWarnings("deprecation")
    private boolean doFirmwareCheck()
    {
        Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Starting firmware check.");
        // Get the hardware manager
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        final IHardwareManager mgr =
                app.getCurrentDevice().getHardwareManager();
        if (mgr.getDeviceSettings() == null) {
            // Nuke this activity - already exists, going back to start
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, StartActivity.class);
            startActivity(intent);
            finish();
            return false;
        } else {
            // So now we have the hardware - get the build and model
            // Tell the app that the check was done
            final IAirCruzerApplication appp =
                    (IAirCruzerApplication)getApplication();
            // Set before the version comparison, so the check is not repeated even when the user
            // declines the update.
            appp.setFirmwareCheck(true);
            final int build =
                    mgr.getDeviceSettings().getVersionCode();
            final int model = mgr.getDeviceModel();
            // Only model 3 is compared against a build number; any other model passes with a log
            // line.
            if (model == 3) {
                // Check if the hardware supports exFAT
                if (mgr.getDeviceSettings().getFeatures().hasExFat()) {
                    Log.d("Air Cruzer",
                            "MainActivity::doFirmwareCheck() - Hardware is A02SX");
                    // Returning true here lets onCreate continue building the screen while the
                    // update question is shown on top.
                    if (build < 1105) {
                        Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Build is not current (" +
                                build + " vs. 1105)");
                        // Ask the user to update
                        showAutoUpdateBox();
                        return true;
                    }
                } else {
                    Log.d("Air Cruzer",
                            "MainActivity::doFirmwareCheck() - Hardware is A02S");
                    if (build < 1105) {
                        Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Build is not current (" +
                                build + " vs. 1105)");
                        // Ask the user to update
                        showAutoUpdateBox();
                        return true;
                    }
                }
                // The build is now up to date
                Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Current A02S build: 1105");
                Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Current A02SX build: 1105");
            } else {
                Log.d("Air Cruzer", "MainActivity::doFirmwareCheck() - Unknown hardware with build: " + build);
            }
        }
        return true;
    }

    /**
     * Asks whether to install the bundled firmware. OK starts doFirmwareUpdate with no file, so
     * the raw resource that matches the hardware is used; cancel just closes the box.
     */
    private void showAutoUpdateBox()
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.firmwareUpdateTitle));
        ad.setMessage(getResources().getString(R.string.firmwareAutoUpdate));
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        doFirmwareUpdate(null);
                    }
                });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showAutoUpdateBox() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Confirms a card is present, then on the UI thread marks the application as updating, shows
     * the non-cancelable update box and runs FirmwareUpdateTask. A non-null file is flashed from
     * that path; otherwise a bundled raw resource is streamed, picked by the exFAT feature flag. A
     * failed card check leaves everything unchanged.
     */
    private void doFirmwareUpdate(final String file)
    {
        // Validate that there's a card in the AirStash before uploading
        final CardValidator validator = new CardValidator(
                (IWearableApplication)getApplication(), this,
                new ICardValidationHandler() {
                    @Override
                    public void cardValidated(boolean okay)
                    {
                        if (okay) {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final IAirCruzerApplication app =
                                        (IAirCruzerApplication)getApplication();
                                    // Set before the task starts; resumeCore,
                                    // doFirmwareUpdateFailed and the success path clear it.
                                    app.setUpdatingFirmware(true);
                                    showFirmwareUpdateBox();
                                    // Start up the firmware update task
                                    final FirmwareUpdateTask task =
                                            new FirmwareUpdateTask(
                                                    MainActivity.this);
                                    // Name of the firmware file on the device
                                    task.setTargetName("AIRST.DF2");
                                    // A file comes from a picked .df2 upload; null means the
                                    // bundled image.
                                    if (file != null) {
                                        // Use this file instead
                                        task.setFirmwareFile(file);
                                    } else {
                                        final IHardwareManager mgr =
                                            ((IAirCruzerApplication)getApplication())
                                                .getCurrentDevice()
                                                    .getHardwareManager();
                                        // Without a hardware manager or settings the feature flag
                                        // cannot be read, so the task is not started.
                                        if (mgr == null ||
                                                mgr.getDeviceSettings() == null) {
                                            return;
                                        }
                                        if (mgr.getDeviceSettings()
                                                .getFeatures().hasExFat())
                                        {
                                            // Passing in a stream
                                            task.setFirmwareStream(
                                                    getResources().openRawResource(
                                                            R.raw.wfd1105e));
                                        } else {
                                            // Passing in a stream
                                            task.setFirmwareStream(
                                                    getResources().openRawResource(
                                                            R.raw.wfd1105));
                                        }
                                    }
                                    // Success and failure come back through firmwareUpdateSuccess
                                    // and firmwareUpdateFailed.
                                    task.execute(app.getCurrentDevice().getHardwareManager());
                                }
                            });
                        }
                    }
                });
        validator.validateCard();
    }

    @Override
    public void firmwareUpdateSuccess()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                doFirmwareUpdateSuccess();
            }
        });
    }

    /**
     * Shows two completion messages in sequence; only after the second is dismissed does it pop
     * back to the root, clear the updating flag and refresh the device settings and listing.
     */
    private void doFirmwareUpdateSuccess()
    {
        hideFirmwareUpdateDialog();
        showMessageBox(android.R.drawable.ic_dialog_info,
                R.string.firmwareUpdateTitle,
                R.string.firmwareUpdateCompletePart1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        dialog.dismiss();
                        showMessageBox(android.R.drawable.ic_dialog_info,
                                R.string.firmwareUpdateTitle,
                                R.string.firmwareUpdateCompletePart2,
                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                final IAirCruzerApplication appp =
                                                        (IAirCruzerApplication)getApplication();
                                                // Move home
                                                while (!appp
                                                        .getCurrentDirectory()
                                                        .getPath()
                                                        .equals("/")) {
                                                    // Popped to the root so doDeviceRefresh takes its
                                                    // full settings-reload branch rather than only
                                                    // reloading one folder.
                                                    appp.popCurrentDirectory();
                                                }
                                                appp.setUpdatingFirmware(false);
                                                doDeviceRefresh();
                                            }
                                });
                        }
        });
    }

    @Override
    public void firmwareUpdateFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                doFirmwareUpdateFailed();
            }
        });
    }

    /**
     * Closes the progress box, reports the error and clears the updating flag; the listing is not
     * refreshed.
     */
    private void doFirmwareUpdateFailed()
    {
        hideFirmwareUpdateDialog();
        showMessageBox(android.R.drawable.ic_dialog_alert,
                R.string.firmwareUpdateTitle,
                R.string.firmwareUpdateError, null);
        final IAirCruzerApplication appp =
                (IAirCruzerApplication)getApplication();
        appp.setUpdatingFirmware(false);
    }

    /**
     * At the root it discards every cached listing and reloads the device settings with a fresh
     * SettingsTask, then loads the root folder on success or returns to StartActivity on failure.
     * In a subfolder it only reloads that folder. Thumbnails stop first in both branches.
     */
    private void doDeviceRefresh()
    {
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Only the root branch reloads settings, which is why callers that need new settings pop
        // to the root first.
        if (app.getCurrentDirectory().getPath().equals("/")) {
            // Currently at home - do a settings refresh
            if (app.getCurrentDevice() == null) {
                // Nuke this activity and go back to the start activity
                final Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, StartActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // Stop the thumbnail task - but not on this thread or it can overlap
            stopThumbnailTask(false);
            // Just wipe all data for this device
            app.getCurrentDevice().getHardwareManager().clearAllEntries();
            // Start up a new device refresh
            showLoadingDataBox();
            // Built with the device's address and port plus a handler defined right here, so the
            // result comes back here and not to this activity's settings-save callbacks.
            final SettingsTask settingsTask = new SettingsTask(
                    app.getCurrentDevice().getAddress(),
                    app.getCurrentDevice().getPort(),
                    true, new ISettingsTaskHandler() {
                        @Override
                        public void settingsSuccessful(ISettingsManager settings)
                        {
                            // Update settings
                            updateTitle();
                            // Loads the current folder, which is the root in this branch; the
                            // loading box opened above stays until the list callback hides it.
                            loadFileList();
                            // Tell the system its okay to use this device
                            final IAirCruzerApplication app =
                                    (IAirCruzerApplication)getApplication();
                            // Marks the device as usable again.
                            app.currentDeviceUpdated();
                        }
                        @Override
                        public void settingsFailed()
                        {
                            // Failure closes the loading box and restarts discovery from
                            // StartActivity.
                            hideLoadingDataDialog();
                            // Nuke this activity and return to start to start new scan
                            final Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(MainActivity.this,
                                    StartActivity.class);
                            startActivity(intent);
                            finish();
                        }
            });
            settingsTask.execute(
                    app.getCurrentDevice().getHardwareManager());
        } else {
            // Stop the thumbnail task - but not on this thread or it can overlap
            stopThumbnailTask(false);
            // Just update the file list
            showLoadingDataBox();
            // The loading box shows until fileListSuccessful or fileListFailed closes it.
            loadFileList();
        }
    }

    /**
     * Shows a non-cancelable alert with one OK button. A null listener gives a button that only
     * dismisses; otherwise the caller's listener runs and must dismiss the dialog itself.
     */
    private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(icon);
        ad.setTitle(getResources().getString(title));
        ad.setMessage(getResources().getString(message));
        if (listener == null) {
            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.okay), listener);
        }
        // Showing can fail with BadTokenException when the activity window is gone, for example
        // after finish; the failure is logged and the box skipped.
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Each hide method follows the same pattern: when its dialog exists, clear keep-screen-on if
     * its show method set it, dismiss, log an IllegalArgumentException from a dialog no longer
     * attached to a window, and null the field so the next show creates a new dialog.
     */
    private void hideFirmwareUpdateDialog()
    {
        if (_firmwareUpdateBox != null) {
            try {
                // Pairs with the addFlags in showFirmwareUpdateBox so the screen can sleep again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _firmwareUpdateBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideFirmwareUpdateDialog() - Exception closing firmware update progress box: " + ex.toString());
            }
            _firmwareUpdateBox = null;
        }
    }

    private void hideUploadDialog()
    {
        if (_uploadingBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _uploadingBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideUploadBox() - Exception closing upload progress box: " + ex.toString());
            }
            _uploadingBox = null;
        }
    }

    private void hideDeleteDialog()
    {
        if (_deleteBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _deleteBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideDeleteBox() - Exception closing delete progress box: " + ex.toString());
            }
            _deleteBox = null;
        }
    }

    /**
     * The loading and saving boxes never set keep-screen-on, so their hide methods leave the
     * window flags alone.
     */
    private void hideLoadingDataDialog()
    {
        if (_loadingData != null) {
            try {
                _loadingData.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideLoadingDataDialog() - Exception closing loading update progress box: " + ex.toString());
            }
            _loadingData = null;
        }
    }

    private void hideSavingSettingsDialog()
    {
        if (_savingSettingsBox != null) {
            try {
                _savingSettingsBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideSavingSettingsDialog() - Exception closing loading update progress box: " + ex.toString());
            }
            _savingSettingsBox = null;
        }
    }

    /**
     * Restarts thumbnails before dismissing, because downloads run with the thumbnail task
     * stopped; the restart happens inside the try, before the flag is cleared.
     */
    private void hideSaveDialog()
    {
        if (_downloadingBox != null) {
            try {
                startThumbnailTask();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _downloadingBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Air Cruzer", "MainActivity::hideSaveBox() - Exception closing save progress box: " + ex.toString());
            }
            _downloadingBox = null;
        }
    }

    /**
     * Keeps the screen on for the length of the update and shows an indeterminate progress box;
     * hideFirmwareUpdateDialog undoes both.
     */
    private void showFirmwareUpdateBox()
    {
        if (_firmwareUpdateBox == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Use the show() method to show the progress dialog
            _firmwareUpdateBox = ProgressDialog.show(this,
                    getResources().getString(R.string.pleaseWait), getResources().getString(R.string.firmwareUpdating), true);
        }
    }

    /**
     * Creates the upload progress dialog for the given file count and total size unless one is
     * already showing. The dialog is not cancelable; its cancel listener would cancel the upload
     * task without interrupting it.
     */
    @SuppressLint("NewApi")
    private void showUploadBox(int numFiles, long fileSize,
            ArrayList<FileEntry> items)
    {
        if (_uploadingBox == null) {
            _uploadingBox =
                    new FileTransferDialog(this, true, numFiles, fileSize);
            // Set before show so the back key cannot dismiss the dialog during an upload.
            _uploadingBox.setCancelable(false);
            _uploadingBox.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (_uploadTask != null) {
                                _uploadTask.cancel(false);
                            }
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            _uploadingBox = null;
                        }
                    });
            _uploadingBox.setCanceledOnTouchOutside(false);
            try {
                _uploadingBox.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "MainActivity::showUploadBox() - Bad window handle showing dialog -->" + ex);
            } catch (NullPointerException ex) {
                Log.e("Air Cruzer", "MainActivity::showUploadBox() - Error setting dialog format -->" + ex);
            }
            // Added after show, even when show failed, so hideUploadDialog clears it in every
            // case.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Creates the horizontal progress dialog for a batch delete, sized to the number of selected
     * files. Cancel clears the selection, which stops deleteSelectedEntries from taking further
     * entries, leaves selection mode, empties the cached listing and refreshes the device.
     */
    @SuppressLint("NewApi")
    private void showDeleteBox()
    {
        if (_deleteBox == null) {
            _deleteBox = new ProgressDialog(this);
            _deleteBox.setTitle(R.string.pleaseWait);
            _deleteBox.setMessage(getResources().getString(R.string.deleting));
            _deleteBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is read from the selection when the dialog is created; deleteUpdate then
            // moves the bar to _selectedFilesDeleted.
            _deleteBox.setMax(_selectedItems.size());
            _deleteBox.setProgress(0);
            _deleteBox.setCancelable(false);
            _deleteBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                            // With the selection empty and _deleteBox null, the next
                            // deleteSelectedEntries call returns without finishing a second time.
                            _selectedItems.clear();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            _deleteBox = null;
                            toggleSelectionMode();
                            final IAirCruzerApplication app =
                                    (IAirCruzerApplication) getApplication();
                            // Just wipe all data for this directory
                            app.getCurrentDevice().getHardwareManager()
                                    .getFileEntries(
                                            app.getCurrentDirectory().getPath())
                                    .clear();
                            // Now we have to refresh this directory
                            doDeviceRefresh();
                            updateTitle();
                        }
                    });
            // Same cleanup as the cancel button, for any other path that cancels the dialog.
            _deleteBox.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                                DialogInterface dialog) {
                            _selectedItems.clear();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            _deleteBox = null;
                            toggleSelectionMode();
                            final IAirCruzerApplication app =
                                    (IAirCruzerApplication) getApplication();
                            // Just wipe all data for this directory
                            app.getCurrentDevice().getHardwareManager()
                                    .getFileEntries(
                                            app.getCurrentDirectory().getPath())
                                    .clear();
                            // Now we have to refresh this directory
                            doDeviceRefresh();
                            updateTitle();
                        }
                    });
            _deleteBox.setCanceledOnTouchOutside(false);
            try {
                _deleteBox.show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The number format can only be set on Honeycomb and later; it shows progress
                    // as a count pair such as "3/10" instead of a percentage.
                    _deleteBox.setProgressNumberFormat("%,1d/%,2d");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "MainActivity::showDeleteBox() - Bad window handle showing dialog -->" + ex);
            } catch (NullPointerException ex) {
                Log.e("Air Cruzer", "MainActivity::showDeleteBox() - Error setting dialog format -->" + ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows an indeterminate loading box unless one is already up; showing it while the window is
     * gone is logged and the field stays null.
     */
    private void showLoadingDataBox()
    {
        if (_loadingData == null) {
            try {
                _loadingData =
                        ProgressDialog.show(this,
                        getResources().getString(R.string.pleaseWait),
                        getResources().getString(R.string.loadingFolderData),
                        true);
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("Air Cruzer", "MainActivity::showLoadingDataBox() - Bad window handle showing dialog -->" + ex);
                    }
        }
    }

    /**
     * Same pattern for the settings-save wait box, with cancel and outside touches disabled.
     */
    private void showSavingSettingsDialog()
    {
        if (_savingSettingsBox == null) {
            try {
                _savingSettingsBox =
                        ProgressDialog.show(this,
                        getResources().getString(R.string.pleaseWait),
                        getResources().getString(R.string.settingsSaving),
                        true);
                _savingSettingsBox.setCancelable(false);
                _savingSettingsBox.setCanceledOnTouchOutside(false);
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "MainActivity::showSavingSettingsDialog() - Bad window handle showing dialog -->" + ex);
            }
        }
    }

    /**
     * Saves the entry in the application and opens MovePickerActivity with request code 7. The
     * picker receives the starting folder, the entry's path, its display name with extension and
     * whether it is a folder; onActivityResult passes the chosen path to completeMove, which reads
     * the entry back from the application.
     */
    public void doItemMove(final FileEntry item)
    {
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        app.setCurrentFileEntry(item);
        final Intent intent = new Intent(getBaseContext(), MovePickerActivity.class);
        intent.putExtra("START_PATH", app.getCurrentDirectory().getPath());
        intent.putExtra("ITEM_PATH", item.getFullUrl(false, false));
        intent.putExtra("ITEM_NAME", item.getDisplayName() + item.getExtension());
        intent.putExtra("ITEM_TYPE", item.isDirectory());
        // Request code 7 is the only one onActivityResult treats as a move.
        startActivityForResult(intent, 7);
    }

    /**
     * Stops thumbnails and opens the rename dialog; each way out of the rename flow restarts
     * thumbnails, either directly or through the list reload.
     */
    public void doItemRename(final FileEntry item)
    {
        // Stop the thumbnail task - but not on this thread or it can overlap
        stopThumbnailTask(false);
        getNewFileName(item);
    }

    /**
     * Asks for confirmation with text for a folder or a file; only the positive button calls
     * deleteEntry.
     */
    public void doItemDelete(final FileEntry item)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.delete));
        ad.setMessage((item.isDirectory())
                ? getResources().getString(R.string.deleteDirectoryMessage)
                : getResources().getString(R.string.deleteFileMessage));
        ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        // Do nothing - just dismiss
                        dialog.dismiss();
                    }
                });
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        // Delete the item
                        deleteEntry(item);
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * A background thread posts to the UI thread, which stops the thumbnail task and then creates
     * and executes the DeleteTask.
     */
    private void deleteEntry(final FileEntry item)
    {
        // Send this thread off to stop the thumbnail task
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Thumbnails are stopped first so their requests do not compete with the
                        // delete on the device.
                        stopThumbnailTask(true);
                        final IAirCruzerApplication app =
                                (IAirCruzerApplication)getApplication();
                        // Uses this activity as the handler, so the result arrives in
                        // deleteSuccessful or deleteFailed.
                        final DeleteTask delTask = new DeleteTask(
                                MainActivity.this, item, true);
                        delTask.execute(app.getCurrentDevice().getHardwareManager());
                    }
                });
            }
        }).start();
    }

    /**
     * Updates the listing locally after a single delete: the scroll position is saved, a deleted
     * folder's cached subtree is dropped, the entry is removed from the cached list and the folder
     * is redrawn. Thumbnails are restarted even when the folder is now empty.
     */
    @Override
    public void deleteSuccessful(FileEntry entry)
    {
        // Store the ListView position
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        if (_gridView) {
            if (getGridView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        } else {
            if (getListView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        }
        // Drop the cached entries of a deleted directory
        if (entry.isDirectory()) {
            // Without this, later visits to a path under the deleted folder would show stale
            // cached entries.
            app.getCurrentDevice().getHardwareManager()
                    .clearEntries(entry.getPath());
        }

        // The entry was deleted, so remove the item from the list.
        app.getCurrentDevice()
                .getHardwareManager()
                    .getFileEntries(
                            app.getCurrentDirectory().getPath())
                                .remove(entry);
        // Update the UI
        updateFileList(app.getCurrentDirectory().getListViewState());
        // Update the title (in case this was a folder delete)
        updateTitle();
        // Start up the thumbnail task
        startThumbnailTask();
    }

    /**
     * Reports a failed delete with text for a folder or a file and restarts thumbnails when
     * dismissed. The batch delete also calls it after its own cleanup.
     */
    @Override
    public void deleteFailed(FileEntry entry)
    {
        // We failed to delete the item
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.delete));
        ad.setMessage((entry.isDirectory())
                ? getResources().getString(
                        R.string.deleteFailedDirectoryMessage)
                : getResources()
                        .getString(R.string.deleteFailedFileMessage));
        // The OK button is the only place thumbnails restart after a failed delete.
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        // Start up the thumbnail task
                        startThumbnailTask();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::deleteFailed() - Bad window handle showing dialog -->" + ex);
        }

    }

    /**
     * Shares a file: the entry is stored in the application, the sharing flag is raised, and the
     * file downloads to the local Download folder; downloadSuccess then opens a send chooser
     * instead of a viewer.
     */
    public void doItemCopy(final FileEntry item)
    {
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        app.setCurrentFileEntry(item);
        _isSharingFile = true;
        doDownloadToTemp(item);
    }

    /**
     * Creates the download progress dialog for a file count and total size. Unlike the upload
     * dialog it can be cancelled; cancelling stops the download, resets the batch counter and
     * sharing flag and restarts thumbnails.
     */
    @SuppressLint("NewApi")
    private void showSaveDialog(int numFiles, long fileSize,
            ArrayList<FileEntry> items)
    {
        if (_downloadingBox == null) {
            _downloadingBox =
                    new FileTransferDialog(this, false, numFiles, fileSize);
            // Cancelable so the back key can abort a long download.
            _downloadingBox.setCancelable(true);
            _downloadingBox.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            cancelSave();
                            startThumbnailTask();
                            _downloadingBox = null;
                        }
                    });
            _downloadingBox.setCanceledOnTouchOutside(false);
            try {
                _downloadingBox.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex);
            } catch (NullPointerException ex) {
                Log.e("Air Cruzer", "MainActivity::showSaveDialog() - Error setting dialog format -->" + ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Cancels the running download with interrupt and resets the batch counter and sharing flag,
     * so a later single download is not mistaken for part of a batch.
     */
    private void cancelSave()
    {
        if (_downloadTask != null) {
            _downloadTask.cancel(true);
        }
        // If we had selected files to download, clear them out
        _selectedFilesDownloaded = 0;
        _isSharingFile = false;
    }

    /**
     * Stores the long-pressed entry in the application before showing the context menu, because
     * onCreateContextMenu reads the entry from there.
     */
    @Override
    public void doLongNavigation(final FileEntry item)
    {
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        app.setCurrentFileEntry(item);
        if (_gridView) {
            getGridView().showContextMenu();
        } else {
            getListView().showContextMenu();
        }
    }

    /**
     * Opens a tapped entry. Folders are pushed onto the directory stack and shown from cache or
     * loaded. Images and audio open the pictures or music screens with request code 5. Videos
     * first try streaming through another app's viewer, and any other file is downloaded and
     * opened when some other app can view it.
     */
    @Override
    public void doNavigation(FileEntry item)
    {
        // Stop the thumbnail task - but not on this thread or it can overlap
        stopThumbnailTask(false);
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // The parent folder's scroll position is saved before leaving it, so back can restore it.
        if (_gridView) {
            if (getGridView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        } else {
            if (getListView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());
            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        }
        // See if we have a directory
        if (item.isDirectory()) {
            // Get the directory path
            String path = item.getPath();
            // Folder paths are kept with a trailing slash: "/Photos" becomes "/Photos/". Other
            // code relies on that when adding a name to build a child path.
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            Log.d("Air Cruzer", "MainActivity::doNavigation() - Switching to path: " + path);
            // Switch the directory
            app.pushCurrentDirectory(new DirectoryItem(path));
            // Check if the data was downloaded yet
            if (app.getCurrentDevice().getHardwareManager()
                    .hasFileEntriesForPath(path)) {
                // We already have the data - just go back up
                fileListSuccessful(app.getCurrentDevice().getHardwareManager()
                        .getFileEntries(path), true);
            } else {
                // Show loading until we're complete
                showLoadingDataBox();
                loadFileList();
            }
        } else {
            // Clear the path queue
            _pathQueue.clear();
            // Check if the item is an image
            if (item.isImage()) {
                // Set the current file entry
                app.setCurrentFileEntry(item);
                // An index of -1 leaves it to the pictures screen to locate the current entry.
                app.setImageIndex(-1);
                // Start up the pictures gallery
                final Intent intent = new Intent();
                intent.setClass(this, PicturesActivity.class);
                // Request code 5 is not 7, so returning with RESULT_OK triggers doDeviceRefresh.
                startActivityForResult(intent, 5);
            } else if (item.isAudio()) {
                // Set the current file entry
                app.setCurrentFileEntry(item);
                app.setAudioIndex(-1);
                // Start up the music player
                final Intent intent = new Intent();
                intent.setClass(this, MusicActivity.class);
                startActivityForResult(intent, 5);
            } else {
                // Check if the item is a video, and if we can play it back from
                // an http url
                if (item.isVideo()) {
                    // Streaming uses the entry's full URL with both flags set, unlike the download
                    // URL built with false, true.
                    final Uri uri =
                            Uri.parse(item.getFullUrl(true, true));
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, item.getContentType());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Viewers are resolved for the stream Uri and content type; this app's own
                    // handlers, matched by package-name markers, do not count.
                    final List<ResolveInfo> matches =
                            getPackageManager().queryIntentActivities(intent, 0);
                    if (matches != null) {
                        // Java binds && before ||, so this reads: no handler, or exactly one
                        // handler that belongs to this app. Either way streaming is skipped and
                        // the download path below runs.
                        if (matches.size() == 0 || matches.size() == 1 &&
                                (matches.get(0).toString().contains("AirStash") ||
                                        matches.get(0).toString().contains("AirCruzer"))) {
                            // It's pointless to present this intent for selection
                        } else {
                            final List<Intent> targetedShareIntents =
                                    new ArrayList<Intent>();
                            // Each package that is not this app's gets an ACTION_VIEW intent of
                            // its own.
                            for (final ResolveInfo resolveInfo : matches) {
                                final String packageName =
                                        resolveInfo.activityInfo.packageName;
                                if (packageName.contains("AirStash") ||
                                        packageName.contains("AirCruzer")) {
                                    // Skip this app's own handlers
                                    continue;
                                }
                                final Intent targetedShareIntent =
                                        new Intent(Intent.ACTION_VIEW);
                                targetedShareIntent.setDataAndType(uri, item.getContentType());
                                targetedShareIntent.setPackage(packageName);
                                // Search for duplicates
                                boolean duplicate = false;
                                // This loop only decides whether the list is non-empty; the
                                // chooser below is built from the original intent, not from this
                                // list.
                                for (Intent i : targetedShareIntents) {
                                    if (i.getPackage() == packageName) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                                // If it's not a dup, add it to the list:
                                if (!duplicate) {
                                    targetedShareIntents.add(
                                        targetedShareIntent);
                                }
                            }
                            // Hand it off to Android
                            if (targetedShareIntents.size() >= 1) {
                                // Set this as the chooser
                                final Intent chooserIntent =
                                        Intent.createChooser(
                                                intent,
                                                getResources().getText(
                                                        R.string.completeActionUsing));
                                // Returning after a successful start skips the download; an
                                // ActivityNotFoundException falls through to downloading the file.
                                try {
                                    startActivity(chooserIntent);
                                    return;
                                } catch (ActivityNotFoundException ex) {
                                }
                            }
                        }
                    }
                }
                // Downloads only when a local viewer exists for the file's future path, so nothing
                // is fetched that could not be opened.
                if (canOpenFileAfterDownload(item)) {
                    doDownloadToTemp(item);
                } else {
                    // Can't open it - show a message
                    showMessageBox(
                            android.R.drawable.ic_dialog_info,
                            R.string.fileOpenErrorTitle,
                            R.string.fileOpenErrorMessage,
                            null);
                }
            }
        }
    }

    /**
     * Predicts whether another app can open this file once downloaded. It builds the path the
     * download would use, under the Download folder when that exists and otherwise the storage
     * root, then queries ACTION_VIEW handlers for that file Uri and content type, ignoring this
     * app's own packages. The file does not need to exist yet.
     */
    private boolean canOpenFileAfterDownload(final FileEntry item)
    {
        // Build the URI the file would have once downloaded and check for a viewer
        // Try to see if we have a downloads folder - this is the default cache location
        String path =
                Environment.getExternalStorageDirectory().getAbsolutePath();
        // The Download folder is used only when it exists as a directory; otherwise files go
        // straight into the external storage root.
        File fx = new File(path + "/Download");
        if (fx.isDirectory()) {
            path = path + "/Download";
        }
        Log.d("Air Cruzer", "MainActivity::doDownloadToTemp() - " + path);
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        // For a display name "clip" with extension ".mkv" the path ends in "/Download/clip.mkv".
        path = path + item.getDisplayName();
        path = path + item.getExtension();
        File fx2 = new File(path);
        final Uri uri = Uri.fromFile(fx2);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Context context = this;
        intent.setDataAndType(uri, item.getContentType());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final List<ResolveInfo> matches =
                context.getPackageManager().queryIntentActivities(intent, 0);
        if (matches != null) {
            // Same precedence as in doNavigation: no handlers, or a single handler belonging to
            // this app, means false.
            if (matches.size() == 0 || matches.size() == 1 &&
                    (matches.get(0).toString().contains("AirStash") ||
                            matches.get(0).toString().contains("AirCruzer"))) {
                return false;
            } else {
                final List<Intent> targetedShareIntents = new ArrayList<Intent>();
                // True as soon as one handler outside this app exists; building the intents only
                // serves the size test below.
                for (final ResolveInfo resolveInfo : matches) {
                    final String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.contains("AirStash") ||
                            packageName.contains("AirCruzer")) {
                        continue;
                    }
                    final Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW);
                    targetedShareIntent.setDataAndType(uri, item.getContentType());
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
                if (targetedShareIntents.size() >= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads one file so it can be opened or shared. It builds the same target path as
     * canOpenFileAfterDownload, rejects names that resolve outside that folder, checks local
     * space, then starts DownloadTask and shows a one-file progress dialog. downloadSuccess picks
     * the follow-up from _isSharingFile.
     */
    private void doDownloadToTemp(final FileEntry item)
    {
        _downloadingEntry = item;
        // Cleared so downloadSuccess does not take the save-only branch.
        _isSavingFile = false;
        Log.d("Air Cruzer", "MainActivity::doDownloadToTemp() - Downloading file to device...");
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Now we have to build a URI, download the file, then pass it in as an intent
        // Try to see if we have a downloads folder - this is the default cache location
        String path =
                Environment.getExternalStorageDirectory().getAbsolutePath();
        // The path is built exactly as in canOpenFileAfterDownload, so the earlier viewer check
        // matches the real file.
        File fx = new File(path + "/Download");
        if (fx.isDirectory()) {
            path = path + "/Download";
        }
        Log.d("Air Cruzer", "MainActivity::doDownloadToTemp() - " + path);
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        // Kept before the name is added, as the base folder for the containment check.
        final String folder = path;
        path = path + item.getDisplayName();
        path = path + item.getExtension();
        // A display name such as "../x" would resolve outside the Download folder; that case is
        // reported through downloadFailed and nothing is fetched.
        if (!isInsideFolder(folder, path)) {
            downloadFailed(path);
            return;
        }
        // Takes the local target, the download URL, the remote path, the modification time in
        // milliseconds and the expected length.
        _downloadTask = new DownloadTask(this, path, item.getFullUrl(false, true), item.getPath(), item.getLastModifiedDate().getTime(), item.getContentLength());
        // The task reports whether local storage can hold the file; when it cannot, the task is
        // dropped unstarted and sharing is cancelled.
        if (!_downloadTask.hasEnoughSpace()) {
            // Warn the user and bail out
            showNoSpaceDialog(false);
            _isSharingFile = false;
            // Do not execute the task
            _downloadTask = null;
        } else {
            // Kick off the task
            _downloadTask.execute(app.getCurrentDevice().getHardwareManager());
            final ArrayList<FileEntry> list =
                    new ArrayList<FileEntry>();
            list.add(item);
            showSaveDialog(1, item.getContentLength(), list);
            // The dialog may be null when showing it failed; the per-file label is set only when
            // it exists.
            if (_downloadingBox != null) {
                _downloadingBox.updateFile(item.getDisplayName() + item.getExtension(), item.getContentLength());
            }
        }
    }

    /**
     * Replaces any queued folders with the current folder flagged as current, then starts listing
     * it. Only a current item updates the UI and closes the loading box when it finishes.
     */
    private void loadFileList()
    {
        // Clear out the current update list and push in the current directory
        synchronized(_pathQueue) {
            final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
            // Cleared under the queue lock so no older queued path runs after this request.
            _pathQueue.clear();
            _pathQueue.add(0, new PathItem(app.getCurrentDirectory().getPath(),
                    true));
        }
        nextFileList();
    }

    /**
     * Starts listing the next queued folder, if any. Any list task still running is cancelled
     * first, so only one is active. Completion callbacks call this again, which drains the queue
     * one folder at a time.
     */
    private void nextFileList()
    {
        final PathItem item;
        synchronized(_pathQueue) {
            // An empty queue ends the chain; resumeCore and the list callbacks can call this
            // safely with nothing queued.
            if (_pathQueue.isEmpty()) {
                return;
            }
            if (_fileTask != null) {
                _fileTask.cancel(true);
                _fileTask = null;
            }
            // Taken from the head, so paths are listed in the order they were added.
            item = _pathQueue.remove(0);
        }
        // Update the information
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // The task calls fileListSuccessful or fileListFailed on this activity with the item's
        // current flag.
        _fileTask = new FileListTask(this, this,
                item.getPath(), item.IsCurrent());
        _fileTask.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * Handles a finished listing, possibly on a worker thread. Only a current listing redraws the
     * folder and closes the loading box, posted to the UI thread. Every result marks the device as
     * updated, drops the task reference and starts the next queued folder. doNavigation also calls
     * this directly for folders that are already cached.
     */
    @Override
    public void fileListSuccessful(List<FileEntry> results,
            final boolean isCurrent)
    {
        // Non-current listings only fill the cache; the screen is not touched for them.
        if (isCurrent) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Update our file list adapter
                    updateFileList(null);
                    hideLoadingDataDialog();
                }
            });
        }
        // Allow the system to connect this device to another app
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Marks the device as updated after every listing, current or not.
        app.currentDeviceUpdated();
        // Dump the fileTask
        _fileTask = null;
        // Start up the next file list
        nextFileList();
    }

    /**
     * On failure of the current folder, closes the loading box, reports the error and pops back to
     * the parent, redrawing it from cache with its saved scroll state. In every case it drops the
     * task and moves on to the next queued folder.
     */
    @Override
    public void fileListFailed(final boolean isCurrent)
    {
        // A failed non-current listing is dropped without a message.
        if (isCurrent) {
            final IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            // Directory list failed to load
            hideLoadingDataDialog();
            showMessageBox(android.R.drawable.ic_dialog_alert,
                           R.string.folderLoadErrorTitle,
                           R.string.folderLoadErrorMessage, null);
            // Move back up a directory
            app.popCurrentDirectory();
            // Undo the view change to prevent cases where the list does
            // not reload
            updateFileList(app.getCurrentDirectory().getListViewState());
        }
        // Dump the fileTask
        _fileTask = null;
        // Start up the next file list
        nextFileList();
    }

    /**
     * Asks for a new folder name, prefilled with _lastDirName so a rejected name can be corrected
     * instead of retyped. Create passes the text to the checking overload; cancel forgets the
     * typed name.
     */
    private void doDirCreate()
    {
        // Ask the user for the name of the new directory
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.createFolderTitle);
        alert.setMessage(R.string.createFolderMessage);
        // Set an EditText view to get user input
        final EditText inputName = new EditText(this);
        // Repopulate the last entered name after an error
        inputName.setText(_lastDirName);
        // A plain EditText is used, so any characters can be typed; the checking overload
        // validates them.
        alert.setView(inputName);
        alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                doDirCreate(inputName.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _lastDirName = "";
            }
        });
        // Built and shown through the builder; no BadTokenException handling here, unlike the
        // other dialogs.
        alert.show();
    }

    /**
     * Returns the format code of the device's first card, or 1 when there is no device, no
     * settings or no card. Name checks for new folders and renames use it.
     */
    private int getCurrentCardFormat()
    {
        int format = 1;
        final IWearableApplication appp = (IWearableApplication)getApplication();
        final DeviceResult device = appp.getCurrentDevice();
        if (device != null) {
            final ISettingsManager settings = device.getDeviceSettings();
            if (settings != null) {
                // Only card slot 0 is consulted.
                final CardStatus card = settings.getCard(0);
                if (card != null) {
                    format = card.getFormat();
                }
            }
        }
        return format;
    }

    /**
     * Checks a proposed folder name and creates it. An invalid name or an existing folder shows an
     * error whose OK button reopens the name dialog with the name kept. A valid name goes through
     * a card check and then CreateDirectoryTask; the result arrives in createDirectorySuccessful
     * or createDirectoryFailed.
     */
    private void doDirCreate(final String name)
    {
        // Validation depends on the current card's file system format, so a name valid on one
        // format may be rejected on another.
        if (!CardStatus.isValidNameForFormat(name, getCurrentCardFormat())) {
            // Spawn a message box and allow the user to re-enter data
            showMessageBox(android.R.drawable.ic_dialog_alert,
                    R.string.createFolderTitle,
                    R.string.createFolderErrorMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                            // Saved before reopening so the dialog shows the rejected name for
                            // editing.
                            _lastDirName = name;
                            doDirCreate();
                        }
                    });
            return;
        } else if (directoryExists(name)) {
            // Spawn a message box and allow the user to re-enter data
            showMessageBox(android.R.drawable.ic_dialog_alert,
                    R.string.createFolderTitle,
                    R.string.createFolderExistsMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                            _lastDirName = name;
                            doDirCreate();
                        }
                    });
            return;
        }
        // Validate that there's a card in the AirStash before creating the folder
        final CardValidator validator = new CardValidator(
                (IWearableApplication)getApplication(), this,
                new ICardValidationHandler() {
                    @SuppressLint("NewApi")
		            @Override
                    public void cardValidated(boolean okay)
                    {
                        // A failed card check ends silently and the typed name is kept for the
                        // next attempt.
                        if (okay) {
                            _lastDirName = "";
                            // Update the information
                            final IAirCruzerApplication app =
                                (IAirCruzerApplication)getApplication();
                            // The current path ends with "/", so "/Photos/" plus "Trips" gives
                            // "/Photos/Trips".
                            final String path =
                                    app.getCurrentDirectory().getPath() + name;
                            final CreateDirectoryTask create =
                                    new CreateDirectoryTask(
                                            MainActivity.this, path);
                            // On Honeycomb and later plain execute runs AsyncTasks one after
                            // another, so the thread pool is used to avoid waiting behind other
                            // running tasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                create.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        app.getCurrentDevice().getHardwareManager());
                            } else {
                                create.execute(
                                        app.getCurrentDevice().getHardwareManager());
                            }
                        }
                    }
                });
        validator.validateCard();
    }

    /**
     * Reports whether a folder with this name exists in the cached listing, ignoring case, so
     * "trips" matches an existing "Trips". Files with the same name are not counted.
     */
    private boolean directoryExists(final String name)
    {
        boolean exists = false;
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        final List<FileEntry> list =
                app.getCurrentDevice().getHardwareManager()
                    .getFileEntries(app.getCurrentDirectory().getPath());
        if (list != null && list.size() != 0) {
            for (final FileEntry e : list) {
                if (e.isDirectory() && name.equalsIgnoreCase(e.getDisplayName())) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * Reloads the current folder so the new folder appears.
     */
    @Override
    public void createDirectorySuccessful(String path)
    {
        // Update the file list
        showLoadingDataBox();
        loadFileList();
    }

    /**
     * Shows an error only; the listing is left as it is.
     */
    @Override
    public void createDirectoryFailed(String path)
    {
        showMessageBox(android.R.drawable.ic_dialog_alert,
                R.string.createFolderTitle,
                R.string.createFolderFailedMessage, null);
    }

    /**
     * Handles results from other screens: a move picker result (code 7) carries the destination in
     * RESULT_PATH and starts the move, and any other OK result triggers a device refresh. Non-OK
     * results do nothing.
     */
    @Override
    public synchronized void onActivityResult(int requestCode,
            int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) {
            if (requestCode == 7) { // Move picker
                String newPath = data.getStringExtra("RESULT_PATH");
                completeMove(newPath);
            } else {
                // Do a refresh
                doDeviceRefresh();
            }
        }
    }

    /**
     * Uploads a local file. A ".df2" name first opens a three-way choice: flash it as firmware,
     * upload it as an ordinary file, or cancel. Other files go straight to uploadFileHelper.
     */
    private void uploadFile(final String file, final boolean usePath)
    {
        // Case-insensitive, so "X.DF2" and "x.df2" both count as firmware.
        if (isFirmwareFile(file)) {
            // Make sure the user realizes what she picked
            final AlertDialog ad =
                    (new AlertDialog.Builder(MainActivity.this)).create();
            ad.setCancelable(false);
            ad.setCanceledOnTouchOutside(false);
            ad.setIcon(android.R.drawable.ic_dialog_info);
            ad.setTitle(getResources()
                    .getString(R.string.firmwareUploadFileTitle));
            ad.setMessage(getResources().getString(
                    R.string.firmwareUploadFileMessage));
            // Flashing uses the picked file instead of the bundled image.
            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources()
                            .getString(R.string.firmwareUploadPositive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                            doFirmwareUpdate(file);
                        }
                    });
            // The neutral button keeps the original usePath choice for the plain upload.
            ad.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getResources()
                            .getString(R.string.firmwareUploadNegative),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                            uploadFileHelper(file, usePath);
                        }
                    });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources()
                            .getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            dialog.dismiss();
                        }
                    });
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Air Cruzer", "MainActivity::uploadFile() - Bad window handle showing dialog -->" + ex);
            }
        } else {
            uploadFileHelper(file, usePath);
        }
    }

    /**
     * Checks that the device has a card, then on the UI thread checks that the file suits the card
     * and fits the device's free space, shows the upload dialog and starts UploadTask. With
     * usePath the dedicated upload folder is created first, and the upload runs even when creation
     * fails; otherwise the file goes to the current folder.
     */
    private void uploadFileHelper(final String file, final boolean usePath)
    {
        Log.d("Air Cruzer", "MainActivity::uploadFileHelper() - " + file);
        // Validate that there's a card in the AirStash before uploading
        _validator = new CardValidator((IWearableApplication)getApplication(),
                this, new ICardValidationHandler() {
                    @Override
                    public void cardValidated(boolean okay)
                    {
                        // A failed card check drops the validator and nothing is uploaded.
                        if (okay) {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final IAirCruzerApplication app =
                                            (IAirCruzerApplication)getApplication();
                                    // We can upload this file - fetch the file object
                                    final File fx = new File(file);
                                    // Validate that this file will fit on the user card
                                    if (!_validator.isFileOkay(fx.getName(), fx.length())) {
                                        // isFileOkay handles its own feedback; this code only
                                        // stops the upload.
                                        _validator = null;
                                        return;
                                    }
                                    _validator = null;
                                    // Make sure the device has enough free space
                                    long availSpace = app.getCurrentDevice().getFreeSpace();
                                    // A free space of zero or less skips this check. For example,
                                    // 500 bytes free and an 800-byte file shows the no-space
                                    // dialog, while 0 free lets the upload go ahead.
                                    if (availSpace > 0 && availSpace <= fx.length()) {
                                        // Warn the user the file is too big to upload
                                        showNoSpaceDialog(true);
                                        return;
                                    }
                                    final ArrayList<FileEntry> list =
                                            new ArrayList<FileEntry>();
                                    // A temporary entry built only to fill the list passed to the
                                    // dialog.
                                    final FileEntry ex = new FileEntry();
                                    ex.setFullUrl(file, false, true);
                                    list.add(ex);
                                    // The progress dialog opens before the upload folder is
                                    // created, so it stays up during both steps.
                                    showUploadBox(1, fx.length(), list);
                                    if (_uploadingBox != null) {
                                        _uploadingBox.updateFile(
                                                fx.getName(), fx.length());
                                    }
                                    // If we need to use the upload path, create it first
                                    if (usePath) {
                                        // Create the remote directory
                                        final String path = "/" + getString(R.string.uploadPath);
                                        // The upload folder is a single name from resources placed
                                        // directly under the root.
                                        final CreateDirectoryTask create =
                                                new CreateDirectoryTask(new ICreateDirectoryTaskHandler()
                                                {
                                                    @Override
                                                    public void createDirectorySuccessful(String remotePath)
                                                    {
                                                        // Now we can kick off the upload task
                                                        final IAirCruzerApplication app =
                                                                (IAirCruzerApplication)getApplication();
                                                        String destPath =
                                                                "/" + getString(R.string.uploadPath);
                                                        // The destination must end with "/" for the upload
                                                        // task.
                                                        if (!destPath.endsWith("/")) {
                                                            destPath = destPath + "/";
                                                        }
                                                        _uploadTask =
                                                            new UploadTask(MainActivity.this, file, destPath, true);
                                                        _uploadTask.execute(
                                                                app.getCurrentDevice().getHardwareManager());
                                                    }
                                                    // A failure here is handled the same as success, so
                                                    // the upload runs whether or not the folder already
                                                    // existed.
                                                    @Override
                                                    public void createDirectoryFailed(String remotePath)
                                                    {
                                                        // Upload anyway - the folder may already exist
                                                        createDirectorySuccessful(remotePath);
                                                    }
                                                }, path);
                                        create.execute(app.getCurrentDevice().getHardwareManager());
                                    } else {
                                        // Kick off the task
                                        _uploadTask =
                                            new UploadTask(MainActivity.this, file,
                                                    app.getCurrentDirectory().getPath(), true);
                                        // Uploads into the folder being viewed, whose path already
                                        // ends with "/".
                                        _uploadTask.execute(app.getCurrentDevice().getHardwareManager());
                                    }
                                }
                            });
                        } else {
                            _validator = null;
                        }
                    }
                });
        _validator.validateCard();
    }

    /**
     * Case-insensitive check on the ".df2" extension; the same test as in onCreate.
     */
    private boolean isFirmwareFile(final String file)
    {
        return file.toLowerCase(Locale.US).endsWith(".df2");
    }

    /**
     * Deletes any content copy, closes the upload dialog, shows the completion box and reloads the
     * current folder so the new file appears.
     */
    @Override
    public void uploadSuccess(String path)
    {
        // See if the temp path has to be deleted
        if (_tempContentFile != null) {
            // Clean up the temp file
            _tempContentFile.delete();
            _tempContentFile = null;
        }
        // Hide the upload box
        updateTitle();
        // The dialog is hidden before the completion box so the two never overlap.
        hideUploadDialog();
        // Show the upload complete box
        showUploadCompletedBox();
        // Reload the file list
        loadFileList();
    }

    /**
     * Shows a fixed single-file completion message; uploads here are always one file.
     */
    private void showUploadCompletedBox()
    {
        final String message;
        message = getString(R.string.uploadCompletedMessageSingle);
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.uploadCompleteTitle));
        ad.setMessage(message);
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button) {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showUploadCompletedBox() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Works out why an upload failed by reloading the device settings. No card, or a null card in
     * slot 0, a card whose status code is not 3, and a read-only card each get their own message,
     * with a generic error otherwise; then the folder reloads. If the settings cannot be read, a
     * generic error is shown and the folder reloads as well.
     */
    @Override
    public void uploadFailed(String path)
    {
        // See if the temp path has to be deleted
        if (_tempContentFile != null) {
            // Clean up the temp file
            _tempContentFile.delete();
            _tempContentFile = null;
        }
        // First thing we have to do is check if there's a card inserted.
        // Get the current device card information
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // Start up the settings task
        final SettingsTask settingsTask =
                new SettingsTask(
                        app.getCurrentDevice().getAddress(),
                        app.getCurrentDevice().getPort(),
                        true,
                        new ISettingsTaskHandler()
                        {
                            // The upload dialog is closed only when the diagnosis arrives, so it
                            // stays visible until then.
                            @Override
                            public void settingsSuccessful(
                                    final ISettingsManager settings)
                            {
                                // Hide the upload dialog
                                hideUploadDialog();
                                // Checked before getCard(0), so an empty card list never reaches
                                // the slot lookup.
                                if (settings.getNumberOfCards() == 0) {
                                    // No card is inserted
                                    showMessageBox(android.R.drawable.ic_dialog_alert,
                                            R.string.fileUploadTitle,
                                            R.string.fileUploadErrorMessageNoCard, null);
                                } else {
                                    // Check the card status
                                    final CardStatus card =
                                            settings.getCard(0);
                                    if (card == null) {
                                        // No card is inserted
                                        showMessageBox(android.R.drawable.ic_dialog_alert,
                                                R.string.fileUploadTitle,
                                                R.string.fileUploadErrorMessageNoCard, null);
                                    } else {
                                        // Status codes other than 3 all get the same not-mounted
                                        // message.
                                        if (card.getStatus() != 3) {
                                            // Card is not mounted
                                            showMessageBox(android.R.drawable.ic_dialog_alert,
                                                    R.string.fileUploadTitle,
                                                    R.string.fileUploadErrorMessageNotMounted, null);
                                        } else if (card.hasReadOnlyFlag() && card.isReadOnly()) {
                                            // Tell the user
                                            showMessageBox(android.R.drawable.ic_dialog_alert,
                                                    R.string.fileUploadTitle,
                                                    R.string.fileUploadErrorMessageReadOnly, null);
                                        } else {
                                            // We can't determine the cause of the problem
                                            showMessageBox(android.R.drawable.ic_dialog_alert,
                                                    R.string.fileUploadTitle,
                                                    R.string.fileUploadErrorMessage, null);
                                        }
                                    }
                                }
                                // Reload the file list
                                showLoadingDataBox();
                                // Reloaded after every diagnosis so the list shows what actually
                                // reached the card.
                                loadFileList();
                            }
                            @Override
                            public void settingsFailed()
                            {
                                // Give the user a generic error
                                hideUploadDialog();
                                showMessageBox(android.R.drawable.ic_dialog_alert,
                                        R.string.fileUploadTitle,
                                        R.string.fileUploadErrorMessage, null);
                                showLoadingDataBox();
                                loadFileList();
                            }
                });
        // Runs with the same hardware manager used for the upload.
        settingsTask.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * Card-full failures skip the settings diagnosis: the temp copy is deleted, the dialog closed,
     * the full message shown and the folder reloaded without a loading box.
     */
    @Override
    public void uploadFailedDiskFull(String path)
    {
        // See if the temp path has to be deleted
        if (_tempContentFile != null) {
            // Clean up the temp file
            _tempContentFile.delete();
            _tempContentFile = null;
        }
        // Card is full
        hideUploadDialog();
        showMessageBox(android.R.drawable.ic_dialog_alert,
                R.string.fileUploadTitle, R.string.airCruzerFull, null);
        loadFileList();
    }

    /**
     * Finishes a completed download. Inside a batch it scans the file and starts the next one. For
     * a single file it closes the dialog and then, depending on the flags, does nothing for a
     * save, opens a share chooser, or opens a view chooser listing only other apps' viewers. The
     * local file is deleted when no viewer can be started.
     */
    @Override
    public void downloadSuccess(String file)
    {
        // A non-zero counter means this file belongs to a selection batch.
        if (_selectedFilesDownloaded != 0) {
            // Scan the file with the media scanner
            if (_mediaScanner.isConnected()) {
                // Scanning makes the file show up in media apps; it is skipped when the scanner is
                // disconnected, for example after onPause.
                _mediaScanner.scanFile(file, null);
            }
            // Complete the existing download and start up the next
            downloadNextSelectedFile();
        } else {
            // Closing the save dialog also restarts thumbnails.
            hideSaveDialog();
            if (_isSavingFile) {
                // File was saved
                _isSavingFile = false;
            } else {
                // We're now good to go - we have a file downloaded
                // Get the URI for the file
                final File fx = new File(file);
                final Uri uri = Uri.fromFile(fx);
                // If sharing, do share
                if (_isSharingFile) {
                    // Reset before the chooser starts so later downloads open normally.
                    _isSharingFile = false;
                    final Intent intent =  new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(_downloadingEntry.getContentType());
                    try {
                        startActivity(Intent.createChooser(
                                intent,
                                getResources().getText(R.string.contextMenuShare)));
                    } catch (ActivityNotFoundException ex) {
                        // No target to share to
                    }
                    return;
                }
                // Set the intent to open by the downloaded content type
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The content type comes from the entry kept in _downloadingEntry.
                intent.setDataAndType(uri, _downloadingEntry.getContentType());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final List<ResolveInfo> matches =
                        getPackageManager()
                            .queryIntentActivities(intent, 0);
                if (matches != null) {
                    // Same rule as in doNavigation: no handlers, or only this app, means the file
                    // cannot be opened elsewhere and is deleted.
                    if (matches.size() == 0 ||
                            matches.size() == 1 &&
                                (matches.get(0).toString().contains("AirStash") ||
                                 matches.get(0).toString().contains("AirCruzer"))) {
                        // Only this app can handle the file
                        fx.delete();
                        showMessageBox(
                                android.R.drawable.ic_dialog_info,
                                R.string.fileOpenErrorTitle,
                                R.string.fileOpenErrorMessage,
                                null);
                    } else {
                        // Only packages outside this app get their own intent.
                        final List<Intent> targetedShareIntents =
                                new ArrayList<Intent>();
                        for (final ResolveInfo resolveInfo : matches) {
                            final String packageName =
                                    resolveInfo.activityInfo.packageName;
                            if (packageName.contains("AirStash") ||
                                    packageName.contains("AirCruzer")) {
                                continue;
                            }
                            final Intent targetedShareIntent =
                                    new Intent(Intent.ACTION_VIEW);
                            targetedShareIntent.setDataAndType(uri, _downloadingEntry.getContentType());
                            targetedShareIntent.setPackage(packageName);
                            targetedShareIntents.add(targetedShareIntent);
                        }
                        // The last targeted intent becomes the chooser's base and the rest are
                        // passed as extra initial intents. With three viewers, the third is the
                        // base and the first two are added as initial intents.
                        if (targetedShareIntents.size() >= 1) {
                            // Set this as the chooser
                            final Intent chooserIntent =
                                    Intent.createChooser(
                                            targetedShareIntents.remove(targetedShareIntents.size() - 1),
                                            getResources().getText(
                                                    R.string.completeActionUsing));
                            // EXTRA_INITIAL_INTENTS takes an array of Parcelable, hence the
                            // conversion.
                            chooserIntent.putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    targetedShareIntents.toArray(
                                            new Parcelable[]{}));
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Couldn't find an activity to start up
                                fx.delete();
                                showMessageBox(
                                        android.R.drawable.ic_dialog_info,
                                        R.string.fileOpenErrorTitle,
                                        R.string.fileOpenErrorMessage,
                                        null);
                            }
                        } else {
                            // Could not find an activity to satisfy this mime type
                            fx.delete();
                            showMessageBox(
                                    android.R.drawable.ic_dialog_info,
                                    R.string.fileOpenErrorTitle,
                                    R.string.fileOpenErrorMessage,
                                    null);
                        }
                    }
                } else {
                    // Couldn't find an activity for this file
                    fx.delete();
                    showMessageBox(
                            android.R.drawable.ic_dialog_info,
                            R.string.fileOpenErrorTitle,
                            R.string.fileOpenErrorMessage,
                            null);
                }

            }
        }
    }

    /**
     * Copies a local file into destPath, adding "/" when needed and keeping the file name, then
     * deletes the source. An IOException shows the save error and leaves the source in place.
     */
    protected void moveFile(final String file, final String destPath)
    {
        String destination = destPath;
        if (!destination.endsWith("/")) {
            destination = destination + "/";
        }
        final int bufferSize = 1024;
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = null;
        File fx = new File(file);
        try {
            // The output is opened before the input, so a missing source still creates an empty
            // target file first.
            out = new FileOutputStream(destination + fx.getName());
            in = new FileInputStream(fx);
            buffer = new byte[bufferSize];
            int numRead = 0;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
            // Streams are flushed and closed before the source is deleted, so the copy is complete
            // on disk first.
            out.flush();
            in.close();
            in = null;
            out.close();
            out = null;
            // Delete the source file
            fx.delete();
        } catch (IOException ex) {
            Log.d("Air Cruzer", "MainActivity::moveFile() - Error copying file: " + ex);
            showMessageBox(
                    android.R.drawable.ic_dialog_alert,
                    R.string.fileSaveTitle,
                    R.string.fileSaveErrorMessage,
                    null);
        }
    }


    /**
     * Ends any download, single or batch: closes the dialog, restarts thumbnails through
     * hideSaveDialog, clears the save and share flags, resets the batch counter and shows the save
     * error. The path guards in doDownloadToTemp and downloadNextSelectedFile also call it
     * directly.
     */
    @Override
    public void downloadFailed(String file)
    {
        hideSaveDialog();
        _isSavingFile = false;
        _isSharingFile = false;
        // Resetting the counter stops a batch: later callbacks are treated as single downloads.
        _selectedFilesDownloaded = 0;
        showMessageBox(
            android.R.drawable.ic_dialog_alert,
            R.string.fileSaveTitle,
            R.string.fileSaveErrorMessage,
            null);
    }

    /**
     * Progress arrives off the UI thread and is posted over; it is ignored after the dialog has
     * been closed.
     */
    @Override
    public void downloadUpdate(final long bytes)
    {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_downloadingBox != null) {
                        _downloadingBox.updateFileProgress(bytes);
                    }
                }
        });
    }

    /**
     * Same pattern for upload progress.
     */
    @Override
    public void uploadUpdate(final long bytes)
    {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_uploadingBox != null) {
                        _uploadingBox.updateFileProgress(bytes);
                    }
                }
        });
    }

    /**
     * Moves the delete progress bar to the current count; posted because batch callbacks may run
     * on a worker thread.
     */
    public void deleteUpdate()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_deleteBox != null) {
                    _deleteBox.setProgress(_selectedFilesDeleted);
                }
            }
        });
    }

    /**
     * Draws a newly loaded thumbnail into its row or cell when that item is on screen. The entry's
     * position in the adapter is taken to equal its position in the view. The visible child is
     * found by subtracting the first visible position, and videos also get a formatted duration
     * label.
     */
    @Override
    public void thumbnailLoaded(final FileEntry entry)
    {
        // Looked up before posting; -1 means the entry left the adapter, for example after
        // navigating away.
        final int position = _adapter.getEntries().indexOf(entry);
        if (position == -1) {
            // The entry is gone (due to a back key etc.)
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_gridView) {
                    final Bitmap image = entry.getThumbnail();
                    if (image != null) {
                        // Off-screen items are skipped; their thumbnails show when the adapter
                        // builds their views later.
                        final int first = getGridView().getFirstVisiblePosition();
                        final int last = getGridView().getLastVisiblePosition();
                        if ((position >= first) && (position <= last)) {
                            // Children are indexed from the first visible item, so position 12
                            // with first visible 10 is child 2.
                            final View convertView = getGridView().getChildAt(position - first);
                            final ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                            thumbnail.setImageBitmap(image);
                            if (entry.isSupportedVideo()) {
                                final TextView durationTxt =
                                        (TextView)convertView.findViewById(R.id.durationText);
                                // Durations are in milliseconds; zero or negative values leave the
                                // label untouched.
                                final long duration = entry.getVideoDuration();
                                if (duration > 0) {
                                    // For 3725000 ms: 3725 seconds gives seconds 5, minutes 2 and
                                    // hours 1, shown as "1:02:05"; 75000 ms shows "1:15" and 9000
                                    // ms shows "0:09". Hours wrap at 24, so 25 hours shows as 1.
                                    final int seconds = (int) (duration / 1000) % 60 ;
                                    final int minutes = (int) ((duration / (1000*60)) % 60);
                                    final int hours   = (int) ((duration / (1000*60*60)) % 24);
                                    final String str;
                                    if (hours > 0) {
                                        str = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
                                    } else if (minutes > 0) {
                                        str = String.format(Locale.US, "%d:%02d", minutes, seconds);
                                    } else {
                                        str = String.format(Locale.US, "0:%02d", seconds);
                                    }
                                    durationTxt.setText(str);
                                    durationTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    final Bitmap image = entry.getThumbnail();
                    if (image != null) {
                        // The list branch repeats the grid logic against the list view.
                        final int first = getListView().getFirstVisiblePosition();
                        final int last = getListView().getLastVisiblePosition();
                        if ((position >= first) && (position <= last)) {
                            final View convertView = getListView().getChildAt(position - first);
                            final ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                            thumbnail.setImageBitmap(image);
                            if (entry.isSupportedVideo()) {
                                final TextView durationTxt =
                                        (TextView)convertView.findViewById(R.id.durationText);
                                final long duration = entry.getVideoDuration();
                                if (duration > 0) {
                                    final int seconds = (int) (duration / 1000) % 60 ;
                                    final int minutes = (int) ((duration / (1000*60)) % 60);
                                    final int hours   = (int) ((duration / (1000*60*60)) % 24);
                                    final String str;
                                    if (hours > 0) {
                                        str = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
                                    } else if (minutes > 0) {
                                        str = String.format(Locale.US, "%d:%02d", minutes, seconds);
                                    } else {
                                        str = String.format(Locale.US, "0:%02d", seconds);
                                    }
                                    durationTxt.setText(str);
                                    durationTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Decodes the default music artwork from resources on every call.
     */
    @Override
    public Bitmap getDefaultMusicImage()
    {
        return BitmapFactory.decodeResource(getResources(), R.drawable.music_thumb);
    }

    /**
     * Flips selection mode and empties the selection whichever way it goes, then rebuilds the
     * menu, updates the space labels and redraws rows so their selection state shows or hides.
     */
    private void toggleSelectionMode()
    {
        // Flip the mode
        _isSelecting = !_isSelecting;
        // State has changed - invalidate the action bar so it updates its state
        supportInvalidateOptionsMenu();
        // Clear out the selected items array
        _selectedItems.clear();
        // Update space usage
        updateSpace();
        // Update the UI to show selected icons
        _adapter.notifyDataSetChanged();
    }

    /**
     * Acts as a toggle: clears the selection when every file is already picked, otherwise adds
     * every file not yet picked. Folders are never added.
     */
    private void doSelectAll()
    {
        if (isAllSelected()) {
            _selectedItems.clear();
        } else {
            // Fetch the list of current files
            final IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            final List<FileEntry> list =
                    app.getCurrentDevice().getHardwareManager()
                        .getFileEntries(app.getCurrentDirectory().getPath());
            for (final FileEntry item : list) {
                // The contains check keeps a file from being added twice when part of the folder
                // was already selected.
                if (!item.isDirectory() && !_selectedItems.contains(item)) {
                    _selectedItems.add(item);
                }
            }
        }
        updateSpace();
        // State has changed - invalidate the action bar so it updates its state
        supportInvalidateOptionsMenu();
        // Update the UI to show selected icons
        _adapter.notifyDataSetChanged();
    }

    /**
     * Confirms a batch delete, then opens the delete progress dialog and, through a worker thread
     * that posts back to the UI thread, stops thumbnails and starts deleting the selection one
     * entry at a time.
     */
    private void doDeleteSelectedItems()
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.delete));
        ad.setMessage(getResources().getString(R.string.deleteFilesMessage));
        ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        // Do nothing - just dismiss
                        dialog.dismiss();
                    }
                });
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        // Show the delete box
                        showDeleteBox();
                        // Delete all the selected items
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reset before deletion starts, so the progress bar begins at
                                // zero.
                                _selectedFilesDeleted = 0;
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Stop the thumbnail task
                                        stopThumbnailTask(true);
                                        // Start deleting the selected entries
                                        deleteSelectedEntries();
                                    }
                                });
                            }
                        }).start();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::doItemDelete() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Deletes the selection one entry at a time: each call takes the head of _selectedItems and
     * starts a DeleteTask whose handler calls this again on success. When the list is empty, it
     * leaves selection mode, closes the dialog and redraws the folder. A failure stops the chain,
     * reports it, empties the cached listing and refreshes the device.
     */
    private void deleteSelectedEntries()
    {
        // This is a simple function - remove an item and delete until done
        // If we're done, close out the selection box and activity
        if (_selectedItems.isEmpty()) {
            // An empty list with no dialog means the user cancelled, and the cancel handler has
            // already done the cleanup.
            if (_deleteBox == null) {
                // The delete box was cancelled, which already left selection mode and refreshed
                return;
            }
            // Leaves selection mode before the redraw so the menus and size labels return to
            // normal.
            toggleSelectionMode();
            hideDeleteDialog();
            // Refresh the file list
            final IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            // Store the current ListView position before doing anything else
            if (_gridView) {
                if (getGridView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());
                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            } else {
                if (getListView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());
                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            }
            // The folder is redrawn from the cache, which the per-entry handlers have already
            // trimmed.
            updateFileList(app.getCurrentDirectory().getListViewState());
            // Update the title (in case this was a folder delete)
            updateTitle();
            // Start up the thumbnail task
            startThumbnailTask();
            return;
        }
        // Removing the head means the selection list shrinks as deletion proceeds; the cancel
        // button empties it to stop the chain.
        final FileEntry entry = _selectedItems.remove(0);
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        // A handler of its own instead of this activity, so batch results do not run the
        // single-delete callbacks.
        final DeleteTask delTask = new DeleteTask(new IDeleteTaskHandler() {
            @Override
            public void deleteSuccessful(FileEntry entry)
            {
                // The entry was deleted, so remove the item from the list.
                final IAirCruzerApplication app =
                        (IAirCruzerApplication)getApplication();
                app.getCurrentDevice()
                    .getHardwareManager()
                        .getFileEntries(
                                app.getCurrentDirectory().getPath())
                                    .remove(entry);
                // The count feeds deleteUpdate's progress bar.
                _selectedFilesDeleted++;
                deleteUpdate();
                // Delete the next select item
                deleteSelectedEntries();
            }
            @Override
            public void deleteFailed(FileEntry entry)
            {
                // The rest of the selection is not deleted after a failure; the dialog closes and
                // the counter resets.
                hideDeleteDialog();
                _selectedFilesDeleted = 0;
                MainActivity.this.deleteFailed(entry);
                final IAirCruzerApplication app =
                        (IAirCruzerApplication)getApplication();
                // Just wipe all data for this directory
                app.getCurrentDevice().getHardwareManager()
                    .getFileEntries(
                            app.getCurrentDirectory().getPath())
                        .clear();
                // Now we have to refresh this directory
                doDeviceRefresh();
                updateTitle();
            }
        }, entry, false);
        delTask.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * Adds up the sizes of the selected files and compares the sum with free space in the local
     * downloads folder. When enough space remains, or when free space cannot be read, it stops
     * thumbnails, resets the batch counter, opens the save dialog and starts the first download;
     * otherwise it shows the no-space dialog.
     */
    private void doDownloadSelectedItems()
    {
        // First, check that the downloads fit on this device
        long usedSpace = 0;
        // For example, files of 10, 20 and 5 MB need 35 MB.
        for (final FileEntry e : _selectedItems) {
            usedSpace += e.getContentLength();
        }
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        try {
            final StatFs stat = new StatFs(
                    app.getClientSettings().getLocalDownloadsFolder());
            final long bytesAvailable =
                    ((long)stat.getBlockSize() *
                            (long)stat.getAvailableBlocks());
            // A total equal to the free space is already refused.
            if (usedSpace >= bytesAvailable) {
                showNoSpaceDialog(false);
            } else {
                // Stop the thumbnail task - but not on this thread or it can overlap
                stopThumbnailTask(false);
                _selectedFilesDownloaded = 0;
                showSaveDialog(_selectedItems.size(), usedSpace, _selectedItems);
                downloadNextSelectedFile();
            }
        } catch (Exception ex) {
            // We can't determine the free space, so download anyway
            // Stop the thumbnail task - but not on this thread or it can overlap
            stopThumbnailTask(false);
            // The fallback runs the same sequence as the success branch.
            _selectedFilesDownloaded = 0;
            showSaveDialog(_selectedItems.size(), usedSpace, _selectedItems);
            downloadNextSelectedFile();
        }
    }

    /**
     * Starts the next download in a batch, or finishes the batch when every file has been started
     * and completed. The counter is both the index of the next file and the number started: with
     * three files the third success finds 3 == 3, closes the dialog, leaves selection mode and
     * shows the completion box.
     */
    private void downloadNextSelectedFile()
    {
        // The completion box reads the counter, so it is reset only afterwards.
        if (_selectedItems.size() == _selectedFilesDownloaded) {
            hideSaveDialog();
            toggleSelectionMode();
            showDownloadCompletedBox();
            // Make sure to clear this out
            _selectedFilesDownloaded = 0;
        } else {
            // Download the files one at a time
            final FileEntry entry =
                    _selectedItems.get(_selectedFilesDownloaded);
            // Incremented before the task starts, so downloadSuccess sees a non-zero value and
            // treats the file as part of the batch.
            _selectedFilesDownloaded++;
            final IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            String downloadsPath =
                    app.getClientSettings().getLocalDownloadsFolder();
            if (!downloadsPath.endsWith("/")) {
                downloadsPath = downloadsPath + "/";
            }
            final String downloadsFolder = downloadsPath;
            // Setup the path
            downloadsPath = downloadsPath + entry.getDisplayName();
            downloadsPath = downloadsPath + entry.getExtension();
            // Names that resolve outside the downloads folder fail the whole batch through
            // downloadFailed.
            if (!isInsideFolder(downloadsFolder, downloadsPath)) {
                downloadFailed(downloadsPath);
                return;
            }
            // Set the current file entry
            app.setCurrentFileEntry(entry);
            // Update the in-progress dialog box
            if (_downloadingBox != null) {
                _downloadingBox.updateFile(
                        entry.getDisplayName() + entry.getExtension(), entry.getContentLength());
            }
            // Kick it off
            _downloadTask =
                new DownloadTask(MainActivity.this, downloadsPath, entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate().getTime(), entry.getContentLength());
            _downloadTask.execute(app.getCurrentDevice().getHardwareManager());
        }
    }

    /**
     * Adds the entry if it is not selected and removes it if it is, then refreshes the space
     * labels and the menu. Row redraws are left to the adapter that called it.
     */
    @Override
    public void toggleSelect(FileEntry entry)
    {
        if (_selectedItems.contains(entry)) {
            _selectedItems.remove(entry);
        } else {
            _selectedItems.add(entry);
        }
        updateSpace();
        // State has changed - invalidate the action bar so it updates its state
        supportInvalidateOptionsMenu();
    }

    /**
     * Lets the adapters show the selection state of each row.
     */
    @Override
    public boolean isEntrySelected(FileEntry entry)
    {
        return _selectedItems.contains(entry);
    }

    /**
     * True when every file in the cached listing is selected; folders are ignored. A folder with
     * no files, or only subfolders, counts as all selected, so the drop-down then offers only
     * deselect.
     */
    private boolean isAllSelected()
    {
        boolean selected = true;
        // Fetch the list of current files
        final IAirCruzerApplication app =
                (IAirCruzerApplication)getApplication();
        final List<FileEntry> list =
                app.getCurrentDevice().getHardwareManager()
                    .getFileEntries(app.getCurrentDirectory().getPath());
        // Stops at the first unselected file; the rest of the list is not checked.
        for (final FileEntry item : list) {
            if (!item.isDirectory() && !_selectedItems.contains(item)) {
                selected = false;
                break;
            }
        }
        return selected;
    }

    /**
     * Builds the completion text from the batch counter: the singular message for one file, and
     * otherwise the plural message with the count. Both are filled with the platform's standard
     * Downloads folder name.
     */
    private void showDownloadCompletedBox()
    {
        final String message;
        if (_selectedFilesDownloaded == 1) {
            message = String.format(
                    getString(R.string.downloadCompletedMessageSingle),
                    Environment.DIRECTORY_DOWNLOADS);
        } else {
            message = String.format(
                    getString(R.string.downloadCompleteMessagePlural),
                    _selectedFilesDownloaded,
                    Environment.DIRECTORY_DOWNLOADS);
        }
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.downloadCompleteTitle));
        ad.setMessage(message);
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button) {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showDownloadCompletedBox() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Shows a no-space alert with upload or download title and message, depending on forUpload.
     */
    private void showNoSpaceDialog(boolean forUpload)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString((forUpload) ? R.string.uploadNoSpaceTitle : R.string.downloadNoSpaceTitle));
        ad.setMessage(getResources().getString((forUpload) ? R.string.uploadNoSpaceMessage : R.string.downloadNoSpaceMessage));
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button) {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Handles a pick in the selection drop-down built by onCreateOptionsMenu. With a one-entry
     * drop-down (all selected or none selected), any pick toggles through doSelectAll. With two
     * entries, 0 selects all and 1 clears the selection. The rows, size labels and menu are then
     * refreshed.
     */
    @Override
    public void onActionBarNavMenuItemClicked(int selectedItem)
    {
        // If all items are selected, the only option toggles the selection
        if (isAllSelected()) {
            // This branch and the next both map to doSelectAll, which clears when all are selected
            // and selects all otherwise.
            doSelectAll();
        } else if (_selectedItems.size() == 0) {
            doSelectAll();
        } else {
            // Check for select all
            if (selectedItem == 0) {
                // Index 0 is select all in the two-entry drop-down.
                doSelectAll();
            }
            // Check for deselect all
            if (selectedItem == 1) {
                _selectedItems.clear();
            }
        }
        _adapter.notifyDataSetChanged();
        updateSpace();
        supportInvalidateOptionsMenu();
    }

    private TextView getSizeText()
    {
        return (TextView) findViewById(R.id.sizeText);
    }

    private TextView getFreeText()
    {
        return (TextView) findViewById(R.id.freeText);
    }

    /**
     * Outside selection mode it hides the size and free-space labels. In selection mode it shows
     * the count and total size of the selection and the local free space left after downloading
     * it, colored red, yellow or green, and sets the space flags used by the download icons.
     */
    private void updateSpace()
    {
        // Hiding returns before the flags are touched, so their last values remain until the next
        // selection-mode call.
        if (!_isSelecting) {
            getSizeText().setVisibility(View.GONE);
            getFreeText().setVisibility(View.GONE);
        } else {
            getSizeText().setVisibility(View.VISIBLE);
            getFreeText().setVisibility(View.VISIBLE);
            int num = 0;
            long size = 0;
            if (_selectedItems != null) {
                final int sz = _selectedItems.size();
                try {
                    for (int i = 0; i < sz; i++) {
                        final FileEntry item = _selectedItems.get(i);
                        num++;
                        size += item.getContentLength();
                    }
                } catch (Exception ex) {
                    // The selected items changed while counting - recall this function
                    Log.e("Air Cruzer", "GalleryPickerActivity::updateSpace() - Someone changed the items array while we were updating the space.");
                    // A failure while walking the list restarts the count from scratch.
                    updateSpace();
                    return;
                }
            }
            // Exactly one file uses the singular text; zero or several use the plural text with
            // the count.
            if (num == 1) {
                getSizeText().setText(
                        getResources().getString(R.string.pickerSpaceSummaryLine1Single,
                                WearableApplication.formatSize(size)));
            } else {
                getSizeText().setText(
                        getResources().getString(R.string.pickerSpaceSummaryLine1Plural,
                                num,
                                WearableApplication.formatSize(size)));
            }
            IAirCruzerApplication app =
                    (IAirCruzerApplication)getApplication();
            // Free space is measured in the downloads folder from the client settings, the same
            // folder batch downloads use.
            long freeSpace = availableSpace(app.getClientSettings()
                    .getLocalDownloadsFolder());
            // For example, 50,000,000 bytes free and 49,950,000 selected leaves 50,000. That is at
            // most 102400, so the label turns yellow and both _spaceOK and _spaceWarn are true.
            freeSpace -= size;
            // A zero or negative margin shows the shortfall with a minus sign; a 2,000,000-byte
            // shortfall is shown as "-" plus the formatted 2,000,000.
            if (freeSpace <= 0) {
                getFreeText()
                    .setText(
                        getResources().getString(
                                R.string.pickerSpaceSummaryLine2Android,
                                "-" +
                                WearableApplication.formatSize((-1) * freeSpace)));
                getFreeText().setTextColor(Color.RED);
                _spaceOK = false;
                _spaceWarn = false;
            } else if (freeSpace <= 102400) {
                getFreeText()
                    .setText(
                        getResources().getString(
                                R.string.pickerSpaceSummaryLine2Android,
                                WearableApplication.formatSize(freeSpace)));
                getFreeText().setTextColor(Color.YELLOW);
                _spaceOK = true;
                _spaceWarn = true;
            } else {
                getFreeText()
                    .setText(
                        getResources().getString(
                                R.string.pickerSpaceSummaryLine2Android,
                                WearableApplication.formatSize(freeSpace)));
                getFreeText().setTextColor(Color.GREEN);
                _spaceOK = true;
                _spaceWarn = false;
            }
            // Marks that the flags now reflect a real check, which lets the red icon state apply.
            _spaceChecked = true;
        }
    }

    /**
     * Reports whether path, after resolving "..", symlinks and the like, lies inside folder.
     * Appending a separator to the base keeps a sibling with a longer name from matching:
     * "/x/Download/" is not a prefix of "/x/Downloads2/a". Any IOException while resolving returns
     * false.
     */
    private boolean isInsideFolder(final String folder, final String path)
    {
        try {
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns free bytes at path as block size times available blocks.
     */
    private long availableSpace(String path) {
        // The long casts avoid int overflow: 4096-byte blocks times 1,000,000 free blocks is
        // 4,096,000,000, larger than the largest int.
        final StatFs stat = new StatFs(path);
        @SuppressWarnings("deprecation")
        final long bytesAvailable =
                ((long)stat.getBlockSize() *
                        (long)stat.getAvailableBlocks());
        return bytesAvailable;
    }

    /**
     * Background-transfer callbacks; nothing on this screen reacts to item updates or progress.
     */
    @Override
    public void itemsUpdated() {}
	@Override
	public void progressUpdate(long filesComplete, float progress,
			long transferRate)
	{
	}
    /**
     * Returns the folder part of a path with a trailing slash, matching the current directory's
     * format. "/Photos/a.jpg" splits into "", "Photos" and "a.jpg", and the result is "/Photos/".
     * A path with no slash gives an empty string.
     */
    private String removeFileName(String path)
    {
        final String[] components = path.split("/");
        String newPath = "";
        for (int i = 0; i < components.length - 1; i++) {
            newPath = newPath + components[i];
            newPath = newPath + "/";
        }
        return newPath;
    }

    /**
     * Called when a background copy finishes. When the entry's folder is the one on screen, the
     * scroll position is saved and the folder redrawn from cache on the UI thread.
     */
    @Override
    public void copyToComplete(final FileEntry entry)
    {
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        // Without a current directory there is no folder to compare against.
        if (app.getCurrentDirectory() == null) {
            return;
        }
        String curDir = app.getCurrentDirectory().getPath();
        // Both sides end with "/", so a file in "/Photos/" matches only when "/Photos/" is on
        // screen.
        if (curDir.equals(removeFileName(entry.getPath()))) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Store the ListView position
                        final IAirCruzerApplication app =
                                (IAirCruzerApplication)getApplication();
                        if (_gridView) {
                            if (getGridView().getFirstVisiblePosition() != 0) {
                                app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());
                            } else {
                                app.getCurrentDirectory().setListViewState(null);
                            }
                        } else {
                            if (getListView().getFirstVisiblePosition() != 0) {
                                app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());
                            } else {
                                app.getCurrentDirectory().setListViewState(null);
                            }
                        }
                        updateFileList(app.getCurrentDirectory().getListViewState());
                    }
            });
        }
    }
	/**
	 * Copies into the phone need no change to the device listing shown here.
	 */
	@Override
	public void copyFromComplete(FileEntry entry)
	{
	}

    /**
     * Starts the move chosen in the picker for the entry that doMoveItem saved in the application.
     * The destination's cached listing is dropped first, so visiting it reloads from the device
     * and shows the moved item. The result arrives in moveRenameSuccessful or moveRenameFailed.
     */
    private void completeMove(String newPath)
    {
        final IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
        FileEntry entry = app.getCurrentFileEntry();
        // Clear the entries for this path
        app.getCurrentDevice().getHardwareManager().clearEntries(newPath);
        // The entry comes from the application, not from the picker's result.
        MoveRenameTask task = new MoveRenameTask(this, entry, newPath, true);
        task.execute(app.getCurrentDevice().getHardwareManager());
    }

    /**
     * Shows the rename dialog prefilled with the full current name. An empty or invalid name shows
     * the bad-name box, and a name already in the folder shows the already-exists box; both reopen
     * this dialog. Otherwise MoveRenameTask starts. The soft keyboard is forced open and hidden
     * again on either button.
     */
    private void getNewFileName(final FileEntry item)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View renameLayout = inflater
                .inflate(R.layout.rename_alert, null);
        final EditText input = (EditText) renameLayout
                .findViewById(R.id.nameField);
        alert.setView(renameLayout);
        if (item.isDirectory()) {
            alert.setTitle(R.string.renameDialogTitleDirectory);
            alert.setMessage(R.string.renameDialogMessageDirectory);
        } else {
            alert.setTitle(R.string.renameDialogTitleFile);
            alert.setMessage(R.string.renameDialogMessageFile);
        }
        // Plain text input without suggestions
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefilled with display name plus extension, such as "photo.jpg", which is the form
        // compared against in the duplicate check.
        input.setText(item.getDisplayName() + item.getExtension());
        alert.setPositiveButton(R.string.rename,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                        // Clean up
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                        dialog.dismiss();
                        String value = input.getText().toString();
                        // Validate that the text is valid for this file system
                        if (value == null || value.length() == 0 ||
                                !CardStatus.isValidNameForFormat(value,
                                        getCurrentCardFormat())) {
                            // Show an error to the user and re-display
                            // the dialog
                            showBadName(item, value);
                        } else {
                            // Check whether the name is already taken
                            IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
                            // Without a device or hardware manager the rename is dropped silently.
                            if (app.getCurrentDevice() == null || app.getCurrentDevice().getHardwareManager() == null) {
                                return;
                            }
                            // The comparison is exact and case-sensitive, and it includes the
                            // entry being renamed, so confirming the unchanged name finds the
                            // entry itself and shows the already-exists box.
                            List<FileEntry> entries = app.getCurrentDevice().getHardwareManager().getFileEntries(app.getCurrentDirectory().getPath());
                            for (FileEntry e : entries) {
                                String taken = e.getDisplayName() + e.getExtension();
                                if (taken.equals(value)) {
                                    showAlreadyExists(item, value);
                                    return;
                                }
                            }
                            // The false flag marks this as a rename, which moveRenameSuccessful
                            // answers by reloading the whole folder.
                            MoveRenameTask task = new MoveRenameTask(MainActivity.this, item, value, false);
                            task.execute(app.getCurrentDevice().getHardwareManager());
                        }
                    }
                });
        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                        // Clean up
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                        // Cancelled, do nothing
                        dialog.dismiss();
                        startThumbnailTask();

                    }
                });
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Shown through the builder with no BadTokenException handling.
        alert.show();

    }

    /**
     * Tells the user the name is taken and reopens the rename dialog for the same entry when
     * dismissed.
     */
    private void showAlreadyExists(final FileEntry item, final String newName)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (item.isDirectory()) {
            ad.setTitle(getResources().getString(
                    R.string.renameDialogDuplicateNameTitleDirectory));
        } else {
            ad.setTitle(getResources().getString(
                    R.string.renameDialogDuplicateNameTitleFile));
        }
        ad.setMessage(getResources().getString(
                R.string.renameDialogDuplicateNameMessage, newName));
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        // Re-display the dialog
                        getNewFileName(item);
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showAlreadyExists() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Tells the user the name is not valid for the card format and reopens the rename dialog for
     * the same entry when dismissed.
     */
    private void showBadName(final FileEntry item, final String newName)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (item.isDirectory()) {
            ad.setTitle(getResources().getString(
                    R.string.renameDialogBadNameTitleDirectory));
        } else {
            ad.setTitle(getResources().getString(
                    R.string.renameDialogBadNameTitleFile));
        }
        ad.setMessage(getResources().getString(
                R.string.renameDialogBadNameMessage, newName));
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        dialog.dismiss();
                        // Re-display the dialog
                        getNewFileName(item);
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showBadName() - Bad window handle showing dialog -->" + ex);
        }
    }


    /**
     * Shows a move or rename failure with title text chosen by entry type and operation and
     * message text chosen by operation.
     */
    private void showMoveRenameFailed(FileEntry item, boolean move)
    {
        final AlertDialog ad = (new AlertDialog.Builder(this)).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (item.isDirectory()) {
            if (move) {
                ad.setTitle(getResources().getString(
                        R.string.moveDialogErrorTitleDirectory));
            } else {
                ad.setTitle(getResources().getString(
                        R.string.renameDialogErrorTitleDirectory));
            }
        } else {
            if (move) {
                ad.setTitle(getResources().getString(
                        R.string.moveDialogErrorTitleFile));
            } else {
                ad.setTitle(getResources().getString(
                        R.string.renameDialogErrorTitleFile));
            }
        }
        if (move) {
            ad.setMessage(getResources().getString(R.string.moveDialogErrorMessage));
        } else {
            ad.setMessage(getResources().getString(R.string.renameDialogErrorMessage));
        }
        ad.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int button)
                    {
                        // Do nothing - just dismiss
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Air Cruzer", "MainActivity::showMoveRenameFailed() - Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * A rename reloads the current folder from the device, since the entry's name changed in
     * place. A move saves the scroll position, drops a moved folder's cached subtree, removes the
     * entry from the current cached list and redraws, then restarts thumbnails.
     */
    @Override
    public void moveRenameSuccessful(FileEntry item, boolean move)
    {
        if (!move) {
            showLoadingDataBox();
            loadFileList();
        } else {
            // Store the ListView position
            final IAirCruzerApplication appp =
                    (IAirCruzerApplication)getApplication();
            if (_gridView) {
                if (getGridView().getFirstVisiblePosition() != 0) {
                    appp.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());
                } else {
                    appp.getCurrentDirectory().setListViewState(null);
                }
            } else {
                if (getListView().getFirstVisiblePosition() != 0) {
                    appp.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());
                } else {
                    appp.getCurrentDirectory().setListViewState(null);
                }
            }
            // Drop the cached entries of a moved directory
            if (item.isDirectory()) {
                // Dropped so paths under the old location are not served from cache.
                appp.getCurrentDevice().getHardwareManager()
                        .clearEntries(item.getPath());
            }
            // The entry was moved, so remove the item from the list
            appp.getCurrentDevice()
                    .getHardwareManager()
                        .getFileEntries(
                                appp.getCurrentDirectory().getPath())
                                    .remove(item);
            // Update the UI
            updateFileList(appp.getCurrentDirectory().getListViewState());
            // Update the title (in case this was a folder move)
            updateTitle();
            // Start up the thumbnail task
            startThumbnailTask();
        }
    }
    /**
     * Reports the failure and restarts thumbnails, which the rename flow had stopped.
     */
    @Override
    public void moveRenameFailed(FileEntry item, boolean move)
    {
        showMoveRenameFailed(item, move);
        startThumbnailTask();
    }

}
