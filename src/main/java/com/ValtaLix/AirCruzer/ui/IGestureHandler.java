/*
 * Callbacks for left swipe, right swipe and tap gestures.
 */
package com.ValtaLix.AirCruzer.ui;

public interface IGestureHandler {

	void onLeftSwipe();
	
	void onRightSwipe();
	
	void onTap();
	
}
