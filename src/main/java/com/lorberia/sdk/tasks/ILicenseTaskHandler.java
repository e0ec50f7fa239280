package com.lorberia.sdk.tasks;

/** A callback interface for the license task. */
public interface ILicenseTaskHandler
{
	/** Call back with the license text read from the device.
	 * @param license The license text.
	 */
	public void licenseSuccess(String license);

	/** Call back if the license could not be read. */
	public void licenseFailed();
}
