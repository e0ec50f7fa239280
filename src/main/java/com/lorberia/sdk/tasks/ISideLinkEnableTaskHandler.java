package com.lorberia.sdk.tasks;

/** SideLink enable task interface. */
public interface ISideLinkEnableTaskHandler
{
	/** Call back when the SideLink status has changed.
	 * @param isEnabled True if enabled; False if disabled.
	 */
	public void sideLinkStatusChanged(boolean isEnabled);
}
