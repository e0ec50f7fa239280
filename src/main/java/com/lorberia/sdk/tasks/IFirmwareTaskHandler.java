package com.lorberia.sdk.tasks;

/** Firmware upgrade task interface. */
public interface IFirmwareTaskHandler
{
	/** Call back after the firmware update has succeeded. */
	public void firmwareUpdateSuccess();

	/** Call back after the firmware update has failed.
	 */
	public void firmwareUpdateFailed();
}
