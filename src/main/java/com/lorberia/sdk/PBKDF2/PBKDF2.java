package com.lorberia.sdk.PBKDF2;

import android.util.Log;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the WPA/WPA2 pre-shared key from a passphrase and an SSID (IEEE 802.11i):
 * PBKDF2 with HMAC-SHA1, the SSID as salt, 4096 iterations and a 32-byte result.
 */
public class PBKDF2
{
	private static final int ITERATIONS = 4096;
	private static final int KEY_BITS = 256;

	/**
	 * @param password	The passphrase
	 * @param ssid		The SSID; each character is taken as one byte in ISO-8859-15, which gives back
	 * 					the UTF-8 bytes of an SSID that was decoded from them in that charset
	 * @return The 32-byte key, or null if it cannot be derived
	 */
	public static byte[] generateKey(String password, String ssid)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ssid.getBytes("ISO-8859-15"), ITERATIONS, KEY_BITS);
			return factory.generateSecret(spec).getEncoded();
		}
		catch (Exception e)
		{
			Log.e("Wearable", "PBKDF2::generateKey() - Cannot derive key --> " + e);
			return null;
		}
	}
}
