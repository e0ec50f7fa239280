package com.lorberia.sdk.connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorberia.stubs.DeviceStandIn;

/** DeviceConnection answers the device's Digest challenge through DeviceAuth; a wrong password gets nothing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {

	/**
	 * willNeedSecurity answers true whatever the unlocked flag is, and securityFailed ignores the
	 * call, so a refused password shows only in the connection's result.
	 */
	private static ISideLinkSecurityHandler owner(String password) {
		return new ISideLinkSecurityHandler() {
			public String getUserName() {
				return "owner";
			}

			public String getPassword() {
				return password;
			}

			public boolean willNeedSecurity(boolean unlocked) {
				return true;
			}

			public void securityFailed() {
			}
		};
	}

	@Test
	public void answersTheDigestChallenge() throws Exception {
		DeviceStandIn device = new DeviceStandIn(Files.createTempDirectory("card").toFile(), 80);
		device.setPassword("secret");
		device.start();
		try {
			// Uses the device.address system property when it is set, else 127.0.0.1.
			String address = System.getProperty("device.address", "127.0.0.1");
			String text = new DeviceConnection(address, 80, owner("secret")).getLicenseText();
			assertTrue(text, text != null && text.startsWith("Device stand-in"));
			assertNull(new DeviceConnection(address, 80, owner("wrong")).getLicenseText());
		} finally {
			device.stop();
		}
	}
}
