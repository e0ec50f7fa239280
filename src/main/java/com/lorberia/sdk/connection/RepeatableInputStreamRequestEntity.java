package com.lorberia.sdk.connection;

import com.lorberia.sdk.data.ProgressInputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.InputStreamEntity;

/** 
 * Implementation of a request entity that provides an input stream for upload and is repeatable (meaning the input stream will be reset
 * before any write attempt after the first one).
 */
public class RepeatableInputStreamRequestEntity extends BasicHttpEntity
{
	/**
	 * Constructor
	 * @param 	stream		Input stream, must support resets
	 * @param	length		Number of bytes available on the input stream
	 */
	public RepeatableInputStreamRequestEntity(ProgressInputStream stream, long length)
	{
		super();
		setChunked(false);
		// The wrapped entity does the actual writing. The base-class content and length are set
		// too, so getContent() and getContentLength() report the same stream.
		_inputStreamRequestEntity = new InputStreamEntity(stream, length);
		_inputStreamRequestEntity.setContentType("application/octet-stream");
		_content = stream;
		
		setContent(_content);
		setContentType("application/octet-stream");
		setContentLength(length);
	}
	
	/**
	 * The content is never chunked.
	 * 
	 * @see HttpEntity#isChunked()
	 */
	@Override
	public boolean isChunked() 
	{
		return false;
	}

	/**
	 * @return <code>true</code>
	 */
	@Override
	public boolean isRepeatable() 
	{
		return true;
	}

	/**
	 * Writes the contents of the input stream to the <code>out</code> stream.
	 * 
	 * @see HttpEntity#writeTo(OutputStream)
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException 
	{
		try 
		{
			// Every attempt after the first calls reset() on the stream so the full body is
			// resent. The stream must support reset.
			if (!_firstAttempt && isRepeatable()) 
			{
				_content.reset();
			}

			_firstAttempt = false;
			_inputStreamRequestEntity.writeTo(out);
		}
		catch (IOException e) 
		{
			// keep the first error and rethrow it on any later failed attempt
			if (_originalException == null) 
			{
				_originalException = e;
			}
			// Every failed attempt rethrows the first error, not the latest one.
			throw _originalException;
		}
	}

	/** 
	 * Our content input stream 
	 */
	private ProgressInputStream	_content;
	
	/**
	 * Our input stream entity (we let this do most of the work) 
	 */
	private InputStreamEntity _inputStreamRequestEntity;
	
	/**
	 * internal flag so we know that we've tried at least once to write to the output stream
	 */
	private boolean _firstAttempt = true;
	
	/** 
	 * Set by the first write error and rethrown in subsequent failed write attempts 
	 */
	private IOException _originalException;
}
