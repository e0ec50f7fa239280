/*
 * Modal, title-less consent dialog that stores the user's analytics choice in the client settings.
 * Accept and decline each have an image and a text label, both wired to the same listener. Either
 * choice sets analytics on or off, sets the analytics-message flag to true and cancels the dialog.
 * Back presses do not close it because it is not cancellable.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.AirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.IWearableApplication;

public class AnalyticsDialog extends Dialog
{
    public AnalyticsDialog(Activity parent)
    {
        super(parent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.analytics);
        setCancelable(false);
        // Transparent window background, so only what the layout itself draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Both image buttons and both labels are enabled explicitly so they receive the click
        // listeners attached below.
        getAcceptButton().setEnabled(true);
        getDeclineButton().setEnabled(true);
        getAcceptText().setEnabled(true);
        getDeclineText().setEnabled(true);

        View.OnClickListener declineListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                IWearableApplication app = AirCruzerApplication.getApplication();
                app.getClientSettings().setAnalytics(false);
                // Both choices set this flag to true; only the analytics value differs between
                // them.
                app.getClientSettings().setAnalyticsMessage(true);
                cancel();
            }
        };

        View.OnClickListener acceptListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                IWearableApplication app = AirCruzerApplication.getApplication();
                app.getClientSettings().setAnalytics(true);
                app.getClientSettings().setAnalyticsMessage(true);
                cancel();
            }
        };

        // The image and its label share one listener, so tapping either records the same choice.
        getAcceptButton().setOnClickListener(acceptListener);
        getAcceptText().setOnClickListener(acceptListener);
        getDeclineButton().setOnClickListener(declineListener);
        getDeclineText().setOnClickListener(declineListener);
    }

    /**
     * Looks the view up on every call instead of caching it; the same holds for the other view
     * getters.
     */
    private ImageView getAcceptButton()
    {
        return (ImageView)findViewById(R.id.acceptButton);
    }

    private ImageView getDeclineButton()
    {
        return (ImageView)findViewById(R.id.declineButton);
    }

    private TextView getAcceptText()
    {
        return (TextView)findViewById(R.id.acceptText);
    }

    private TextView getDeclineText()
    {
        return (TextView)findViewById(R.id.declineText);
    }
}
