/*
 * Downloads one remote file to a local path through the hardware manager in the background. This
 * task is the progress listener and forwards values to the handler. The success or failure
 * callback, with the local path, runs on the UI thread. All four path arguments must be non-null.
 * hasEnoughSpace is a separate check a caller can make before execute; doInBackground does not
 * call it.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;

import java.io.File;

public class DownloadTask extends AsyncTask<IHardwareManager, Void, Boolean> implements IProgressUpdate {

	private IDownloadTaskHandler _handler = null;

	private String _localPath = null;
	private String _remotePath = null;
	private String _cachePath = null;
	private long _lastModified;
	private long _contentLength;

	public DownloadTask(IDownloadTaskHandler handler, String localPath, String remotePath, String cachePath, long lastModified, long contentLength) {
		if (handler == null)
		{
			throw new IllegalArgumentException("handler");
		}

		if (localPath == null)
		{
			throw new IllegalArgumentException("localPath");
		}

		if (remotePath == null)
		{
			throw new IllegalArgumentException("remotePath");
		}

		if (cachePath == null)
		{
			throw new IllegalArgumentException("cachePath");
		}

		_handler = handler;
		_localPath = localPath;
		_remotePath = remotePath;
		_cachePath = cachePath;
		_lastModified = lastModified;
		_contentLength = contentLength;
	}

	public boolean hasEnoughSpace()
	{
		File fLocal = new File(_localPath);
		String parent = fLocal.getParent();
		// A path with no parent component falls back to the root filesystem for the free-space
		// check.
		if (parent == null) {
			parent = "/";
		}
		long freeSpace = availableSpace(parent);
		// The comparison is strict, so free space exactly equal to the content length counts as
		// not enough.
		boolean enoughSpace = freeSpace > _contentLength;

		return enoughSpace;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}

	synchronized private void fireSuccess() {
		if (_handler != null)
		{
			_handler.downloadSuccess(_localPath);
		}
	}

	synchronized private void fireFail() {
		if (_handler != null)
		{
			_handler.downloadFailed(_localPath);
		}
	}

	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Only the first manager passed to execute is used.
		IHardwareManager mgr = params[0];
		
		Boolean success = true;

		if (mgr.downloadFile(_localPath, _remotePath, _cachePath, _lastModified, _contentLength, this)) {
			Log.d("Wearable", "DownloadTask::doInBackground() - File downloaded.");
			success = true;
		} else {
			Log.d("Wearable", "DownloadTask::doInBackground() - File download error.");
			success = false;
		}

		return success;
	}

	private static long availableSpace(String path) {

		StatFs stat = new StatFs(path);
		// Both factors are widened to long before multiplying; 4096-byte blocks times 1,000,000
		// blocks is 4,096,000,000, which exceeds the int range.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable;
	}

	@Override
	public void updateProgress(long value) {
		// Progress values are forwarded to the handler unchanged.
		if (_handler != null)
		{
			_handler.downloadUpdate(value);
		}
	}

	@Override
	public void diskFull() {
		// No need to do anything right now.
	}
}
