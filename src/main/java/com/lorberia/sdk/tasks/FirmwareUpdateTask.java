/*
 * Runs a firmware update on the device through the hardware manager, with an optional target name.
 * It uses the file path if one is set, otherwise the stream. The setters must be called before
 * execute. A failure is reported at once, but success reaches the handler ten seconds after
 * onPostExecute, through a Handler.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;

import java.io.InputStream;

public class FirmwareUpdateTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	private IFirmwareTaskHandler _handler = null;
	private String _firmwareFile = null;
	/**
	 * Used only when no firmware file path is set; if neither is set, a null stream is passed to
	 * the manager.
	 */
	private InputStream _firmwareStream = null;
	private String _targetName = null; 

	public FirmwareUpdateTask(IFirmwareTaskHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}
		_handler = handler;
	}
	
	public void setTargetName(String targetName)
	{
		_targetName = targetName;
	}

	public void setFirmwareFile(String source) {
		_firmwareFile = source;
	}

	public void setFirmwareStream(InputStream stream) {
		_firmwareStream = stream;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			fireSuccess();
		} else {
			fireFail();
		}
	}

	synchronized private void fireSuccess()
	{
		if (_handler != null)
		{
			// Fire the success event from a handler after a 10 second delay.
			Handler h = new Handler();
            // The success callback is delayed by 10000 ms.
            h.postDelayed(new Runnable() {
                public void run() {
                	_handler.firmwareUpdateSuccess();
                }
            }, 10000);
		}
	}

	synchronized private void fireFail() {
		if (_handler != null) {
			_handler.firmwareUpdateFailed();
		}
	}

	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		IHardwareManager mgr = params[0];
		
		Boolean success = true;

		// A firmware file path takes precedence over the stream when both are set.
		if(_firmwareFile == null) {
			if (mgr.updateFirmware(_firmwareStream, this._targetName)) {
				Log.d("Wearable", "FirmwareUpdateTask::doInBackground() - Firmware updated via internal firmware.");
				success = true;
			} else {
				Log.d("Wearable", "FirmwareUpdateTask::doInBackground() - Firmware update error via internal firmware.");
				success = false;
			}
		} else {
			if (mgr.updateFirmware(_firmwareFile, this._targetName)) {
				Log.d("Wearable", "FirmwareUpdateTask::doInBackground() - Firmware updated via external file.");
				success = true;
			} else {
				Log.d("Wearable", "FirmwareUpdateTask::doInBackground() - Firmware update error via external file.");
				success = false;
			}
		}

		return success;
	}
}
