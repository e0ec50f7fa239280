package com.lorberia.sdk.PBKDF2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorberia.sdk.data.SecuritySettings;

/** The WPA pre-shared key, against the IEEE 802.11i test vector, and the typed-password check built on it. */
@RunWith(RobolectricTestRunner.class)
public class PBKDF2Test {

	// IEEE 802.11i-2004, H.4.1: passphrase "password", SSID "IEEE"
	private static final String PSK = "f42c6fc52df0ebef9ebb4b90b38a5f902e83fe1b135a70e23aed762e9710a12e";

	@Test
	public void derivesThePublishedPskAndChecksTypedPasswordsWithIt() throws Exception {
		byte[] key = PBKDF2.generateKey("password", "IEEE");
		assertEquals(PSK, String.format("%064x", new BigInteger(1, key)));

		SecuritySettings security = new SecuritySettings();
		security.setWifiSecurity("wpa");
		security.setWiFiAuthHash(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(key))));
		assertTrue(security.validateWPAPassword("password", "IEEE"));
		assertFalse(security.validateWPAPassword("passwort", "IEEE"));
	}
}
