/*
 * Callback that receives the id of a clicked action bar menu item and supplies a Context.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;

public interface IActionBarMenuHandler {

	void onActionBarNavMenuItemClicked(int itemId);
	
	Context getActivityContext();
	
}
