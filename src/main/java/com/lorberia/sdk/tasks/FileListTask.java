/*
 * Asks the device, through the manager passed to execute, to fetch the listing for one path. On
 * success it reads the resulting entries from the hardware manager of the application's current
 * device, reached through the activity. onPostExecute passes the entries and the isCurrent flag to
 * the handler, or reports failure with the flag alone. The constructor rejects a null activity,
 * handler or path.
 */
package com.lorberia.sdk.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class FileListTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	IFileListTaskHandler _handler = null;
	Activity _activity = null;
	String _path = null;
	boolean _isCurrent = false;
	/**
	 * Stays null unless the listing succeeds; the failure callback does not receive it.
	 */
	List<FileEntry> _entries = null;

	public FileListTask(Activity activity, IFileListTaskHandler handler, String path, boolean isCurrent) {
		if (activity == null) {
			throw new IllegalArgumentException("activity");
		}

		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}

		if (path == null) {
			throw new IllegalArgumentException("path");
		}

		_activity = activity;
		_handler = handler;
		_path = path;
		_isCurrent = isCurrent;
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
			_handler.fileListSuccessful(_entries, _isCurrent);
		}
	}

	synchronized private void fireFail() {
		if (_handler != null) {
			_handler.fileListFailed(_isCurrent);
		}
	}

	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		IHardwareManager mgr = params[0];
		
		Boolean success = true;

		if (mgr.doGetFileList(_path)) {
			Log.d("Wearable", "FileListTask::doInBackground() - File list returned: OK");
			// The activity's Application must implement IWearableApplication, or this cast throws
			// ClassCastException.
			IWearableApplication app = (IWearableApplication)_activity.getApplication();
			if (app.getCurrentDevice() != null && app.getCurrentDevice().getHardwareManager() != null) {
				_entries = app.getCurrentDevice().getHardwareManager().getFileEntries(_path);
			} else {
				// With no current device or hardware manager, an empty list is reported as a
				// successful listing.
				_entries = new ArrayList<FileEntry>();
			}
			
			success = true;
		} else {
			Log.d("Wearable", "FileListTask::doInBackground() - File list returned: error.");

			success = false;
		}

		return success;
	}
}
