/*
 * Builds a modal, untitled warning dialog whose check image toggles a show-again flag seeded by
 * the constructor. Callers fetch the cancel and connect text views to attach their own actions,
 * and they read showAgain afterwards.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;

public class SettingsWarningDialog extends Dialog {
	public SettingsWarningDialog(Activity activity, boolean showAgain) {
		super(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_settings_warning);
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		_showAgain = showAgain;
		if (showAgain) {
			getCheckView().setImageResource(R.drawable.checked);
		} else {
			getCheckView().setImageResource(R.drawable.unchecked);
		}
		
		getCheckView().setEnabled(true);
		
		getCheckView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped first and the image redrawn after, so the picture always
				// matches the value showAgain returns.
				_showAgain = !_showAgain;
				
				if (_showAgain) {
					getCheckView().setImageResource(R.drawable.checked);
				} else {
					getCheckView().setImageResource(R.drawable.unchecked);
				}
			}
		});
	}
	
	public boolean showAgain() {
		return _showAgain;
	}
	
	/**
	 * No listener is set on this view or on the connect view here. The caller must add one,
	 * because with setCancelable(false) nothing else closes the dialog.
	 */
	public TextView getCancelText() {
		return (TextView)findViewById(R.id.cancelText2);
	}
	
	public TextView getConnectText() {
		return (TextView)findViewById(R.id.connectText2);
	}
	
	private ImageView getCheckView() {
		return (ImageView)findViewById(R.id.checkView);
	}
	
	private boolean _showAgain = false;
} // end class SettingsWarningDialog
