/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

/**
 * Receives the entries a VCardEntryConstructor builds: onStart before the first, onEnd after the last.
 */
public interface VCardEntryHandler {
	void onStart();

	boolean onEntryCreated(VCardEntry entry);

	void onEnd();
}
