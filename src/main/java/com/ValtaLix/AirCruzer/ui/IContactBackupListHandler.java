/*
 * Callback that supplies a Context to a contact adapter and toggles one contact's selection.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;

import com.lorberia.sdk.contacts.Contact;

public interface IContactBackupListHandler {

	Context getContextForAdaper();
	
	void toggleSelectForContact(Contact contact);
	
}
