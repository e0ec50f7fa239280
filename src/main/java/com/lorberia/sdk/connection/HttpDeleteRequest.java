package com.lorberia.sdk.connection;

import org.apache.http.client.methods.HttpPost;

/**
 * Encapsulation of an HTTP DELETE operation
 */
public class HttpDeleteRequest extends HttpPost
{
	public HttpDeleteRequest(String commandName)
	{
		super(commandName);
	}

	/**
	 * Retrieves the method name
	 * @return	String containing the name of the method (DELETE, PUT etc)
	 */
	public String getMethod() 
	{
		// Sends DELETE while keeping HttpPost's ability to carry a request body.
		return "DELETE";
	}
}
