package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.NetworkResult;

import java.util.List;

/** Task handler for getting preferred networks */
public interface IPreferredNetworkTaskHandler
{
	/** Handle the list of networks returned from the preferred network task
	 * @param networks The list of preferred networks returned
	 */
	public void handlePreferredNetworks(List<NetworkResult> networks);
}
