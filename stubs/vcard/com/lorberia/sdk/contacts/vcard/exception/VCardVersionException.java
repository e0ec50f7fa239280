/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard.exception;

/**
 * Thrown by a parser that meets a card of another vCard version.
 */
public class VCardVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public VCardVersionException(String message) {
		super(message);
	}
}
