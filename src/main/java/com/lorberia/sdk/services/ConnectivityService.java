package com.lorberia.sdk.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.R;
import com.lorberia.sdk.WearableConstants;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.services.aidl.ConnectivityServiceInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the heart of the MDS SDK. It exposes via AIDL nearly every function needed to make
 * the SDK work. It handles finding MDS devices and connecting to them.
 */
public class ConnectivityService extends Service
{
	/**
	 * The current version of the API supported.
	 */
	public static final int API_VERSION = 1;

	/**
	 * Bonjour service name.
	 */
	private static final String _bonjourType = "_airstash._tcp.local.";
	
	/**
	 * Wifi receiver
	 */
	private WifiReceiver _wifiReceiver = new WifiReceiver();
	
	/**
	 * Wifi Connection Receiver
	 */
	private NetworkChangeReceiver _networkChangeReceiver = new NetworkChangeReceiver();
	
	/**
	 * Locale Change Receiver
	 */
	private LocaleChangeReceiver _localeChangeReceiver = new LocaleChangeReceiver();
	
	/**
	 * Current Android Wifi Manager
	 */
	private WifiManager _systemWifiManager = null;
	
	/**
	 * Current Bonjour Manager
	 */
	private volatile JmDNSImpl _bonjourManager = null;
	
	/**
	 * Current Multicast Lock
	 */
	private volatile WifiManager.MulticastLock _multicastLock;
	
	/**
	 * Current Wifi Lock
	 */
	private volatile WifiManager.WifiLock _wifiLock;
	
	/**
	 * Current Bonjour Listener
	 */
	private ServiceListener _bonjourListener; 
	
	/**
	 * Timer to catch wifi connection timeouts.
	 */
	private Timer _wifiAbortTimer = null;
	
	/**
	 * Counter to keep track how many clients are currently searching for devices.
	 */
	private volatile int _searchCount = 0;
	
	/**
	 * Variable to keep track if we have disabled Wifi to handle a wifi timeout.
	 */
	private volatile boolean _isTogglingWifi = false;
	
	/**
	 * Variable to keep track if we are transitioning between networks.
	 */
	private volatile boolean _isSwitchingWifi = false;
	
	/**
	 * Flag to keep track if we enabled wifi ourselves and need to disable it again.
	 */
	private volatile boolean _disableWifi = false;
	
	/**
	 * Internal flag to tell if we have been previously connected to a device.
	 */
	private volatile boolean _wasConnected = false;
	
	/**
	 * Internal flag to tell if we have shown a wifi connection notification.
	 */
	private volatile boolean _showingNotification = false;
	
	/**
	 * Internal flag to tell if we are currently starting a bonjour service.
	 */
	private volatile boolean _isStartingBonjour = false;
	
	/**
	 * Internal flag to tell if we are currently stopping a bonjour service.
	 */
	private volatile boolean _isStoppingBonjour = false;
	
	/**
	 * The root DNS name used to reach the device.
	 */
	private volatile String _rootDNSName = "";
	
	/**
	 * The name of the device we wish to connect to.
	 */
	private volatile String _currentDeviceSSID = null;
	
	/**
	 * The password of the device we wish to connect to.
	 */
	private volatile String _currentDevicePassword = null;
	
	/**
	 * The old SSID before switching to our network.
	 */
	private volatile String _oldNetworkSSID = null;
	
	/**
	 * Results of our last scan.
	 */
	private volatile List<ScanResult> _wifiResults = new ArrayList<ScanResult>();
	
	/**
	 * Handler for doing work on the UI thread.
	 */
	private Handler _handler = new Handler();
	
	/**
	 * Results of our last bonjour scan.
	 */
	private volatile ArrayList<ServiceEvent> _bonjourResults =  new ArrayList<ServiceEvent>();
	
	/**
	 * Notification ID number.
	 */
	private final static int WIFI_NOTIFY_ID = 43;

	
	/**
	 * Create the real internal Stub binder that controls what objects our aidl interface exposes.
	 */
	private final ConnectivityServiceInterface.Stub _binder = new ConnectivityServiceInterface.Stub()
	{
		@Override
		public boolean isWifiEnabled() throws RemoteException
		{
			// The radio reports as enabled while toggleWifi has it briefly off. Clients therefore
			// do not see the off half of a toggle.
			return ((_systemWifiManager.isWifiEnabled()) || (_isTogglingWifi));
		}
		
		@Override
		public boolean shouldDisableWifi() throws RemoteException
		{
			// This is a one-shot read. The flag is cleared as it is returned, so only the first
			// caller after enableWifi sees true. Clearing _wasConnected here also stops a later
			// disconnect from triggering a revert.
			boolean result = _disableWifi;
			if (_disableWifi)
			{
				_disableWifi = false;
				_wasConnected = false;
			}
			return result;
		}
		
		@Override
		public boolean enableWifi() throws RemoteException
		{
			boolean result = true;
			if (_systemWifiManager.isWifiEnabled() == false)
			{
				Log.d("Wearable", "ConnectivityService::enableWifi() - Enabling Wifi Radio.");
				// The flag is set before the call and stays set even if setWifiEnabled fails. It
				// records that this service turned the radio on.
				_disableWifi = true;
				result = _systemWifiManager.setWifiEnabled(true);
			}
			return result;
		}
		
		@Override
		public boolean disableWifi() throws RemoteException
		{
			boolean result = true;
			if (_systemWifiManager.isWifiEnabled() == true)
			{
				Log.d("Wearable", "ConnectivityService::disableWifi() - Disabling Wifi Radio.");
				clearDeviceResults();
				result = _systemWifiManager.setWifiEnabled(false);
			}
			return result;
		}
		
		@Override
		public boolean isConnectedToDevice(final String mac) throws RemoteException
		{
			return ConnectivityService.this.isConnectedToDevice(mac);
		}


		@Override
		public void setRootDNSName(String name) throws RemoteException
		{
			Log.d("Wearable", "ConnectivityService::setRootDNSName() - Setting Root DNS name to: " + name);
			_rootDNSName = name;
		}
		
		@Override
		public boolean isConnected() throws RemoteException
		{
			return ConnectivityService.this.isConnected();
		}		
		
		@Override
		public void disableCurrentDeviceNetwork() throws RemoteException
		{
			ConnectivityService.this.disableCurrentDeviceNetwork();
		}
		
		@Override
		public boolean revertWifi() throws RemoteException
		{
			return ConnectivityService.this.revertWifi();
		}
		
		@Override
		public void cancel() throws RemoteException
		{
			ConnectivityService.this.cancelConnection();
		}
		
		@Override
		public void connect(boolean save) throws RemoteException
		{
			ConnectivityService.this.connect(save);
		}

		@Override
		public int getChannel() throws RemoteException
		{
			return ConnectivityService.this.getChannel();
		}
		
		@Override
		public boolean waitForDNS() throws RemoteException
		{
			boolean result = true;
			int dnsAttempts = 0;
			// The first check comes before any sleep, so DNS that is already up returns true at
			// once. Otherwise DNS is polled for about 2.25 s (9 sleeps of 250 ms) before false is
			// returned.
			while (hasDNS() == false)
			{
				try {Thread.sleep(250);} catch (InterruptedException localInterruptedException1) {}
				dnsAttempts++;
				if (dnsAttempts > 8)
				{
					result = false;
					break;
				}
			}

			return result;
		}
		
		@Override
		public void selectNetwork(String ssid, String password) throws RemoteException
		{
			// API 21 and later keep the SSID as given, and older levels wrap it in quotes. This
			// must stay in the same form that switchWifiCore and isConnectedToDevice store,
			// because configured networks are matched with equals.
			if (Build.VERSION.SDK_INT >= 21) 
			{
				_currentDeviceSSID = ssid;
			}
			else
			{
				_currentDeviceSSID = "\"" + ssid + "\"";
			}
			_currentDevicePassword = password;
		}
		
		@Override
		public void startSearchingForDevices() throws RemoteException
		{
			ConnectivityService.this.startSearchingForDevices();
			broadcastConnectionChanged(isConnectedToDevice(null), false);
		}
		
        @Override
        public void stopSearchingForDevices() throws RemoteException
        {
        	ConnectivityService.this.stopSearchingForDevices();
        	broadcastConnectionChanged(isConnectedToDevice(null), false);
        }

        @Override
        public int APIVersion() throws RemoteException
        {
        	return ConnectivityService.API_VERSION;
        }
        
        @Override
        public boolean isBonjourRunning(boolean determineUsingBssid) throws RemoteException
        {
        	if (determineUsingBssid == true)
        	{
        		// && binds tighter than ||, so this is true when Bonjour is running, or when the
        		// phone is on some network that is not a device.
        		if ((ConnectivityService.this.isBonjourRunning()) || (isConnected() == true) && (isConnectedToDevice(null) == false))
           		{
        			return true;
           		}
        		else
        		{
        			return false;
        		}
           	}
        	else
        	{
        		return ConnectivityService.this.isBonjourRunning();
        	}
        }

		@Override
		public void upgradeService() throws RemoteException
		{
			broadcastUpgrade();
		}
	};

    @Override
    public void onCreate()
    {
      super.onCreate();
      _systemWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
      IntentFilter previousScanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      registerReceiver(_wifiReceiver, previousScanResultsFilter);
      // The receiver is registered before the scan starts, so the first results are not missed.
      _systemWifiManager.startScan();
      
      IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
      registerReceiver(_localeChangeReceiver, localeFilter);
      
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
      registerReceiver(_networkChangeReceiver, intentFilter);
      
      broadcastConnectionChanged(isConnectedToDevice(null), false);
      
      if (isConnectedToDevice(null) == true) 
      {
    	  createWiFiNotification(getWifiName());
      }
    }
    
    @Override
    public void onDestroy()
    {
    	// Bonjour is stopped first to release the locks. Setting the count to 0 ends the search
    	// thread's loop.
    	stopBonjour();
    	unregisterReceiver(_networkChangeReceiver);
    	unregisterReceiver(_wifiReceiver);
    	unregisterReceiver(_localeChangeReceiver);
		_searchCount = 0;
		cancelWiFiNotification();
		super.onDestroy();
    }

    /**
     * Create the notification that is shown in the status bar when we select a device.
     * @param deviceName The name of the device.
     */
    @SuppressLint("InlinedApi")
	public void createWiFiNotification(String deviceName)
    {
    	if (shouldShowNotification() == true)
    	{
        String deviceConnected = getResources().getString(R.string.wifiServiceNotificationLine1) + " " + deviceName;
        String touchToDisconnect = getResources().getString(R.string.wifiServiceNotificationLine2);
        Notification networkNotification = new Notification(getDeviceImageResource(),deviceConnected, System.currentTimeMillis());
        Intent killIntent = new Intent("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_KILLED");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post.
        PendingIntent repeatIntent = PendingIntent.getBroadcast(getApplicationContext() , 0, killIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        networkNotification.setLatestEventInfo(getApplicationContext(), deviceConnected,	touchToDisconnect, repeatIntent);
        // Assigning the flag replaces any others. It makes the notification ongoing, so the user
        // cannot swipe it away.
        networkNotification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationMnager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMnager.notify(WIFI_NOTIFY_ID, networkNotification);
        _showingNotification = true;
      }
    }

    /**
     * Remove the notification from the status bar.
     */
    public void cancelWiFiNotification()
    {
    	NotificationManager notificationMnager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationMnager.cancel(WIFI_NOTIFY_ID);
    	_showingNotification = false;
    }

    
    /**
     * Remove the cached list of wifi and bonjour devices.
     */
    private void clearDeviceResults()
    {
		_wifiResults.clear();
		synchronized (_bonjourResults)
		{
			_bonjourResults.clear();
		}
    }
    
    /**
     * Is bonjour currently running.
     * @return true if bonjour is running, false otherwise.
     */
    public boolean isBonjourRunning()
    {
    	return (_bonjourManager != null) && (!_isStoppingBonjour);
    }
    
    /**
     * Start the bonjour listener.
     */
    @SuppressLint("InlinedApi")
	private synchronized void startBonjour()
    {
    	// _bonjourManager is assigned on a background thread. _isStartingBonjour covers the gap
    	// before that, so a second call cannot start another instance.
    	if ((_bonjourManager == null) && (!_isStartingBonjour))
    	{
    		if (_searchCount > 0)
    		{
    			if (isConnected() == false)
    			{
    				//We are not connected to anything don't try to start bonjour yet.
    				stopBonjour();
    				return;
    			}
    			else
    			{
    				if (isConnectedToDevice(null) == true)
    				{
    					//We are connected to device don't start bonjour.
    					stopBonjour();
    					return;
    				}
    			}
    			
    			//Flag that we are starting bonjour, so we don't try to start it twice.
    			_isStartingBonjour = true;
    			Log.d("Wearable", "ConnectivityService::startBonjour() - Starting bonjour service....");
				// Each lock is acquired once per creation. stopBonjour releases it and nulls it,
				// so the reference counts stay balanced.
				if (_multicastLock == null)
				{
					_multicastLock = this._systemWifiManager.createMulticastLock("Wearable Bonjour multicast Lock");
					_multicastLock.setReferenceCounted(true);
					_multicastLock.acquire();
				}
				if (_wifiLock == null)
				{
					// WIFI_MODE_FULL_HIGH_PERF exists only from API 12.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
            		{
            			_wifiLock = this._systemWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Wearable Bonjour wifi high perf lock");
            		}
            		else
            		{
            			_wifiLock = this._systemWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wearable Bonjour wifi full lock");
            		}
					_wifiLock.setReferenceCounted(true);
					_wifiLock.acquire();
				}
				Thread bonjourThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							WifiInfo wifiinfo = ConnectivityService.this._systemWifiManager.getConnectionInfo();
							int intaddr = wifiinfo.getIpAddress();
							// getIpAddress packs the first octet into the low byte, so the bytes
							// are taken low to high. For example, 0x0501A8C0 gives 192, 168, 1, 5,
							// which is 192.168.1.5.
							byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
							InetAddress addr = InetAddress.getByAddress(byteaddr);
							_bonjourManager = (JmDNSImpl) JmDNSImpl.create(addr);
							_bonjourManager.setDelegate(new JmDNS.Delegate()
							{
								@Override
								public void cannotRecoverFromIOError(JmDNS bonjour, Collection<ServiceInfo> infos)
								{
									restartBonjour();
								}
							});
						}
						catch (IOException e)
						{
							Log.e("Wearable", "ConnectivityService::startBonjour() - Error starting bonjour service --> " + e.toString());
							ConnectivityService.this._bonjourManager = null;
							releaseBonjourLocks();
							
							// A retry runs after 250 ms on the handler, and only while still on a
							// non-device network. The flag is cleared just below, before the retry
							// can run.
							if ((isConnected() == true) && (!isConnectedToDevice(null)))
							{
								_handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										startBonjour();
									}
								}, 250);
							}
							_isStartingBonjour = false;
							return;
						}
						
						addBonjourListener();
						Log.d("Wearable", "ConnectivityService::startBonjour() - Bonjour service started.");
						// The flag is cleared only after the listener is attached. Calls to
						// startBonjour before then return without doing anything.
						_isStartingBonjour = false;
					}
				});
				bonjourThread.setPriority(Thread.MAX_PRIORITY);
				bonjourThread.start();
				try
				{
					// This gives the Bonjour thread a 100 ms head start, and the calling thread
					// blocks for that time.
					Thread.sleep(100);
				}
				catch (InterruptedException localInterruptedException) {}
    		}
    	}

    }
    
    /**
     * Stop the bonjour listener.
     */
    private void stopBonjour()
    {
		if ((_bonjourManager != null) && (!_isStoppingBonjour))
		{
			_isStoppingBonjour = true;
			try
			{
				Log.d("Wearable", "ConnectivityService::stopBonjour() - Stopping bonjour service....");
				// This checks again after setting the stopping flag, since another thread may have
				// nulled the manager.
				if (_bonjourManager == null)
					return;
				removeBonjourListener();
				_bonjourManager.unregisterAllServices();
				_bonjourManager.close();
				_bonjourManager.cleanCache();
			}
			catch (Exception e)
			{
				Log.e("Wearable", "ConnectivityService::stopBonjour() - Error stopping bonjour service --> " + e.toString());
				// The finally block still runs after this return, so the locks are released and
				// the flags are reset. Only the last log line is skipped.
				return;
			}
			finally
			{
				// The locks are released and both flags cleared even when closing throws, so a
				// later startBonjour is not blocked.
				releaseBonjourLocks();
				_bonjourManager = null;
				_isStoppingBonjour = false;
				_isStartingBonjour = false;
			}
			Log.d("Wearable", "ConnectivityService::stopBonjour() - Bonjour service stopped.");
		}
    }

    /**
     * Releases and drops the multicast and wifi locks that startBonjour acquired.
     */
    private void releaseBonjourLocks()
    {
		if (_multicastLock != null)
		{
			_multicastLock.release();
			_multicastLock = null;
		}
		if (_wifiLock != null)
		{
			_wifiLock.release();
			_wifiLock = null;
		}
    }

    /**
     * Add the bonjour listener to the bonjour service.
     */
    private void addBonjourListener()
    {
        if (_bonjourManager != null)
        {
	        try
	        {
		        _bonjourListener = new ServiceListener()
		        {
	        		@Override
	        		public void serviceResolved(ServiceEvent serviceEvent)
        			{
        				Log.i("Wearable", "Service resolved: " + serviceEvent.getInfo().getQualifiedName() + " port:" + serviceEvent.getInfo().getPort());
        				// The same service may be added more than once if it resolves again.
        				// remove drops a single equal entry.
        				synchronized (_bonjourResults)
        				{
        					_bonjourResults.add(serviceEvent);
        				}
        				broadcastWifiResults();
        			}

	        		@Override
	        		public void serviceRemoved(ServiceEvent serviceEvent)
        			{
	        			Log.i("Wearable", "Service removed: " + serviceEvent.getName());
        				synchronized (_bonjourResults)
        				{
        					_bonjourResults.remove(serviceEvent);
        				}
        				broadcastWifiResults();
        			}

	        		@Override
	        		public void serviceAdded(ServiceEvent event)
        			{
        				// Only resolved events are stored. A newly added service must be resolved
        				// before it appears in the results.
        				_bonjourManager.requestServiceInfo(event.getType(), event.getName(), 1L);
        			}
		        };    			
		        
                _bonjourManager.addServiceListener(_bonjourType, _bonjourListener);
	        }
	        catch (Exception e)
	        {
	            Log.e("Wearable", "ConnectivityService::addListener() - Error starting bonjour service --> " + e.toString());
	            _bonjourManager = null;
	            _isStartingBonjour = false;
	            _isStoppingBonjour = false;
            }
        }
    }
    
    /**
     * Remove the listener from the bonjour service.
     */
    private void removeBonjourListener()
    {
    	if ((_bonjourListener != null) && (_bonjourManager != null))
    	{
    		_bonjourManager.removeServiceListener(_bonjourType, _bonjourListener);
    		_bonjourListener = null;
    	}
    }

    /**
     * Restart the bonjour service.
     */
    private void restartBonjour()
    {
    	stopBonjour();
        _handler.postDelayed(new Runnable()
        {
			@Override
			public void run()
			{
				if (_searchCount > 0)
				{
					startBonjour();
				}
			}
        }, 250);
    }
    
    /**
     * Get a list of devices that bonjour has found.
     * @return A list of devices found by bonjour.
     */
	@SuppressLint("NewApi")
    private List<BonjourResult> getSideLinkDevices()
    {
    	List<BonjourResult> result = new ArrayList<BonjourResult>();
    	
    	if (isConnectedToDevice(null) == false)
    	{
    		if (isBonjourRunning () == true)
    		{
    			try
    			{
    				synchronized (_bonjourResults)
    				{
    				for (ServiceEvent serviceEvent : _bonjourResults)
    				{
    					// Only the first host address is used. An empty address array throws,
    					// which is caught below, and the entries already copied are still
    					// returned.
    					result.add(new BonjourResult(serviceEvent.getInfo().getName(), serviceEvent.getInfo().getHostAddresses()[0], serviceEvent.getInfo().getPort()));
    				}
    				}
    				
    				// Bonjour may have been stopped by another thread while the results were being
    				// copied.
    				if ((_bonjourManager == null) || (_isStoppingBonjour == true))
    				{
    					return result;
    				}
    				
    		        // Every broadcast restarts the resolver, so services keep being resolved while
    		        // searching.
    		        _bonjourManager.startServiceResolver(_bonjourType);
    			}
    			catch (Exception ex)
    			{
    				Log.e("Wearable", "ConnectivityService::getSideLinkDevices() - Exception trying to get sidelink items --> " + ex);
    			}
    		}
    		else
    		{
    			// The broadcast path also restarts Bonjour when it is down but a client is
    			// searching.
    			if ((_isStoppingBonjour == false) && (_isStartingBonjour == false) && (_searchCount > 0))
    			{
    	    	    startBonjour();
    			}
    		}
    	}

    	return result;
    }
    
    /**
     * Shortcut method to begin discovering devices from both bonjour and WiFi. 
     */
    private void startSearchingForDevices()
    {
        // The count only rises from 0 to 1, and later calls while searching do nothing. One
        // stopSearchingForDevices therefore ends the search for every client.
        if (_searchCount <= 0)
        {
        	_searchCount ++;

        	clearDeviceResults();
	        new Thread(new Runnable()
	        {
				@Override
				public void run()
				{
					int loopCounter = 0;
						
					startBonjour();
					ConnectivityService.this._systemWifiManager.startScan();
	
					while (_searchCount > 0)
					{
						// The loop broadcasts every 250 ms. Every fifth pass, about every 1.25 s,
						// it rescans and retries Bonjour. It exits once _searchCount drops to 0 or
						// the thread is interrupted.
						if (++loopCounter > 4)
						{
							ConnectivityService.this._systemWifiManager.startScan();
							startBonjour();
							loopCounter = 0;
						}

						try
						{
							Thread.sleep(250L);
						} 
						catch (InterruptedException localInterruptedException)
						{
							break;
						}

						broadcastWifiResults();
					}
	
					// Bonjour is stopped only after the loop ends, so the multicast and wifi locks
					// are held for the whole search.
					stopBonjour();
				}
	        }).start();
        }
    }
    
    /**
     * Shortcut method to stop discovering devices from both bonjour and WiFi. 
     */
    private void stopSearchingForDevices()
    {
		if (_searchCount > 0)
		{
			_searchCount--;
		}
    }
    
	/**
	 * Are we connected to a network.
	 * @return true if connected to a network, false otherwise.
	 */
    public boolean isConnected()
    {
        boolean result = false;
        
        if (_systemWifiManager.isWifiEnabled() == false)
        {
        	Log.d("Wearable", "ConnectivityService::isConnected() - Wifi Radio disabled.");
        }
        else
        {
	        if (_systemWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
	        {
	        	Log.d("Wearable", "ConnectivityService::isConnected() - WiFi Radio disabled.");
	        }
	        else
	        {
		        WifiInfo info = _systemWifiManager.getConnectionInfo();
		        if (info == null) 
		        {
		        	Log.d("Wearable", "ConnectivityService::isConnected() - Cannot get WiFi connection info.");
		        }
		        else
		        {
			        // Any state except DISCONNECTED counts, provided there is a BSSID and a real
			        // network ID. Half-associated states therefore report connected.
			        if ((info.getSupplicantState() != SupplicantState.DISCONNECTED) && (info.getBSSID() != null) && (info.getNetworkId() != -1)) 
			        {
			          result = true;
			        }
		        }
	        }
        }
        return result;    	
    }
    
	/**
	 * Are we connected to a network device.
	 * @param mac The BSSID to match, or null to accept any device.
	 * @return true if connected to a network device, false otherwise.
	 */
    private boolean isConnectedToDevice(String mac)
    {
        boolean result = false;

        if (_systemWifiManager.isWifiEnabled() == false)
        {
        	Log.d("Wearable", "ConnectivityService::isConnectedToDevice() - Wifi Radio disabled.");
        }
        else
        {
	        if (_systemWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
	        {
	        	Log.d("Wearable", "ConnectivityService::isConnectedToDevice() - WiFi Radio disabled.");
	        }
	        else
	        {
	        	WifiInfo info = _systemWifiManager.getConnectionInfo();
	        	if (info == null) 
	        	{
	        		Log.d("Wearable", "ConnectivityService::isConnectedToDevice() - Cannot get WiFi connection info.");
	        	}
	        	else
	        	{
	    	        String deviceMac = info.getBSSID();
			        
	    	        //first check MAC so we skip over non-device networks quickly
			        if ((deviceMac != null) && (isDeviceMAC(deviceMac, 0)) && (info.getSupplicantState() == SupplicantState.COMPLETED))
			        {
				        String ssid = info.getSSID();
				        
				        if (ssid != null)
				        {
					        // This has a side effect: it rewrites _currentDeviceSSID to match the
					        // connected device, in the form stored elsewhere.
					        if (ssid.startsWith("\""))
					        {
					        	_currentDeviceSSID = ssid;
					        }
					        else
					        {
					        	if (Build.VERSION.SDK_INT >= 21) 
								{
					        		_currentDeviceSSID = ssid;
								}
								else
								{
									_currentDeviceSSID = "\"" + ssid + "\"";
								}
					        }
					        
							//if a special MAC wasn't passed in, any device counts
					        if (mac == null)
					        {
					          result = true;
					        }
					        else if (info.getBSSID().equalsIgnoreCase(mac)) 
							{
					          result = true;
					        }
				        }
			        }
	        	}
	        }
        }
        
        return result;
    }
    
    /**
     * Check if the MAC they pass in matches a specific type of device.
     * @param mac The MAC to check.
     * @param type The type of device to check for.
     * @return true if the MAC matches a device, false otherwise.
     */
    private boolean isDeviceMAC(String mac, int type)
    {
    	boolean result = false;
    	
    	if (mac != null)
    	{
    		// Locale.US keeps the upper-casing independent of the user's locale. Type 0 accepts
    		// either prefix, types 1 and 2 accept one each, and any other type gives false.
    		String upppercaseMAC = mac.toUpperCase(Locale.US);
	    	switch (type)
	    	{
		    	case (0):
		    	{
		    		if ((upppercaseMAC.startsWith("D0:E4:0B:")) || (upppercaseMAC.startsWith("D2:E4:0B:")))
		    		{
		    			result = true;
		    		}
		    		break;
		    	}
		    	case (1):
		    	{
		    		if (upppercaseMAC.startsWith("D0:E4:0B:"))
		    		{
		    			result = true;
		    		}
		    		break;
		    	}
		    	case (2):
		    	{
		    		if (upppercaseMAC.startsWith("D2:E4:0B:"))
		    		{
		    			result = true;
		    		}
		    		break;
		    	}
	    	}
    	}
    	
    	return result;
    }
    
    /**
     * Get the device scan results from the network manager.
     * @return The device scan results from the network manager, strongest first.
     */
    private List<ScanResult> getScanResults()
    {
    	List<ScanResult> results = new ArrayList<ScanResult>();
    	
        List<ScanResult> scanResults = _systemWifiManager.getScanResults();
        if (scanResults != null) 
        {
			for (ScanResult r : scanResults)
			{
				if (r.BSSID != null)
				{
					if (isDeviceMAC(r.BSSID, 0))
					{
						results.add(r);
					}
				}
			}
        }
        sortScanResults(results);
        
		return results;
    }
	
    /**
     * Sort the scan results by signal strength.
     * @param results The list to sort.
     */
    private void sortScanResults(List<ScanResult> results)
	{
		Collections.sort(results, new Comparator<ScanResult>()
        {
			@Override
			public int compare(ScanResult lhs, ScanResult rhs)
			{
				// The list is sorted by strongest signal first, so -40 dBm comes before -70 dBm.
				if (rhs.level < lhs.level)
				{
					return -1;
				}
				else if (rhs.level > lhs.level)
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
        });
	}
    
    /**
     * Does our device need a password.
     * @param capabilities The capabilities of the wireless connection in char format.
     * @return The type of security the connection needs.
     */
	private int needsWifiPassword(String capabilities)
	{
		// WEP is tested before WPA, giving 1 for WEP, 2 for WPA/WPA2 and 0 for open. A null
		// capabilities string throws.
		if (capabilities.contains("WEP"))
		{
			return 1;
		}
		if (capabilities.contains("WPA"))
		{
			return 2;
		}
		return 0;
	}
	
    /**
     * Disable the current network the service is connected to,
     */
    private void disableCurrentDeviceNetwork()
    {
    	try
    	{
    		WifiInfo currentConnection = _systemWifiManager.getConnectionInfo();
    		// When on a device, it disconnects first and then forgets that network. Otherwise it
    		// forgets only the first saved config whose SSID equals _currentDeviceSSID.
    		if ((currentConnection != null) && (isDeviceMAC(currentConnection.getBSSID(), 0)))
    		{
	            //Disconnect from our current network in order to not get in an infinite loop, if the password gets changed.
	            _systemWifiManager.disconnect();
	            _systemWifiManager.removeNetwork(currentConnection.getNetworkId());
	            _systemWifiManager.saveConfiguration();
    		}
    		else
    		{
	            if (_currentDeviceSSID != null)
	            {
	            	List<WifiConfiguration> configs = _systemWifiManager.getConfiguredNetworks();
	            	if (configs != null)
	            	{
		                for (WifiConfiguration cx : configs)
		                {
		                  if ((cx.SSID != null) && (cx.SSID.equals(_currentDeviceSSID)))
		                  {
		                      _systemWifiManager.removeNetwork(cx.networkId);
		                      _systemWifiManager.saveConfiguration();
		                      break;
		                  }
		                }
	            	}
	            }
    		}
    	}
    	catch (Exception ex)
    	{
    		Log.e("Wearable", "ConnectivityService::disableCurrentAirStashNetwork() - WHY IS THIS THROWING AN EXCEPTION: " + ex);
    	}
    	
    	// This runs even if the removal above threw.
    	enableNonDeviceNetworks();
    }
    
    /**
     * Enable the configured non-device networks.
     */
    private void enableNonDeviceNetworks()
    {
    	// Re-enabling is skipped whenever shouldShowNotification returns false.
    	if (shouldShowNotification())
    	{
	       	try
	    	{
	            List<WifiConfiguration> aps = _systemWifiManager.getConfiguredNetworks();
	            if (aps != null)
	            {
			    	for (WifiConfiguration ap : aps)
			        {
			        	String ssid = ap.SSID;
			            if (ssid != null) 
			            {
	            			if ((_currentDeviceSSID == null) || (!_currentDeviceSSID.equals(ssid)))
	            			{
		            			// Configured networks often have a null BSSID. isDeviceMAC returns
		            			// false for null, so these count as non-device networks.
		            			if ((!isDeviceMAC(ap.BSSID, 0)) && (ap.status != WifiConfiguration.Status.ENABLED) && (ap.networkId != -1))
		            			{
		            				Log.d("Wearable", "ConnectivityService::enableNonDeviceNetworks() - Enabling non-Device AP " + ap.BSSID);
		            		        // false leaves the other networks enabled, unlike the
		            		        // exclusive enable in switchWifiCore.
		            		        _systemWifiManager.enableNetwork(ap.networkId, false);
		            			}
	            			}
			            }
			        }
			    	_systemWifiManager.saveConfiguration();
	            }
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e("Wearable", "ConnectivityService::enableNonDeviceNetworks() - WHY IS THIS THROWING AN EXCEPTION: " + ex);
	    	}
    	}
    }
    
    /**
     * Connect to a network, causing the system to disconnect from a previous one.
     * @param save Remember the current non-device network so it can be reverted to later.
     */
    private void connect(boolean save)
    {
        // The radio is turned on without waiting. The scan list used below comes from earlier
        // scans.
        if (!this._systemWifiManager.isWifiEnabled()) 
        {
        	this._systemWifiManager.setWifiEnabled(true);
        }
        if ((this._currentDeviceSSID == null) || (this._currentDeviceSSID.length() == 0)) 
        {
        	cancelConnection();
        	return;
        }
      
      ScanResult ap = null;
      
      // The volatile reference is read once, so a scan result arriving mid-loop cannot swap the
      // list.
      List<ScanResult> results = _wifiResults;
      for (ScanResult rx : results)
      {
	        if (rx.SSID != null) 
	        {
		        // _currentDeviceSSID may be quoted or bare depending on the API level, so both
		        // forms are accepted.
		        if (this._currentDeviceSSID.equals("\"" + rx.SSID + "\"")) 
		        {
		        	ap = rx;
		        	break;
		        }
		        else if (this._currentDeviceSSID.equals(rx.SSID))
		        {
		        	ap = rx;
		        	break;
		        }
	        }
      }
      
      if (ap == null)
      {
    	  cancelConnection();
    	  return;
      }
      
      // A secured network with no password is refused. Open networks may proceed with a null
      // password.
      if ((_currentDevicePassword == null) && (needsWifiPassword(ap.capabilities) != 0))
      {
    	  cancelConnection();
    	  return;
      }
        
      final ScanResult finalResult = ap;
      // This is a retry chain. The first switch happens at once below, a second at 8 s, a third at
      // 16 s, and cancelConnection runs at 24 s. The chain stops when NetworkChangeReceiver sees a
      // device connect or when cancelConnection is called.
      if (_wifiAbortTimer != null)
      {
        _wifiAbortTimer.cancel();
      }
      _wifiAbortTimer = new Timer();
      _wifiAbortTimer.schedule(new TimerTask()
      {
	        @Override
	        public void run()
	        {
		        _wifiAbortTimer = null;
		        switchWifiCore(finalResult, _currentDevicePassword, save);
		        _wifiAbortTimer = new Timer();
		        _wifiAbortTimer.schedule(new TimerTask()
	            {
		            @Override
		            public void run()
		            {
			            _wifiAbortTimer = null;
			            switchWifiCore(finalResult,	_currentDevicePassword, save);
	        	        _wifiAbortTimer = new Timer();
	        	        _wifiAbortTimer.schedule(new TimerTask()
	        	        {
	        		        @Override
	        		        public void run()
	        		        {
	        			        _wifiAbortTimer = null;
	        			        cancelConnection();
	        		        }
	        	        }, 8000L);
	                }
                }, 8000L);
	        }
      }, 8000L);

      // Bonjour is stopped before the switch, since it only runs on non-device networks.
      stopBonjour();
      switchWifiCore(ap, _currentDevicePassword, save);
    }
    
    /**
     * Actually changes the core Wifi configuration details on the system.
     * @param accessPoint The access point to connect to.
     * @param password The password of the access point to connect to.
     * @param save Remember the current non-device network so it can be reverted to later.
     */
    private void switchWifiCore(ScanResult accessPoint, String password, boolean save)
    {
        if (isConnectedToDevice(null))
        {
        	disableCurrentDeviceNetwork();
        }
        
        Log.d("Wearable", "ConnectivityService::switchWifiCore() - Switching to AP " + accessPoint.SSID);
        
        if (save)
        {
            WifiInfo current = _systemWifiManager.getConnectionInfo();
	        // _oldNetworkSSID is recorded only when it is unset. The retries from the timer chain
	        // therefore cannot overwrite the first network with a later one.
	        if ((current != null) && (_oldNetworkSSID == null) && (!isDeviceMAC(current.getBSSID(), 0)))
            {
	        	_oldNetworkSSID = current.getSSID();
	        	//Handle annoying string quote ssids
	            if ((_oldNetworkSSID != null) && (_oldNetworkSSID.startsWith("\"")))
	            {
	            	// The quotes are stripped, so "\"Home\"" becomes Home. This matches the bare
	            	// ScanResult.SSID form that findNetworkID compares against.
	            	_oldNetworkSSID = _oldNetworkSSID.substring(1, _oldNetworkSSID.length() - 1);
	            }
            }
        }

        int securityType = needsWifiPassword(accessPoint.capabilities);
        if (Build.VERSION.SDK_INT >= 21) 
		{
        	_currentDeviceSSID = accessPoint.SSID;
		}
		else
		{
			_currentDeviceSSID = "\"" + accessPoint.SSID + "\"";
		}
        
        _currentDevicePassword = password;
        int networkId = -1;
        
        List<WifiConfiguration> configs = _systemWifiManager.getConfiguredNetworks();
        if (configs != null)
        {
	        for (WifiConfiguration cf : configs)
	        {
		        if ((cf.SSID != null) && (cf.SSID.equals(_currentDeviceSSID)))
		        {
		        	networkId = cf.networkId;
		          
		        	// A saved config with the same security type is removed. A fresh one is then
		        	// built with the current password. Any other saved match keeps its networkId
		        	// and is reused as is.
		        	if ((accessPoint.capabilities.contains("WEP")) && (securityType == 1))
			        {
			        	_systemWifiManager.removeNetwork(networkId);
			        	_systemWifiManager.saveConfiguration();
			        	networkId = -1;
			        	break;
			        }
		        	else if ((accessPoint.capabilities.contains("WPA")) && (securityType == 2))
			        {
			        	_systemWifiManager.removeNetwork(networkId);
			        	_systemWifiManager.saveConfiguration();
			        	networkId = -1;
			        	break;
			        }
		        }
	        }
        }
      
        if (networkId == -1)
        {
		    WifiConfiguration config = new WifiConfiguration();
		    
			config.BSSID = accessPoint.BSSID;
			config.SSID = _currentDeviceSSID;
			// A high priority makes the device network preferred over saved networks while it is
			// enabled.
			config.priority = 1000;
			
			if ((accessPoint.capabilities.contains("WEP")) && (securityType == 1))
	        {
	        	if (password != null)
	        	{
	        		// The key is wrapped in quotes so the supplicant reads it as an ASCII key
	        		// rather than hex. With no password the key is empty, not null.
	        		config.wepKeys[0] = "\"" + password + "\"";
	        	}
	        	else
	        	{
	        		config.wepKeys[0] = "\"\"";
	        	}
				config.wepTxKeyIndex = 0;
				// The BitSet indexes follow the WifiConfiguration constants. Protocol: 0 WPA, 1
				// RSN. AuthAlgorithm: 0 OPEN, 1 SHARED. PairwiseCipher: 1 TKIP, 2 CCMP.
				// GroupCipher: 0 WEP40, 1 WEP104, 2 TKIP, 3 CCMP. KeyMgmt: 0 NONE, 1 WPA_PSK.
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.allowedAuthAlgorithms.set(0);
				config.allowedAuthAlgorithms.set(1);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedGroupCiphers.set(1);
				config.allowedKeyManagement.set(0);
	        }
			else if ((accessPoint.capabilities.contains("WPA")) && (securityType == 2))
	        {
				if (password != null)
	        	{
	        		// The quoted form marks an ASCII passphrase. A null password becomes an empty
	        		// passphrase.
	        		config.preSharedKey = "\"" + password + "\"";
	        	}
	        	else
	        	{
	        		config.preSharedKey = "\"\"";
	        	}
				config.status = WifiConfiguration.Status.ENABLED;
				config.allowedGroupCiphers.set(2);
				config.allowedGroupCiphers.set(3);
				config.allowedKeyManagement.set(1);
				config.allowedPairwiseCiphers.set(1);
				config.allowedPairwiseCiphers.set(2);
				config.allowedProtocols.set(1);
	        }
	        else
	        {
	        	config.allowedKeyManagement.set(0);
	        }
			
	        networkId = _systemWifiManager.addNetwork(config);
	        _systemWifiManager.saveConfiguration();
        }
        
        // enableNetwork with true disables every other configured network, so the supplicant can
        // only pick this one when it reconnects.
        _systemWifiManager.disconnect();
        _systemWifiManager.enableNetwork(networkId, true);
        _systemWifiManager.reconnect();
    }
    
    /**
     * Cancel the current connection.
     */
    private void cancelConnection()
    {
      // Cancelling the timer stops any pending retries before the timeout broadcast goes out.
      if (_wifiAbortTimer != null)
      {
        _wifiAbortTimer.cancel();
        _wifiAbortTimer = null;
      }
      
      broadcastConnectionChanged(isConnectedToDevice(null), true);
      
      disableCurrentDeviceNetwork();
      enableNonDeviceNetworks();
    }
    
    //Internal Classes

    class WifiReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// The reference is replaced rather than the list changed in place. Readers that took a
    		// local copy keep a stable list.
    		_wifiResults = getScanResults();
    		
    		//Now that we have found new results, tell interested clients about them
    		broadcastWifiResults();
    	}
	}
 
    @Override
    public IBinder onBind(Intent intent)
  	{
      return _binder;
  	}
    
    /**
     * Broadcast what WiFi/Bonjour devices are currently available.
     */
    private void broadcastWifiResults()
    {
    	Intent intent = new Intent("com.lorberia.sdk.services.ConnectivityService.action.WIFI_UPDATE");
        ArrayList<String> intentData = new ArrayList<String>();
        
        List<ScanResult> results = _wifiResults;
        for (ScanResult sx : results)
        {
        	String data = new String();
        	// Each entry is tab separated. A Wi-Fi entry reads "D\tSSID\tBSSID\tlevel\tsecurity",
        	// for example "D\tCam\taa:bb:cc:dd:ee:ff\t-52\t2". Security is the value from
        	// needsWifiPassword.
        	data += "D\t";
        	data += sx.SSID;
        	data += "\t";
        	data += sx.BSSID;
        	data += "\t";
        	data += sx.level;
        	data += "\t";
        	data += needsWifiPassword(sx.capabilities);
        	
        	intentData.add(data);
        }
        
        List<BonjourResult> bonjourResults = getSideLinkDevices();
        for (BonjourResult bx : bonjourResults)
        {
        	String data = new String();
        	// A Bonjour entry reads "S\tname\taddress\tport".
        	data += "S\t";
        	data += bx.getName();
        	data += "\t";
        	data += bx.getAddress();
        	data += "\t";
        	data += bx.getPort();
        	
        	intentData.add(data);
        }
        
        intent.putStringArrayListExtra("com.lorberia.sdk.services.ConnectivityService.WIFI_DATA", intentData);
        sendBroadcast(intent, WearableConstants.CONNECTIVITY_PERMISSION);
    }
 
    /**
     * Broadcast our package name to SDK MDS classes.
     */
    private void broadcastUpgrade()
    {
    	Intent intent = new Intent("com.lorberia.sdk.services.ConnectivityService.action.UPGRADE");
    	intent.putExtra("com.lorberia.sdk.services.ConnectivityService.action.UPGRADE_DATA", getApplication().getPackageName());
    	sendBroadcast(intent, WearableConstants.CONNECTIVITY_PERMISSION);
    }
    
    /**
     * Broadcast SDK MDS classes if we have connected to a device.
     */
    private void broadcastConnectionChanged(boolean connectionChanged, boolean connectionTimeout)
    {
    	//First see if we are currently connected via WiFi to a device
        Intent intent = new Intent("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_UPDATE");
    	// The parameter is the caller's view of the state, and the live state is checked again
    	// here.
    	if (connectionChanged)
    	{
    		//Great, we have connected to a device
    		if (isConnectedToDevice(null) == false)
    		{
    			// Clearing this stops a later disconnect from running the revert path again.
    			_wasConnected = false;
    			cancelWiFiNotification();
    			intent.putExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTED", false);
    		}
    		else
    		{
    			if (_wasConnected)
    			{
    				//Don't broadcast we have re-connected to a device, our wifi network may have just blipped
    			}
    			
    			// A device connection ends any switch in progress.
    			_isSwitchingWifi = false;
    			intent.putExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTED", true);
    			if (shouldShowNotification() == true)
    			{
    				// _wasConnected is set only when the notification is shown, so the revert path
    				// depends on shouldShowNotification.
    				_wasConnected = true;
    				getSettingsToSetTime();
	    			createWiFiNotification(getWifiName());
    			}
    		}
    	}
    	else
    	{
    		//Upps, looks like we have disconnected from a device.  Possibly fly off into the sunset looking for other devices.
    		if ((_isSwitchingWifi != true) && (_wasConnected == true))
    		{
    			disableCurrentDeviceNetwork();
    			boolean didRevert = revertWifi();
    			if (didRevert)
    			{
        	        new Timer().schedule
            	    (
            	    		new TimerTask()
            	    		{
               	                @Override
               	                public void run()
               	                {
               	                	resetWifiIfNeeded();
               	                }
               	            }, 5000L
               	    );
    			}
    			else
    			{
    				resetWifiIfNeeded();
    			}
    			cancelWiFiNotification();
    		}
    		else if (connectionTimeout)
    		{
				intent.putExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTION_TIMEOUT", true);
    		}
    		else
    		{
    			//Should we broadcast that wifi has blipped?
    			cancelWiFiNotification();
    			// A blip while not connected is not broadcast at all.
    			return;
    		}
    		cancelWiFiNotification();
			intent.putExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTED", false);
    	}
        sendBroadcast(intent, WearableConstants.CONNECTIVITY_PERMISSION);
    }
    
    /**
     * Check if Wifi has DNS.
     * @return True if wifi has DNS, false otherwise.
     */
    private boolean hasDNS()
    {
    	boolean result = false;
    	DhcpInfo info = _systemWifiManager.getDhcpInfo();
    	// A dns1 of 0 means DHCP supplied no DNS server.
    	if ((info != null) && (info.dns1 != 0))
    	{
    		result = true;
    	}
    	return result;
    }
    
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
  		@Override
  		public void onReceive(Context context, Intent intent)
  		{
  			final String action = intent.getAction();
  			if ((action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) || (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)))
  			{
  				// A toggle is finished here. When the radio reaches DISABLED it is turned back on,
  				// and when it reaches ENABLED the flag is cleared.
  				if ((action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) && (_isTogglingWifi == true))
  				{
  					final int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
  					
  					switch (extraWifiState)
  					{
	  					case (WifiManager.WIFI_STATE_DISABLED):
	  					{
	  				    	//Turn wifi back on to finish the toggle
	  				    	if (_isTogglingWifi == true)
	  				    	{
	  				    		_systemWifiManager.setWifiEnabled(true);
	  				    	}
	  						stopBonjour();
	  						break;
	  					}
	  					case (WifiManager.WIFI_STATE_ENABLED):
	  					{
	  						_isTogglingWifi = false;
	  						break;
	  					}
	  					default:
	  					{
	  						break;
	  					}
  					}
  				}
  				
          		// WIFI_STATE_CHANGED_ACTION carries no EXTRA_NETWORK_INFO. Radio on/off events
          		// therefore land in the null branch and are reported as a disconnect.
          		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          		if (info == null)
          		{
  					broadcastConnectionChanged(false, false);
          		}
          		else if (info.getState().equals(NetworkInfo.State.CONNECTED))
          		{
  					if (isConnectedToDevice(null) == true)
  					{
  						// A device connection ends the retry and timeout chain started by connect.
  						if (_wifiAbortTimer != null)
  						{
  							_wifiAbortTimer.cancel();
  							_wifiAbortTimer = null;
  						}
  						enableNonDeviceNetworks();
  					}
  					
  					broadcastConnectionChanged(true, false);
          		}
          		else if (info.getState().equals(NetworkInfo.State.DISCONNECTED))
          		{
  					broadcastConnectionChanged(false, false);
          		}
  			}  
  			else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
  			{
          		final boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
          		if (isConnected)
          		{
          			broadcastConnectionChanged(true, false);
          		}
          		else
          		{
          			broadcastConnectionChanged(false, false);
          		}
          	}  
  		}	
  	}
    
    /**
     * Get current device local system time from the webserver.
     */
    private void getSettingsToSetTime()
    {
    	Thread timeSetter = new Thread(new Runnable()
		{
			/**
			 * Wait until the given address is reachable, giving up after 20 retries.
			 * @param address The address to test connectivity with.
			 */
			private void testConnectivity(String address)
			{
				// There are at most 21 checks and 20 sleeps, each 100 ms plus the reachability
				// timeout, so about 4 s. The caller goes on to the settings request either way.
				int loopCount = 0;
				while (true)
				{
					try
					{
						if (InetAddress.getByName(address).isReachable(100))
						{
							return;
						}
					}
					catch (UnknownHostException e)
					{
						Log.e("Wearable", "ConnectivityService::testConnectivity() - Cannot resolve --> " + e);
					}
					catch (IOException e)
					{
						Log.e("Wearable", "ConnectivityService::testConnectivity() - Cannot resolve --> " + e);
					}
					
					loopCount++;
					if (loopCount > 20)
					{
						break;
					}
					
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						Log.e("Wearable", "ConnectivityService::testConnectivity() - Cannot resolve --> " + e);
					}
				}
				Log.e("Wearable", "ConnectivityService::testConnectivity() - Cannot resolve...tried 20 times");
			}
			
			@Override
			public void run()
			{
				try
				{
					Log.d("Wearable", "ConnectivityService::getSettingsToSetTime() - Setting Device Time...");

					testConnectivity(_rootDNSName);
					
					IHardwareManager mgr = new HardwareManager(_rootDNSName, 80);
					mgr.setAddress(_rootDNSName);
					if (mgr.getSettings() == null)
					{
						Log.e("Wearable", "ConnectivityService::getSettingsToSetTime() - Error setting device time.");
					}
					else
					{
						Log.d("Wearable", "ConnectivityService::getSettingsToSetTime() - Device time set.");
					}
				}
				catch (Exception ex)
				{
					Log.e("Wearable", "ConnectivityService::getSettingsToSetTime() - Exception setting device time: --> " + ex);
				}
				catch (Throwable t)
				{
					Log.e("Wearable", "ConnectivityService::getSettingsToSetTime() - Throwable setting device time: --> " + t);
				}
			}
		});
    	timeSetter.start();
    }
    
    /**
     * Get the wifi channel of the device we are connected to.
     * @return The channel number, or -1 if not connected to a known device.
     */
    private int getChannel()
    {
    	int result = -1;
    	
        ScanResult accessPoint = getConnectedScanResult();
        if (accessPoint != null)
        {
        	// Index 0 of the table holds 0 so that a frequency's index equals its channel number:
        	// 2412 gives 1, 2437 gives 6 and 2484 gives 14. A frequency outside the table, such as
        	// any 5 GHz one, gives -1.
        	result = ConnectivityService._channelsFrequency.indexOf(accessPoint.frequency);
        }
        
    	return result;
    }
    
    
	/**
	 * Scan results for the AirStash device we are connected to.
	 * @return The scan result for the AirStash device we are connected to.
	 */
    private ScanResult getConnectedScanResult()
    {
        ScanResult result = null;
        if (isConnectedToDevice(null))
        {
          List<ScanResult> aps = _wifiResults;
          if ((aps == null) || (aps.size() == 0))
          {
            return result;
          }
          for (int i = 0; i < aps.size(); i++)
          {
            ScanResult r = (ScanResult)aps.get(i);
            // Passing each BSSID finds the scan entry that matches the current association.
            if (isConnectedToDevice(r.BSSID)) 
            {
              result = r;
              break;
            }
          }
        }
        return result;
    }

	/**
	* Channel frequencies in MHz, indexed by channel number.
	*/    
	private static final ArrayList<Integer> _channelsFrequency = new ArrayList<Integer>(Arrays.asList(new Integer[] {0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484 })); 
    
    /**
     * Reset the Wifi if we can't communicate with the device.
     */
    private void resetWifiIfNeeded()
    {
    	try
		{
			if ((isConnected() == false) && (_systemWifiManager.isWifiEnabled() == true) && (_isSwitchingWifi == false))
			{
				toggleWifi();
			}
    	}
    	catch (Exception ex)
    	{
    		Log.e("Wearable", "ConnectivityService::resetWifiIFNeeded() - Exception reseting wifi: " + ex);
    	}	
    }
    
    /**
     * Reverts the Wifi to connect back to the previous Wifi network.
     */
    private boolean revertWifi()
    {
    	boolean result = true;
    	
    	// Returns false only when no previous network was recorded. It returns true even if that
    	// network can no longer be found.
    	if (_oldNetworkSSID == null)
    	{
    		result = false;
    	}
    	else
    	{
			Log.d("Wearable", "ConnectivityService::revertWifi() - Reverting to old/orig AP");
			disableCurrentDeviceNetwork();
	        // The old network must appear in the current scan results and also be a configured
	        // network.
	        int networkID = findNetworkID();
	        if (networkID != -1)
	        {
	        	_systemWifiManager.enableNetwork(networkID, true);
		        _systemWifiManager.reconnect();
		        _systemWifiManager.saveConfiguration();
				enableNonDeviceNetworks();
	        }
	        else
	        {
				enableNonDeviceNetworks();
				toggleWifi();
	        }
	        // This is cleared so the next connect with save records afresh.
	        _oldNetworkSSID = null;
    	}
    	return result;
    }
    
    /**
     * Find the network id of the old wireless connection we are trying to revert back to. 
     * @return The network id of the old wireless connection we are trying to revert back to.
     */
    private int findNetworkID()
    {
      int networkId = -1;
      if (_oldNetworkSSID != null)
      { 
    	  List<ScanResult> results = _systemWifiManager.getScanResults();
	      ScanResult network = null;
	      if (results != null)
	      {
		      for (ScanResult rx : results)
		      {
		        if ((rx.SSID != null) && (rx.SSID.equals(_oldNetworkSSID)))
		        {
		          network = rx;
		          break;
		        }
		      }
		      
		      if (network != null)
		      {
		        List<WifiConfiguration> configs = _systemWifiManager.getConfiguredNetworks();
		        
		        if (configs != null)
		        {
			        for (WifiConfiguration cx :	configs)
			        {
				        if ((cx.SSID != null) && ((cx.SSID.equals("\"" + network.SSID + "\"")) || (cx.SSID.equals(network.SSID))))
				        {
				          networkId = cx.networkId;
				          break;
				        }
			        }
		        }
		      }
	      }
      }
      return networkId;
    }
    
    /**
     * Toggle the wifi antennae.
     */
    private void toggleWifi()
    {
        // A toggle already in progress is left to NetworkChangeReceiver to finish.
        if (_isTogglingWifi) 
        {
        	return;
        }
        _isTogglingWifi = true;
        _systemWifiManager.setWifiEnabled(false);
    }
    
    /**
     * Get the current SSID of the device we are connected to. 
     * @return The current SSID of the device we are connected to. 
     */
    private String getWifiName()
    {
        String result = "";
        WifiInfo info = _systemWifiManager.getConnectionInfo();
        if (info != null)
        {
        	result = info.getSSID();
        	//Remove quotes if needed
        	if (result != null)
        	{
	            if (result.startsWith("\""))
	            {
	                // The surrounding quotes are stripped, so "\"Cam\"" becomes Cam. A null SSID
	                // becomes "".
	                result = result.substring(1, result.length() - 1);
	            }
        	}
        	else
        	{
        		result = "";
        	}
        }
        return result;
    }

	/**
	 * Is the MDS v2 application installed on the device.
	 * @param context The current app context.
	 * @return true if the v2 mds app is installed.
	 */
	public static boolean isV2AppInstalled(Context context)
    {
		boolean appInstalled = false;
		try
		{
			context.getPackageManager().getApplicationInfo("com.sandisk.connect", 0);
			appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			appInstalled = false;
		}
		return appInstalled;
    }
    
	/**
	 * Is the AirStash application installed on the device.
	 * @param context The current app context.
	 * @return true if the v1 AirStash app is installed.
	 */
    public static boolean isAirStashAppInstalled(Context context)
    {
		boolean appInstalled = false;
		try
		{
			context.getPackageManager().getApplicationInfo("com.AirStash", 0);
			appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			appInstalled = false;
		}
		return appInstalled;
    }
    
    /**
     * Decide from the connected device type and the installed apps whether the notification should be shown.
     */
    private boolean shouldShowNotification()
    {
    	// The default is true. Unknown device types and missing connection info show the
    	// notification, and it also returns true while the notification is already up.
    	boolean appInstalled = true;
    	if (_showingNotification == false)
    	{
	        WifiInfo info = _systemWifiManager.getConnectionInfo();
	        if (info != null)
	        {
	            String mac = info.getBSSID();
		        if (mac != null)
		        {
					if (SettingsManager.isA01(mac) == true) 
					{
						appInstalled = isAirStashAppInstalled(this);
					}
					else if (SettingsManager.isA02C(mac) == true)
					{
						appInstalled = isAirStashAppInstalled(this);
					}
					else if (SettingsManager.isA02S(mac) == true) 
					{
						appInstalled = true;
					}
					else if (SettingsManager.isA03S(mac) == true) 
					{
						// This type shows the notification only when the AirStash app is installed
						// and the v2 app is not.
						appInstalled = !isV2AppInstalled(this) && isAirStashAppInstalled(this);
					}
		        }   
	        }   
    	}
    	
    	return appInstalled;
    }

    /**
     * Get the drawable to show inside a device wifi notification.
     * @return The resource id of the drawable to show inside a device wifi notification.
     */
    private int getDeviceImageResource()
    {
    	int result = R.drawable.notify_a02;
        WifiInfo info = _systemWifiManager.getConnectionInfo();
        if (info != null)
        {
            String mac = info.getBSSID();
            if (mac == null)
            {
            	result = R.drawable.notify_a02;
            }
	        else if (SettingsManager.isA01(mac) == true) 
			{
            	result = R.drawable.notify_a01;
			}
			else if (SettingsManager.isA02C(mac) == true)
			{
            	result = R.drawable.notify_a02c;
			}
			else if (SettingsManager.isA02S(mac) == true) 
			{
            	result = R.drawable.notify_a02s;
			}
			else if (SettingsManager.isA03S(mac) == true) 
			{
            	result = R.drawable.notify_a03s;
			}	
        }
        return result;
    }
    
    /**
     * Handle changes to the system locale.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if (isConnectedToDevice(null) == false)
			{
				cancelWiFiNotification();
			}
			else
			{
				// The notification is cancelled first so _showingNotification is cleared. It is
				// then rebuilt with strings from the new locale.
				cancelWiFiNotification();
				createWiFiNotification(getWifiName());
			}
        }
    }
}
