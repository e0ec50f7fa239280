package com.lorberia.sdk.tasks;

import com.lorberia.sdk.ISettingsManager;

/** A callback interface for the settings task. */
public interface ISettingsTaskHandler
{
	/** Call back after the settings were read from the device.
	 * @param settings The settings that were returned.
	 */
	public void settingsSuccessful(ISettingsManager settings);

	/** Call back if the settings could not be read. */
	public void settingsFailed();
}
