package com.lorberia.sdk.tasks;

/** A callback interface for the contact restore task. */
public interface IContactRestoreTaskHandler
{
	/** Call back with the progress of the restore. */
	public void contactRestoreProgress(int phase, int count, int total);

	/** Call back after the restore has finished. */
	public void contactRestoreSuccessful(int total, int restored, int skipped);

	/** Call back if the restore failed. */
	public void contactRestoreFailed();
}
