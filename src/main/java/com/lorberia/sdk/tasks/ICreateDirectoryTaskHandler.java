/*
 * Callbacks reporting whether creating the directory at a path succeeded.
 */
package com.lorberia.sdk.tasks;

public interface ICreateDirectoryTaskHandler {
	void createDirectorySuccessful(String path);
	void createDirectoryFailed(String path);
}
