/*
 * Upload callbacks: generic failure, disk-full failure and success by file name, plus progress in
 * bytes.
 */
package com.lorberia.sdk.tasks;

public interface IUploadTaskHandler
{
	public void uploadFailed(String filename);
	
	
	public void uploadFailedDiskFull(String filename);

	
	public void uploadUpdate(long bytes);
	
	
	public void uploadSuccess(String filename);
}
