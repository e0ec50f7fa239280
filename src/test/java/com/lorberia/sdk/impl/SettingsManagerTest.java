/*
 * Parses one settings document with a battery element and two card elements, copies the result
 * through a Parcel, and checks the same values on both the parsed and the copied manager, so
 * parsing and the parcel round trip are tested together.
 */
package com.lorberia.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.BatteryState;
import com.lorberia.sdk.data.CardStatus;

/** The device's settings.xml: its card and battery elements and its features, as the screens read them, also after a parcel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	@Test
	public void readsCardsAndBatteryFromSettingsXml() {
		SettingsManager read = new SettingsManager("<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings>"
			+ "<ssid>StandIn</ssid><version>1.1.05</version><numericversion>1105</numericversion>"
			+ "<serial>D0:E4:0B:F5:D6:00</serial><model>A02S</model><security>none</security><auth>none</auth>"
			+ "<battery status=\"charging\" voltage=\"4100\"/>"
			+ "<card status=\"mounted\" format=\"exfat\" label=\"CARD\" serial=\"1234ABCD\" path=\"/files\""
			+ " free=\"400\" total=\"1000\" blocksize=\"32768\" readonly=\"protected\"/>"
			+ "<card status=\"2\" format=\"3\" label=\"\" serial=\"\" path=\"/files2\" free=\"0\" total=\"0\" blocksize=\"0\"/>"
			+ "</settings>");
		Parcel parcel = Parcel.obtain();
		read.writeToParcel(parcel, 0);
		// Rewinds the parcel so that CREATOR reads from the first written byte instead of from the
		// end of the written data.
		parcel.setDataPosition(0);
		SettingsManager copy = SettingsManager.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		for (SettingsManager settings : new SettingsManager[] { read, copy }) {
			assertEquals(BatteryState.BS_Charging, settings.getBattery().getBatteryState());
			assertEquals(4100, settings.getBattery().getVoltage());
			// The document has no features element, yet move and rename are expected to be
			// available.
			assertTrue(settings.getFeatures().hasMoveRename());
			assertEquals(2, settings.getNumberOfCards());
			CardStatus card = settings.getCard(0);
			assertEquals(WearableConstants.CARD_STATUS_MOUNTED, card.getStatus());
			assertEquals(WearableConstants.CARD_FORMAT_EXFAT, card.getFormat());
			assertEquals("1234ABCD", card.getSerial());
			// Used space is total minus free: 1000 − 400 = 600.
			assertEquals(600, card.getUsed());
			assertTrue(card.hasReadOnlyFlag() && card.isReadOnly());
			CardStatus second = settings.getCard(1);
			// The second card gives its status and format as the numbers 2 and 3, which must map
			// to the unformatted status and the FAT32 format.
			assertEquals(WearableConstants.CARD_STATUS_UNFORMATTED, second.getStatus());
			assertEquals(WearableConstants.CARD_FORMAT_FAT32, second.getFormat());
			// The second card has no readonly attribute, yet it is expected to report the flag as
			// present and the card as writable.
			assertTrue(second.hasReadOnlyFlag());
			assertFalse(second.isReadOnly());
		}
	}
}
