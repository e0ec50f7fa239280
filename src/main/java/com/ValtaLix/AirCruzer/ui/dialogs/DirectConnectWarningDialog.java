/*
 * Non-cancellable warning dialog whose message names the device kind. A checkbox image toggles a
 * show-again flag. The caller gives the starting flag, attaches its own handlers to the connect
 * and cancel labels exposed here, and reads showAgain afterwards. This class wires no handler to
 * those two labels.
 */
package com.ValtaLix.AirCruzer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;

public class DirectConnectWarningDialog extends Dialog
{
    /**
     * Mirrors the checkbox image; it starts from the constructor argument and flips on each tap of
     * the check view.
     */
    private boolean _showAgain = false;

    public DirectConnectWarningDialog(Activity parent,
                                      boolean showAgain)
    {
        super(parent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.direct_connect_warning);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        _showAgain = showAgain;

        // The image is set from the initial value so picture and flag agree before the first tap.
        if (showAgain)
        {
            getCheckView().setImageResource(R.drawable.checked);
        }
        else
        {
            getCheckView().setImageResource(R.drawable.unchecked);
        }

        getCheckView().setEnabled(true);
        getCheckView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flip first, then redraw, so the image always shows the new state.
                _showAgain = !_showAgain;

                if (_showAgain)
                {
                    getCheckView().setImageResource(R.drawable.checked);
                }
                else
                {
                    getCheckView().setImageResource(R.drawable.unchecked);
                }
            }
        });

        IAirCruzerApplication app = (IAirCruzerApplication) parent.getApplication();

        // directLinkWarningMessage is a format string whose placeholder receives the device kind
        // text, with false passed to deviceKindAsString.
        getMessageText().setText(String.format(parent.getResources().getString(R.string.directLinkWarningMessage),
            app.deviceKindAsString(parent, false)));
    }

    public boolean showAgain()
    {
        return _showAgain;
    }

    /**
     * Exposed so the caller can attach its own cancel handling; this dialog sets none.
     */
    public TextView getCancelText()
    {
        return (TextView)findViewById(R.id.cancelText2);
    }

    public TextView getConnectText()
    {
        return (TextView)findViewById(R.id.connectText2);
    }

    private ImageView getCheckView()
    {
        return (ImageView)findViewById(R.id.checkView);
    }

    private TextView getMessageText()
    {
        return (TextView)findViewById(R.id.messageText);
    }
}
