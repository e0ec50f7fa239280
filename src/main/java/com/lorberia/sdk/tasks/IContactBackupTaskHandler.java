package com.lorberia.sdk.tasks;

import java.io.File;

/** A callback interface for the contact backup task. */
public interface IContactBackupTaskHandler
{
	/** Call back with the progress of the backup. */
	public void contactBackupProgress(int count, int total);

	/** Call back after the backup file was written.
	 * @param total The number of contacts written.
	 * @param vcfFile The vCard file.
	 */
	public void contactBackupSuccessful(int total, File vcfFile);

	/** Call back if the backup failed. */
	public void contactBackupFailed();
}
