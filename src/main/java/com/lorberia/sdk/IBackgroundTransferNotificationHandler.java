package com.lorberia.sdk;

import com.lorberia.sdk.data.FileEntry;

/**
 * IBackgroundTransferNotificationHandler -
 *    progressUpdate : called while a download or upload to or from a remote device is running.
 *    copyToComplete : called after a copy to the device has ended
 *    copyFromComplete : called after a copy from the device has ended
 *    itemsUpdated : called after a change with regards to local entries happens 
 *                      (delete, drag, create...) 
 */
public interface IBackgroundTransferNotificationHandler {
	/**
	 * Carries both the raw amount done against the maximum and a precomputed percentage, so
	 * handlers need not divide.
	 */
	void progressUpdate(long progressTotal, float progressPercent, long progressMax);
	void copyToComplete(FileEntry entry);
	void copyFromComplete(FileEntry entry);
	/**
	 * Takes no arguments, so handlers must reread local entries themselves.
	 */
	void itemsUpdated();
}
