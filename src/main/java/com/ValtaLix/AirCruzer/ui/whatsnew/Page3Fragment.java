/*
 * Inflates the third what's-new page and returns null when there is no container. A tap on its
 * page view finishes the hosting activity, which closes the whole what's-new screen rather than
 * only this page.
 */
package com.ValtaLix.AirCruzer.ui.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ValtaLix.AirCruzer.R;

public class Page3Fragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.whats_new_page3, container, false);
		view.findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		return view;
	}
}
