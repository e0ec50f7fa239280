package com.ValtaLix.AirCruzer.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into left or right swipes and confirmed single taps into taps; every other gesture
 * keeps the default behaviour.
 */
public class WearableGestureDetector extends GestureDetector.SimpleOnGestureListener 
{
	/* ========================================
	 *         Private member variables
	 *=========================================*/
	/** The controller. */
	private IGestureHandler  m_controller ;

	/*! END PRIVATE VARIABLES */

	/* ========================================
	 *           Constructors
	 *=========================================*/
	/**
	 * Instantiates a new wearable gesture listener.
	 */
	public WearableGestureDetector(IGestureHandler controller)
	{
		if (controller == null) throw new IllegalArgumentException("controller") ;

		m_controller = controller ;
	}

	/**
	 * onDown
	 * Returns true so the detector keeps following the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true ;
	}

	/**
	 * Detects horizontal swipes; mostly vertical flings are ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
	{
		// Any exception from the events or the controller is swallowed, so a failing swipe handler
		// never escapes into touch dispatch.
		try 
		{
			// Distances are in pixels and speed in pixels per second. A fling that drifts more
			// than 250 vertically is dropped; otherwise it needs more than 120 of horizontal
			// travel and a horizontal speed above 200. For example, x going from 400 to 250 moves
			// 150 to the left.
			if (Math.abs(e1.getY()-e2.getY()) > 250) 
			{
				// Too much vertical movement: not a swipe
			}
			else if (e1.getX()-e2.getX() > 120 && Math.abs(vX) > 200 )
			{
				// Swipe right to left:
				m_controller.onRightSwipe() ;
			}
			else if (e2.getX()-e1.getX() > 120 && Math.abs(vX) > 200 ) 
			{
				// Swipe left to right:
				m_controller.onLeftSwipe() ;
			}
		} 
		catch (Exception e) 
		{ 
			//.. Ignore 
		}

		// Always false, whether or not a swipe was reported.
		return false ;
	}

	/**
	 * Used to indicate a single tap was done.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// This only fires once the detector is sure no double tap follows, so it arrives a little
		// after the finger lifts.
		m_controller.onTap() ;
		return super.onSingleTapConfirmed(e);
	}
}
