/*
 * Displays a music player screen that drives a separately running audio service through its binder
 * interface and mirrors that service's state in buttons, a seek bar, time labels, tag text and
 * cover art. onCreate starts and binds the service, and once it connects initService either adopts
 * the session already playing or builds a new playlist from the current folder. After that, a
 * one-second timer and every user action call updateState, which reads the service's indexes and
 * position and refreshes the views. Metadata arrives from cache lookups or background tasks that
 * report back through the task handler callbacks. Playback positions are saved and cleared under a
 * key made of a device or local prefix, the file path and its content length.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.ValtaLix.AirCruzer.ui.IGestureHandler;
import com.ValtaLix.AirCruzer.ui.TouchHandler;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.images.PeakColorUtils;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.services.AudioService;
import com.lorberia.sdk.services.aidl.AudioServiceInterface;
import com.lorberia.sdk.tasks.AudioMetadataTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IAudioMetadataTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends SherlockActivity implements IGestureHandler, IFileListTaskHandler, IConnectivityHandler,
																IAudioMetadataTaskHandler
{
	/**
	 * Guards the index bookkeeping done in initService and updateState, so the app-wide audio
	 * index and the _songs list are not read and changed at the same time.
	 */
	private Object _indexLock = new Object();
	/**
	 * Playlist in the order it was handed to the service; the service's unshuffled index points
	 * into this list, so entries must be added in that same order.
	 */
	private ArrayList<FileEntry> _songs;
	/**
	 * Metadata tags keyed by unshuffled playlist index; a placeholder tag holding only the path
	 * marks an index whose fetch has already been started.
	 */
	private SparseArray<AudioMetadataTag> _tags;
	/**
	 * Duration in milliseconds, read only when the progress control is told the index changed;
	 * setProgressText subtracts the position from it to get the remaining time.
	 */
	private int _currentSongDuration = 0;
	/**
	 * Static, so one periodic refresh timer is shared by every instance of this activity;
	 * setupTimer cancels any existing one before creating another.
	 */
	private static Timer _updateTimer;
	/**
	 * Created only for remote playback; when null, onResume goes straight to resumeCore instead of
	 * waiting for a connection.
	 */
	private ConnectivityHelper _connectivity = null;
	/**
	 * Set in onCreate so the first resumeCore after creation skips its refresh, leaving the first
	 * setup to initService once the service binds.
	 */
	private boolean _creating = false;
	
	/**
	 * Non-null while a foreground metadata fetch is pending; updateState uses it to avoid starting
	 * a second fetch and audioMetadataSuccessful resets it.
	 */
	private AudioMetadataTask _audioMetadataTask = null;
	/**
	 * Placeholder art scaled to the screen; its final size also fixes the image view's layout size
	 * and the target size in makeImageFit.
	 */
	private Bitmap _defaultImage = null;
	/**
	 * Unshuffled index of the last file for which updateState started an art fetch, so a file
	 * whose tag still has no image is not fetched again on every timer tick.
	 */
	private int _lastMetadataIndexFetched = -1;
	private int _lastKnownPosition = 0;
	/**
	 * True while a file's own thumbnail is on screen; animatedArtChange then refuses to replace it
	 * with the default image.
	 */
	private boolean _usedThumbnail = false;
	/**
	 * True while the default image is on screen; resetMetadata keeps the image view as is while
	 * this holds.
	 */
	private boolean _usingDefaultImage = false;
	
	/**
	 * True when playing from the local file list rather than a remote device; it picks the file
	 * source, the task argument and the position key prefix.
	 */
	private boolean _isLocal = false;
	private ServiceConnection _connection;
	private AudioServiceInterface _audioService;
	private boolean _shuffle = false;
	private boolean _repeatOnce = false;
	private boolean _repeatAll = false;
	/**
	 * Bitmap last given to animatedArtChange, compared by identity to skip redrawing the same
	 * picture; cleared on pause and configuration change to force a redraw.
	 */
	private Bitmap _lastImage = null;
	/**
	 * Tag that goes with _lastImage; a matching file path lets animatedArtChange skip the fade
	 * animation.
	 */
	private AudioMetadataTag _lastTag = null;

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		// See which view to choose
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation)
        {
			case Configuration.ORIENTATION_LANDSCAPE:
				setContentView(R.layout.music_land);
				break;
			default:
				setContentView(R.layout.music);
				break;
        }

		// Must be set before onResume runs so resumeCore knows this is the first resume after
		// creation.
		_creating = true;
        
        // Bind to our audio service
		bindService();
        
		// Initialize the default image
		setupDefaultImage();
		
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		Log.d("Air Cruzer", "MusicActivity::onCreate() - Initialized.");
		
		setupHandlers();
		
        // Set this as the current UI activity
		((IAirCruzerApplication)getApplication()).setCurrentActivity(this);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras _isLocal keeps its default of false, so the screen assumes remote
		// playback.
		if (extras != null)
		{
			_isLocal = extras.getBoolean("Local", false);
		}
		
		if (_isLocal == false)
		{
			_connectivity = new ConnectivityHelper((IAirCruzerApplication)getApplication(), this, this);
		}
		
        FileEntry ex = app.getCurrentFileEntry();
        if (ex != null)
        {
	    	// See if we have the metadata and its image in our cache
			AudioMetadataTag tag = app.getClientSettings().getAudioMetadataFromCache(ex, false);
			// A fetch starts only when the cache has no tag or the tag has no image; a cached tag
			// with art needs no network call.
			if (tag == null || tag.getImage() == null)
			{
				_audioMetadataTask = new AudioMetadataTask(this, ex);
				
				if (_isLocal == false)
				{
					// Remote fetches get the current device's hardware manager; local fetches pass
					// a single null entry instead.
					_audioMetadataTask.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
				}
				else
				{
					_audioMetadataTask.execute(new IHardwareManager[]{null});
				}
			}
        }
	}

	@Override
	public void onStop()
	{
		((IAirCruzerApplication)getApplication()).setCurrentActivity(null);
		// Run a GC to try and clean up memory
		System.gc();
		
		super.onStop();
	}
	
	// Starting back up from having been stopped
	@Override
	public void onRestart()
	{
		// onStop cleared the app's current activity, so a restart has to register this instance
		// again.
		super.onRestart();

        // Back as the current UI activity
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		app.setCurrentActivity(this);
	}

	/**
	 * Replaces any earlier connection with a fresh one so a reconnect after a network drop does
	 * not keep a stale binder; unbinding an unknown connection throws a RuntimeException, which is
	 * logged and ignored.
	 */
	private void bindService()
	{
		try
    	{
			try
	    	{
	    		if (_connection != null)
	    		{
	    			this.getApplicationContext().unbindService(_connection);
	    		}
	    	}
	    	catch (RuntimeException e)
	    	{
	    		Log.e("Air Cruzer", "MusicActivity::bindService() - Error unbinding audio service --> " + e);
	    	}
			
			_connection = new ServiceConnection()
	        {
	            @Override
	            public void onServiceConnected(ComponentName className, IBinder service)
	            {
	                // Converts the raw binder to the AIDL proxy; initService is called only from
	                // here, so setup always runs with a live service.
	                _audioService = AudioServiceInterface.Stub.asInterface(service);
	                initService();
	            }
		
	            @Override
	            public void onServiceDisconnected(ComponentName className)
	            {
	                // Later calls on _audioService will then hit a null reference; the broad
	                // catches in the callers log and swallow that.
	                _audioService = null;
	            }
	        };
			
			Intent audioServiceIntent = new Intent(this, AudioService.class);
			
   		   	// Starting the service as well as binding keeps it alive after this activity unbinds,
   		   	// so playback can continue in the background.
   		   	this.getApplicationContext().startService(audioServiceIntent);

   		   	// Bound through the application context so the binding does not belong to this
   		   	// activity's own context, which is why onDestroy and disconnected unbind through the
   		   	// same context.
   		   	if (this.getApplicationContext().bindService(audioServiceIntent, _connection, Context.BIND_AUTO_CREATE) == false)
   		   	{
			   	Log.e("Air Cruzer", "MusicActivity::bindService() - Error binding audio service");
   		   	}
	    }
		catch (Exception ex)
	    {
	        Log.e("Air Cruzer", "MusicActivity::bindService() - Error binding audio service --> " + ex);
	    }
	}
	
	/**
	 * Scales the placeholder art to fit the screen and sizes the image view to match; an
	 * OutOfMemoryError leaves _defaultImage null, and makeImageFit then returns images unscaled.
	 */
	private void setupDefaultImage()
	{
		try
		{
			_defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.music);
			if (_defaultImage != null)
			{
				WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				
		        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		        {
		        	// In portrait the width is filled, less a 40 pixel margin on displays 600
		        	// pixels tall or shorter; for example a 480 by 800 display gives 480, and a
		        	// 200 by 100 source with ratio 2 becomes 480 by 240.
		        	int maxImageSize = display.getWidth() - (display.getHeight() <= 600 ? 40 : 0);
					Float width = new Float(_defaultImage.getWidth());
					Float height = new Float(_defaultImage.getHeight());
					Float ratio = width / height;
					Bitmap tmp = Bitmap.createScaledBitmap(_defaultImage, maxImageSize, (int)(maxImageSize / ratio), false);
					// createScaledBitmap may return the same object when no scaling is needed, so
					// the source is recycled only when a new bitmap came back.
					if (tmp != _defaultImage) _defaultImage.recycle();
					_defaultImage = tmp;
		        }
		        else
		        {
		        	// In landscape the height is filled, less the seek bar height and a margin of
		        	// 150 pixels on displays wider than 600 or 100 otherwise; the width then
		        	// follows the aspect ratio.
		        	int maxImageSize = display.getHeight() - getProgressBar().getHeight() - (display.getWidth() > 600 ? 150 : 100);
		        	Float width = new Float(_defaultImage.getWidth());
		        	Float height = new Float(_defaultImage.getHeight());
		        	Float ratio = width / height;
		        	Bitmap tmp = Bitmap.createScaledBitmap(_defaultImage, (int)(maxImageSize * ratio), maxImageSize, false);
					if (tmp != _defaultImage) _defaultImage.recycle();
					_defaultImage = tmp;
		        }
		        
		        // The image view is fixed to the scaled placeholder size so later art, fitted by
		        // makeImageFit, sits in the same box.
		        ViewGroup.LayoutParams layout = getAudioImage().getLayoutParams();
		        layout.height = _defaultImage.getHeight();
		        layout.width = _defaultImage.getWidth();
		        getAudioImage().setLayoutParams(layout);
			}
		}
		catch (java.lang.OutOfMemoryError e)
		{
			Log.e("Air Cruzer", "MusicActivity::setupDefaultImage() - Error opening default audio image");
			_defaultImage = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Check what it is currently
        int orientation = getResources().getConfiguration().orientation;
        // The activity handles the rotation itself, so it inflates the matching layout again and
        // every view reference and listener has to be set up anew.
        switch (orientation)
        {
			case Configuration.ORIENTATION_LANDSCAPE:
				setContentView(R.layout.music_land);
				break;
			default:
				setContentView(R.layout.music);
				break;
        }
		
		setupDefaultImage();
		
		getPlayButton().setBackgroundColor(Color.TRANSPARENT);
		getPreviousButton().setBackgroundColor(Color.TRANSPARENT);
		getNextButton().setBackgroundColor(Color.TRANSPARENT);
		getShuffleButton().setBackgroundColor(Color.TRANSPARENT);
		getRepeatButton().setBackgroundColor(Color.TRANSPARENT);
		
		// A fresh layout holds no playback state, so button images, flags and listeners are all
		// restored from fields and from the service below.
		getProgressBar().setVisibility(View.VISIBLE);
		
		// We need to get the state of the repeats since we lost that when changing configurations
		if (_repeatAll)
		{
			getRepeatButton().setImageResource(R.drawable.repeat);
		}
		else if (_repeatOnce)
		{
			getRepeatButton().setImageResource(R.drawable.repeat_once);
		}
		else
		{
			getRepeatButton().setImageResource(R.drawable.repeat_dark);
		}
	
		if (_shuffle)
		{
			getShuffleButton().setImageResource(R.drawable.shuffle);
		}
		else
		{
			getShuffleButton().setImageResource(R.drawable.shuffle_dark);
		}
		
		// We need to get the state of the playing audio since we lost that when changing configuration
		_lastImage = null;
		_lastTag = null;
		_usedThumbnail = false;
		_usingDefaultImage = false;
		// Forces the metadata branch so title, art, buttons and seek bar are filled for the
		// current song.
		updateState(true, false);
		
		setupHandlers();
	}
	
	@Override
	protected void onDestroy()
	{
		// Unbinding uses the application context to match bindService; if no binding is active the
		// call throws and is only logged.
		super.onDestroy();

		try
		{
			this.getApplicationContext().unbindService(_connection);
		}
		catch (RuntimeException e)
		{
			Log.e("Air Cruzer", "MusicActivity:onDestroy() - Error unbinding music service --> " + e);
		}		
	}
	
	/**
	 * Turns the service's path of the playing song into the folder path the hardware manager
	 * lists, or null if the service gives no path or the call fails.
	 */
	private String getCurrentPath()
	{
		String ret = null;
		try
	    {
	        ret = _audioService.getCurrentSongPath();
	        
	        if (ret != null)
	        {
		        // Parts before index 4 and the file name at the end are dropped; for example
		        // "a/b/c/d/e/f/g" splits into 7 parts, keeps parts 4 and 5 and yields "/e/f/";
		        // with four parts or fewer the result is just "/".
		        String[] parts = ret.split("/");
		        
		        // Build back up the path
		        ret = "/";
		        if (parts.length > 4)
		        {
				    for (int i = 4 ; i < parts.length - 1 ; i++)
				    {
				    	ret += parts[i];
				    	ret += "/";
				    }
		        }
		        
		        Log.d("Air Cruzer", "MusicActivity::getCurrentPath() - Path is " + ret);
		        try
				{
					// The service path is URL-encoded, so it is decoded to match the folder paths
					// the hardware manager stores; UTF-8 is always supported, so the catch never
					// runs in practice.
					ret = URLDecoder.decode(ret, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// Do nothing
				}
	        }
	    }
	    catch (RemoteException e)
	    {
	    	Log.d("Air Cruzer", "MusicActivity::getCurrentPath() - Error getting current path.");
	    	ret = null;
	    }
	    
	    return ret;
	}
	
	/**
	 * Runs once the service connects and chooses one of three set-ups: resuming from the playback
	 * notification, adopting a session already playing, or building a new playlist and starting
	 * it; any failure talking to the service closes the activity.
	 */
	protected void initService()
	{
		try
		{
			getPlayButton().setImageResource(R.drawable.play);
			
			// Clears the pressed-state background the layout gives the buttons.
			getPlayButton().setBackgroundColor(Color.TRANSPARENT);
			getPreviousButton().setBackgroundColor(Color.TRANSPARENT);
			getNextButton().setBackgroundColor(Color.TRANSPARENT);
			getShuffleButton().setBackgroundColor(Color.TRANSPARENT);
			getRepeatButton().setBackgroundColor(Color.TRANSPARENT);
			
			_songs = new ArrayList<FileEntry>();
			_tags = new SparseArray<AudioMetadataTag>();
			// Held for the whole set-up so the timer's updateState cannot read the app index or
			// _songs while the playlist is half built.
			synchronized(_indexLock)
			{
				IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
				
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					String notification = extras.getString("flag");
					// The "1" flag marks a launch from the notification; the service already has a
					// playlist, so only the UI and the local song list are rebuilt from it.
					if (notification != null && notification.equalsIgnoreCase("1"))
					{
						Log.d("Air Cruzer", "MusicActivity::initService() - Returing from notification.");
						// Shuffle and repeat are read back from the service rather than reset,
						// since the session keeps running.
						_repeatOnce = _audioService.getRepeatOnce();
						_repeatAll = _audioService.getRepeatAll();
						_shuffle = _audioService.getShuffle();
						
						if (_shuffle)
						{
							getShuffleButton().setImageResource(R.drawable.shuffle);
						}
						else
						{
							getShuffleButton().setImageResource(R.drawable.shuffle_dark);
						}
						
						if (_repeatAll)
						{
							getRepeatButton().setImageResource(R.drawable.repeat);
						}
						else if (_repeatOnce)
						{
							getRepeatButton().setImageResource(R.drawable.repeat_once);
						}
						else
						{
							getRepeatButton().setImageResource(R.drawable.repeat_dark);
						}
						
						// The app index follows the shuffled position the service reports.
						app.setAudioIndex(_audioService.getShuffledIndex());
						
						if (_isLocal == true)
						{
							List<FileEntry> local = app.getCurrentLocalFileEntries();
							for (FileEntry fe : local)
							{
								if (fe.isAudio())
								{
									_songs.add(fe);
								}
							}
						}
						else
						{
							// Now we need to get the current path of the current item playing from the service
						    String ret = getCurrentPath();
						    
						    IHardwareManager hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
						    if (ret != null)
						    {
							    // If the folder of the playing song is not cached yet, a file list
							    // task loads it and fileListSuccessful fills _songs and starts the
							    // timer, so this method returns early.
							    if (hm.hasFileEntriesForPath(ret) == false)
							    {
									FileListTask flt = new FileListTask(MusicActivity.this, this, ret, true);
									flt.execute(new IHardwareManager[]{hm});
									return;
							    }
							    else
							    {
							    	List<FileEntry> local = hm.getFileEntries(ret);
							    	for (FileEntry fe : local)
							    	{
							    		if (fe.isAudio())
							    		{
							    			_songs.add(fe);
							    		}
							    	}

							    }
						    }
						}
						
						// Forced so metadata and buttons are filled at once instead of on the
						// first timer tick.
						updateState(true, false);
						setupTimer();
						return;
					}
				}
				
				// A session that is already playing is kept; this repeats the notification branch
				// but without an extras flag.
				if (_audioService.isPlaying() == true)
				{
					_repeatOnce = _audioService.getRepeatOnce();
					_repeatAll = _audioService.getRepeatAll();
					_shuffle = _audioService.getShuffle();
					
					if (_shuffle)
					{
						getShuffleButton().setImageResource(R.drawable.shuffle);
					}
					else
					{
						getShuffleButton().setImageResource(R.drawable.shuffle_dark);
					}
					
					if (_repeatAll)
					{
						getRepeatButton().setImageResource(R.drawable.repeat);
					}
					else if (_repeatOnce)
					{
						getRepeatButton().setImageResource(R.drawable.repeat_once);
					}
					else
					{
						getRepeatButton().setImageResource(R.drawable.repeat_dark);
					}
					
					app.setAudioIndex(_audioService.getShuffledIndex());
					
					if (_isLocal == true)
					{
						List<FileEntry> local = app.getCurrentLocalFileEntries();
						for (FileEntry fe : local)
						{
							if (fe.isAudio())
							{
								_songs.add(fe);
							}
						}
					}
					else
					{
						String ret = getCurrentPath();
						// A null path leaves _songs empty; updateState's lookup then throws and is
						// logged on each call.
						if (ret != null)
						{
						    IHardwareManager hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
						    if (hm.hasFileEntriesForPath(ret) == false)
						    {
								FileListTask flt = new FileListTask(MusicActivity.this, this, ret, true);
								flt.execute(new IHardwareManager[]{hm});
								return;
						    }
						    else
						    {
						    	List<FileEntry> local = hm.getFileEntries(ret);
						    	for (FileEntry fe : local)
						    	{
						    		if (fe.isAudio())
						    		{
						    			_songs.add(fe);
						    		}
						    	}
						    }
						}
					}
					
					updateState(true, false);
					setupTimer();
				}
				else
				{
					// New session: the progress display starts at zero and the service's repeat
					// and shuffle are reset before a fresh playlist is built.
					getProgressBar().setVisibility(View.VISIBLE);
					getProgressBar().setProgress(0);
					getProgressCurrentText().setText("00:00");
					getProgressRemainingText().setText("-00:00");
					
					// Default the repeat and shuffle in the service
					_repeatOnce = false;
					_repeatAll = false;
					_shuffle = false;
					_audioService.setRepeatAll(_repeatAll);
					_audioService.setRepeatOnce(_repeatOnce);
					_audioService.setShuffle(_shuffle);
					
					// Shuffle and repeat were just forced off, so these branches always pick the
					// dark images; they use the same image choice as the other branches.
					if (_shuffle)
					{
						getShuffleButton().setImageResource(R.drawable.shuffle);
					}
					else
					{
						getShuffleButton().setImageResource(R.drawable.shuffle_dark);
					}
					
					if (_repeatAll)
					{
						getRepeatButton().setImageResource(R.drawable.repeat);
					}
					else if (_repeatOnce)
					{
						getRepeatButton().setImageResource(R.drawable.repeat_once);
					}
					else
					{
						getRepeatButton().setImageResource(R.drawable.repeat_dark);
					}
					
					// Clearing first means the indexes added below line up one to one with _songs.
					_audioService.clearPlaylist();
				
					List<FileEntry> local = null;
					if (_isLocal == true)
					{
						local = app.getCurrentLocalFileEntries();
					}
					else
					{
						IHardwareManager hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
						local = hm.getFileEntries(app.getCurrentDirectory().getPath());
					}
					
			    	for (FileEntry fe : local)
			    	{
			    		if (fe.isAudio())
			    		{
			    			_songs.add(fe);
			    			
			    			// Position key is prefix, path and content length, so the same file at
			    			// another size gets its own saved position; remote entries use the
			    			// device's getMACAddress value as the prefix.
			    			String key = "__LOCAL__" + fe.getPath() + fe.getContentLength();
			    			if (_isLocal == false)
			    			{
			    				key = app.getCurrentDevice().getDeviceSettings().getMACAddress() + fe.getPath() + fe.getContentLength();
				    			// Remote entries pass two differently built URLs from getFullUrl;
				    			// local entries pass the same plain URL twice.
				    			_audioService.addSongPlaylist(fe.getFullUrl(true, true), fe.getFullUrl(false, false),
		    											      key, fe.getContentLength(), fe.getLastModifiedDate().getTime());
			    			}
			    			else
			    			{
			    				_audioService.addSongPlaylist(fe.getFullUrl(false, false), fe.getFullUrl(false, false),
					    				                      key, fe.getContentLength(), fe.getLastModifiedDate().getTime());

			    			}
							
			    		}
			    	}
					// Find the starting song, from the current file entry if no index is set yet
					FileEntry currentFile;
					// An app index of -1 means no song was picked by index yet, so the current
					// file entry is looked up in the new list; indexOf gives -1 if it is missing.
					if (app.getAudioIndex() == -1)
					{
						currentFile = app.getCurrentFileEntry();
						app.setAudioIndex(_songs.indexOf(currentFile));
					}
					else
					{
						currentFile = _songs.get(app.getAudioIndex());
					}
					
					if (app.getAudioIndex() == -1)
					{
						// The starting song is missing from the list, so playback starts at index
						// 0 and no saved position is checked.
						Log.e("Air Cruzer", "MusicActivity::onResult() - Can't find starting song.");

						// Couldn't find it, start at the first song
						app.setAudioIndex(0);
					}
					else
					{
						int position = 0;
						try
						{
							if (_isLocal == true)
							{
								// The saved position is read with the same key scheme used by
								// saveAudioState; a lookup failure leaves position at 0, which
								// plays from the start.
								position = app.getClientSettings().getAudioPosition("__LOCAL__" + currentFile.getPath() + (currentFile.getContentLength()));
							}
							else
							{
								IHardwareManager hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
								position = app.getClientSettings().getAudioPosition(hm.getDeviceSettings().getMACAddress() + currentFile.getPath() + (currentFile.getContentLength()));
							}
						}
						catch (Exception ex)
						{
							Log.e("Air Cruzer", "MusicActivity::initService() - Error getting audio position: " + ex);
						}
						
						// A non-zero saved position pauses the timer and asks the user whether to
						// resume; playback then starts from the dialog instead of here.
						if (position != 0)
						{
							stopTimer();
							
							// Need to fully update the metadata
							updateState(true, true);
							
							showContinueBox(app.getAudioIndex(), position);
							return;
						}
					}
					
					playSongAtIndex(app.getAudioIndex());
					setupTimer();
				}
			}
	    }
	    catch (DeadObjectException ex)
	    {
	    	Log.e("Air Cruzer", "MusicActivity::onResume() - DeadObjectException caused when talking to audio service: " + ex.toString());
	    	finish();
	    }
	    catch (RemoteException ex)
	    {
	    	Log.e("Air Cruzer", "MusicActivity::onResume() - RemoteException caused when talking to audio service: " + ex.toString());
	    	finish();
	    }
	    catch (Exception ex)
	    {
	    	Log.e("Air Cruzer", "MusicActivity::onResume() - Exception caused when talking to audio service: " + ex.toString());
	    	finish();
	    }
	}
	
	/**
	 * Offers to resume a song at a saved position in milliseconds; the saved position is cleared
	 * before asking, so it is offered only once whichever button is pressed.
	 */
	private void showContinueBox(final int index, final int position)
	{
		// Clear the saved position for the current file
		try
		{
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			final FileEntry currentFile = _songs.get(index);
			IHardwareManager hm = null;
			if (app.getCurrentDevice() != null)
			{
				hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
			}
			
			if (_isLocal == false)
			{
				// The remote branch reads the device settings through hm, which stays null if the
				// app has no current device; the resulting exception is caught and logged.
				app.getClientSettings().clearAudioPosition(hm.getDeviceSettings().getMACAddress() + currentFile.getPath() + (currentFile.getContentLength()));
			}
			else
			{
				app.getClientSettings().clearAudioPosition("__LOCAL__" + currentFile.getPath() + (currentFile.getContentLength()));
			}
		}
		catch (Exception ex)
		{
			Log.e("Air Cruzer", "MusicActivity::showContinueBox() - Error clearing audio position: " + ex);
		}
		
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		// Neither back nor a tap outside closes the dialog, so one of the two buttons must start
		// playback.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.audioResumeTitle));
		ad.setMessage(getResources().getString(R.string.audioResumeMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.audioResume), new DialogInterface.OnClickListener()
		{
			final int _songIndex = index;
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Playback is posted to run after the dialog's click handling returns.
				Handler h = new Handler();
				h.post(new Runnable()
				{
					public void run()
					{
						try
						{
							// preSeek is called before playFile so the service can start the song
							// at the saved position.
							_audioService.preSeek(position);
						}
						catch (RemoteException e)
						{
							Log.e("Air Cruzer", "MusicActivity::showContinueBox() - Error seeking to: " + position + " --> " + e);
						}
						playSongAtIndex(_songIndex);
						updateState(true, false);
						setupTimer();
					}
				});
			}
		});
		
		// Restart plays the song from the start; the saved position was already cleared above.
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.audioRestart), new DialogInterface.OnClickListener()
		{
			final int _songIndex = index;
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Handler h = new Handler();
				h.post(new Runnable()
				{
					public void run()
					{
						playSongAtIndex(_songIndex);
						setupTimer();
					}
				});
			}
		});
		
		// The dialog can outlive the window; showing it then throws BadTokenException, which is
		// only logged and leaves playback unstarted.
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException e)
        {
			Log.e("Air Cruzer", "MusicActivity::showContinueBox() - Bad window handle showing dialog -->" + e);
        }
	}
	
	/**
	 * Replaces any running timer with one that refreshes the screen every 1000 ms after a first
	 * 1000 ms delay, always without forcing a metadata reload.
	 */
	private void setupTimer()
	{
		if (_updateTimer != null)
		{
			stopTimer();
		}

		synchronized (this)
		{
			_updateTimer = new Timer();
			_updateTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Timer threads must not touch views, so each tick is posted to the UI thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							updateState(false, false);
						}
					});
				}
			}, 1000, 1000);
		}
	}
	
	/**
	 * Cancelling and clearing the static reference lets setupTimer and onPause stop whichever
	 * timer is running.
	 */
	private void stopTimer()
	{
		// Stop it if it's still going
		if (_updateTimer != null)
		{
			synchronized (this)
			{
				_updateTimer.cancel();
				_updateTimer = null;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// For remote playback the connectivity helper decides when to resume, calling resumeCore
		// or disconnected once it knows the link state.
		if (_connectivity != null)
		{
			_connectivity.onResume();
		}
		else
		{
			resumeCore(false);
		}
	}

	@Override
	public void resumeCore(boolean fromConnect)
	{
		final boolean _fromConnect = fromConnect;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Rebind after reconnecting
				if (_fromConnect)
				{
					bindService();
					updateState(true, false);
					setupTimer();
				}
				else
				{
					// The first resume after onCreate is skipped because the service is not bound
					// yet; initService will refresh and start the timer itself.
					if (_creating == false)
					{
						// Just refresh the UI from the service state
						updateState(true, false);
						setupTimer();					
					} 
					else
					{
						_creating = false;
					}
				}
			}
		});
	}
	
	@Override
	public void disconnected()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					stopTimer();
					if (_audioService != null)
					{
						// Saving before stop keeps the current position, since stopping may reset
						// it.
						saveAudioState();
						_audioService.stop();
						_audioService = null;
					}
					
					try
					{
						if (_connection != null)
						{
							getApplicationContext().unbindService(_connection);
						}
					}
					catch (RuntimeException ex)
					{
						Log.e("Air Cruzer", "MusicActivity::disconnected() - Error unbinding audio service --> " + ex);
					}
				}
				catch (RemoteException e)
				{
					Log.e("Air Cruzer", "MusicActivity::disconnected() - Error stopping audio.");
				}
			}
		});
	}
	
	@Override
	public void onPause()
	{
		if (_connectivity != null)
		{
			_connectivity.onPause();
		}
		
		// Dropping the remembered image and tag forces a full art redraw on the next resume.
		_lastTag = null;
		_lastImage = null;
		
		// The timer is stopped on pause so no view updates run while the activity is not in the
		// foreground.
		stopTimer();
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves the player and ends playback: the position is stored first so the resume
		// dialog can offer it next time.
		super.onBackPressed();
		
		try
		{
			if (_audioService != null)
			{
				// Save the position before killing the service
				saveAudioState();
				_audioService.kill();
			}
		}
		catch (Exception ex)
		{
			Log.e("Air Cruzer", "MusicActivity::onBackPressed() - Error stopping audio.");
		}
	}
	
	/**
	 * Stores the service's current position under the key of the song at the service's unshuffled
	 * index; any failure, such as an out-of-range index, is only logged.
	 */
	private void saveAudioState()
	{
		try
		{
			// The unshuffled index is used because _songs keeps the order in which songs were
			// added to the service.
			FileEntry currentFile = _songs.get(_audioService.getUnShuffledIndex());
			_lastKnownPosition = _audioService.getCurrentPosition();
			
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			IHardwareManager hm = null;
			if (app.getCurrentDevice() != null)
			{
				hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
			}
			
			if (_isLocal == false)
			{
				app.getClientSettings().saveAudioPosition(hm.getDeviceSettings().getMACAddress() + currentFile.getPath() + currentFile.getContentLength(), _lastKnownPosition);
			}
			else
			{
				app.getClientSettings().saveAudioPosition("__LOCAL__" + currentFile.getPath() + currentFile.getContentLength(), _lastKnownPosition);
			}
		}
		catch (RemoteException e)
		{
			Log.e("Air Cruzer", "MusicActivity::saveAudioState() - Error saving audio state.");
		}
		catch (Exception ex)
		{
			Log.e("Air Cruzer", "MusicActivity::saveAudioState() - Error saving audio state: " + ex);
		}
	}
	
	/**
	 * Removes the saved position for the current song when the user moves on or presses play, so
	 * the resume dialog does not show up for it later.
	 */
	private void clearAudioState()
	{
		try
		{
			FileEntry currentFile = _songs.get(_audioService.getUnShuffledIndex());
			
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
			IHardwareManager hm = null;
			if (app.getCurrentDevice() != null)
			{
				hm = ((IAirCruzerApplication)getApplication()).getCurrentDevice().getHardwareManager();
			}
			
			if (_isLocal == false)
			{
				app.getClientSettings().clearAudioPosition(hm.getDeviceSettings().getMACAddress() + currentFile.getPath() + currentFile.getContentLength());
			}
			else
			{
				app.getClientSettings().clearAudioPosition("__LOCAL__" + currentFile.getPath() + currentFile.getContentLength());
			}
		}
		catch (RemoteException e)
		{
			Log.e("Air Cruzer", "MusicActivity::saveAudioState() - Error clearing audio state.");
		}
		catch (Exception ex)
		{
			Log.e("Air Cruzer", "MusicActivity::saveAudioState() - Error clearing audio state: " + ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
	    switch (item.getItemId())
	    {
	        // The action bar home item returns to the top-level screen.
	        case android.R.id.home:
	            goToRoot();
	            ret = true;
	            break;
	            
	        default:
	        	ret = super.onOptionsItemSelected(item);
	    }
	    
	    return ret;
	}
	
	/**
	 * Pops the app's directory stack until its path is "/", then restarts the main screen with
	 * CLEAR_TOP and closes this player.
	 */
	private void goToRoot()
	{
		// Now pop off until we get to the root in the app
		IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
		// Each pop must move toward "/" or this loop does not end.
		while (app.getCurrentDirectory().getPath().equals("/") == false)
		{
			app.popCurrentDirectory();
		}
		
		Intent mainScreen = new Intent(this, MainActivity.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        finish();
	}
	
	/**
	 * View getters look up by id each time, so after a configuration change they return the views
	 * of the newly inflated layout.
	 */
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
    
    private ImageButton getRepeatButton()
    {
    	return (ImageButton)findViewById(R.id.repeatButton);
    }
    
    private ImageButton getShuffleButton()
    {
    	return (ImageButton)findViewById(R.id.shuffleButton);
    }
    
    private TextView getProgressCurrentText()
    {
    	return (TextView)findViewById(R.id.progressCurrentText);
    }
    
    private TextView getProgressRemainingText()
    {
    	return (TextView)findViewById(R.id.progressRemainingText);
    }
    
    private SeekBar getProgressBar()
    {
    	return (SeekBar)findViewById(R.id.progressBar);
    }
    
    private TextView getAudioTitle()
    {
    	return (TextView)findViewById(R.id.audioName);
    }
    
    private TextView getAudioAlbum()
    {
    	return (TextView)findViewById(R.id.audioAlbum);
    }
    
    private TextView getAudioArtist()
    {
    	return (TextView)findViewById(R.id.audioArtist);
    }
    
    private TextView getAudioYear()
    {
    	return (TextView)findViewById(R.id.audioYear);
    }
    
    private ImageView getAudioImage()
    {
    	return (ImageView)findViewById(R.id.audioImage);
    }
    
    /**
     * Tells the service which playlist index to play, then forces a full screen refresh; failures
     * are logged and the refresh runs anyway.
     */
    private void playSongAtIndex(int index)
	{
    	try
    	{
			_audioService.playFile(index);
    	}
    	catch (RemoteException e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::playSongAtIndex() - Error communicating with audio service" + e.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::playSongAtIndex() - Error playing song - " + e.toString());
    	}
    	updateState(true, false);
	}
    
    /**
     * Toggles playback from the service's state: pausing saves the position for a later resume,
     * while playing clears it since the user chose to go on.
     */
    private void handlePlayPause()
	{
    	try
		{
    		if (_audioService.isPlaying())
	    	{
    			saveAudioState();
				_audioService.pause();
				getPlayButton().setImageResource(R.drawable.play);
	    	}
	    	else
	    	{
	    		// They chose to play, the saved position is no longer needed
	    		clearAudioState();
	    		_audioService.play();
	    		getPlayButton().setImageResource(R.drawable.pause);
	    	}
		}
    	catch (RemoteException e)
		{
    		Log.e("Air Cruzer", "MusicActivity::handlePlayPause() - Remote exception talking to audio service.");
		}
    	catch (Exception e)
		{
    		Log.e("Air Cruzer", "MusicActivity::handlePlayPause() - Error pausing/playing song - " + e.toString());
		}
	}
    
    /**
     * Wires the image view's gestures and the five buttons; called after every setContentView,
     * since a new layout has no listeners.
     */
    private void setupHandlers()
	{
    	// Setup our touch listener
    	getAudioImage().setEnabled(true);
    	getAudioImage().setClickable(true);
    	// TouchHandler reports swipes and taps on the art through onLeftSwipe, onRightSwipe and
    	// onTap.
    	getAudioImage().setOnTouchListener(new TouchHandler(this, this));
    	
    	getPlayButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handlePlayPause();
			}
		});
    	
    	getPreviousButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goPrevious();
			}
		});
    	
    	getNextButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goNext();
			}
		});
    	
    	getShuffleButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleShuffleButton();
			}
		});
    	
    	getRepeatButton().setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				handleRepeatButton();
			}
		});
	}
    
    /**
     * Cycles the repeat mode off, then all, then once, then off; for example all on gives once,
     * once gives off, and off gives all.
     */
    private void handleRepeatButton()
    {    	
    	if (_repeatOnce == true || _repeatAll == true)
    	{
    		if (_repeatAll == true)
    		{
    			_repeatAll = false;
    			_repeatOnce = true;
    		}
    		else
    		{
    			_repeatOnce = false;
    			_repeatAll = false;
    		}
    	}
    	else
    	{
    		_repeatOnce = false;
    		_repeatAll = true;
    	}
    	
    	// The two flags are never both true, so checking all before once picks one image.
    	if (_repeatAll)
		{
    		getRepeatButton().setImageResource(R.drawable.repeat);
		}
		else if (_repeatOnce)
		{
			getRepeatButton().setImageResource(R.drawable.repeat_once);
		}
		else
		{
			getRepeatButton().setImageResource(R.drawable.repeat_dark);
		}
    	
    	// Both flags are sent so the service matches the button; a failed call leaves the button
    	// and the service out of step.
    	try
    	{
    		_audioService.setRepeatAll(_repeatAll);
    		_audioService.setRepeatOnce(_repeatOnce);
    	}
    	catch (RemoteException e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::handleRepeatButton() - Error communicating with audio service" + e.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::handleRepeatButton() - Error setting repeat");
    	}
    	// Forced refresh because repeat changes whether the previous and next buttons are enabled.
    	updateState(true, false);
    }
    
    private void handleShuffleButton()
    {    	
    	_shuffle = !_shuffle;
    	
    	if (_shuffle)
    	{
    		getShuffleButton().setImageResource(R.drawable.shuffle);
    	}
    	else
    	{
    		getShuffleButton().setImageResource(R.drawable.shuffle_dark);
    	}

    	try
    	{
    		_audioService.setShuffle(_shuffle);
    	}
    	catch (RemoteException e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::handleRepeatButton() - Error communicating with audio service" + e.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e("Air Cruzer", "MusicActivity::handleRepeatButton() - Error setting shuffle");
    	}
    	
    	// Forced refresh so the button states and metadata reflect the new playback order.
    	updateState(true, false);
    }
    
	@Override
	public void onLeftSwipe()
	{
		synchronized (this)
		{
			try
			{
				// Moving to another song drops the current song's saved position first.
				clearAudioState();
				// The left swipe goes back through doPrevious, unlike the previous button, which
				// uses skipBack.
				_audioService.doPrevious(true);
			}
			catch (RemoteException e)
			{
				Log.e("Air Cruzer", "MusicActivity::onLeftSwipe() - Remote exception - " + e.toString());
			}
			catch (Exception e)
			{
				Log.e("Air Cruzer", "MusicActivity::onLeftSwipe() - Error going previous - " + e.toString());
			}
		}
	}

	@Override
	public void onRightSwipe()
	{
		synchronized (this)
		{
			synchronized (this)
			{
				try
				{
					clearAudioState();
					// The right swipe uses doNext, while the next button uses skipForward.
					_audioService.doNext();
				}
				catch (RemoteException e)
				{
					Log.e("Air Cruzer", "MusicActivity::onRightSwipe() - Remote exception - " + e.toString());
				}
				catch (Exception e)
				{
					Log.e("Air Cruzer", "MusicActivity::onRightSwipe() - Error going next - " + e.toString());
				}
			}
		}
	}
	
	private void goPrevious()
	{
		synchronized (this)
		{
			synchronized (this)
			{
				try
				{
					clearAudioState();
					_audioService.skipBack(false);
				}
				catch (RemoteException e)
				{
					Log.e("Air Cruzer", "MusicActivity::goPrevious() - Remote exception - " + e.toString());
				}
				catch (Exception e)
				{
					Log.e("Air Cruzer", "MusicActivity::goPrevious() - Error switching to previous song - " + e.toString());
				}
			}
		}
	}
	
	private void goNext()
	{
		synchronized (this)
		{
			synchronized (this)
			{
				try
				{
					clearAudioState();
					_audioService.skipForward();
				}
				catch (RemoteException e)
				{
					Log.e("Air Cruzer", "MusicActivity::goNext() - Remote exception - " + e.toString());
				}
				catch (Exception e)
				{
					Log.e("Air Cruzer", "MusicActivity::goNext() - Error switching to next song - " + e.toString());
				}
			}
		}
	}

	@Override
	public void onTap()
	{
		handlePlayPause();
	}
	
	/**
	 * Syncs the screen with the service: closes the activity when the service reports it is
	 * finished, reloads metadata, art and previous/next buttons when the index changed or
	 * forceUpdate is set, and always updates the play button and progress.
	 */
	private void updateState(boolean forceUpdate, boolean fromLaunch)
	{
	    try
		{
	    	if (_audioService.isFinished())
	    	{
	    		finish();
	    	}
	    	else
	    	{
	    		synchronized (_indexLock)
	    		{
	    			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
	    			int newIndex = _audioService.getShuffledIndex();
	    			int unshuffledIndex = _audioService.getUnShuffledIndex();
	    			boolean indexChanged = false;
	    			// A forced update counts as an index change so metadata is redrawn even when
	    			// the song is unchanged.
	    			if (newIndex != app.getAudioIndex() || forceUpdate)
	    			{
	    				indexChanged = true;
	    			}
	    			
	    			// Only a real song change resets the thumbnail flag; a forced redraw of the
	    			// same song keeps a thumbnail already shown.
	    			if (newIndex != app.getAudioIndex())
	    			{
		    			_usedThumbnail = false;
	    			}
	    			
	    			// On launch the service has not moved to the chosen song yet, so both indexes
	    			// come from the app instead; this picks the same value for both.
	    			if (indexChanged && fromLaunch)
	    			{
	    				newIndex = app.getAudioIndex();
	    				unshuffledIndex = app.getAudioIndex();
	    			}
	    			
	    			// Forced updates leave the app index alone, so the launch index or the
	    			// notification index set by initService is not overwritten.
	    			if (forceUpdate == false)
	    			{
	    				app.setAudioIndex(newIndex);
	    			}
	    			
	    			if (indexChanged)
	    			{				
	    				// Update the data
	    				FileEntry fe = _songs.get(unshuffledIndex);
	    				// The local tag map is checked first, then the shared metadata cache; a
	    				// cache hit is stored locally to skip the lookup on later ticks.
	    				AudioMetadataTag tag = _tags.get(unshuffledIndex);
	    				if (tag == null)
	    				{		   					
	    					tag = WearableApplication.getApplication().getClientSettings().getAudioMetadataFromCache(fe, false);
	    					if (tag != null)
	    					{
			   					_tags.put(unshuffledIndex, tag);
	    					}
	    				}
	    				
	    				boolean set = false;
	   					if (tag != null)
	   					{
		   					if (tag.isValid())
		   					{
		   						// Now see if we want to fetch another image
		   						if (tag.getImage() != null)
		   						{
		   							// The text color for artist, album and year is taken from the
		   							// cover art's dominant color, so it is recomputed each time a
		   							// tag with an image is shown.
		   							PeakColorUtils pcu = new PeakColorUtils(tag.getImage(), true);
			    					pcu.analyze();
			    					tag.setTextColor(pcu.getPrimaryColor());
		   						}
	   							
	   							String title = tag.getTitle().toUpperCase(Locale.getDefault());
		   						// The title is set only when it differs, so the selected state
		   						// that lets it scroll is not reset on every refresh.
		   						if (getAudioTitle().getText().toString().equals(title) == false)
								{
			   						getAudioTitle().setText(tag.getTitle().toUpperCase(Locale.getDefault()));
			   						getAudioTitle().setSelected(true);
								}
								
								if (tag.getArtist() == null || tag.getArtist().length() == 0)
								{
									getAudioArtist().setVisibility(View.GONE);
								}
								else
								{
									getAudioArtist().setVisibility(View.VISIBLE);
								}
								getAudioArtist().setTextColor(tag.getTextColor());
		   						getAudioArtist().setText(tag.getArtist());
		   						
								if (tag.getAlbum() == null || tag.getAlbum().length() == 0)
								{
									getAudioAlbum().setVisibility(View.GONE);
								}
								else
								{
									getAudioAlbum().setVisibility(View.VISIBLE);
								}
		   						getAudioAlbum().setText(tag.getAlbum());
		  						getAudioAlbum().setTextColor(tag.getTextColor());
		   						
		   						if (tag.getYear() == null || tag.getYear().length() == 0)
								{
		   							getAudioYear().setVisibility(View.GONE);
								}
		   						else
		   						{
		   							getAudioYear().setVisibility(View.VISIBLE);
		   						}
		   						getAudioYear().setText(tag.getYear());
		   						getAudioYear().setTextColor(tag.getTextColor());
		   						
		   						// See if they have an image to show
		   						if (tag.getImage() == null)
		   						{   
		   							// Note: Check to see if we have already fetched metadata for this file
		   							if (_lastMetadataIndexFetched != unshuffledIndex)
		   							{
			   							// Remember which file we fetched metadata for
			   							_lastMetadataIndexFetched = unshuffledIndex;
			   						
				   						// Try to fetch metadata from the other end if we can
				   						if (_audioMetadataTask == null)
										{
				   							_audioMetadataTask = new AudioMetadataTask(this, fe);
				   							if (_isLocal == false)
			   								{
				   								_audioMetadataTask.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
			   								}
				   							else
				   							{
				   								_audioMetadataTask.execute(new IHardwareManager[]{null});
				   							}
										}
										
										// Update the image to be the thumbnail they pass us if we have one
				   						if (fe.isUsingDefaultMusicImage() == false && fe.getThumbnail() != null)
				   						{
				   							_usedThumbnail = true;
				   							_usingDefaultImage = false;
				   							animatedArtChange(makeImageFit(fe.getThumbnail()), tag);
				   						}
				   						else
				   						{
				   							_usedThumbnail = false;
				   							animatedArtChange(_defaultImage, tag);
				   							_usingDefaultImage = true;
				   						}
		   							}
		   							else
		   							{
		   								// Already fetched for this file; show the default image when no fetch is pending
		   								if (_audioMetadataTask == null)
		   								{
		   									_usedThumbnail = false;
		   									animatedArtChange(_defaultImage, tag);
		   									_usingDefaultImage = true;
		   								}
		   							}
		   						}
		   						else
		   						{
		   							_usingDefaultImage = false;
		   							animatedArtChange(makeImageFit(tag.getImage()), tag);
		   							_usedThumbnail = false;
		   							
		   							// With art present, the neighbours' metadata is prefetched so
		   							// skipping shows art without waiting.
		   							cacheNextPrevMetadata();
		   						}
	
		   						set = true;
		   					}
		   					else if (_audioMetadataTask != null)
		   					{
		   						resetMetadata();
		   						set = true;
		   					}
	   					}
	   					else if (fe.isSupportedAudio())
	   					{
	   						// Not in the cache yet, fetch it now
	   						resetMetadata();
	   						set = true;
	   						if (_audioMetadataTask == null)
							{
	   							_audioMetadataTask = new AudioMetadataTask(this, fe);
	   							_tags.put(unshuffledIndex, new AudioMetadataTag(fe.getPath()));
	   							if (_isLocal == false)
		   						{
		   							_audioMetadataTask.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
	   							}
	   							else
	   							{
	   								_audioMetadataTask.execute(new IHardwareManager[]{null});
	   							}
							}
	   						
	   						if (fe.isUsingDefaultMusicImage() == false && fe.getThumbnail() != null)
	   						{
	   							_usedThumbnail = true;
	   							_usingDefaultImage = false;
	   							animatedArtChange(makeImageFit(fe.getThumbnail()), tag);
	   						}
	   						else
	   						{
	   							_usedThumbnail = false;
	   							animatedArtChange(_defaultImage, tag);
	   							_usingDefaultImage = true;
	   						}
	   					}
	   					else
	   					{
	   						_usedThumbnail = false;
	   						animatedArtChange(_defaultImage, tag);
	   						_usingDefaultImage = true;
	   					}
	   					
	   					// No usable metadata: the file's display name in upper case stands in as
	   					// the title.
	   					if (set == false)
	   					{
	   						resetMetadata();
		   					getAudioTitle().setText(fe.getDisplayName().toUpperCase(Locale.getDefault()));
		   					_usedThumbnail = false;
	   					}
	   					
	   					// Previous is disabled only on the first index with no repeat, and next
	   					// only on the last; for example with 5 songs at index 4 and repeat off,
	   					// next is disabled while previous stays on.
	   					if (app.getAudioIndex() != 0 || _repeatOnce || _repeatAll)
	   					{
	   						getPreviousButton().setEnabled(true);
	   						getPreviousButton().setClickable(true);
	   						getPreviousButton().setImageResource(R.drawable.prev_enabled);
	   					}
	   					else
	   					{
	   						getPreviousButton().setEnabled(false);
	   						getPreviousButton().setClickable(false);
	   						getPreviousButton().setImageResource(R.drawable.prev_disabled);
	   					}
	   					
	   					if (app.getAudioIndex() != _songs.size() - 1 || _repeatOnce || _repeatAll)
	   					{
	   						getNextButton().setEnabled(true);
	   						getNextButton().setClickable(true);
	   						getNextButton().setImageResource(R.drawable.next_enabled);
	   					}
	   					else
	   					{
	   						getNextButton().setEnabled(false);
	   						getNextButton().setClickable(false);
	   						getNextButton().setImageResource(R.drawable.next_disabled);
	   					}
	    			}
	    			
	   				// Play button and progress are refreshed on every call, including timer ticks,
	   				// since they change while the song plays.
	   				boolean isPlaying = _audioService.isPlaying();
	   				if (isPlaying == true)
	   				{
	   					getPlayButton().setImageResource(R.drawable.pause);
	   				}
	   				else
	   				{
	   					getPlayButton().setImageResource(R.drawable.play);
	   				}
	   			
		   			// Passing true rereads the duration and sets a new seek listener each time
		   			// this runs.
		   			setProgressControl(true);
		   			setProgressText();
	    		}
	    	}
		}
		catch (RemoteException e)
		{
			Log.e("Air Cruzer", "MusicActivity::updateState() - Remote exception - " + e.toString());
		}
		catch (Exception e)
		{
			Log.e("Air Cruzer", "MusicActivity::updateState() - Error updating audio state - " + e.toString());
		}
	}

	/**
	 * Scales art to the placeholder's size, keeping its aspect ratio; a null image or a missing
	 * placeholder returns the input as is.
	 */
	private Bitmap makeImageFit(Bitmap image)
	{
		Bitmap ret = image;
		if (image == null)
		{
			ret = image;
		}
		else if (_defaultImage != null)
		{
	        // In portrait the placeholder's width becomes the target height and the width follows
	        // the ratio; in landscape its height becomes the target width and the height follows.
	        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	        {
	        	int maxImageSize = _defaultImage.getWidth();
				Float width = new Float(image.getWidth());
				Float height = new Float(image.getHeight());
				Float ratio = width / height;
				ret = Bitmap.createScaledBitmap(image, (int)(maxImageSize * ratio), maxImageSize, false);
	        }
	        else
	        {
	        	int maxImageSize = _defaultImage.getHeight();
	        	Float width = new Float(image.getWidth());
	        	Float height = new Float(image.getHeight());
	        	Float ratio = width / height;
	        	ret = Bitmap.createScaledBitmap(image, maxImageSize, (int)(maxImageSize / ratio), false);
	        }
		}
		
		return ret;
	}
	
	/**
	 * Prefetches tags for the songs before and after the current one in play order so their art is
	 * ready when the user skips; an index of -1 means there is no such song, and any error is
	 * silently dropped.
	 */
	private void cacheNextPrevMetadata()
	{
	  	try
	  	{
			IAirCruzerApplication app = (IAirCruzerApplication)getApplication();

			// See if they previous needs to be added
			int prevIndex = _audioService.getPrevUnShuffledIndex();
			if (prevIndex != -1)
			{
				FileEntry _prev = _songs.get(prevIndex);
	   			AudioMetadataTag tagPrev = _tags.get(prevIndex);
	   			if (tagPrev == null)
	   			{
	   				tagPrev = WearableApplication.getApplication().getClientSettings().getAudioMetadataFromCache(_prev, false);
	   				if (tagPrev != null)
	   				{
	   					// A cached tag without an image still gets a background fetch for its art.
	   					_tags.put(prevIndex, tagPrev);
	   					if (tagPrev.getImage() == null)
		   				{
			   				if (_isLocal == false)
	   						{
			   					AudioMetadataTask amt = new AudioMetadataTask(this, _prev);
				   				amt.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
	   						}
			   				else
			   				{
			   					AudioMetadataTask amt = new AudioMetadataTask(this, _prev);
				   				amt.execute(new IHardwareManager[]{null});   				
			   				}
		   				}
	   				}
	   				else
	   				{
	   					if (_isLocal == false)
   						{
		   					AudioMetadataTask amt = new AudioMetadataTask(this, _prev);
			   				amt.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
   						}
	   					else
	   					{
	   						AudioMetadataTask amt = new AudioMetadataTask(this, _prev);
	   						amt.execute(new IHardwareManager[]{null});
	   					}
	   					
	   					// Stores a path-only placeholder so the next call finds a tag and does not
	   					// start another fetch; audioMetadataSuccessful replaces it with the real
	   					// tag.
	   					_tags.put(prevIndex, new AudioMetadataTag(_prev.getPath()));
	   				}
	   			}
			}
		
			// Now for the next index
			int nextIndex = _audioService.getNextUnShuffledIndex();
			if (nextIndex != -1)
			{
	        	FileEntry _next = _songs.get(nextIndex);
	   			AudioMetadataTag tagNext = _tags.get(nextIndex);
	   		   	if (tagNext == null)
	   			{
	   		   		tagNext = WearableApplication.getApplication().getClientSettings().getAudioMetadataFromCache(_next, false);
	   				if (tagNext != null)
	   				{
	   					_tags.put(nextIndex, tagNext);
	   					if (tagNext.getImage() == null)
	   					{
		   		   			if (_isLocal == false)
   	   						{
		   						AudioMetadataTask amt = new AudioMetadataTask(this, _next);
		   						amt.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
   	   						}
		   		   			else
		   		   			{
		   		   				AudioMetadataTask amt = new AudioMetadataTask(this, _next);
		   		   				amt.execute(new IHardwareManager[]{null});
		   		   			}
	   					}
	   				}
	   				else
	   				{
		   				if (_isLocal == false)
		   				{
		   					AudioMetadataTask amt = new AudioMetadataTask(this, _next);
		   					amt.execute(new IHardwareManager[]{app.getCurrentDevice().getHardwareManager()});
		   				}
		   				else
		   				{
		   					AudioMetadataTask amt = new AudioMetadataTask(this, _next);
		   					amt.execute(new IHardwareManager[]{null});
		   				}
	   					
	   					_tags.put(nextIndex, new AudioMetadataTag(_next.getPath()));
	   				}
	        	}
			}
		}
		catch (Exception ex)
		{
		}	
	}
	
	/**
	 * Blanks the tag text and restores white text; the art is cleared only when the placeholder is
	 * not the image on screen, so the placeholder stays instead of flashing empty.
	 */
	private void resetMetadata()
	{
		getAudioTitle().setText("");
		getAudioArtist().setText("");
		getAudioArtist().setTextColor(Color.WHITE);
		getAudioAlbum().setText("");
		getAudioAlbum().setTextColor(Color.WHITE);
		getAudioYear().setText("");
		getAudioYear().setTextColor(Color.WHITE);
		
		{
			if (_usingDefaultImage == false)
			{
				getAudioImage().setImageBitmap(null);
			}
		}
	}
    
    /**
     * Syncs the seek bar with the service position in milliseconds; with indexChanged it also
     * reads the duration as the bar's maximum and sets the seek listener, and any service error
     * returns without touching the bar.
     */
    private void setProgressControl(boolean indexChanged)
    {
    	int pos = 0;
    	try
    	{
    		pos = _audioService.getCurrentPosition();
    	}
    	catch (RemoteException e)
    	{
    		Log.d("Air Cruzer", "MusicActivity::setProgressControl() - Error getting position: " + e.toString());
    		return;
    	}
    	
    	if (indexChanged == true)
    	{
	    	try
	    	{
	    		_currentSongDuration = _audioService.getDuration();
	    	}
	    	catch (RemoteException e)
	    	{
	    		Log.d("Air Cruzer", "MusicActivity::setProgressControl() - Error getting duration: " + e.toString());
	    		_currentSongDuration = 0;
	    		return;
	    	}
	    	
	    	// The bar's range is in milliseconds, so progress values map straight to service
	    	// positions.
	    	getProgressBar().setMax(_currentSongDuration);
			getProgressBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
		    	@Override
		    	public void onStartTrackingTouch(SeekBar seekBar)
		    	{
		    		// Nothing special to do here.
		    	}
		    	
		    	@Override
		    	public void onStopTrackingTouch(SeekBar seekBar)
		    	{
		    		// Nothing special to do here.
		    	}

				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
				{
					// Only drags by the user seek; progress set by code also calls this listener
					// and must not seek.
					if (fromUser == true)
					{
				    	try
				    	{
				    		_audioService.seek(progress);
				    	}
				    	catch (RemoteException e)
				    	{
				    		Log.d("Air Cruzer", "MusicActivity::onProgressChanged() - Error seeking: " + e.toString());
				    	}
					}
				}
		    });	
    	}
	    
	   	getProgressBar().setProgress(pos);
    }
    
    /**
     * Formats elapsed and remaining time from millisecond values; for example position 75000 and
     * duration 200000 leave 125000, giving "01:15" and "-02:05".
     */
    private void setProgressText()
    {
    	int pos = 0;
    	try
    	{
    		pos = _audioService.getCurrentPosition();
    	}
    	catch (RemoteException e)
    	{
    		Log.d("Air Cruzer", "MusicActivity::setProgressText() - Invalid service or text " + e.toString());
    		getProgressCurrentText().setText("00:00");
    		getProgressRemainingText().setText("-00:00");
    		
    		return;
    	}
    	
    	int left = _currentSongDuration - pos;
    	
        long hourSecondsLeft = left / (1000 * 60 * 60);
        long hourSecondsTotal = _currentSongDuration / (1000 * 60 * 60);
        int minutesLeft = (int)((left % (1000 * 60 * 60)) / (1000 * 60));
        int secondsLeft = (int)(((left % (1000*60*60)) % (1000*60)) / 1000);
        int minutesCurrent = (int)((pos % (1000 * 60 * 60)) / (1000 * 60));
        int secondsCurrent = (int)(((pos % (1000*60*60)) % (1000*60)) / 1000);
        long hourCurrent = pos / (1000 * 60 * 60);

    	// Hours are shown on both labels only when the whole song lasts an hour or more, so both
    	// labels switch format together.
    	if (hourSecondsTotal > 0)
    	{
	    	getProgressCurrentText().setText(String.format("%02d:%02d:%02d", hourCurrent, minutesCurrent, secondsCurrent));
	    	getProgressRemainingText().setText(String.format("-%02d:%02d:%02d", hourSecondsLeft, minutesLeft, secondsLeft));
    	}
    	else
    	{
    		getProgressCurrentText().setText(String.format("%02d:%02d", minutesCurrent, secondsCurrent));
    		getProgressRemainingText().setText(String.format("-%02d:%02d", minutesLeft, secondsLeft));
    	}
    }
    
    /**
     * Result of the folder listing started in initService: audio entries are added in listing
     * order, which must match the service's playlist, then the refresh and timer start on the UI
     * thread.
     */
    @Override
    public void fileListSuccessful(List<FileEntry> entries, boolean isCurrent)
    {
    	// Now go through the folder for any audio files
    	for (FileEntry fe : entries)
    	{
    		if (fe.isAudio())
			{
				_songs.add(fe);
			}
    	}
    	
    	runOnUiThread(new Runnable()
    	{
			public void run()
			{
    	    	updateState(true, false);
    	    	setupTimer();
			}
    	});
    	
    	// Now let the app know the current device's tree was updated
    	IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    	// Tells the app the device's file tree now holds this folder.
    	app.currentDeviceUpdated();
    }
    
    @Override
    public void fileListFailed(boolean isCurrent)
    {
    	Log.e("Air Cruzer", "MusicActivity::fileListFailed() - Error loading entries.");
    	Log.e("Air Cruzer", "MusicActivity::fileListFailed() - Switching to root.");
    	
    	// The playing song's folder could not be listed, so the player gives up and returns to the
    	// top-level screen.
    	goToRoot();
    }

	/**
	 * Stores a valid tag at every playlist index whose full URL matches the tag's path ignoring
	 * case, then refreshes the screen on the UI thread.
	 */
	@Override
	public void audioMetadataSuccessful(AudioMetadataTag tag)
	{
    	if (tag != null)
    	{
    		if (tag.isValid())
    		{
    			// Note: We need to make sure this is in the list
    			for (FileEntry fe : _songs)
    			{
					if (fe.getFullUrl(false, false).compareToIgnoreCase(tag.getFilePath()) == 0)
					{
						_tags.put(_songs.indexOf(fe), tag);
					}
    			}
    		}
    	}
    	
		// Only the result of the foreground fetch triggers neighbour prefetching and clears the
		// pending marker; results of prefetch tasks leave both alone.
		if (_audioMetadataTask != null)
		{
			cacheNextPrevMetadata();
			_audioMetadataTask = null;
		}
    	
		runOnUiThread(new Runnable()
    	{
			public void run()
			{
    	    	updateState(true, false);
			}
    	});
	}

	@Override
	public void audioMetadataFailed(AudioMetadataTag tag)
	{
		// A failed fetch is handled like a success so the pending marker is still cleared; an
		// invalid or null tag is simply not stored.
		audioMetadataSuccessful(tag);
	}
	
	/**
	 * Shows new art with a fade out then a fade in, skipping work when the same bitmap is already
	 * shown, keeping an existing thumbnail over the placeholder, and swapping thumbnails directly
	 * without animation.
	 */
	private void animatedArtChange(final Bitmap newImage, final AudioMetadataTag tag)
	{
		// Bitmaps are compared by identity, so a freshly scaled copy of the same art still counts
		// as new.
		if (_lastImage == null || _lastImage != newImage)
		{
			if (_usedThumbnail == true && newImage == _defaultImage)
			{
				// Do nothing, they already have a thumbnail, don't reset it.
			}
			else if (_usedThumbnail)
			{
				_lastImage = newImage;
				_lastTag = tag;
				this.getAudioImage().setImageBitmap(newImage);
			}
			else if (_usingDefaultImage == false || newImage != _defaultImage)
			{
				// Skip reseting the image if we find that the metadata hasn't changed and it's already set
				if (_lastTag == null || tag == null || _lastTag.getFilePath().equals(tag.getFilePath()) == false)
				{
					_lastImage = newImage;
					// The placeholder keeps no tag, so real art for the same file later is not
					// skipped by the path check.
					if (_defaultImage == newImage)
					{
						_lastTag = null;
					}
					else
					{
						_lastTag = tag;
					}
					
					Animation anim_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			        final Animation anim_in  = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			        
			        anim_out.setAnimationListener(new Animation.AnimationListener()
			        {
			            @Override public void onAnimationStart(Animation animation) {}
			            @Override public void onAnimationRepeat(Animation animation) {}
			            @Override public void onAnimationEnd(Animation animation)
			            {
			                // The bitmap is swapped at the end of the fade out so the old art
			                // never vanishes before it has faded.
			                MusicActivity.this.getAudioImage().setImageBitmap(newImage);
			                anim_in.setAnimationListener(new Animation.AnimationListener()
			                {
			                    @Override public void onAnimationStart(Animation animation) {}
			                    @Override public void onAnimationRepeat(Animation animation) {}
			                    @Override public void onAnimationEnd(Animation animation) {}
			                });
			                MusicActivity.this.getAudioImage().startAnimation(anim_in);
			            }
			        });
			        
			        getAudioImage().startAnimation(anim_out);
				}
			}
		}
	}
}
