/*
 * Robolectric test that starts and connects through User, then reads the card listing from the
 * list view's adapter. It checks that opening Documents shows letter.txt and that both back and
 * the home menu item return to the root. It then switches to grid, checks the views swap
 * visibility with the same names, and goes back from the root to the picker. Finally it reconnects
 * by tapping the device and checks that the new MainActivity opens as a grid before switching back
 * to list.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.ValtaLix.AirCruzer.R;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;
import com.lorberia.stubs.User;

/** J10: browsing the card on the device, into a folder and back, as a list and as a grid. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends OnHost {

	@Test
	public void intoAFolderAndBackInListAndGrid() throws Exception {
		MainActivity main = User.startAndConnect();
		AbsListView list = (AbsListView) main.findViewById(R.id.main_list_view);
		// Expected root order: the folder first, then the two files; each name is the display name
		// joined to its extension.
		assertEquals(List.of("Documents", "notes.txt", "readme.txt"), names(list));
		open(list, "Documents");
		// The folder's listing arrives later, so the test waits for it rather than asserting at
		// once.
		assertTrue(Host.runUntil(() -> names(list).equals(List.of("letter.txt")), 10000));
		main.onBackPressed();
		assertTrue(Host.runUntil(() -> names(list).contains("notes.txt"), 10000));
		open(list, "Documents");
		assertTrue(Host.runUntil(() -> names(list).equals(List.of("letter.txt")), 10000));
		// The second way back: the home menu item must act like the back press above.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(Host.runUntil(() -> names(list).contains("notes.txt"), 10000));

		ConnectTest.menuItem(main, R.string.menuGrid).click();
		AbsListView grid = (AbsListView) main.findViewById(R.id.main_grid_view);
		Host.step();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(List.of("Documents", "notes.txt", "readme.txt"), names(grid));

		// Back from the root goes to the picker; the device again opens the browser, still as a grid.
		main.onBackPressed();
		AirCruzerPickerActivity picker = Host.await(AirCruzerPickerActivity.class, 10000);
		assertTrue(Host.runUntil(() -> User.tapDevice(picker, Host.device.getName()), 20000));
		MainActivity again = Host.await(MainActivity.class, 20000);
		// A new activity instance, so grid mode must have been kept beyond the old one.
		assertNotSame(main, again);
		AbsListView grid2 = (AbsListView) again.findViewById(R.id.main_grid_view);
		assertTrue(Host.runUntil(() -> names(grid2).size() == 3, 10000));
		assertEquals(View.VISIBLE, grid2.getVisibility());
		ConnectTest.menuItem(again, R.string.menuList).click();
		Host.step();
		assertEquals(View.VISIBLE, again.findViewById(R.id.main_list_view).getVisibility());
	}

	/** The names the list or grid shows, in order. */
	private static List<String> names(AbsListView view) {
		ArrayList<String> names = new ArrayList<String>();
		Adapter adapter = view.getAdapter();
		// Before any listing is set the adapter may be null, and the result is then empty.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			FileEntry entry = (FileEntry) adapter.getItem(i);
			names.add(entry.getDisplayName() + entry.getExtension());
		}
		return names;
	}

	/** Taps the row of the named entry. */
	private static void open(AbsListView view, String name) {
		// The name must be present, since indexOf gives -1 and getView would get that position.
		int position = names(view).indexOf(name);
		view.getAdapter().getView(position, null, view).performClick();
	}
}
