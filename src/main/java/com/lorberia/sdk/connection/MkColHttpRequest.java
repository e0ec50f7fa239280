package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Encapsulation of a WebDAV MKCOL operation, which creates a directory
 */
public class MkColHttpRequest extends HttpRequestBase
{
	public MkColHttpRequest(URI uri)
	{
		super();
		setURI(uri);
	}

	/**
	 * Retrieves the method name
	 * @return	String containing the name of the method (DELETE, PUT etc)
	 */
	public String getMethod() 
	{
		return "MKCOL";
	}
}
