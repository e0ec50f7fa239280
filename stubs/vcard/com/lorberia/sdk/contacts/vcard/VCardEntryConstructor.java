/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a VCardEntry from each card a VCardParser reads and passes it to the entry handlers.
 */
public class VCardEntryConstructor {
	private final List<VCardEntryHandler> _handlers = new ArrayList<VCardEntryHandler>();
	private VCardEntry _current = null;

	public VCardEntryConstructor() {
	}

	public void addEntryHandler(VCardEntryHandler handler) {
		_handlers.add(handler);
	}

	void start() {
		for (VCardEntryHandler h : _handlers)
			h.onStart();
	}

	void startEntry() {
		_current = new VCardEntry();
	}

	void addProperty(String name, List<String> types, List<String> values) {
		if (_current != null)
			_current.addProperty(name, types, values);
	}

	void endEntry() {
		VCardEntry entry = _current;
		_current = null;
		if (entry == null)
			return;
		entry.consolidateFields();
		for (VCardEntryHandler h : _handlers)
			h.onEntryCreated(entry);
	}

	void end() {
		for (VCardEntryHandler h : _handlers)
			h.onEnd();
	}
}
