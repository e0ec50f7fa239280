/*
 * Uploads a local file to a device through the first IHardwareManager given to execute. The task
 * passes itself as the IProgressUpdate listener, so the manager's progress and disk-full events
 * come back through updateProgress and diskFull. When the upload fails, the task waits two seconds
 * and asks the manager to delete the partial remote file under "/files" plus the target path.
 * Settings are optionally reloaded whether the upload succeeds or fails. On the UI thread, the
 * handler then gets one of three calls: success, disk-full failure or plain failure.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;

import java.io.File;

public class UploadTask extends AsyncTask<IHardwareManager, Void, Boolean> implements IProgressUpdate {
	IUploadTaskHandler _handler = null;
	String _localPath = null;
	String _targetPath = null;
	boolean _reloadSettings = false;
	/**
	 * diskFull() sets this flag and fireFail reads it to choose which failure callback to use.
	 * Nothing resets it, so once set it stays true for this task.
	 */
	boolean _diskFull = false;
    /**
     * This stays null with the four-argument constructor. In that case the remote file keeps the
     * local file's name.
     */
    String _targetName = null;

	/**************************************************************************
	 * Constructor
	 */
	public UploadTask(IUploadTaskHandler handler, String localPath, String targetPath, boolean reloadSettings) {
		super();
		if(handler == null) throw new IllegalArgumentException("handler");
		if(localPath == null) throw new IllegalArgumentException("localPath");
		if(targetPath == null) throw new IllegalArgumentException("targetPath");		
		_handler = handler; _localPath = localPath; _targetPath = targetPath; _reloadSettings = reloadSettings;
	}

    /**************************************************************************
     * Constructor
     */
    public UploadTask(IUploadTaskHandler handler, String localPath, String targetPath, boolean reloadSettings, String targetName) {
        super();
        if(handler == null) throw new IllegalArgumentException("handler");
        if(localPath == null) throw new IllegalArgumentException("localPath");
        if(targetPath == null) throw new IllegalArgumentException("targetPath");
        if(targetName == null) throw new IllegalArgumentException("targetName");
        _handler = handler; _localPath = localPath; _targetPath = targetPath; _targetName = targetName; _reloadSettings = reloadSettings;
    }

    /**************************************************************************
	 * Called on UI Thread when done.
	 */
	@Override
	protected void onPostExecute(Boolean ret) {
		// ret is never null, because doInBackground assigns true or false on both branches before
		// returning.
		if(ret.booleanValue()) this.fireSuccess();
		else this.fireFail();
    }
	
	private synchronized void fireSuccess() {
		if(_handler != null) _handler.uploadSuccess(_localPath);
	}

	private synchronized void fireFail() {
		if(_handler != null) {
			// A disk-full report takes precedence, so uploadFailed is skipped whenever the device
			// signalled a full disk.
			if(_diskFull)
				_handler.uploadFailedDiskFull(_localPath);
			else
				_handler.uploadFailed(_localPath);
		}
	}
	
	/**************************************************************************
	 * Called on a background thread
	 */
	@Override
	protected Boolean doInBackground(IHardwareManager... hms) {
		IHardwareManager mgr = hms[0];
		Boolean b = null;
        // _targetName may be null here.
        if(mgr.uploadFile(_localPath, _targetPath, _targetName, this)) {
            Log.d("Wearable", "UploadTask::doInBackground() - File uploaded.");
            // Settings are refetched only when requested, and the returned value is not kept.
            if(_reloadSettings) mgr.getSettings();
            b = true;
        } else {
            Log.d("Wearable", "UploadTask::doInBackground() - File upload error.");
            try {
                //-- Wait before deleting the partial file
                Thread.sleep(2000L);
            } catch(InterruptedException ie) {
                Log.d("Wearable", "UploadTask::doInBackground() - Thread interrupted waiting to delete partial file.");
            }
            // Delete the partial file, if it was uploaded
            if(!_targetPath.endsWith("/")) _targetPath = _targetPath + "/";

            // The target path was normalised to end in "/" just above. For example, targetPath
            // "/music" and localPath "/sdcard/a.mp3" give "/files/music/a.mp3".
            if(_targetName == null) {
                // If it fails (and delete doesn't throw an exception), log the error but keep going
                File fx = new File(_localPath);
                // A false return is only logged. The task still reports failure either way.
                if(!mgr.doDelete("/files" + _targetPath + fx.getName(), false, true) ) {
                    Log.d("Wearable", "UploadTask::doInBackground() - Error deleting partial file: " + _targetPath);
                }
            } else {
                if(!mgr.doDelete("/files" + _targetPath + _targetName, false, true) ) {
                    Log.d("Wearable", "UploadTask::doInBackground() - Error deleting partial file: " + _targetPath);
                }
            }
            // We don't care if they delete it or not...no need to track their delete status
            if(_reloadSettings) mgr.getSettings();
            b = false;
        }
		return(b);
	}

	@Override
	public void updateProgress(long value) {
		// This is not routed through publishProgress, so the handler runs on whatever thread the
		// manager calls it from.
		if(_handler != null) _handler.uploadUpdate(value);
	}

	@Override
	public void diskFull() {
        Log.d("Wearable", "UploadTask::diskFull() - Device reporting disk is full.");
        _diskFull = true;
	}
}
