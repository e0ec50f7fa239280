package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

/**
 * List preference whose summary is shown in bold white when enabled and bold grey when disabled.
 */
public class WhiteListPreference extends ListPreference 
{
	/* ========================================
	 *         Constructors
	 *=========================================*/
	/**
	 * Constructor without attributes.
	 */
	public WhiteListPreference(Context context) 
	{
		this(context, null);
	}

	/**
	 * Constructor.  Notes that we call constructor of super class.
	 */
	public WhiteListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	/**
	 * Formats the summary with the current entry and colors it according to the enabled state.
	 * Returns null if either the summary or the entry is missing.
	 */
	@Override
	public CharSequence getSummary() 
	{
		// The stored summary is used as a format pattern with the selected entry as its one
		// argument: "Quality: %s" with entry "High" gives "Quality: High". With no selection or no
		// summary, no summary is shown.
		CharSequence entry = getEntry();
		final CharSequence summary = super.getSummary() ;

        if (summary == null || entry == null) 
        {
        		return null;
        }
        else 
        {
        // The colour is chosen on every call from the current enabled state, so toggling enabled
        // recolours the summary the next time it is drawn.
        if (isEnabled())
        	return createWhiteSpanForSettingsText(String.format(summary.toString(), entry)) ;
        else
	        	return createGreySpanForSettingsText(String.format(summary.toString(), entry)) ;
        }        
	}	

	/**
	 * Sets the value, then notifies that the preference changed so the summary is refreshed.
	 */
	@Override
	public void setValue(String value)
	{
		super.setValue(value) ;		
		// notifyChanged makes the list redraw this row, so getSummary runs again and shows the new
		// entry.
		notifyChanged();
	}
	
	/**
	 * Override and color properly when set.
	 */
	@Override
	public void setSummary(CharSequence summary)
	{
		// An empty or null summary is stored as null, which makes getSummary return null. Spans
		// added here are dropped when getSummary formats from the plain text.
		if (isEnabled())
			super.setSummary(createWhiteSpanForSettingsText(summary));
		else			
			super.setSummary(createGreySpanForSettingsText(summary));

	}
	
	/**
	 * Create a bold white colored span for a string.
	 *
	 * @param s The string to be spanned.
	 * @return A spanned string, or null if the string is null or empty.
	 */
	private Spannable createWhiteSpanForSettingsText( CharSequence s )
	{
		Spannable result = null;

		// Null and empty both give null rather than an empty span.
		if ( s != null && s.length() != 0 )
		{
			result = new SpannableString(s);
			// Both spans cover the whole text, and the inclusive flags also stretch them over text
			// inserted at either edge.
			result.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return result;
	}

	/**
	 * Create a bold grey coloured span for a string.
	 *
	 * @param s The string to be spanned.
	 * @return A spanned string, or null if the string is null or empty.
	 */
	private Spannable createGreySpanForSettingsText( CharSequence s )
	{
		Spannable result = null;

		if ( s != null && s.length() != 0 )
		{
			result = new SpannableString(s);
			result.setSpan(new ForegroundColorSpan(0xFF888888), 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return result;
	}
}
