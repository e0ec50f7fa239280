/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

/**
 * Parses vCard 3.0; throws VCardVersionException on a card of another version.
 */
public class VCardParser_V30 extends VCardParser {
	public VCardParser_V30() {
		super("3.0");
	}
}
