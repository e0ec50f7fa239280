/*
 * Serves as the process-wide Application base for a wearable-device client. It keeps a static
 * reference to itself and routes almost all UI state through an IClientSettingsManager: the remote
 * and local directory stacks, the current device and file, the prompter counter, firmware,
 * background and audio flags, and media indexes. clientInit must run first. It builds the settings
 * manager and a ConnectivityProxy, empties the image and blob caches, optionally resets session
 * state, and starts an InternetCheckTask whose callback sets the internet flag. Nearly every
 * accessor first calls validateAppState, which re-runs clientInit with no flags when the settings
 * manager is missing and reseeds the remote stack with "/".
 */
package com.lorberia.sdk.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.tasks.IInternetCheckTaskHandler;
import com.lorberia.sdk.tasks.InternetCheckTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

public abstract class WearableApplication extends Application implements IWearableApplication, IInternetCheckTaskHandler 
{
	/**
	 * Assigned by the constructor and returned by getApplication; it is null until an instance has
	 * been constructed.
	 */
	private static IWearableApplication _instance = null;
	/**
	 * Null until clientInit builds it; validateAppState treats null as the signal to run
	 * clientInit again.
	 */
	protected IClientSettingsManager _clientSettings = null;
	private ConnectivityProxy _connectivityProxy = null;
	/**
	 * Volatile so a thread reading it sees the latest value from setCurrentActivity; nothing here
	 * clears it, so it holds the last activity set until it is replaced.
	 */
	private volatile Activity _currentActivity = null;
	protected abstract String getAppCode();
	/**
	 * Stops a repeated clientInit from rebuilding state; it is set only at the very end of
	 * clientInit, and validateAppState clears it before forcing a re-run.
	 */
	private volatile boolean _initCalled = false;
	/**
	 * Stays false until InternetCheckTask reports back through internetCheckComplete.
	 */
	private volatile boolean _hasInternet = false;
	
	public static IWearableApplication getApplication()
	{			
		return _instance;
	}

	/**
	 * Publishes this instance so static code can reach it through getApplication.
	 */
	public WearableApplication()
	{
		super();
        _instance = this;
    }
	 
	@Override
	public void onTerminate()
	{
		// The proxy is only created in clientInit, so it is null if init never ran.
		if ( _connectivityProxy != null )
			_connectivityProxy.disconnect();
		
		super.onTerminate();
	}
	
	/**
	 * Called when the system no longer has enough memory to give to applications.
	 * 
	 * When this comes through we prune the FileEntry's in the IHardwareManager down to
	 * the DirectoryItem's in the stack PLUS remove the items sitting within the ImageCache
	 * and BlobCache.
	 */
	@Override
	public void onLowMemory()
	{
		Log.d( "Wearable", "WearableApplication::onLowMemory() - LOW MEMORY WARNING!!" );
		super.onLowMemory();
		
		// getCurrentDevice calls validateAppState, so this check can itself trigger clientInit(0)
		// when the settings manager is missing.
		if ( this.getCurrentDevice() != null )
		{
			Stack<DirectoryItem> items = _clientSettings.getAppStateDirectoryItems();
			if ( items != null ) {				
				// Collects the path of every directory on the navigation stack; the hardware
				// manager is asked to keep only those. For a stack of "/" and "/music", entries
				// for both paths are kept.
				Object[] fullPaths = items.toArray();
				ArrayList<String> toSave = new ArrayList<String>();
				for( int i = 0; i < fullPaths.length; ++i ) 
					toSave.add( ((DirectoryItem)fullPaths[ i ]).getPath() );
				
				IHardwareManager mgr = this.getCurrentDevice().getHardwareManager();
				if ( mgr != null )
				{
					mgr.pruneFileEntries( toSave );
				}
			}
		}
		
		// hasInstance is checked because the caches only exist after clientInit has created them.
		if ( ImageCache.hasInstance() )
			ImageCache.getInstance().clear();		
		
		if ( BlobCache.hasInstance() )
			BlobCache.getInstance().clear();
	}
	
	@Override
	public void clientInit( int flags )
	{
		Log.d( "Wearable", "WearableApplication::clientInit() - Setting up application for client use..." );
		// A second call only logs and returns, leaving all existing state untouched.
		if ( _initCalled )
		{
			Log.e( "Wearable", "WearableApplication::clientInit() - Application init called more than once...skipping..." );
			return;
		}
		
		try
		{
			// Building the manager opens the database; on SQLiteException the database file is
			// deleted and construction is retried exactly once.
			_clientSettings = new ClientSettingsManager( this.getApplicationContext(), this.getDBName(), this.getDBVersion() );
		}
		catch ( SQLiteException ex )
		{
			Log.e( "Wearable", "WearableApplication::clientInit() - SQLException while trying to init DB...reseting db" );
			this.getApplicationContext().deleteDatabase( this.getDBName() );
			try
			{
				_clientSettings = new ClientSettingsManager( this.getApplicationContext(), this.getDBName(), this.getDBVersion() );
			}
			catch ( SQLiteException ex2 )
			{
				Log.e( "Wearable", "WearableApplication::clientInit() - SQLException after performing DB reset" );
				Log.e( "Wearable", "WearableApplication::clientInit() - Cannot load DB...Killing process." );
				// If the retry also fails the process is killed, since every accessor below
				// dereferences _clientSettings.
				android.os.Process.killProcess( android.os.Process.myPid() );
			}
		}

		// Replace any existing connectivity proxy with a fresh one
		if ( _connectivityProxy != null )
			_connectivityProxy.disconnect();

		_connectivityProxy = new ConnectivityProxy( this );
		
		// Startup ImageCache
		ImageCache.create( this.getApplicationContext().getCacheDir() );
		// Each cache is created and then emptied, so every init starts without entries from an
		// earlier session.
		ImageCache.getInstance().clear();

		// Startup generic BlobCache
		BlobCache.create( this.getApplicationContext() );
		BlobCache.getInstance().clear();
		
		// Run upgrade manager of V1 specifics
		if ( ( flags & 1 ) != 0 )
		{
			// The flag bit with value 1 selects this block and the bit with value 2 selects the
			// reset block below. They are independent, so flags 3 runs both, while the flags 0
			// used by validateAppState runs neither.
			UpgradeManager upgrade = new UpgradeManager( this.getApplicationContext() );
			upgrade.runV1CleanupIfNeeded();
		}
		
		// Crucial things we have to do if we're resetting the app and user isn't logging in from the home screen.
		if ( ( flags & 2 ) != 0 )
		{		
			// Flags about stuff we did
			this.setWasPlayingAudio( false );
			// These setters each call validateAppState; _clientSettings is already assigned at
			// this point, so they do not re-enter clientInit.
			this.clearBackgroundFlag();
			
			// Don't show the prompter right away.
			_clientSettings.setAppStateShowPrompter( false );
						
			// Allow the wifi settings warning to be shown again.
			_clientSettings.setAppStateShowWifiSettingsWarning( true );
			
			// firmware specific stuff
			this.setUpdatingFirmware( false );
			this.setFirmwareCheck( false );
			
			// Reset the disable flag
			this.setDisableWifiOnExitFlag( false );
			
			// Reset any intent data or pickfiledata that we may have
			this.setIntentFile( null );
			this.setCurrentFileEntry( null );
			
			// Crucially important to reset the state cache and stack.
			Stack<DirectoryItem> items = new Stack<DirectoryItem>();
			// Seeding "/" gives getCurrentDirectory an element to peek at and gives
			// popCurrentDirectory its stopping point.
			items.push( new DirectoryItem( "/" ) );
			_clientSettings.setAppStateDirectoryItems( items );

			_clientSettings.clearTempPasswords();
		}

		//Execute a check for network access to the internet
		InternetCheckTask task = new InternetCheckTask( this );
		// The check runs asynchronously, so hasInternetConnection keeps returning false until the
		// task calls internetCheckComplete.
		task.execute( getApplicationContext() );
		_initCalled = true;
		
		Log.d( "Wearable", "WearableApplication::clientInit() - Application ready for client use." );
	}
	
	@Override
	public void updatePromptCount() 
	{
		this.validateAppState();
		int promptCounter = _clientSettings.getPrompterCount();
		
		// -1 marks that the prompter was already shown (set by prompterShown) and freezes the
		// counter. Starting from 0, calls one to four raise it to 4, and the fifth call sees 4 and
		// turns the show flag on.
		if( promptCounter == -1 )
			return;
		else if( promptCounter < 4 )
			_clientSettings.setPrompterCount( ++promptCounter );
		else
			_clientSettings.setAppStateShowPrompter( true );		
	}

	@Override
	public boolean shouldShowPrompter() 
	{
		this.validateAppState();
		return _clientSettings.getAppStateShowPrompter();
	}

	@Override
	public void prompterShown() 
	{
		this.validateAppState();
		// Once the counter is -1, updatePromptCount does nothing until resetPrompter writes 0.
		_clientSettings.setPrompterCount( -1 );
		_clientSettings.setAppStateShowPrompter( false );	
	}
	
	@Override
	public void resetPrompter()
	{
		this.validateAppState();
		_clientSettings.setPrompterCount( 0 );
		_clientSettings.setAppStateShowPrompter( false );	
	}
	
	@Override
	public boolean shouldShowWifiWarning() 
	{
		this.validateAppState();
		return _clientSettings.getAppStateShowWifiSettingsWarning();
	}

	@Override
	public void shownWifiWarning()
	{
		this.validateAppState();
		// The warning stays suppressed until clientInit runs with flag bit 2, which sets it back
		// to true.
		_clientSettings.setAppStateShowWifiSettingsWarning( false );
	}
	
	@Override
	public Activity getCurrentActivity()
	{
		return _currentActivity;
	}

	@Override
	public void setCurrentActivity( Activity activity )
	{
		// No validation is done; null is stored as given.
		_currentActivity = activity;	
	}
	
	@Override
	public IClientSettingsManager getClientSettings()
	{
		this.validateAppState();
		return _clientSettings;
	}
	
	@Override
	public ConnectivityProxy getConnectivityProxy()
	{
		this.validateAppState();
		return _connectivityProxy;
	}
	
	@Override
	public DeviceResult getCurrentDevice()
	{		
		this.validateAppState();
		return _clientSettings.getAppStateCurrentDevice();
	}
	
	@Override
	public void setCurrentDevice( DeviceResult item )
	{
		this.validateAppState();
		_clientSettings.setAppStateCurrentDevice( item );
	}

	@Override
	public void currentDeviceUpdated()
	{
		this.validateAppState();
		// Stores the device it just read again, so the settings manager's setter runs once more
		// for a DeviceResult that callers changed in place.
		_clientSettings.setAppStateCurrentDevice( _clientSettings.getAppStateCurrentDevice() );
	}
	
	@Override
	public String getAppVersionName()
	{
		// These defaults are returned if the package lookup throws NameNotFoundException.
		String versionName = "1.0";
		
		try
		{
			versionName = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException ex )
		{
			Log.e( "Wearable", ex.getMessage() );
		}
		return versionName;
	}
	
	@Override
	public int getAppVersionCode()
	{
		int versionCode = 1;
		
		try
		{
			versionCode = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionCode;
		}
		catch ( PackageManager.NameNotFoundException ex )
		{
			Log.e( "Wearable", ex.getMessage() );
		}
		return versionCode;
	}
	
	@Override
	public boolean didFirmwareCheck()
	{
		this.validateAppState();
		return _clientSettings.getAppStateCheckedFirmware();
	}
	
	@Override
	public void setFirmwareCheck( boolean check )
	{
		this.validateAppState();
		_clientSettings.setAppStateCheckedFirmware( check );
	}

	@Override
	public boolean isUpdatingFirmware()
	{
		this.validateAppState();
		return _clientSettings.getAppStateIsUpdatingFirmware();
	}

	@Override
	public void setUpdatingFirmware( boolean updating )
	{
		this.validateAppState();
		_clientSettings.setAppStateIsUpdatingFirmware( updating );
	}
	
	@Override
	public boolean wasInBackground()
	{
		this.validateAppState();
		return _clientSettings.getAppStateWasInBackground();
	}
	
	@Override
	public void clearBackgroundFlag()
	{
		this.validateAppState();
		_clientSettings.setAppStateWasInBackground( false );
	}

	@Override
	public void updateBackgroundFlag()
	{
	    this.validateAppState();
	    // Stores whether another package's activity was on top of the running task list at the
	    // moment of this call.
	    _clientSettings.setAppStateWasInBackground( this.isApplicationBroughtToBackground() );
	}
	
	@Override
	public boolean wasPlayingAudio()
	{
		this.validateAppState();
		return _clientSettings.getAppStateWasPlayingAudio();
	}
	
	@Override
	public void setWasPlayingAudio( boolean value )
	{
		this.validateAppState();
		_clientSettings.setAppStateWasPlayingAudio( value );
	}
	
	private boolean isApplicationBroughtToBackground()
	{
		boolean toReturn = false;
		ActivityManager am = (ActivityManager)this.getSystemService( Activity.ACTIVITY_SERVICE );
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks( 1 );
			
		// An empty task list leaves the result false; otherwise the result is true only when the
		// top activity belongs to a different package than this one.
		if ( !taskInfo.isEmpty() )
		{
			ComponentName topActivity = taskInfo.get(0).topActivity;
			String actPackage = topActivity.getPackageName();
			String ourPackage = this.getPackageName();
			
			if ( actPackage.compareTo( ourPackage ) != 0 )
				toReturn = true;
		}		
		
        return toReturn;
    }
	
	/**
	 * Uses decimal units of 1000 and rounds to a whole number. For example, 999 gives "999B" and
	 * 1,500,000 gives 1.5, which is printed as "2MB". Negative values take the bytes branch, and
	 * anything from 1,000,000,000 up stays in GB, so 5,000,000,000,000 gives "5000GB".
	 */
	public static String formatSizeNoDecimal( long size )
	{
		String formattedSize = null;
		int OneK = 1000;
		if ( size < OneK )
			formattedSize = String.format( Locale.getDefault(), "%dB", size );
		else
		{
			float tempValue = size;
			String suffix = null;
			
			// The bounds are compared as doubles: 1,000,000 and 1,000,000,000. A size exactly at a
			// bound moves to the larger unit, so 1,000,000 is treated as MB.
			if ( size < Math.pow( OneK, 2 ) )
			{
				tempValue = (float)( tempValue / OneK );
				suffix = "KB";
			}
			else if ( size < Math.pow( OneK, 3 ) )
			{
				tempValue = (float)( tempValue / Math.pow( OneK, 2 ) );
				suffix = "MB";
			}
			else
			{
				tempValue = (float)( tempValue / Math.pow( OneK, 3 ) );
				suffix = "GB";
			}
			
			formattedSize = String.format( Locale.getDefault(), "%.0f%s", tempValue, suffix );
		}
		
	    return formattedSize;
	}
	
	/**
	 * Same unit ranges as formatSizeNoDecimal, but with one decimal place. For example, 1,234,567
	 * gives 1.234567, which is printed as "1.2MB". The default locale sets the decimal separator,
	 * so the output may read "1,2MB".
	 */
	public static String formatSize( long size )
	{
		String formattedSize = null;
		int OneK = 1000;
		if ( size < OneK )
			formattedSize = String.format( Locale.getDefault(), "%dB", size );
		else
		{
			// A float keeps about seven significant digits, which is enough for the single decimal
			// that is printed.
			float tempValue = size;
			String suffix = null;
			
			if ( size < Math.pow( OneK, 2 ) )
			{
				tempValue = (float)( tempValue / OneK );
				suffix = "KB";
			}
			else if ( size < Math.pow( OneK, 3 ) )
			{
				tempValue = (float)( tempValue / Math.pow( OneK, 2 ) );
				suffix = "MB";
			}
			else
			{
				tempValue = (float)( tempValue / Math.pow( OneK, 3 ) );
				suffix = "GB";
			}
			
			// ONE decimal place so things don't hop in the file list
			formattedSize = String.format( Locale.getDefault(), "%.1f%s", tempValue, suffix );
		}
		
	    return formattedSize;
	}
	
	/**
	 * Shifts the instant by the default zone's raw offset plus its DST saving. Removing the GMT
	 * offset and GMT daylight saving adds nothing, because GMT has zero offset and no DST. For
	 * example, with a default zone of UTC+2 and no DST, 12:00 UTC becomes the instant 14:00 UTC,
	 * so printing it in UTC shows local wall-clock time.
	 */
	public static Date getDateInTimeZone( Date currentDate ) 
	{
		Calendar mbCal = Calendar.getInstance();
		mbCal.setTimeInMillis( currentDate.getTime() );
		
		TimeZone toTimeZone = TimeZone.getDefault();   // devices default timezone
		TimeZone fromTimeZone = TimeZone.getTimeZone( "GMT");
		
	    mbCal.setTimeZone( fromTimeZone );
	    mbCal.add( Calendar.MILLISECOND, fromTimeZone.getRawOffset() * -1);
	    
	    if ( fromTimeZone.inDaylightTime( mbCal.getTime() ) ) 
	        mbCal.add( Calendar.MILLISECOND, mbCal.getTimeZone().getDSTSavings() * -1 );
	    
	    mbCal.add( Calendar.MILLISECOND, toTimeZone.getRawOffset() );
	    
	    // The DST test uses the already shifted instant rather than the original one.
	    if ( toTimeZone.inDaylightTime( mbCal.getTime() ) )
	        mbCal.add( Calendar.MILLISECOND, toTimeZone.getDSTSavings() );
	    
	    return mbCal.getTime();
    }

	@Override
	public DirectoryItem getCurrentDirectory()
	{
		this.validateAppState();
		// Relies on the stack holding at least the "/" entry seeded by clientInit, resetFileData
		// or validateAppState; Stack.peek throws EmptyStackException on an empty stack.
		return _clientSettings.getAppStateDirectoryItems().peek();
	}
	
	@Override
	public void pushCurrentDirectory( DirectoryItem item )
	{
		this.validateAppState();
		_clientSettings.getAppStateDirectoryItems().push( item );
		// The stack is changed in place and then handed back to the manager so the pushed entry is
		// stored.
		_clientSettings.setAppStateDirectoryItems( _clientSettings.getAppStateDirectoryItems() );	
	}
	
	@Override
	public void popCurrentDirectory()
	{
		this.validateAppState();
		
		// A top entry whose path is "/" is never popped. For example, "/" then "/a" pops down to
		// "/", and any further pops do nothing.
		if ( !"/".equals( _clientSettings.getAppStateDirectoryItems().peek().getPath() ) )
		{
			_clientSettings.getAppStateDirectoryItems().pop();
			_clientSettings.setAppStateDirectoryItems( _clientSettings.getAppStateDirectoryItems() );
		}
	}
	
	@Override
	public FileEntry getCurrentFileEntry()
	{
		this.validateAppState();
		return _clientSettings.getAppStateCurrentFileEntry();
	}

	@Override
	public void setCurrentFileEntry( FileEntry entry )
	{
		this.validateAppState();
		_clientSettings.setAppStateCurrentFileEntry( entry );
	}
	
	@Override
	public DirectoryItem getCurrentLocalDirectory()
	{
		this.validateAppState();
		Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
		
		// Unlike the remote stack, the local stack may be null or empty, and null is returned in
		// either case.
		return ( items != null && items.size() > 0 ) ? items.peek() : null;
	}
	
	@Override
	public void pushCurrentLocalDirectory( DirectoryItem item )
	{
		this.validateAppState();
		Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
		
		// A fresh stack is created when none is stored, so the first push starts the history.
		if ( items == null ) items = new Stack<DirectoryItem>();
		
		items.push( item );
		_clientSettings.setAppStateLocalDirectoryItems( items );
	}
	
	@Override
	public void popCurrentLocalDirectory()
	{
		this.validateAppState();
		Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
		
		if ( items != null && items.size() > 0 )
		{
			items.pop();
			_clientSettings.setAppStateLocalDirectoryItems( items );
		}
	}
	
	@Override
	public void popAllLocalDirectories()
	{
		this.validateAppState();
		Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
		
		if ( items != null && items.size() > 0 )
		{
			items.clear();
			_clientSettings.setAppStateLocalDirectoryItems( items );
		}
	}
	
	@Override
	public boolean isRootLocalDirectory()
	{
		this.validateAppState();
		Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
		// A null stack, an empty stack and a stack with a single entry all count as the root.
		boolean isRoot = ( items == null || items.size() <= 1 ) ? true : false;
		return isRoot;
	}
	
	@Override
	public ArrayList<FileEntry> getCurrentLocalFileEntries()
	{
		this.validateAppState();
		return _clientSettings.getAppStateLocalFileEntries();
	}
	
	@Override
	public void setCurrentLocalFileEntries( ArrayList<FileEntry> entries )
	{
		this.validateAppState();
		_clientSettings.setAppStateLocalFileEntries( entries );
	}
	
	@Override
	public Uri getIntentFile()
	{
		this.validateAppState();
		String uriString = _clientSettings.getAppStateIntentURI();
		// Null is returned when no URI string is stored; otherwise the stored string is read again
		// and parsed.
		return ( uriString == null ) ? null : Uri.parse( _clientSettings.getAppStateIntentURI() );
	}
	
	@Override
	public void setIntentFile( Uri localFile )
	{
		this.validateAppState();
		if ( localFile == null )
			_clientSettings.setAppStateIntentURI( null );
		else
			_clientSettings.setAppStateIntentURI( localFile.toString() );
	}
	
	public boolean getDisableWifiOnExitFlag()
	{
		this.validateAppState();
		return _clientSettings.getAppStateDisableFlag();
	}
	
	public void setDisableWifiOnExitFlag( boolean flag )
	{
		this.validateAppState();
		_clientSettings.setAppStateDisableFlag( flag );
	}
	
	@Override
	public void resetFileData()
	{
		Log.d( "Wearable", "WearableApplication::resetFileData() - Resetting file cache and directory stack" );
		this.validateAppState();
		// Reset our stack of directories items
		Stack<DirectoryItem> items = new Stack<DirectoryItem>();
		// Resets only the remote stack; the local directory stack and the local file entries are
		// left as they are.
		items.push( new DirectoryItem( "/" ) );
		_clientSettings.setAppStateDirectoryItems( items );

		IHardwareManager mgr;
		// mgr is assigned inside the condition, and clearAllEntries runs only when both a device
		// and its hardware manager exist.
		if ( _clientSettings.getAppStateCurrentDevice() != null && 
				( mgr = _clientSettings.getAppStateCurrentDevice().getHardwareManager() ) != null )
			mgr.clearAllEntries();	
	}
	
	@Override
	public boolean supportsSideLink()
	{
		this.validateAppState();
		// Defaults to true when no device or device settings are known.
		boolean isSL = true;
		DeviceResult currentDevice = null;
		ISettingsManager deviceSettings = null;
		
		if ( ( currentDevice = _clientSettings.getAppStateCurrentDevice() ) != null )
		{
			// For example, version code 668 gives false, 669 on model 3 gives true, and model 4
			// gives false at any version.
			if ( ( deviceSettings = currentDevice.getDeviceSettings() ) != null )
			{
				// Older firmware builds and model 4 lack SideLink support
				if ( deviceSettings.getVersionCode() < 669 ||
						deviceSettings.getModel() == 4 )
					isSL = false;
			}
		}
		return isSL;
	}
	
	@Override
	public int getAudioIndex()
	{
		this.validateAppState();
		return _clientSettings.getAppStateAudioIndex();
	}
	
	@Override
	public void setAudioIndex( int newIndex )
	{
		this.validateAppState();
		_clientSettings.setAppStateAudioIndex( newIndex );
	}
	
	@Override
	public int getImageIndex()
	{
		this.validateAppState();
		return _clientSettings.getAppStatePictureIndex();
	}
	
	@Override
	public void setImageIndex( int newIndex )
	{
		this.validateAppState();
		_clientSettings.setAppStatePictureIndex( newIndex );
	}
	
	protected void validateAppState()
	{
		// Clearing _initCalled lets clientInit proceed; flags 0 skips both the upgrade block and
		// the state-reset block.
		if ( _clientSettings == null )
		{
			_initCalled = false;
			this.clientInit( 0 );
		}
		
		Stack<DirectoryItem> items = _clientSettings.getAppStateDirectoryItems();
		// Seeds a stack holding only "/" when none is stored, so the peek in getCurrentDirectory
		// has an element.
		if ( items == null )
		{
			items = new Stack<DirectoryItem>();
			items.push( new DirectoryItem( "/" ) );
			_clientSettings.setAppStateDirectoryItems( items );
		}
	}
	
	@Override
	public boolean needToWarnAboutConnectivitySettings()
	{
		boolean needToWarn = false;
		
		// Because of short-circuiting, the system settings are only read while the warning is
		// still allowed.
		if ( this.shouldShowWifiWarning() && 
				( isScanAlwaysEnabled() || isPoorNetworkAvoidanceEnabled() ) )
		{
			Intent intent = new Intent( Settings.ACTION_WIFI_IP_SETTINGS );
			if ( activityExists( intent ) )
			{
				needToWarn = true;
				// The warning is marked as shown only when the Wi-Fi IP settings screen resolves,
				// so it is reported at most once until clientInit flag bit 2 re-enables it.
				this.shownWifiWarning();
			}
		}
		
		return needToWarn;
	}
	
	@SuppressLint( "NewApi" )
	private boolean isScanAlwaysEnabled()
	{
		boolean isEnabled = false;
		ContentResolver cr = getContentResolver();
		int enabled = -1;
		
		// API 17 and later read Settings.Global and API 15–16 read Settings.Secure; earlier
		// versions return false without reading anything. A missing key yields -1, which counts as
		// disabled.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
			enabled = Settings.Global.getInt( cr, "wifi_scan_always_enabled", -1 );
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
			enabled = Settings.Secure.getInt( cr, "wifi_scan_always_enabled", -1 );
		else
			return isEnabled;
		
		if ( enabled == 1 )
			isEnabled = true;
		
		return isEnabled;
	}
	
	@SuppressLint( "NewApi" )
	private boolean isPoorNetworkAvoidanceEnabled()
	{
		boolean isEnabled = false;
		ContentResolver cr = getContentResolver();
		int enabled = -1;
		
		// Uses the same version split and defaults as isScanAlwaysEnabled, but an unset value on
		// API 17 and later falls through to the reflective lookup below.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
			enabled = Settings.Global.getInt( cr, "wifi_watchdog_poor_network_test_enabled", -1 );
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
			enabled = Settings.Secure.getInt( cr, "wifi_watchdog_poor_network_test_enabled", -1 );
		else
			return isEnabled;
		
		if ( enabled == 1 )
			isEnabled = true;
		else if ( enabled == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			// Unset in settings, so fall back to the platform's default via reflection
			isEnabled = false;
			try {
				// Reads a public static boolean through reflection, which is why getBoolean takes
				// null. Any of the four caught exceptions leaves the result false.
				Class<?> wwSMClass = Class.forName( "android.net.wifi.WifiWatchdogStateMachine" );
				Field poorNetworkField = wwSMClass.getField( "DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED" );
		        if ( !poorNetworkField.isAccessible() ) poorNetworkField.setAccessible( true );
		        isEnabled = poorNetworkField.getBoolean( null );
			}
			catch ( IllegalAccessException e ) { isEnabled = false; }
	        catch ( NoSuchFieldException nsfe ) { isEnabled = false; }
	        catch ( ClassNotFoundException cnfe ) { isEnabled = false; }
	        catch ( IllegalArgumentException iae ) { isEnabled = false; }
		}
		
		return isEnabled;
	}
	
	private boolean activityExists( Intent intent )
	{
		boolean exists = false;
		// MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT, the
		// ones a plain startActivity would reach.
		ResolveInfo info = this.getPackageManager().resolveActivity( intent, PackageManager.MATCH_DEFAULT_ONLY );
		if ( info != null ) exists = true;
		
		return exists;
	}

	@Override
	public boolean hasInternetConnection()
	{
		return _hasInternet;
	}

	@Override
	public void internetCheckComplete( boolean status )
	{
		// Invoked when InternetCheckTask finishes; the field is volatile, so the result is visible
		// to hasInternetConnection callers on other threads.
		_hasInternet = status;
	}
}
