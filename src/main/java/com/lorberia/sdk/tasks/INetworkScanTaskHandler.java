package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.NetworkResult;

import java.util.List;

/** Call back handler for doing a network scan. */
public interface INetworkScanTaskHandler
{
	/** Handle the networks found in the network scan.
	 * @param networks List of NetworkResult hits.
	 * @param first True if the network scan was started by this request.
	 * @param isLocked If the server was locked during the network scan.
	 */
	public void handleNetworks(List<NetworkResult> networks, boolean first, boolean isLocked);
}
