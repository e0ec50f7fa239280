/*
 * Callbacks DeleteTask invokes on the UI thread with the entry it tried to delete.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

public interface IDeleteTaskHandler {
	void deleteSuccessful(FileEntry entry);
	void deleteFailed(FileEntry entry);
}
