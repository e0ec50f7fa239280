/*
 * Lists nearby wireless networks and returns the one the user picks to the activity that started
 * it. Scanning runs as a self-rescheduling chain. scanForNetworks runs a NetworkScanTask against
 * the current device's hardware manager. The results arrive in handleNetworks, which posts them to
 * the adapter on the UI thread, sleeps, and then starts the next scan unless onPause has set
 * _stopped. The _stopped and _chainRunning flags are checked under the activity's own lock, so
 * onResume never starts a second chain while one is still sleeping. A choice from the list or from
 * HiddenNetworkActivity is stored in this activity's intent under the RESULT_* keys and returned
 * with RESULT_OK.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.NetworkListAdapter;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.NetworkResult;
import com.lorberia.sdk.tasks.INetworkScanTaskHandler;
import com.lorberia.sdk.tasks.NetworkScanTask;

import java.util.List;

public class NetworkPickerActivity extends SherlockListActivity implements INetworkScanTaskHandler
{
	/**
	 * These extra keys return the chosen network and also read HiddenNetworkActivity's reply in
	 * onActivityResult, so that activity must fill the same keys.
	 */
	static final public String				RESULT_SSID		= "RESULT_SSID";
	static final public String				RESULT_SSID_RAW	= "RESULT_SSID_RAW";
	static final public String				RESULT_SNR		= "RESULT_SNR";
	static final public String				RESULT_CONNECTED	= "RESULT_CONNECTED";
	static final public String				RESULT_SECURITY	= "RESULT_SECURITY";
	static final public String				RESULT_PASSWORD	= "RESULT_PASSWORD";

	private NetworkListAdapter							_adapter;
	private boolean										_stopped = false;
	/**
	 * Multiplier on the normal wait. It doubles after each scan reported as locked and resets to 1
	 * after any unlocked one.
	 */
	private int											_backoffValue = 1;
	/**
	 * Set when onResume starts a chain, and cleared once handleNetworks sees _stopped or its wait
	 * is interrupted.
	 */
	private boolean										_chainRunning = false;

	/**
	 * Example: a first scan followed by two locked scans waits 15 s, then 10 s, then 20 s, and the
	 * next unlocked scan brings the wait back to 5 s.
	 */
	static final public int								AP_REFRESH_INTERVAL_FIRST	= 15000;		// 15 s wait after the initial scan
	static final public int								AP_REFRESH_INTERVAL_NORMAL	= 5000;			// 5 s wait in between	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.network_picker);

		// Store this activity as the current activity.
		((IAirCruzerApplication)this.getApplication()).setCurrentActivity(this);
		
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		
		Log.d("Air Cruzer", "NetworkPickerActivity::onCreate() - Initialized.");		
			
		// onCreate only builds the list. The first scan is started by onResume.
		_adapter = new NetworkListAdapter(this);
		
		this.setListAdapter(_adapter);
		
		this.registerForContextMenu(this.getListView());
		
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Clears the application's current-activity reference while the screen is hidden, and
	 * onRestart sets it back before the screen returns.
	 */
	@Override
    public void onStop()
    {
		// Put in null activity.
    	((IAirCruzerApplication)this.getApplication()).setCurrentActivity(null);
    	System.gc();
    	
		super.onStop();
    }
	
	@Override
	public void onRestart()
	{
		super.onRestart();

		// Store this activity as the current activity.
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		app.setCurrentActivity(this);
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Clear the stop flag. A chain still running from before the pause carries on, so a new
		// chain starts only when none is running.
		boolean startChain;
		synchronized(this)
		{
			_stopped = false;
			startChain = !_chainRunning;
			_chainRunning = true;
		}
		
		// Always tell our data set we changed, even though we didn't.
		_adapter.notifyDataSetChanged();			
		
		if(startChain)
		{
			scanForNetworks(true);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		_stopped = true;
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
        case android.R.id.home:
        	onBackPressed();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }	
	
	/**
	 * Blocks its calling thread for the whole wait, so it must run off the UI thread; only the
	 * adapter update is posted to the UI thread. firstScan selects the fixed 15 s wait, and
	 * scanLocked drives the backoff.
	 */
	public void handleNetworks(final List<NetworkResult> results, boolean firstScan, boolean scanLocked)
	{
		// Need to hop to the UI thread.
		runOnUiThread(new Runnable()
		{
		    public void run()
		    {
				_adapter.updateNetworks(results);
		    }
		});		

		try
		{
			if(firstScan)
			{
				Thread.sleep(AP_REFRESH_INTERVAL_FIRST);
			}
			else
			{
				if(scanLocked)
				{
					_backoffValue = _backoffValue << 1;
					Log.e("Air Cruzer", "NetworkPickerActivity::handleNetworks() - Scan status is locked...backing off: " + _backoffValue);
				}
				else
				{
					_backoffValue = 1;
				}
				
				Thread.sleep(AP_REFRESH_INTERVAL_NORMAL * _backoffValue);
			}

			// onPause sets this flag, so the scan chain ends once the screen leaves. onResume
			// starts a fresh chain with a first scan only if this one has ended.
			boolean continueChain;
			synchronized(this)
			{
				continueChain = !_stopped;
				if(!continueChain)
				{
					_chainRunning = false;
				}
			}
			if(continueChain)
			{
				scanForNetworks(false);
			}
		}
		catch (InterruptedException e)
		{
			synchronized(this)
			{
				_chainRunning = false;
			}
			Log.e("Air Cruzer", "NetworkPickerActivity::handleNetworks() - Error waiting for AP scan: " + e.toString());
		}
		
	}	
	
	/**
	 * Builds a new task for each scan with this activity as its handler. getCurrentDevice() is
	 * used without a null check, so a current device must be set while this screen is open.
	 */
	private void scanForNetworks(boolean firstScan)
	{
		IAirCruzerApplication app = (IAirCruzerApplication)this.getApplication();
		
		NetworkScanTask task = new NetworkScanTask(this, firstScan);
		task.execute(app.getCurrentDevice().getHardwareManager());		
	}
	
	/**
	 * Writes into the intent that launched this activity, so the caller receives its own extras
	 * plus the RESULT_* values; the activity then finishes.
	 */
	public void onSelected(NetworkResult network)
	{
		// Send back the selection
		Intent data = this.getIntent();
		data.putExtra(RESULT_SSID, network.getName());
		data.putExtra(RESULT_SSID_RAW, network.getNameRaw());
		data.putExtra(RESULT_SNR, network.getSNR());
		data.putExtra(RESULT_CONNECTED, network.isConnected());
		data.putExtra(RESULT_SECURITY, network.getSecurity());		
		data.putExtra(RESULT_PASSWORD, network.getPassword());		
		
		this.setResult(RESULT_OK, this.getIntent());
		this.finish();
	}
	
	/**
	 * Request code 1 is the only one onActivityResult accepts.
	 */
	public void onSelectOtherNetwork()
	{
		// Enter a custom SSID
		Intent i = new Intent();
		i.setClass(this, HiddenNetworkActivity.class);
		this.startActivityForResult(i, 1);
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// Missing extras fall back to 0 for SNR and security, false for connected and null for the
		// strings. The rebuilt NetworkResult goes through onSelected, so a typed-in network is
		// returned exactly like a listed one.
		if(resultCode == RESULT_OK && requestCode == 1)
		{
			String ssid = data.getStringExtra(RESULT_SSID);
			byte[] ssidbytes = data.getByteArrayExtra(RESULT_SSID_RAW);
			int rssi = data.getIntExtra(RESULT_SNR, 0);
			boolean connected = data.getBooleanExtra(RESULT_CONNECTED, false);
			int security = data.getIntExtra(RESULT_SECURITY, 0);
			String password = data.getStringExtra(RESULT_PASSWORD);
			
			NetworkResult network = new NetworkResult(ssid, ssidbytes, rssi, connected, security, password);
			onSelected(network);
		}
	}	
}
