package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Encapsulation of a WebDAV MOVE operation, which moves or renames a file or directory
 */
public class MoveHttpRequest extends HttpRequestBase
{
	/**
	 * @param url				Encoded URL of the file or directory to move
	 * @param destinationUrl	Encoded URL it is moved to
	 */
	public MoveHttpRequest(String url, String destinationUrl)
	{
		super();
		setURI(URI.create(url));
		setHeader("Destination", destinationUrl);
	}

	/**
	 * Retrieves the method name
	 * @return	String containing the name of the method (DELETE, PUT etc)
	 */
	public String getMethod() 
	{
		return "MOVE";
	}
}
