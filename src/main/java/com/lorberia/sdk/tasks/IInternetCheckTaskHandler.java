package com.lorberia.sdk.tasks;

/** A callback interface for the internet check task. */
public interface IInternetCheckTaskHandler
{
	/** Call back when the check has finished.
	 * @param status True if the internet can be reached.
	 */
	public void internetCheckComplete(boolean status);
}
