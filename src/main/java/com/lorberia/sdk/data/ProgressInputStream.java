package com.lorberia.sdk.data;

import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Upload stream that reports the bytes read so far to an IProgressUpdate and fails the upload
 * with an IOException once the task is cancelled. reset() rewinds to the start, so a retried
 * request can send the body again.
 */
public class ProgressInputStream extends FilterInputStream
{
	/** Progress is reported every this many bytes, and at the end. */
	private static final long REPORT_INTERVAL = 16 * 1024;

	/**
	 * Constructor
	 * @param in			The stream to upload, a FileInputStream or a stream supporting mark
	 * @param totalBytes	Number of bytes the stream holds
	 * @param startBytes	Count reported for the first byte, for a transfer that has a part done
	 * @param progress		Receives the counts; may be null
	 */
	public ProgressInputStream(InputStream in, long totalBytes, long startBytes, IProgressUpdate progress)
	{
		super(in);
		_total = totalBytes;
		_start = startBytes;
		_count = startBytes;
		_reported = startBytes;
		_progress = progress;

		if (!(in instanceof FileInputStream))
			in.mark(Integer.MAX_VALUE);
		else
		{
			try
			{
				_filePosition = ((FileInputStream) in).getChannel().position();
			}
			catch (IOException e)
			{
				_filePosition = 0;
			}
		}
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return (read(one, 0, 1) == 1) ? (one[0] & 0xff) : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if ((_progress != null) && _progress.isCancelled())
			throw new IOException("ProgressInputStream::read() - Transfer cancelled");

		int count = super.read(buffer, offset, length);
		if (count > 0)
			_count += count;

		if ((_progress != null) && (_count != _reported)
				&& ((count < 0) || (_count >= _total) || (_count - _reported >= REPORT_INTERVAL)))
		{
			_reported = _count;
			_progress.updateProgress(_count);
		}
		return count;
	}

	/**
	 * Rewinds to where the stream stood when wrapped and the count to startBytes.
	 */
	@Override
	public synchronized void reset() throws IOException
	{
		if (in instanceof FileInputStream)
			((FileInputStream) in).getChannel().position(_filePosition);
		else
			in.reset();

		_count = _start;
		_reported = _start;
	}

	private final long _total;
	private final long _start;
	private long _filePosition;
	private long _count;
	private long _reported;
	private final IProgressUpdate _progress;
}
