/*
 * Deletes one file or directory on the device in the background and reports the outcome to a
 * handler on the UI thread. doInBackground asks the hardware manager to delete the entry's full
 * URL. If that succeeds, it also clears the upload-target record for that URL, keyed by the
 * current device's MAC address and first card serial. When requested, it reloads device settings
 * after either outcome. onPostExecute then routes the returned flag to deleteSuccessful or
 * deleteFailed. The constructor rejects a null handler or entry.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableApplication;

public class DeleteTask extends AsyncTask<IHardwareManager, Void, Boolean> {

	IDeleteTaskHandler _handler = null;
	FileEntry _entry = null;
	boolean _reloadSettings = false;

	public DeleteTask(IDeleteTaskHandler handler, FileEntry entry, boolean reloadSettings) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}

		if (entry == null) {
			throw new IllegalArgumentException("entry");
		}
		_handler = handler;
		_entry = entry;
		_reloadSettings = reloadSettings;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			fireSuccess();
		} else {
			fireFail();
		}
	}

	synchronized private void fireSuccess() {
		if (_handler != null) {
			_handler.deleteSuccessful(_entry);
		}
	}

	synchronized private void fireFail() {
		if (_handler != null) {
			_handler.deleteFailed(_entry);
		}
	}

	@Override
	protected Boolean doInBackground(IHardwareManager... params) {
		Boolean deleted = false;
		
		// Only the first argument given to execute is used; calling execute with no manager throws
		// here.
		IHardwareManager mgr = params[0];
		
		// The same full URL, built with both flags false, is used for the device delete and for
		// clearing the upload target, so both refer to one path.
		if (mgr.doDelete(_entry.getFullUrl(false, false), _entry.isDirectory(), false)) {
			// We need to remove this deleted file from our upload targets
			IWearableApplication app = WearableApplication.getApplication();
			// If the device, settings or card lookup yields null, clearing the upload target is
			// skipped, but the task still reports success.
			DeviceResult device = app.getCurrentDevice();
			if (device != null) {
				ISettingsManager settings = app.getCurrentDevice().getDeviceSettings();
				if (settings != null) {
					String mac = settings.getMACAddress();
					// Only the serial of card index 0 is used as part of the upload-target key.
					CardStatus card = settings.getCard(0);
					if (card != null) {
						String serial = card.getSerial();
						app.getClientSettings().clearFileUploadDataTarget(_entry.getFullUrl(false, false), mac, serial);
					}
				}
			}
			
			// Short pause before returning
			try{
				Thread.sleep(500);
			} catch(InterruptedException e) {}
			
			Log.d("Wearable", "DeleteTask::doInBackground() - File delete returned: OK");
			
			// Reload the device settings
			if (_reloadSettings) {
				// When requested, the settings reload runs after the delete attempt on both
				// branches, and its return value is ignored.
				mgr.getSettings();
			}
			deleted = true;

		} else {
			Log.d("Wearable", "DeleteTask::doInBackground() - File delete returned: error.");

			// Reload the device settings
			if (_reloadSettings) {
				mgr.getSettings();
			}
			deleted = false;
		}

		return deleted;
	}
}
