package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.NetworkResult;

/** Task handler callback interface for saving preferred networks */
public interface ISavePreferredNetworkTaskHandler
{
	/** Fires when the network was successfully saved
	 * @param network The NetworkResult object that was used in this save operation
	 */
	public void savePreferredNetworkSuccess(NetworkResult network);
	
	
	/** Fires when the operation failed
	 * @param network The NetworkResult object that was used in this operation
	 */
	public void savePreferredNetworkFailure(NetworkResult network);
	
	
	/** Fires when the preferred network list is full 
	 * @param network The NetworkResult object that was used in this operation
	 */
	public void savePreferredNetworkFull(NetworkResult network);
}
