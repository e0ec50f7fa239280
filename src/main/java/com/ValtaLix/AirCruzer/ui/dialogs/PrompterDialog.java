/*
 * Shows a modal, untitled rating prompt on a transparent window with three choices, each reachable
 * from both an image and a text view. Never calls prompterShown on the application, later calls
 * resetPrompter, and rate calls resetPrompter and then opens a store review page chosen by
 * isKindle. Every choice closes the dialog.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.AirCruzerApplication;
import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.IWearableApplication;

public class PrompterDialog extends Dialog {
	public PrompterDialog(Activity activity) {
		super(activity);
		_parent = activity;
		
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prompter);
		// The back key does not close the dialog, so only the three listeners end it.
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		getRateButton().setEnabled(true);
		getLaterButton().setEnabled(true);
		getNeverButton().setEnabled(true);
		getRateText().setEnabled(true);
		getLaterText().setEnabled(true);
		getNeverText().setEnabled(true);
		
		View.OnClickListener neverListener = new View.OnClickListener() {
			public void onClick(View v) {
				IWearableApplication app = AirCruzerApplication.getApplication();
				app.prompterShown();
				cancel();
			}
		};

		View.OnClickListener laterListener = new View.OnClickListener() {
			public void onClick(View v) {
				IWearableApplication app = AirCruzerApplication.getApplication();
				app.resetPrompter();
				cancel();
			}
		};

		View.OnClickListener rateListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The cast is needed because isKindle is called on IAirCruzerApplication, not on
				// IWearableApplication. The dialog is cancelled before the store is opened.
				IAirCruzerApplication app = (IAirCruzerApplication)AirCruzerApplication.getApplication();
				app.resetPrompter();
				cancel();
				
				Uri uri;
				if (app.isKindle()) {
					uri = Uri.parse("http://www.amazon.com/review/create-review/ref=dp_db_cm_cr_acr_wr_link?ie=UTF8&asin=B00DM8PK3O&channel=detail-glance&nodeID");
				} else {
					uri = Uri.parse("market://details?id=com.ValtaLix.AirCruzer"); 
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// If no app handles the URI, the failure is only logged, so the dialog simply
				// closes with no visible message.
				try {
					_parent.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Log.d("Air Cruzer", "PrompterDialog::onClick() - Cannot launch market."); 
				}
			}
		};
		
		// Icon and label share one listener, so tapping either has the same effect.
		getNeverButton().setOnClickListener(neverListener);
		getNeverText().setOnClickListener(neverListener);

		getLaterButton().setOnClickListener(laterListener);
		getLaterText().setOnClickListener(laterListener);

		getRateButton().setOnClickListener(rateListener);
		getRateText().setOnClickListener(rateListener);
	}
	
	private ImageView getRateButton() {
		return (ImageView)findViewById(R.id.acceptButton);
	}

	private ImageView getLaterButton() {
		return (ImageView)findViewById(R.id.laterButton);
	}

	private ImageView getNeverButton() {
		return (ImageView)findViewById(R.id.declineButton);
	}

	private TextView getRateText() {
		return (TextView)findViewById(R.id.promptNowText);
	}

	private TextView getLaterText() {
		return (TextView)findViewById(R.id.promptRemindText);
	}
	
	private TextView getNeverText() {
		return (TextView)findViewById(R.id.promptNeverText);
	}
	
	/**
	 * Field initializers run after super() but before the constructor body, so this null does not
	 * overwrite the activity assigned above.
	 */
	private Activity _parent = null;
} // end class PrompterDialog
