package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Used to detect taps and swipes and pass them on to a gesture handler.
 */
public class TouchHandler implements View.OnTouchListener 
{
	/* ========================================
	 *         Private member variables
	 *=========================================*/
	/** The controller. */
	private IGestureHandler  m_controller ;
	
	/** The gesture detector. */
	private GestureDetector  m_gestureDetector ;
	
	/*! END MEMBER VARIABLES */

	/* ========================================
	 *             Constructors
	 *=========================================*/
	/**
	 * Instantiates a new touch handler.
	 */
	public TouchHandler(Context ctxt, IGestureHandler controller)
	{
		// Fails at construction rather than on the first gesture, because the detector's listener
		// forwards every tap and swipe to this controller.
		if (controller == null) throw new IllegalArgumentException("controller") ;
		
		m_controller = controller ;
		m_gestureDetector = new GestureDetector(ctxt, new WearableGestureDetector(m_controller)) ;
	}

	/**
	 * Passes the touch event to the gesture detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// The detector's result tells the view whether the event was used; the listener's onDown
		// returns true, so the rest of the gesture keeps arriving.
		return m_gestureDetector.onTouchEvent(event) ;		
	}

}
