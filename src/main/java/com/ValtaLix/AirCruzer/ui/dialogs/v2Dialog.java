/*
 * Shows a modal, untitled alert with accept and decline choices, each bound to both an image and a
 * text view. Decline only cancels. Accept tries to open a store listing through the parent
 * activity and cancels afterwards, whether or not that worked.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ValtaLix.AirCruzer.R;

public class v2Dialog extends Dialog {
	public v2Dialog(final Activity activity) {
		super(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v2_device_alert);
		setCancelable(false);
		// Replaces the window background with a transparent color read from the activity's
		// resources.
		getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
		
		getAcceptButton().setEnabled(true);
		getDeclineButton().setEnabled(true);
		getAcceptText().setEnabled(true);
		getDeclineText().setEnabled(true);
		
		final Activity parent = activity;
		View.OnClickListener declineListener = new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		};

		// Unlike PrompterDialog, the launch is tried before cancel, and a missing handler shows a
		// toast instead of writing a log line.
		View.OnClickListener acceptListener = new View.OnClickListener() {
			public void onClick(View v) {
				// open the market instead of the browser
				Uri uri = Uri.parse("market://details?id=com.sandisk.connect");
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
				    parent.startActivity(myAppLinkToMarket);
				}
				catch (ActivityNotFoundException e)
				{
				    Toast.makeText(parent, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
				}
				cancel();
			}
		};
		
		// Both the icon and its label trigger the same listener.
		getAcceptButton().setOnClickListener(acceptListener);
		getAcceptText().setOnClickListener(acceptListener);
		
		getDeclineButton().setOnClickListener(declineListener);
		getDeclineText().setOnClickListener(declineListener);
	}
	
	/**
	 * Each getter re-runs findViewById, so it returns null if called before setContentView.
	 */
	private ImageView getAcceptButton() {
		return (ImageView)findViewById(R.id.acceptButton);
	}

	private ImageView getDeclineButton() {
		return (ImageView)findViewById(R.id.declineButton);
	}

	private TextView getAcceptText() {
		return (TextView)findViewById(R.id.acceptText);
	}
	
	private TextView getDeclineText() {
		return (TextView)findViewById(R.id.declineText);
	}
	
} // end class v2Dialog
