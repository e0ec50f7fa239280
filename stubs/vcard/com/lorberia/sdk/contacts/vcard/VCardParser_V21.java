/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

/**
 * Parses vCard 2.1; throws VCardVersionException on a card of another version.
 */
public class VCardParser_V21 extends VCardParser {
	public VCardParser_V21() {
		super("2.1");
	}
}
