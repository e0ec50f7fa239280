package com.lorberia.sdk.tasks;

/** Progress reporting for transfers; called on a background thread. */
public interface IProgressUpdate
{
	/** @param bytes The number of bytes transferred so far. */
	public void updateProgress(long bytes);

	/** The device reported that its disk is full. */
	public void diskFull();

	/** @return True if the transfer should stop. */
	public boolean isCancelled();
}
