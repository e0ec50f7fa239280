package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.HardwareManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**************************************************************************
 *	Async Task that queries and returns with settings for a device.
 */
public class SettingsTask extends AsyncTask<IHardwareManager, Void, ISettingsManager> implements ICancellableTask {

	private ISettingsTaskHandler _handler = null;
	private String _address = null;
	private int _port;
	private boolean _updateState = false;

	/*************************************************
	 * Constructor
	 */
	public SettingsTask(String address, int port, boolean updateState, ISettingsTaskHandler handler) {
		super();
		if(handler == null) throw new IllegalArgumentException("handler");
		if(address == null) throw new IllegalArgumentException("address");
		_handler = handler; _address = address; _port = port; _updateState = updateState;
	}

	/*************************************************
	 * Called on UI thread.
	 */
	@Override
	protected void onPostExecute(ISettingsManager result) {
        if(result != null) {
            this.fireSuccess(result);
        } else {
            this.fireFail();
        }
    }

	private synchronized void fireSuccess(ISettingsManager result) {
		if (_handler != null) {
			_handler.settingsSuccessful(result);
		}
	}

	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.settingsFailed();
		}
	}

	/*************************************************
	 * Called on a background thread
	 */
	@Override
	protected ISettingsManager doInBackground(IHardwareManager... hms) {
        ISettingsManager settings;

        // Returns with no result whether or not the host answered, so the request below runs even
        // when the host is unreachable. Only a cancellation stops it.
        SettingsTask.testConnectivity(_address, this);

        // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
        // this null never reaches fireFail.
        if(isCancelled()) {
            settings = null;
        } else {

            // Can only have one manager in a settings request (if passed in, we use it)
            IHardwareManager mgr = hms[0];
            // A null first element creates a new manager. Calling with no arguments at all throws
            // at hms[0].
            if (mgr == null) {
                mgr = new HardwareManager(_address, _port);
            }
            // A manager that was passed in is always pointed at this task's address and port,
            // replacing whatever it held.
            mgr.setAddress(_address);
            mgr.setPort(_port);

            // Make the request
            settings = mgr.getSettings(_updateState);

            // Error?
            if (settings != null) {
                Log.d("Wearable", "SettingsTask::doInBackground() - Settings Returned: OK");
            } else {
                Log.d("Wearable", "SettingsTask::doInBackground() - Settings Returned: error.");
            }
        }
		return(settings);
	}

    /*************************************************************
     * This function will test for connectivity.  It is called by
     * this class but can also be called by other classes.
     */
    public static void testConnectivity(String address, AsyncTask<?,?,?> task) {
        // Counts failed attempts. A pause follows each failure while count <= 20, which gives 21
        // attempts in all. Worst case is about 21 x 100 ms for the reachability timeouts plus 20 x
        // 100 ms of sleep, roughly 4.1 s, plus any name-lookup time.
        int count = 0;
        while(true) {
            try {
                InetAddress addr = InetAddress.getByName( address );
                if(addr.isReachable(100)) return;
            } catch(UnknownHostException uhe) {
                Log.e("Wearable", "SettingsTask::testConnectivity() - Cannot resolve --> " + uhe);
            } catch(IOException ioe) {
                Log.e("Wearable", "SettingsTask::testConnectivity() - Cannot resolve --> " + ioe);
            }
            count++;
            if(count <= 20) {
                try {
                    // If the task is passed, make sure it is not cancelled before we retry waiting
                    if((task != null) && task.isCancelled()) break;
                    // An interrupt, such as from cancel(true), is only logged and the loop carries
                    // on retrying.
                    Thread.sleep(100L);
                } catch (InterruptedException e) { Log.e("Wearable", "SettingsTask::testConnectivity() - Cannot resolve --> " + e);}
            } else {
                Log.e("Wearable", "SettingsTask::testConnectivity() - Cannot resolve...tried 20 times");
                break;
            }
        }
    }
}
