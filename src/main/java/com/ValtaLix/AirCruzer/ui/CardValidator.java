/*
 * Checks that the current device's storage card is present, mounted and writable, and then checks
 * file sizes against the limit of the card's format. validateCard shows a wait dialog and starts a
 * SettingsTask with this object as its handler, and the task answers through settingsSuccessful or
 * settingsFailed. Outcomes end by closing the wait dialog and calling the handler's cardValidated:
 * with true at once on success, or with false when an alert's OK button is pressed. isFileOkay
 * reads settings that are stored only by a successful validation, so it returns false until
 * validateCard has succeeded.
 */
package com.ValtaLix.AirCruzer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.ICardValidationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

public class CardValidator implements ISettingsTaskHandler 
{
	private IWearableApplication _application = null;
	private ICardValidationHandler _handler = null;
	/**
	 * Set only once card 0 has passed every check in settingsSuccessful, and read by isFileOkay.
	 */
	private ISettingsManager _settings = null;
	private Activity _context = null;
	/**
	 * Null whenever no progress dialog is showing; showWaitDialog and hideWaitDialog keep it that
	 * way, so at most one is open.
	 */
	private ProgressDialog _waitBox = null;
	
	/**
	 * Each null argument throws an IllegalArgumentException that carries the argument's name; the
	 * Activity supplies string resources and owns every dialog.
	 */
	public CardValidator(IWearableApplication app, Activity context, ICardValidationHandler handler) 
	{
		if(app == null)
			throw new IllegalArgumentException("app");
		
		if(handler == null)
			throw new IllegalArgumentException("handler");
		
		if(context == null)
			throw new IllegalArgumentException("context");

		_application = app;
		_context = context;
		_handler = handler;
	}
	
	public void validateCard() 
	{
		// Any exception here, including the NullPointerException thrown when there is no current
		// device, ends in the no-card alert, which also closes the wait dialog.
		try
		{
			showWaitDialog();
			SettingsTask task = new SettingsTask(_application.getCurrentDevice().getAddress(), _application.getCurrentDevice().getPort(),true, this);
			task.execute(_application.getCurrentDevice().getHardwareManager());
		}
		catch(Exception ex)
		{
			showNoCardMessage();
		}
	}
	
	public void settingsSuccessful(ISettingsManager settings) 
	{
		// Null settings and a count below one are both reported as no card, and only the card at
		// index 0 is checked.
		if(settings == null)
			showNoCardMessage();
		else if(settings.getNumberOfCards() < 1)
			showNoCardMessage();
		else
		{
			CardStatus card = settings.getCard(0);
			if(card == null)
				showNoCardMessage();
			// status 3 means the card is mounted
			else if(card.getStatus() != 3)
				showNotMountedMessage();
			else if(card.hasReadOnlyFlag() && card.isReadOnly())
				showReadOnlyMessage();
			else
			{
				// Stored before cardValidated(true) so that isFileOkay already works when the
				// handler runs.
				_settings = settings;
				hideWaitDialog();
				_handler.cardValidated(true);
			}
		}
	}
	 
	/**
	 * Example: a card of format 3 and a size of 4294967295 exceed 4294967294, so the alert is
	 * shown and false is returned, while 4294967294 itself passes; formats 2 and 3 are the only
	 * ones with a limit.
	 */
	public boolean isFileOkay(String name, long size)
	{
		boolean isOkay = true;
		long cardMaxSize = 0;
		long niceMaxSize = 0;
		
		if(_settings == null)
			isOkay = false;
		else
		{
			CardStatus card = _settings.getCard(0);
			// format 4 has no file size limit; 2 and 3 do
			if(card.getFormat() != 4)
			{
				if(card.getFormat() == 2)
				{
					cardMaxSize = 2147483648L;
					// niceMaxSize is only the figure shown in the alert; the comparison uses
					// cardMaxSize.
					niceMaxSize = 2000000000;
				}
				else if (card.getFormat() == 3)
				{
					cardMaxSize = 4294967294L;
					niceMaxSize = 4000000000L;
				}
					
				// Formats other than 2, 3 and 4 leave cardMaxSize at 0, so any size is accepted
				// for them.
				if(cardMaxSize != 0)
				{
					if(size > cardMaxSize)
					{
						// Besides the false return, pressing OK on this alert also calls
						// cardValidated(false).
						showBigFileMessage(name, size, niceMaxSize);
						isOkay = false;
					}
				}
			}
		}

		return isOkay;
	}
	 
	public void settingsFailed() 
	{
		showNoCardMessage();
	}
	
	private void showBigFileMessage(String path, long fileSize, long niceMaxSize) 
	{
		// Fills the cardBigFile format string with the path and both sizes formatted by
		// WearableApplication.formatSize.
		String msg = _context.getResources().getString(R.string.cardBigFile, path, WearableApplication.formatSize(fileSize), WearableApplication.formatSize(niceMaxSize));
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardBigTitle, msg,
				new DialogInterface.OnClickListener()
		        {
					public void onClick(DialogInterface dialog, int button) 
	                {
	                    dialog.dismiss();
                        _handler.cardValidated(false);
	                }
	            });
	}
	
	private void showReadOnlyMessage()
	{
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, R.string.cardCheckReadOnly, 
			 new DialogInterface.OnClickListener()
	        {
	         public void onClick(DialogInterface dialog, int button) 
	         {
	             dialog.dismiss();
	             _handler.cardValidated(false);
	         }
		 });
	}
	
	private void showNotMountedMessage()
	{
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, R.string.cardCheckUnknownFormat, 
			 new DialogInterface.OnClickListener()
	        {
	         public void onClick(DialogInterface dialog, int button) 
	         {
	             dialog.dismiss();
	             _handler.cardValidated(false);
	         }
		 });
	}
	
	private void showNoCardMessage()
	{
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.cardCheckTitle, R.string.cardCheckNoSD, 
			 new DialogInterface.OnClickListener()
	        {
	         public void onClick(DialogInterface dialog, int button) 
	         {
	             dialog.dismiss();
	             _handler.cardValidated(false);
	         }
		 });
	}
	
	protected void showMessageBox(int icon, int title, int msg, final DialogInterface.OnClickListener listener)
    {
        showMessageBox(icon, title, _context.getResources().getString(msg), listener);
    }

    /**
     * The wait dialog is closed first so the alert does not sit beside it. The alert cannot be
     * cancelled, so only its OK button closes it; with a null listener that button just dismisses
     * it. If show throws BadTokenException, the exception is only logged and the listener never
     * runs.
     */
    protected void showMessageBox(int icon, int title, String msg, final DialogInterface.OnClickListener listener)
    {
        // need to close wait box first
    	hideWaitDialog();
    	
        final AlertDialog ad = (new AlertDialog.Builder(_context)).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(icon);
        ad.setTitle(_context.getResources().getString(title));
        ad.setMessage(msg);
        if(listener == null)
	        ad.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(R.string.okay), 
	        		new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int button) 
	                {
	                    dialog.dismiss();
	                }
	            });
        else
        	ad.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(R.string.okay), listener);
		try{ad.show();}catch(WindowManager.BadTokenException e){Log.e("Air Cruzer", "CardValidator::showMessageBox() - Bad window handle showing dialog -->" + e);}
    }
    
    private void showWaitDialog() 
    {
        if( _waitBox == null )
        {
        	try
        	{
	            // The final true makes the progress dialog indeterminate; the same string is used
	            // for both its title and its message.
	            _waitBox = ProgressDialog.show(_context, _context.getResources().getString(R.string.pleaseWait), _context.getResources().getString(R.string.pleaseWait), true );
	            _waitBox.setCancelable(false);
	            _waitBox.setCanceledOnTouchOutside(false);
        	}catch(WindowManager.BadTokenException e){Log.e("Air Cruzer", "CardValidator::showWaitDialog() - Bad window handle showing dialog -->" + e);}
        }
    }

    private void hideWaitDialog() 
    {
        if(_waitBox != null) 
        {
            // The field is cleared even when dismiss throws, so the next showWaitDialog can open a
            // new box.
            try{_waitBox.dismiss();}catch(IllegalArgumentException e){Log.e("Air Cruzer", "CardValidator::hideWaitDialog() - Exception closing card validation progress box: " + e.toString());}
            _waitBox = null;
        }
    }

}
