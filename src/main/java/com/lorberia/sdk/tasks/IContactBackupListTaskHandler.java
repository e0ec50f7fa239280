package com.lorberia.sdk.tasks;

import com.lorberia.sdk.contacts.ContactBackup;

import java.util.ArrayList;

/** A callback interface for the contact backup list task. */
public interface IContactBackupListTaskHandler
{
	/** Call back with the backups found on the device.
	 * @param backups The list of backups.
	 */
	public void contactBackupListSuccessful(ArrayList<ContactBackup> backups);

	/** Call back if the list could not be read. */
	public void contactBackupListFailed();
}
