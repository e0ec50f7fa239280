/*
 * The person using the app, for the start and the tests (not project code): taps and swipes on the app's
 * own screens, found by their views and adapters.
 */
package com.lorberia.stubs;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.activities.AirCruzerPickerActivity;
import com.ValtaLix.AirCruzer.ui.activities.MainActivity;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.lorberia.sdk.data.DeviceResult;

public final class User {

	private User() {
	}

	/**
	 * From the launcher to the file browser: closes the tour on a first start, taps the stand-in device in the
	 * picker, accepts the direct-link warning and returns MainActivity once it lists the card's root.
	 */
	public static MainActivity startAndConnect() throws Exception {
		return startAndConnect(RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** The same, with the app launched by the given intent (such as a file another app shares). */
	public static MainActivity startAndConnect(Intent intent) throws Exception {
		Host.launch(intent);
		boolean[] tapped = new boolean[1];
		boolean done = Host.runUntil(() -> {
			Activity top = Host.top();
			if (top instanceof WhatsNewFragmentActivity) {
				finishWhatsNew((WhatsNewFragmentActivity) top);
			} else if (top instanceof AirCruzerPickerActivity) {
				if (!tapInDialog(R.id.connectText2) && !tapped[0]) {
					tapped[0] = tapDevice((AirCruzerPickerActivity) top, Host.device.getName());
				}
			} else if (top instanceof MainActivity) {
				ListView files = (ListView) top.findViewById(R.id.main_list_view);
				return files.getAdapter() != null && files.getAdapter().getCount() > 0;
			}
			return false;
		}, 60000);
		if (!done) {
			throw new AssertionError("did not reach the file browser; on top: " + Host.top());
		}
		return (MainActivity) Host.top();
	}

	/** From the launcher to the device picker, closing the tour on a first start; returns the picker. */
	public static AirCruzerPickerActivity startAtPicker() throws Exception {
		Host.launch(RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		boolean done = Host.runUntil(() -> {
			Activity top = Host.top();
			if (top instanceof WhatsNewFragmentActivity) {
				finishWhatsNew((WhatsNewFragmentActivity) top);
			}
			return top instanceof AirCruzerPickerActivity
				&& ((ListView) top.findViewById(android.R.id.list)).getAdapter() != null;
		}, 60000);
		if (!done) {
			throw new AssertionError("did not reach the device picker; on top: " + Host.top());
		}
		return (AirCruzerPickerActivity) Host.top();
	}

	/** Swipes to the last what's-new page and taps it. */
	public static void finishWhatsNew(WhatsNewFragmentActivity tour) {
		ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
		pager.setCurrentItem(2, false);
		Host.step();
		tour.findViewById(R.id.page).performClick();
	}

	/** Taps the picker's row for the named device; false while it is not listed or not yet enabled. */
	public static boolean tapDevice(AirCruzerPickerActivity picker, String name) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int position = position(list.getAdapter(), name);
		if (position < 0) {
			return false;
		}
		return list.getAdapter().getView(position, null, list).performClick();
	}

	/** Position of the adapter's device or file item whose toString or name matches, or -1. */
	public static int position(Adapter adapter, String name) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DeviceResult && name.equals(((DeviceResult) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps an item of a list or grid as the finger would, through its item-click listener. */
	public static void tapItem(AdapterView<?> view, int position) {
		View row = view.getAdapter().getView(position, null, view);
		view.performItemClick(row, position, view.getAdapter().getItemId(position));
	}

	/** Taps a view of the dialog on top; false when no showing dialog has it. */
	public static boolean tapInDialog(int id) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View view = (dialog == null || !dialog.isShowing()) ? null : dialog.findViewById(id);
		if (view == null) {
			return false;
		}
		view.performClick();
		return true;
	}

	/** The on-screen activity the user is looking at. */
	public static Activity screen() {
		return Host.top();
	}
}
