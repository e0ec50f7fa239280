package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

import java.util.List;

/** File List task interface. */
public interface IFileListTaskHandler
{
	/** Call back after the file list task has succeeded.
	 * @param entries The list of FileEntry objects that were returned.
	 */
	public void fileListSuccessful(List<FileEntry> entries, boolean replyFlag);

	/** Call back after the file list task fails to find any information.
	 */
	public void fileListFailed(boolean replyFlag);
}
