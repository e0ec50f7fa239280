package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/** Interface for clients to implement when using the move/rename task. */
public interface IMoveRenameTaskHandler
{
	/** Move or rename operation finished successfully. This method is called in the UI thread.
	 * @param entry The FileEntry that was moved or renamed.
	 * @param isMove True if this was a move operation.
	 */
	public void moveRenameSuccessful(FileEntry entry, boolean isMove);

	
	/** Move or rename operation was not successful. The device returned an error.
	 * This method is called in the UI thread.
	 * @param entry The FileEntry that was moved or renamed.
	 * @param isMove True if this was a move operation.
	 */
	public void moveRenameFailed(FileEntry entry, boolean isMove);
}
