/*
 * Callback that supplies an adapter Context and restores a chosen contact backup.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;

import com.lorberia.sdk.contacts.ContactBackup;

public interface IContactRestoreListHandler {
	
	Context getContextForAdaper();
	
	void restoreContactBackup(ContactBackup entry);
	
}
