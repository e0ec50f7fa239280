package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * Encapsulation of a WebDAV PROPFIND operation on one directory level
 */
public class PropFindHttpRequest extends HttpPost
{
	public PropFindHttpRequest(URI uri)
	{
		super(uri);
		// Asks for the collection and its direct children only.
		setHeader("Depth", "1");
	}

	/**
	 * Retrieves the method name
	 * @return	String containing the name of the method (DELETE, PUT etc)
	 */
	public String getMethod() 
	{
		// Sends PROPFIND while keeping HttpPost's ability to carry the request body.
		return "PROPFIND";
	}
}
