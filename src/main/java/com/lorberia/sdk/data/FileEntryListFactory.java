/*
 * Turns an XML string into a list of FileEntry objects with a SAX handler. createFileEntries
 * builds a namespace-aware parser, runs a new handler over the string and returns that handler's
 * list, or null if anything throws. startDocument resets the shared list, text buffer and
 * first-response flag. startElement opens a new entry on each response element after the first.
 * endElement copies the buffered text into the current entry by local name, and adds the entry to
 * the list when its response closes.
 */
package com.lorberia.sdk.data;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileEntryListFactory extends DefaultHandler
{
	private ArrayList<FileEntry> _entries;
	private FileEntry _currentEntry;
	private StringBuilder _builder;
	/**
	 * True until the first response element is seen; that element gets no FileEntry, so its child
	 * elements find a null entry and are skipped.
	 */
	private boolean _first;
	
	/**
	 * Utility method that initializes the parser and creates the entries.
	 * @param xml
	 * @return
	 */
	public static ArrayList<FileEntry> createFileEntries(final String xml)
	{
		ArrayList<FileEntry> entries;
		SAXParserFactory fact = SAXParserFactory.newInstance();
		fact.setNamespaceAware(true); // the handler matches on localName
		
		// Do not resolve external entities
		try
		{
			// Each feature is set in its own try so that a parser that rejects one still gets the
			// other, and parsing goes on either way.
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			SAXParser parser = fact.newSAXParser();
			InputSource source = new InputSource(new StringReader(xml));
			FileEntryListFactory handler = new FileEntryListFactory();
			parser.parse(source, handler);
			entries = handler.getEntries();
		}
		catch (Exception ex)
		{
			// Null marks a failed parse, which callers can tell apart from an empty list.
			entries = null;
			Log.d("Wearable", "FileEntryListFactory::createFileEntries() - Error parsing file entry xml " + ex);
		}
		
		return entries;
	}
	
	public ArrayList<FileEntry> getEntries()
	{
		return this._entries;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// SAX may split one text node over several calls, so text is appended rather than
		// replaced.
		this._builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		FileEntry entry = _currentEntry;
		
		try
		{
			if (entry != null)
			{
				if (localName.equalsIgnoreCase("href"))
				{
					// The href text is passed as already encoded and not local, so setFullUrl
					// keeps it and derives the decoded URL, display name and extension from it.
					this._currentEntry.setFullUrl(this._builder.toString().trim(), true, false);
				}
				else if (localName.equalsIgnoreCase("getlastmodified"))
				{
					this._currentEntry.setLastModifiedDate(this._builder.toString().trim());
				}
				else if (localName.equalsIgnoreCase("creationdate"))
				{
					this._currentEntry.setCreationDate(this._builder.toString().trim());
				}
				else if (localName.equalsIgnoreCase("getcontentlength"))
				{
					// Non-numeric text makes parseLong throw. The catch below then nulls the
					// entry, so the rest of that response is ignored and it is never added.
					this._currentEntry.setContentLength(Long.parseLong(this._builder.toString().trim()));
				}
				else if (localName.equalsIgnoreCase("getcontenttype"))
				{
					this._currentEntry.setContentType(this._builder.toString().trim());
				}
				else if (localName.equalsIgnoreCase("cachent"))
				{
					this._currentEntry.setCacheHint(this._builder.toString().trim());
				}
				else if (localName.equalsIgnoreCase("response"))
				{
					this._entries.add(_currentEntry);
				}
				
				this._builder.setLength(0);
			}
		}
		catch (Exception ex)
		{
			Log.d("Wearable", "FileEntryListFactory::endElement() - Error creating file entry " + ex);
			this._currentEntry = null;
		}
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		this._entries = new ArrayList<FileEntry>();
		this._builder = new StringBuilder();
		this._first = true;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equalsIgnoreCase("response"))
		{
			if (this._first)
			{
				// The first response element is for the parent directory
				// so throw it away.
				this._first = false;
			}
			else
			{
				// Create a new entry
				this._currentEntry = new FileEntry();
			}
		}
		
		// Clearing at every start tag drops whitespace between tags, so a child's text is not
		// prefixed by its parent's.
		this._builder.setLength(0);
	}
}
