package com.lorberia.sdk.contacts;

/**
 * Called when ContactManager's backup list load has finished, successfully or not.
 */
public interface IContactBackupsLoadedHandler {
	void contactBackupsLoaded();
}
