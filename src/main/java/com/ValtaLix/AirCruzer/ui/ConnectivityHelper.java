/*
 * Tracks the device connection for one activity. Registered with the application's connectivity
 * proxy, it reacts to connection changes by retrying in the background with a connecting dialog,
 * by showing a connection-lost alert, or by sending the user back to StartActivity. The activity
 * calls onResume and onPause. onResume picks a path from whether the device is connected, whether
 * the app was in the background and whether the proxy's service is still binding; it ends with the
 * handler's resumeCore, a settings refresh, a wait for binding followed by another pass, or
 * leaving the screen. expectNetworkToDie arms automatic retries for the next disconnect. The retry
 * flags and the two dialog fields form the state that all these paths share.
 */
package com.ValtaLix.AirCruzer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.activities.StartActivity;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

public class ConnectivityHelper implements IConnectionNotificationHandler, ISettingsTaskHandler 
{
    /**
     * Intent extra key that goToAirStashPicker sets to "1" when it returns to StartActivity.
     */
    public static final String SHOW_AP_LIST = "SHOW_AP_LIST";
    
    private IAirCruzerApplication _application = null;
    private IConnectivityHandler _handler = null;
    private Activity _activity = null;
    private AlertDialog _connectionLostBox = null;
    private ProgressDialog _connectingBox = null;
    private SettingsTask _settingsTask = null;
    /**
     * Set by expectNetworkToDie; it turns the next disconnect into automatic retries instead of an
     * alert. Marked volatile, like the two fields below, so that writes are visible across
     * threads.
     */
    private volatile boolean _expected = false;
    private volatile int _retryCount = 0;
    /**
     * True while a connect started by retry is pending; connectionStatusChanged reads it to tell
     * that attempt's result from an ordinary change.
     */
    private volatile boolean _doingRetry = false;
    

    public ConnectivityHelper(IAirCruzerApplication app, IConnectivityHandler handler, Activity parent) 
    {
        if(app == null)
            throw new IllegalArgumentException("app");
        
        if(handler == null)
            throw new IllegalArgumentException("handler");
        
        if(parent == null)
            throw new IllegalArgumentException("parent");

        _application = app;
        _handler = handler;
        _activity = parent;
    }
    
    /**
     * The cast assumes the object given as app is also an android Application.
     */
    private Application getApplication()
    {
    	return (Application)_application;
    }

    /**
     * Handles two cases. With a retry pending, the call is that retry's result. Otherwise it is an
     * ordinary change, acted on only when a current device exists, is not connected and no
     * firmware update is running.
     */
    public void connectionStatusChanged(boolean isConnected, boolean isTimeout) 
    {
        if(_doingRetry)
        {
            _doingRetry = false;
            if(isConnected)
            {
            	_expected = false;
                _retryCount = 0;
                hideConnectingDialog();
                // Passes force as true to resumeCore after a reconnect; the plain resume paths
                // pass false.
                resumeInternal(true);
            }
            else
            {
            	hideConnectingDialog();
            	
            	if(_expected)
            	{
                    _retryCount++;
                    // Example: the first retry comes from the disconnect branch, and failures
                    // bring _retryCount to 1, 2 and 3, each followed by a new retry. The fourth
                    // failure reaches 4, which stops the retries and shows the connection-lost
                    // alert, so at most four connects are tried.
                    if(_retryCount < 4)
                    {
                    	retry();
                    	return;
                    }
            	}
            	
                _retryCount = 0;
                _expected = false;
                showConnectionLostMessage();
            }
        }
        else
        {
            if(_application.getCurrentDevice() != null)
            {
                if(!_application.getCurrentDevice().isConnected() && !_application.isUpdatingFirmware())
                {
                    _handler.disconnected();
                    // The connection-lost alert is shown only when no retry was armed.
                    if(_expected)
                        retry();
                    else 
                    {
                        // shouldn't be showing both boxes
                        if(_connectionLostBox == null)
                            showConnectionLostMessage();	
                    }
                }	
            }
        }
    }

    /**
     * Unregisters from the proxy so no callbacks arrive while paused, drops any pending retry flag
     * and closes the connection-lost alert; the connecting dialog is closed later, by onResume.
     */
    public void onPause() 
    {
        _application.getConnectivityProxy().removeHandler(this);
        _doingRetry = false;
        if( _connectionLostBox != null ) 
        {
            try{ _connectionLostBox.dismiss();}catch(IllegalArgumentException e){Log.e("Air Cruzer", "ConnectivityHelper::onPause() - Exception closing not connected box: " + e.toString());}
            _connectionLostBox = null;
        }
        
        _application.updateBackgroundFlag();
    }
    
    public void onResume() 
    {
        // Clears any connecting dialog left from a previous pass, since this method also runs
        // again after a wait for binding or a cancel.
        hideConnectingDialog();
        if(_application.getCurrentDevice() != null)
        {
            if(_application.getCurrentDevice().isConnected() == false)
            {
                if(_application.wasInBackground() == true)
                {
                    // The background flag is cleared before the binding check. The pass that runs
                    // after the wait therefore skips this block and reaches the retry or alert
                    // code below.
                    _application.clearBackgroundFlag();
                    // service still binding, wait for it and then check again
                    if(_application.getConnectivityProxy().isBinding())
                    {
                    	showConnectingDialog();
            			// Blocks on waitForServiceConnection off the UI thread, then runs onResume
            			// again on the UI thread.
            			new Thread(new Runnable()
    					{
    						public void run()
    						{
    							IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
    							app.getConnectivityProxy().waitForServiceConnection();
                                _activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        onResume();
                                    }
                                });
    						}
    					}).start();
    					return;
                    }
                	else if(_application.getCurrentDevice().isConnected())
                	{
                		// The device is checked again here, and a connected device resumes at
                		// once.
                		_application.getConnectivityProxy().addHandler(this);
                		_application.clearBackgroundFlag();
                		resumeInternal(false);
                		return;
                	}
                    else if(_application.wasPlayingAudio() == false)
                    {
                        // Disconnected after coming back from the background while no audio was
                        // playing: the user is sent back to the device picker.
                        goToAirStashPicker();
                        return;
                    }
                }
                // Reached when the app was not in the background, or was in the background with
                // audio playing; it resets both flags, registers again, and then either retries or
                // reports the loss.
                _application.setWasPlayingAudio(false);
                _application.clearBackgroundFlag();
                _application.getConnectivityProxy().addHandler(this);
                if(_expected)
                    retry();
                else
                {
                    _handler.disconnected();
                    showConnectionLostMessage();
                }
            }
            else if(_application.wasInBackground() && _application.getConnectivityProxy().isBinding())
        	{
            	// Connected but the service is still binding after a return from the background.
            	// The background flag is left set here, so the next pass can still reach the
            	// side-link settings check.
            	showConnectingDialog();
    			new Thread(new Runnable()
				{
					public void run()
					{
						IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
						app.getConnectivityProxy().waitForServiceConnection();
                        _activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                onResume();
                            }
                        });
					}
				}).start();
        	}
            else
            {
                // The proxy's own connection state is checked besides the device's.
                if(_application.getConnectivityProxy().isConnected() == false)
                {
                    // not connected, go back to the start screen
                    _application.clearBackgroundFlag();
                    goToAirStashPicker();
                    return;
                }
                
                // if side link device, check the settings before resuming
                if(_application.getCurrentDevice().isConnectedViaSideLink() && _application.wasInBackground())
                {
                    ISettingsManager settings = _application.getCurrentDevice().getDeviceSettings();
                    // Settings that report a change let the activity resume at once. Otherwise a
                    // SettingsTask refreshes them behind the connecting dialog, and
                    // settingsSuccessful or settingsFailed decide what happens next.
                    if(settings != null && _application.getCurrentDevice().getDeviceSettings().hasChanged())
                    {
                    	_application.getConnectivityProxy().addHandler(this);
                        _application.clearBackgroundFlag();
                        resumeInternal(false);
                    }
                    else
                    {
                    	_application.clearBackgroundFlag();
                        showConnectingDialog();
                        _settingsTask = new SettingsTask(_application.getCurrentDevice().getAddress(), _application.getCurrentDevice().getPort(),true, this);
                        _settingsTask.execute(_application.getCurrentDevice().getHardwareManager());
                    }
                }
                else
                {
                	_application.getConnectivityProxy().addHandler(this);
                	_application.clearBackgroundFlag();
                    resumeInternal(false);
                }
            }
        }
        else
        {
            _application.getConnectivityProxy(); // get it created if it has not yet
        	
            _application.clearBackgroundFlag();
            goToAirStashPicker();
        }
    }

    /**
     * Pops directories back to "/" and then tries revertWifi, disabling the device network only if
     * that returns false. Exceptions are ignored, so the navigation below always runs. CLEAR_TOP
     * with the SHOW_AP_LIST extra reopens StartActivity, and this activity is finished.
     */
    public void goToAirStashPicker()
    {
        try
        {
            // return to airstash root as we are going back to airstash picker
            while(_application.getCurrentDirectory().getPath().equals("/") != true)
                _application.popCurrentDirectory();
            
            if(!_application.getConnectivityProxy().revertWifi())
                _application.getConnectivityProxy().disableCurrentDeviceNetwork();
        }catch(Exception e){}
        
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(_activity, StartActivity.class);
        intent.putExtra(ConnectivityHelper.SHOW_AP_LIST, "1");
        _activity.startActivity(intent);
        _activity.finish();
    }

    private void resumeInternal(boolean force) 
    {
        _handler.resumeCore(force);
    }
    
    /**
     * True only while the connecting dialog is open.
     */
    public boolean isShowingConnectivityBox() 
    {
        return _connectingBox != null;
    }
    
    private void showConnectingDialog() 
    {
        if(_connectingBox == null) 
        {
            _connectingBox = new ProgressDialog(_activity);
            _connectingBox.setTitle(R.string.pleaseWait);
            _connectingBox.setMessage(_activity.getResources().getString(R.string.connecting));
            _connectingBox.setCancelable(false);
            _connectingBox.setCanceledOnTouchOutside(false);
            _connectingBox.setButton(DialogInterface.BUTTON_NEGATIVE, _activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
            {
                // Cancel stops the proxy's connect. If the app came from the background or a
                // settings task is pending, that task is cancelled and the user goes to the
                // picker; otherwise onResume decides again.
                public void onClick(DialogInterface dialog, int button) 
                {
                    dialog.dismiss();
                    _application.getConnectivityProxy().cancel();
                    _connectingBox = null;
                    if(_application.wasInBackground() || _settingsTask != null)
                    {
                    	if(_settingsTask != null)
                    	{
                        	_settingsTask.cancel(false);
                        	_settingsTask = null;
                    	}
                        goToAirStashPicker();
                        _application.clearBackgroundFlag();
                    }
                    else
                    	onResume();
                }
            });
            
            try{ _connectingBox.show();}catch(WindowManager.BadTokenException e){Log.e("Air Cruzer", "ConnectivityHelper::showConnectingDialog() - Bad window handle to show dialog -->" + e.getMessage());}
        }
    }

    private void hideConnectingDialog() 
    {
        if(_connectingBox != null) 
        {
            try{ _connectingBox.dismiss();}catch(IllegalArgumentException e){Log.e("Air Cruzer", "ConnectivityHelper::hideConnectingDialog() - Exception closing connecting progress box: " + e.toString());}
            _connectingBox = null;
        }
    }
    
    /**
     * Only one connection-lost alert can exist, and it cannot be cancelled. Retry reconnects when
     * the proxy is not connected to the device and otherwise resumes with force. Dismiss forgets
     * the device and returns to StartActivity.
     */
    private void showConnectionLostMessage() 
    {
        if(_connectionLostBox == null) 
        {
            _connectionLostBox = (new AlertDialog.Builder(_activity)).create();
            _connectionLostBox.setCancelable(false);
            _connectionLostBox.setIcon(android.R.drawable.ic_dialog_alert);
            _connectionLostBox.setTitle(_activity.getResources().getString(R.string.connectionLostTitle));
            _connectionLostBox.setMessage(_activity.getResources().getString(R.string.connectionLostMessage));
            _connectionLostBox.setButton(DialogInterface.BUTTON_POSITIVE, _activity.getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    _connectionLostBox = null;
                    // After dismissal the alert field is null again, so retry or a later
                    // disconnect can open a new one.
                    if(_application.getConnectivityProxy().isConnectedToDevice() == false)
                        retry();
                    else
                        resumeInternal(true);
                }
            });
            _connectionLostBox.setButton(DialogInterface.BUTTON_NEGATIVE, getApplication().getApplicationContext().getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                    _connectionLostBox = null;
                    
                    // clear all entries for this device
                    _application.getCurrentDevice().getHardwareManager().clearAllEntries();
                    
                    while(_application.getCurrentDirectory().getPath().equals("/") != true)
                        _application.popCurrentDirectory();

                    // remove device from library
                    _application.getConnectivityProxy().removeDevice(_application.getCurrentDevice());

                    _application.getConnectivityProxy().disableCurrentDeviceNetwork();

                    // return to start activity
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(_activity, StartActivity.class);
                    // show the wifi settings message to the user
                    _application.getClientSettings().setShowWifiSettingsMessage(true);
                    _activity.startActivity(intent);
                    
                    _activity.finish();
                }
            });
            
            try{ _connectionLostBox.show();}catch(WindowManager.BadTokenException e){Log.e("Air Cruzer", "ConnectivityHelper::showConnectionLostMessage() - Bad window handle showing dialog -->" + e);}
        }
    }

    /**
     * Call before an action that will drop the network. The flag is cleared after a successful
     * reconnect or when the retries run out.
     */
    public void expectNetworkToDie() 
    {
        _expected = true;
    }

    /**
     * Registers this helper with the proxy again, for example after onPause has removed it.
     */
    public void reInit()
    {
        _application.getConnectivityProxy().addHandler(this);
    }
    
    /**
     * Does nothing while a retry is pending. The result of connect(false) comes back through
     * connectionStatusChanged with _doingRetry set.
     */
    private void retry() 
    {
        if(_doingRetry == false)
        {
            _doingRetry = true;
            showConnectingDialog();

            _application.getConnectivityProxy().connect(false);
        }
    }

    /**
     * The task field is cleared first. The dialog work is posted to the UI thread and runs only if
     * the connecting dialog is still open, which a cancel would have prevented.
     * currentDeviceUpdated is called in either case.
     */
    public void settingsSuccessful(ISettingsManager settings) 
    {
    	_settingsTask = null;
        if(_connectingBox != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
            		hideConnectingDialog();
            		_application.clearBackgroundFlag();
                    _application.getConnectivityProxy().addHandler(ConnectivityHelper.this);
                    resumeInternal(false);
                }
            });
        }
	    IAirCruzerApplication app = (IAirCruzerApplication)getApplication();
	    app.currentDeviceUpdated();
    }

    /**
     * If the connecting dialog is still open, a failed settings refresh sends the user back to the
     * device picker on the UI thread.
     */
    public void settingsFailed() 
    {
    	_settingsTask = null;
        if(_connectingBox != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	hideConnectingDialog();
                	_application.clearBackgroundFlag();
            		goToAirStashPicker();
                }
            });
        }
    }
}
