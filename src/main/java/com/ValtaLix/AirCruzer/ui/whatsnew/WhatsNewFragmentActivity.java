package com.ValtaLix.AirCruzer.ui.whatsnew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ValtaLix.AirCruzer.R;

/**
 * Shows the three What's New pages in a ViewPager. A tap on the last page finishes it
 * (Page3Fragment). No result or extras are set.
 */
public class WhatsNewFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);

		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new Page1Fragment();
				case 1:
					return new Page2Fragment();
				default:
					return new Page3Fragment();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
	}
}
