/*
 * Callbacks for a preferred-network connect outcome, each given the network concerned.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.NetworkResult;

public interface IConnectPreferredNetworkTaskHandler {
	void connectPreferredNetworkSuccess(NetworkResult network);
	void connectPreferredNetworkFailure(NetworkResult network);
}
