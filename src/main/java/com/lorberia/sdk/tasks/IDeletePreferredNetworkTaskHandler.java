/*
 * Callbacks for a preferred-network delete, carrying no arguments either way.
 */
package com.lorberia.sdk.tasks;

public interface IDeletePreferredNetworkTaskHandler {
	void deletePreferredNetworkSuccess();
	void deletePreferredNetworkFailure();
}
