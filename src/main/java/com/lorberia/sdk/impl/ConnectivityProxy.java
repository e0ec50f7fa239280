package com.lorberia.sdk.impl;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectLinkItem;
import com.lorberia.sdk.data.SideLinkItem;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.services.ConnectivityService;
import com.lorberia.sdk.services.aidl.ConnectivityServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityProxy {


	// Variables
	private volatile ConnectivityServiceInterface _serviceInterface = null;
	private ServiceConnection _serviceConnection = null;
	private WearableApplication _application = null;
	
	private BroadcastReceiver _connectivityReciever = null;
	private List<IConnectionNotificationHandler> _handlers = new ArrayList<IConnectionNotificationHandler>();
	private List<IDeviceNotificationHandler> _apHandlers = new ArrayList<IDeviceNotificationHandler>();
	private volatile boolean _isBinding = false;
	private volatile boolean _drivingUpgrade = false;
	private SmartDeviceList _smartDeviceList;
	
	/**
	 * Constructor
	 * 
	 * @param app Pointer to the application
	 */
	public ConnectivityProxy(WearableApplication app)
	{
		if(app==null)
		{
			throw new IllegalArgumentException("app");
		}
	
		_application = app;
		
		_smartDeviceList = new SmartDeviceList(this);
	
		registerConnectivityBroadcast();
		
		_isBinding = true;
		bindService();
	}
	
	public void waitForServiceConnection() {
		while(_isBinding==true) {
			try {
				Log.i("Wearable", "ConnectivityProxy::waitForServiceConnection() - Waiting for Connectivity Service to bind...");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				_isBinding = false;
			}
		}
	}
	
	/**
	 * Disconnect from the connectivity host
	 * This should be called when the activity goes away
	 * 
	 */
	public void disconnect() {
		_application.unregisterReceiver(_connectivityReciever);
		
		try {
			if ( _serviceConnection != null ) {
				_application.unbindService(_serviceConnection);
			}
		} catch (RuntimeException ex) {
			Log.e("Wearable", "ConnectivityProxy::disconnect() - Error unbinding connectivity service --> " + ex );
		}
	}
	
	/**
	 * Checks if this class is currently connecting to the service
	 * 
	 * @return True if connecting
	 */
	public boolean isBinding() {
		return _isBinding;
	}
	
	
	/**
	 * Create a broadcast receiver for connectivity updates sent from the server
	 * 
	 */
	private void registerConnectivityBroadcast() {
		// Catch connectivity broadcast events
    	IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_UPDATE");
		filter.addAction("com.lorberia.sdk.services.ConnectivityService.action.WIFI_UPDATE");
		filter.addAction("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_KILLED");
		filter.addAction("com.lorberia.sdk.services.ConnectivityService.action.UPGRADE");
		
		_connectivityReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				if( intent.getAction().equals("com.lorberia.sdk.services.ConnectivityService.action.UPGRADE") ) {
			        return;
		    	}
		    	else if( intent.getAction().equals("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_UPDATE") ) {
		    		boolean isConnected = intent.getBooleanExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTED", false);
		    		boolean isTimeout = intent.getBooleanExtra("com.lorberia.sdk.services.ConnectivityService.CONNECTION_TIMEOUT", false);
		    		
		   
		    		synchronized( _handlers ) {
		    			try{
		    				for( IConnectionNotificationHandler o: _handlers ) {
			    				o.connectionStatusChanged(isConnected, isTimeout);
			    			}
		    			}
		    			catch( RuntimeException ex ) {
		    				Log.e("Wearable", "ConnectivityProvy::registerConnectivityBroadcast() - Runtime Exception sending connection status changed notification.");
		    			}
		    			
		    		}
		    	}
		    	else if( intent.getAction().equals("com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_KILLED") ) {
		    		Log.d("Wearable", "ConnectivityProxy::registerConnectivityBroadcast() - User clicked on disconnect notification.");
		    		_application.doWifiKill();
		    	}
				else if( intent.getAction().equals("com.lorberia.sdk.services.ConnectivityService.action.WIFI_UPDATE") ) {
					final ArrayList<DeviceResult> items = new ArrayList<DeviceResult>();
					final Runnable finishedBlock = new Runnable() {
						@Override
						public void run() {
							_smartDeviceList.importScanResults(items);
							_smartDeviceList.forceChanged();
							synchronized( _apHandlers ) {
				    			for( IDeviceNotificationHandler o: _apHandlers ) {
				    				o.deviceListChanged(_smartDeviceList);
				    			}
				    		}
						}
					};
					
		    		ArrayList<String> data = intent.getStringArrayListExtra("com.lorberia.sdk.services.ConnectivityService.WIFI_DATA");
		    		if ( data != null ) {
		    			
		    			boolean avahiRunning = shouldWaitForSideLink();
						
						for( String i: data ) {
		    				try {
		    					String[] pieces = i.split("\t");
		    			
				    			if( pieces[0].charAt(0) == 'D' ) {
				    				String name = pieces[1];
				    				String address = pieces[2];
				    				int strength = Integer.parseInt(pieces[3]);
				    				int security = Integer.parseInt(pieces[4]);
				    				
				    				DirectLinkItem item = new DirectLinkItem(name, address, strength, security);
				    				
				    				
				    				boolean found = false;
				    				for( DeviceResult dr: items ) {
				    					if( dr.getName().equals(pieces[1]) ) {
				    						dr.addDirectLink(item, avahiRunning);
				    						found = true;
				    						break;
				    					}
				    				}
				    				if( !found ) {
				    					items.add(new DeviceResult(item, avahiRunning));
				    				}
				    			}
				    			else if( pieces[0].charAt(0) == 'S' ) {
				    				boolean found = pieces[2].equals("127.0.0.1");
				    				for( DeviceResult dr: items ) {
				    					if( pieces[2].equals("127.0.0.1") ) {
				    						found = true;
				    						break;
				    					}
				    					if( !dr.getName().equals(pieces[1]) ) {
				    						continue;
				    					}
				    					
				    					if( pieces.length == 4 ) {
				    						int port = Integer.parseInt(pieces[3]);
				    						dr.addSideLink(new SideLinkItem(pieces[1], pieces[2], port, finishedBlock), WearableConstants.DEVICE_LIFE_TIME);
				    					} else {
				    						dr.addSideLink(new SideLinkItem(pieces[1], pieces[2], 80, finishedBlock), WearableConstants.DEVICE_LIFE_TIME);
				    					}
				    					
				    					found = true;
				    					break;
				    				}
				    				
				    				if( !found ) {
				    					
				    					if( pieces.length == 4 ) {
				    						int port = Integer.parseInt(pieces[3]);
				    						items.add(new DeviceResult(new SideLinkItem(pieces[1], pieces[2], port, finishedBlock)));
				    					} else {
				    						items.add(new DeviceResult(new SideLinkItem(pieces[1], pieces[2], 80, finishedBlock)));
				    					}
				    					
				    				}
				    			}
		    				}
		    				catch( Exception ex ) {
		    					Log.e("Wearable", "ConnectivityProxy::registerConnectivityBroadcast::onReceive() - Exception parsing data from Connectivity Service: " + ex);
		    				}
			    		}	
						
						_smartDeviceList.importScanResults(items);
		    			synchronized( _apHandlers ) {
			    			for( IDeviceNotificationHandler o: _apHandlers ) {
			    				o.deviceListChanged(_smartDeviceList);
			    			}
			    		}
		    		}
		    	}
		    	else {
		    		Log.e("Wearable", "ConnectivityProxy::registerConnectivityBroadcast() - Connectivity service is sending information that we are not handling.");
		    	}
			}
		};
		_application.registerReceiver(_connectivityReciever, filter, WearableConstants.CONNECTIVITY_PERMISSION, null);
	}
	
	
	/**
	 * Returns the reference to the connectivity service (if running)
	 * 
	 * @return Connectivity Service reference
	 */
	private ConnectivityServiceInterface getConnectivityService()
	{
		if( _serviceInterface == null ) {
			bindService();
		}
		if( !isConnectivityServiceRunning() ) {
			bindService();
		}
		return _serviceInterface;
	}
	
	
	/**
	 * Restarts the binding to the service.
	 * When you start the application up for the first time,
	 * or Android stops the service, the code will not
	 * know and will call functions in the saved service
	 * interface.
	 * 
	 * This will cause a remote exception to be thrown when
	 * the calling thread tries to talk to the service 
	 * proxy, which no longer exists.
	 * 
	 * Calling this method will reestablish the service
	 * proxy binding.
	 * 
	 */
	private void bindService() {
		try {
			
			
			try {
				if ( _serviceConnection != null ) {
					_application.unbindService(_serviceConnection);
				}
			} catch (RuntimeException ex) {
				Log.e("Wearable", "ConnectivityProxy::bindService() - Error unbinding connectivity service --> " + ex );
			}
			
			_serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					
					Log.d("Wearable", "ConnectivityProxy::bindService() - Connectivity Service bound.");
			            
					_serviceInterface = ConnectivityServiceInterface.Stub.asInterface(service);
					
					try {
						_serviceInterface.setRootDNSName(_application.getDeviceRootDNSName());
						int version = _serviceInterface.APIVersion();
						
						Log.d("Wearable", "ConnectivityProxy::bindService() - Version: " + version);
						Log.d("Wearable", "ConnectivityProxy::bindService() - Expected Version: 1");
						
						if(version<1) {
							Log.d("Wearable", "ConnectivityProxy::bindService() - FIXING MISMATCHED SERVICE");
							_drivingUpgrade = true;
							_serviceInterface.upgradeService();
							return;
						}
					}
					catch(RemoteException ex) {
						 Log.e("Wearable", "ConnectivityProxy::bindService::onServiceConnected() - Remote exception talking with connectivity service: " + ex );
					}
					catch(Exception ex) {
						Log.e("Wearable", "ConnectivityProxy::bindService::onServiceConnected() - Exception talking with connectivity service: " + ex );
					}
					
					_isBinding = false;
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.d("Wearable", "ConnectivityProxy::bindService() - Connectivity Service unbound." );
					_serviceInterface = null;
				}
			};
	
			Intent serviceIntent;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				serviceIntent = getExplicitServiceIntent();
			} else {
				serviceIntent = new Intent("com.lorberia.sdk.services.ConnectivityService");
			}
			
			if( _application.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE) == false ) {
				Log.e("Wearable", "ConnectivityProxy::bindService() - Error binding connectivity service");
				_isBinding = false;
			}

		} catch (Exception e) {
			Log.e("Wearable", "ConnectivityProxy::bindService() - Error binding connectivity service --> " + e);
			_isBinding = false;
		}
	}
	
	/**
	 * Returns an explicit intent for the connectivity service.
	 * In Android Lollipop, Google made it so we can't implicitly 
	 * bind with services.
	 * 
	 * @return - Explicit Intent for the connectivity service
	 */
	private Intent getExplicitServiceIntent() {
		
		final PackageManager pm = _application.getPackageManager();
		final Intent implicitIntent = new Intent("com.lorberia.sdk.services.ConnectivityService");
		final List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
		
		Intent iapIntent = null;
		if (resolveInfos != null && resolveInfos.size() != 0 ) {
			ResolveInfo serviceInfo = resolveInfos.get(0);
			
			final String packageName = serviceInfo.serviceInfo.packageName;
			final String className = serviceInfo.serviceInfo.name;
			final ComponentName component = new ComponentName(packageName, className);
		
			iapIntent = new Intent();
			iapIntent.setComponent(component);
		}
		
		return iapIntent;
	}


	/**
	 * Add the specified handler for connection notifications from the connectivity service
	 * 
	 * @param handler - Handler to add
	 */
	public void addHandler(IConnectionNotificationHandler handler) {
		if(handler==null) return;
		
		synchronized(_handlers) {
			if( !_handlers.contains(handler) ) {
				_handlers.add(handler);
			}
		}
	}
	
	/**
	 * Removes the specified handler from the list of handlers to receive 
	 * connection notifications from the connectivity service
	 * 
	 * @param handler - Handler to remove
	 */
	public void removeHandler(IConnectionNotificationHandler handler) {
		if(handler==null) return;
		
		synchronized( _handlers ) {
			if( _handlers.contains(handler) ) {
				_handlers.remove(handler);
			}
		}
	}
	
	/**
	 * Add the specified handler for device list notifications from the connectivity service
	 * 
	 * @param handler - Handler to add
	 */
	public void addDeviceListHandler(IDeviceNotificationHandler handler) {
		if(handler==null) return;
		
		synchronized(_apHandlers) {
			if( !_apHandlers.contains(handler) ) {
				_apHandlers.add(handler);
				
				if ( _apHandlers.size() == 1 ) {
					_smartDeviceList.reset();
					
					if ( _application != null && _application.getClientSettings() != null ) {
						_smartDeviceList.updateLastDevice(_application.getClientSettings().getLastDevice());
					} else {
						_smartDeviceList.updateLastDevice(null);
					}
					SideLinkItem.clearSideLinkCache();
					
					startSearchingForDevices();
				}
				
				handler.deviceListChanged(_smartDeviceList);
			}
		}		
	}
	
	/**
	 * Removes the specified handler from the list of handlers to receive 
	 * device list notifications from the connectivity service
	 * 
	 * @param handler - Handler to remove
	 */
	public void removeDeviceListHandler(IDeviceNotificationHandler handler) {
		if(handler==null) return;
		
		synchronized( _apHandlers ) {
			if( _apHandlers.contains(handler) ) {
				_apHandlers.remove(handler);
				
				if ( _apHandlers.isEmpty() == true ) {
					stopSearchingForDevices();
					SideLinkItem.clearSideLinkCache();
				}
			}
		}
	}
	
	
	/**
	 * Determines if the service is currently running
	 * 
	 * @return True if the service is running
	 */
	private boolean isConnectivityServiceRunning() {
		ActivityManager manager = (ActivityManager) _application.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ConnectivityService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	
	/**
	 * Checks if Wifi is enabled
	 * 
	 * @return True if Wifi is enabled on the local device
	 */
	public boolean isWifiEnabled() {
		boolean wifiEnabled=false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				wifiEnabled = service.isWifiEnabled();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::isWifiEnabled() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::isWifiEnabled() - Exception talking with connectivity service: " + ex );
		}
		
		return wifiEnabled;
	}
	
	/**
	 * Checks if we should ask the user to disable wifi
	 * 
	 * @return - True if the user should be asked
	 */
	public boolean shouldDisableWifi() {
		boolean disable=false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				disable = service.shouldDisableWifi();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::shouldDisableWifi() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::shouldDisableWifi() - Exception talking with connectivity service: " + ex );
		}
		
		return disable;
	}
	
	
	/**
	 * Enables Wifi on the local device
	 * 
	 * @return True if it was able to enable Wifi
	 */
	public boolean enableWifi() {
		boolean wifiEnabled=false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				wifiEnabled = service.enableWifi();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::enableWifi() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::enableWifi() - Exception talking with connectivity service: " + ex );
		}
		
		return wifiEnabled;
	}
	
	/**
	 * Disables Wifi on the local device
	 * 
	 * @return True if it was able to disable Wifi
	 */
	public boolean disableWifi() {
		boolean wifiEnabled=false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				wifiEnabled = service.disableWifi();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::disableWifi() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::disableWifi() - Exception talking with connectivity service: " + ex );
		}
		
		return wifiEnabled;
	}
	
	/**
	 * Resets the wifi back to what the user had saved
	 * 
	 * @return True if it was able to revert Wifi
	 */
	public boolean revertWifi() {
		boolean result=false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				result = service.revertWifi();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::revertWifi() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::revertWifi() - Exception talking with connectivity service: " + ex );
		}
		
		return result;
	}
	
	/**
	 * Checks if we are connected to a remote device
	 * 
	 * @return True if the application is connected to a device
	 */
	public boolean isConnected() {
		boolean connected = false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				connected = service.isConnected();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::isConnected() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::isConnected() - Exception talking with connectivity service: " + ex );
		}
		
		return connected;
	}
	
	/**
	 * Connected to a device
	 * 
	 * @return true if the application is connected to a device
	 */
	public boolean isConnectedToDevice() {
		return isConnectedToDevice(null);
	}
	
	/**
	 * Connected to the specified device
	 * 
	 * @param mac [in] Device to check (optional)
	 * @return true if the application is connected to the specified device
	 */
	public boolean isConnectedToDevice(String mac) {
		boolean connected = false;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				connected = service.isConnectedToDevice(mac);
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::isConnectedToDevice() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::isConnectedToDevice() - Exception talking with connectivity service: " + ex );
		}
		
		return connected;
	}
	
	public void disableCurrentDeviceNetwork() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				service.disableCurrentDeviceNetwork();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::isConnectedToDevice() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::isConnectedToDevice() - Exception talking with connectivity service: " + ex );
		}
	}
	
	/**
	 * Cancels any pending connection
	 * 
	 */
	public void cancel() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				service.cancel();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::cancelConnection() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::cancelConnection() - Exception talking with connectivity service: " + ex );
		}
	}
	
	/**
	 * Select the specified network but do not connect to it
	 * 
	 * @param ssid Network to connect to
	 * @param passphrase Password for the network
	 */
	public void selectNetwork(String ssid, String passphrase) {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				service.selectNetwork(ssid, passphrase);
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::selectNetwork() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::selectNetwork() - Exception talking with connectivity service: " + ex );
		}
	}
	
	/**
	 * Tells the service to start connecting to the host device
	 * 
	 */
	public void connect(final boolean connectToNewNetwork) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ConnectivityServiceInterface service = getConnectivityService();
					if( service != null ) {
						service.connect(connectToNewNetwork);
					}
				}
				catch(RemoteException ex) {
					 Log.e("Wearable", "ConnectivityProxy::connect() - Remote exception talking with connectivity service: " + ex );
				}
				catch(Exception ex) {
					Log.e("Wearable", "ConnectivityProxy::connect() - Exception talking with connectivity service: " + ex );
				}
			}	
		}).start();
	}

	
	/**
	 * Check what channel we are currently running on.
	 * 
	 * @return Current WIFI Channel (or -1 on error)
	 */
	public int getChannel() {
		int channel = -1;
		
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				channel = service.getChannel();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::getChannel() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::getChannel() - Exception talking with connectivity service: " + ex );
		}
		
		return channel;
	}
	
	
	/**
	 * Wait for the device to figure out the DNS name of the device
	 * 
	 * @return The result reported by the connectivity service, or false on error
	 */
	public boolean waitForDNS() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				return service.waitForDNS();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::getChannel() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::getChannel() - Exception talking with connectivity service: " + ex );
		}
		
		return false;
	}
	
	/**
	 * Tells the service to start searching for device
	 * This should only be called the first time the user
	 * is presented with the list of devices.
	 * 
	 */
	private void startSearchingForDevices() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				service.startSearchingForDevices();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::startSearchingForDevices() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::startSearchingForDevices() - Exception talking with connectivity service: " + ex );
		}
	}
	
	/**
	 * Tells the service to stop searching for a device
	 * 
	 */
	private void stopSearchingForDevices() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				service.stopSearchingForDevices();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::stopSearchingForDevices() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::stopSearchingForDevices() - Exception talking with connectivity service: " + ex );
		}
	}
	
	public int getAPIVersion() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				return service.APIVersion();
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::getAPIVersion() - Remote exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::getAPIVersion() - Exception talking with connectivity service: " + ex );
		}
		
		return -1;
	}
	
	
	public boolean shouldWaitForSideLink() {
		try {
			ConnectivityServiceInterface service = getConnectivityService();
			if( service != null ) {
				return service.isBonjourRunning(true);
			}
		}
		catch(RemoteException ex) {
			 Log.e("Wearable", "ConnectivityProxy::shouldWaitForSideLink() - Remove exception talking with connectivity service: " + ex );
		}
		catch(Exception ex) {
			Log.e("Wearable", "ConnectivityProxy::shouldWaitForSideLink() - Exception talking with connectivity service: " + ex );
		}
		
		return false;
	}
	
	public void removeDevice(DeviceResult device) {
		if( _smartDeviceList != null ) {
			_smartDeviceList.removeDevice(device);
		}
	}
		
}
