package com.lorberia.sdk.tasks;

/**
 * Callbacks reporting the progress and outcome of a file download.
 */
public interface IDownloadTaskHandler
{
	public void downloadSuccess(String localPath);
	
	
	public void downloadFailed(String localPath);

	
	public void downloadUpdate(long bytes);
}
