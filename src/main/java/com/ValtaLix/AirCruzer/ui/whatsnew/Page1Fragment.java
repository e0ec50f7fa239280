/*
 * Inflates the first what's-new page layout as the fragment's view, returning null when there is
 * no container. It passes false so the fragment manager does the attaching.
 */
package com.ValtaLix.AirCruzer.ui.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ValtaLix.AirCruzer.R;

public class Page1Fragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.whats_new_page1, container, false);
		return view;
	}
}
