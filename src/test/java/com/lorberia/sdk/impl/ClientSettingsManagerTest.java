/*
 * Writes a sort setting and two last devices through the application's settings manager, then
 * opens a second ClientSettingsManager on the same context, database name and version and reads
 * them back.
 */
package com.lorberia.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.LastDevice;

/** The app's settings and last device, stored through ClientDataManager and read back by a new manager. */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsManagerTest {

	@Test
	public void storesASettingAndTheLastDevice() {
		IWearableApplication app = WearableApplication.getApplication();
		IClientSettingsManager settings = app.getClientSettings();
		// A fresh application has no stored last device.
		assertNull(settings.getLastDevice());
		settings.setSortAscending(false);
		settings.setLastDevice(new LastDevice("Old", "D2:E4:0B:F5:D6:01", 3));
		// Setting a second device must replace the first, so the reopened manager reports StandIn,
		// not Old.
		settings.setLastDevice(new LastDevice("StandIn", "D2:E4:0B:F5:D6:00", 3));

		ClientSettingsManager reopened = new ClientSettingsManager(((android.app.Application) app).getApplicationContext(),
			app.getDBName(), app.getDBVersion());
		assertFalse(reopened.getSortAscending());
		// The boolean is stored under the key sortingDirection as the text descending.
		assertEquals("descending", reopened.getSetting("sortingDirection"));
		LastDevice last = reopened.getLastDevice();
		assertEquals("StandIn", last.getName());
		assertEquals("D2:E4:0B:F5:D6:00", last.getMAC());
		assertEquals(3, last.getType());
	}
}
