package com.lorberia.sdk.tasks;

/** A callback interface for the save settings task. */
public interface ISaveSettingsTaskHandler
{
	/** Call back if saving the settings succeeded.
	 * @param updateWifi True if the wifi settings changed. 
	 */
	public void settingsSavedSuccessful(boolean updateWifi);

	/** Call back if saving the settings failed. */
	public void settingsSavedFailed();
}
