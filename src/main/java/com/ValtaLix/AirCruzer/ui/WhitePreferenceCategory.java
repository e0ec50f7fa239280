package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference category whose title is shown in bold white, like the summary of WhiteListPreference.
 */
public class WhitePreferenceCategory extends PreferenceCategory
{
	/**
	 * Constructor without attributes.
	 */
	public WhitePreferenceCategory(Context context)
	{
		this(context, null);
	}

	/**
	 * Constructor used when inflating from XML.
	 */
	public WhitePreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Constructor used when inflating from XML with a style.
	 */
	public WhitePreferenceCategory(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Colours the title bold white each time the row is bound.
	 */
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		TextView title = (TextView)view.findViewById(android.R.id.title);
		if (title != null)
		{
			title.setTextColor(0xFFFFFFFF);
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
}
