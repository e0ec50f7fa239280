package com.ValtaLix.AirCruzer;

import com.ValtaLix.AirCruzer.ui.activities.SplashActivity;

public class SplashThread extends Thread
{
	private SplashActivity _activity  = null;   // Our MAIN activity reference
	private boolean        _closeFlag = false; // Used for "discarding" the close
	
	/**
	 * SplashThread - Accepts an activity reference for notification
	 */
	public SplashThread( final SplashActivity activity )
	{
		if( activity == null )
		{
			throw new IllegalArgumentException("activity");
		}
		
		_activity = activity;
	}
	
	/**
	 * setCloseFlag - Sets the internal "close timer" flag 
	 */
	public synchronized void setCloseFlag()
	{
		_closeFlag = true;
	}
	
	/**
	 * run - override of thread method
	 */
	public void run() 
    {
        try 
        {
            synchronized( this ) 
            {
               // Waits at most 2000 ms on this object's monitor; an interrupt only ends the wait
               // early and still reaches the flag check.
               wait( 2000 );
            }
        } 
        catch( InterruptedException ex )
        { 		
        	/* We really don't care if the wait happens! */
        }           
      
        // If we should still be active - then we'll change our activity!
        synchronized( this )
        {
            if ( !_closeFlag )
            {
            	// Called on this worker thread, not the UI thread, and skipped once setCloseFlag() has
            	// run.
            	_activity.switchToApp();
            }
        }
    }
}
