/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

import com.lorberia.sdk.contacts.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCard text (UTF-8) line by line and hands each card's properties to the interpreters.
 * Folded lines are joined (3.0 drops the leading blank of a continuation, 2.1 keeps it); values
 * are split at unescaped ';' and unescaped (3.0: \\ \; \, \n; 2.1: \;). Cards nested inside a
 * card are skipped. A VERSION other than the parser's own throws VCardVersionException.
 */
public abstract class VCardParser {
	private final String _version;
	private final List<VCardEntryConstructor> _interpreters = new ArrayList<VCardEntryConstructor>();
	private volatile boolean _cancelled = false;
	private int _depth = 0;

	VCardParser(String version) {
		_version = version;
	}

	public void addInterpreter(VCardEntryConstructor interpreter) {
		_interpreters.add(interpreter);
	}

	/**
	 * Stops the parse after the line being handled.
	 */
	public void cancel() {
		_cancelled = true;
	}

	public void parse(InputStream is) throws IOException, VCardVersionException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		boolean v30 = "3.0".equals(_version);
		_depth = 0;
		for (VCardEntryConstructor i : _interpreters)
			i.start();

		String line = reader.readLine();
		if (line != null && line.startsWith("\uFEFF"))
			line = line.substring(1);
		while (line != null && !_cancelled) {
			StringBuilder logical = new StringBuilder(line);
			String next = reader.readLine();
			while (next != null && next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
				logical.append(v30 ? next.substring(1) : next);
				next = reader.readLine();
			}
			handleLine(logical.toString(), v30);
			line = next;
		}

		for (VCardEntryConstructor i : _interpreters)
			i.end();
	}

	private void handleLine(String line, boolean v30) throws VCardVersionException {
		int colon = line.indexOf(':');
		if (colon <= 0)
			return;
		String[] nameAndParams = line.substring(0, colon).split(";");
		String name = nameAndParams[0].trim().toUpperCase(Locale.US);
		name = name.substring(name.lastIndexOf('.') + 1); // drop a group prefix, "item1.TEL"
		String value = line.substring(colon + 1);

		if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
			_depth++;
			if (_depth == 1)
				for (VCardEntryConstructor i : _interpreters)
					i.startEntry();
		} else if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
			if (_depth > 0 && --_depth == 0)
				for (VCardEntryConstructor i : _interpreters)
					i.endEntry();
		} else if (_depth == 1) {
			if (name.equals("VERSION")) {
				if (!value.trim().equals(_version))
					throw new VCardVersionException("vCard " + value.trim() + " is not " + _version);
				return;
			}
			List<String> types = new ArrayList<String>();
			for (int p = 1; p < nameAndParams.length; p++) {
				String param = nameAndParams[p].trim();
				int eq = param.indexOf('=');
				if (eq < 0) {
					types.add(param.toUpperCase(Locale.US)); // 2.1 bare type, "TEL;CELL"
				} else if (param.substring(0, eq).trim().equalsIgnoreCase("TYPE")) {
					for (String t : param.substring(eq + 1).replace("\"", "").split(","))
						types.add(t.trim().toUpperCase(Locale.US));
				}
			}
			List<String> values = splitValue(value, v30);
			for (VCardEntryConstructor i : _interpreters)
				i.addProperty(name, types, values);
		}
	}

	private static List<String> splitValue(String value, boolean v30) {
		List<String> result = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(i + 1);
				if (n == ';' || (v30 && (n == ',' || n == '\\'))) {
					part.append(n);
					i++;
					continue;
				}
				if (v30 && (n == 'n' || n == 'N')) {
					part.append('\n');
					i++;
					continue;
				}
				part.append(c);
			} else if (c == ';') {
				result.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		result.add(part.toString());
		return result;
	}
}
