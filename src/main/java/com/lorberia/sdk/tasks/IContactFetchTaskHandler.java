package com.lorberia.sdk.tasks;

/** A callback interface for the contact fetch task. */
public interface IContactFetchTaskHandler
{
	/** Call back with the progress of the fetch. */
	public void contactFetchProgress(int count, int total);

	/** Call back after the contacts were fetched.
	 * @param count The number of contacts.
	 */
	public void contactFetchSuccessful(int count);

	/** Call back if the fetch failed. */
	public void contactFetchFailed();
}
