/*
 * Holds a device's Wi-Fi and side-link security state together with a snapshot of the last saved
 * values, so that edits can be tracked and undone. The validating setters check input, update the
 * current fields and raise per-field changed flags. hasChanged and its two narrower variants read
 * those flags. saveState copies the current values into the snapshot and clears the flags, and
 * revert copies the snapshot back. The object crosses process boundaries as a Parcelable, writing
 * and reading every instance field in one fixed order, while static helpers check WEP and WPA
 * password formats and build hex MD5 authorization hashes used by the client-settings methods.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.impl.WearableApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecuritySettings implements Parcelable
{
	/**
	 * saveState and revert clear all six flags, and hasChanged reports whether any of them is set.
	 */
	private boolean _wifiSecurityChanged;
	private boolean _wifiPasswordChanged;
	private boolean _sideLinkPasswordChanged;
	private boolean _sideLinkSecurityChanged;
	private boolean _ownerChanged;
	private boolean _authHashChanged;

	private WiFiSecuritySettings _wifiSettings;
	/**
	 * The _old fields form the snapshot that saveState fills and revert restores.
	 */
	private WiFiSecuritySettings _oldWiFiSettings;
	private SideLinkSecuritySettings _sideLinkSecurity;
	private SideLinkSecuritySettings _oldSideLinkSecurity;
	private String _owner;
	private String _oldOwner;
	private String _authHash;
	private String _oldAuthHash;
	/**
	 * This is the hex digest that validateWPAPassword(String, String) compares against. It has no
	 * snapshot copy, so saveState and revert leave it untouched.
	 */
	private String _wifiHash;
	private String _sideLinkPassword;
	private String _oldSideLinkPassword;
	private String _wifiPassword;
	private String _oldWifiPassword;
	/**
	 * Lowercase hex digits, indexed by nibble value in bytesToHexString.
	 */
	private static final String HEX_LOOKUP = "0123456789abcdef";

	/**
	 * Starts with Wi-Fi security invalid and side-link unsupported, with the snapshot equal to the
	 * current modes. All strings are null and all flags are false.
	 */
	public SecuritySettings()
	{
		_wifiSettings = WiFiSecuritySettings.WFS_Invalid;
		_sideLinkSecurity = SideLinkSecuritySettings.SLS_Unsupported;
		_oldWiFiSettings = _wifiSettings;
		_oldSideLinkSecurity = _sideLinkSecurity;
	}

	public static final Parcelable.Creator<SecuritySettings> CREATOR = new Parcelable.Creator<SecuritySettings>()
	{
		public SecuritySettings createFromParcel(Parcel in)
		{
			return new SecuritySettings(in);
		}

		public SecuritySettings[] newArray(int size)
		{
			return new SecuritySettings[size];
		}
	};

	public SecuritySettings(Parcel src)
	{
		readFromParcel(src);
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Parcel reads by position, so this order must match readFromParcel exactly. Enums travel as
	 * their name() strings and booleans as 1 or 0.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_authHash);
		dest.writeString(_owner);
		dest.writeString(_wifiSettings.name());
		dest.writeString(_sideLinkSecurity.name());
		dest.writeString(_wifiPassword);
		dest.writeString(_sideLinkPassword);
		dest.writeString(_oldWiFiSettings.name());
		dest.writeString(_oldSideLinkSecurity.name());
		dest.writeString(_oldOwner);
		dest.writeString(_oldAuthHash);
		dest.writeString(_oldWifiPassword);
		dest.writeString(_oldSideLinkPassword);
		dest.writeInt(_wifiSecurityChanged ? 1 : 0);
		dest.writeInt(_wifiPasswordChanged ? 1 : 0);
		dest.writeInt(_sideLinkPasswordChanged ? 1 : 0);
		dest.writeInt(_sideLinkSecurityChanged ? 1 : 0);
		dest.writeInt(_ownerChanged ? 1 : 0);
		dest.writeInt(_authHashChanged ? 1 : 0);
		dest.writeString(_wifiHash);
	}

	/*
	 * Called from the constructor to create this object from a parcel.
	 */
	private void readFromParcel(Parcel in)
	{
		_authHash = in.readString();
		_owner = in.readString();
		// valueOf throws if the name is not a constant of the enum, so both ends must share the
		// same enum definitions.
		_wifiSettings = WiFiSecuritySettings.valueOf(in.readString());
		_sideLinkSecurity = SideLinkSecuritySettings.valueOf(in.readString());
		_wifiPassword = in.readString();
		_sideLinkPassword = in.readString();
		_oldWiFiSettings = WiFiSecuritySettings.valueOf(in.readString());
		_oldSideLinkSecurity = SideLinkSecuritySettings.valueOf(in.readString());
		_oldOwner = in.readString();
		_oldAuthHash = in.readString();
		_oldWifiPassword = in.readString();
		_oldSideLinkPassword = in.readString();
		// Only 1 reads as true, which matches the 1 or 0 written by writeToParcel.
		_wifiSecurityChanged = (in.readInt() == 1) ? true : false;
		_wifiPasswordChanged = (in.readInt() == 1) ? true : false;
		_sideLinkPasswordChanged = (in.readInt() == 1) ? true : false;
		_sideLinkSecurityChanged = (in.readInt() == 1) ? true : false;
		_ownerChanged = (in.readInt() == 1) ? true : false;
		_authHashChanged = (in.readInt() == 1) ? true :  false;
		_wifiHash = in.readString();
	}

	/**
	 * Commits the current values as the baseline. A later revert returns here, and hasChanged
	 * stays false until the next flagged edit.
	 */
	public void saveState()
	{
		_oldWiFiSettings = _wifiSettings;
		_oldSideLinkSecurity = _sideLinkSecurity;
		_oldOwner = _owner;
		_oldAuthHash = _authHash;
		_oldWifiPassword = _wifiPassword;
		_oldSideLinkPassword = _sideLinkPassword;
		_wifiSecurityChanged = false;
		_wifiPasswordChanged = false;		
		_sideLinkPasswordChanged = false;
		_sideLinkSecurityChanged = false;
		_ownerChanged = false;
		_authHashChanged = false;
	}

	public WiFiSecuritySettings getWiFiSecuritySettings()
	{
		return _wifiSettings;
	}

	public SideLinkSecuritySettings getSideLinkSecuritySettings()
	{
		return _sideLinkSecurity;
	}

	public String getOwner()
	{
		return _owner;
	}

	public String getAuthHash()
	{
		return _authHash;
	}

	public String getWiFiHash()
	{
		return _wifiHash;
	}

	public String getWiFiPassword()
	{
		return _wifiPassword;
	}

	public String getSideLinkPassword()
	{
		return _sideLinkPassword;
	}

	/**
	 * Does nothing when the mode is unchanged, so the password and flags keep their values.
	 * Switching to WFS_None sets the password to null and clears its flag. Any other mode empties
	 * the password and raises its flag, so a new password must be stored after the mode change, as
	 * setWiFiPassword does.
	 */
	public void setWiFiSecurity(WiFiSecuritySettings newSecurity)
	{
		if (_wifiSettings != newSecurity)
		{
			if (newSecurity == WiFiSecuritySettings.WFS_None)
			{
				_wifiPassword = null;
				_wifiPasswordChanged = false;
			}
			else
				clearWiFiPassword();
			
			_wifiSettings = newSecurity;
			_wifiSecurityChanged = true;
			Log.d("Wearable", "SecuritySettings::setWiFiSecurity() - Security changed: " + getWiFiSecurityName());
		}
	}
	
	/**
	 * Follows the same rules as setWiFiSecurity, but for the side-link mode and password, with
	 * SLS_None as the mode that takes no password.
	 */
	public void setSideLinkSecurity(SideLinkSecuritySettings newSecurity)
	{
		if (_sideLinkSecurity != newSecurity)
		{
			if (newSecurity == SideLinkSecuritySettings.SLS_None)
			{
				_sideLinkPassword = null;
				_sideLinkPasswordChanged = false;
			}
			else
				clearSideLinkPassword();				
			
			_sideLinkSecurity = newSecurity;
			_sideLinkSecurityChanged = true;
			Log.d("Wearable", "SecuritySettings::setSideLinkSecurity() - Security changed: " + getSideLinkSecurityName());
		}
	}

	public void clearSideLinkPassword()
	{
		_sideLinkPassword = "";
		_sideLinkPasswordChanged = true;
	}
	
	public void clearWiFiPassword()
	{
		_wifiPassword = "";
		_wifiPasswordChanged = true;
	}
	
	/**
	 * Returns false when the password is null and the mode is not SLS_None, or when the password
	 * fails the WPA format check. A password equal to the current one returns true without
	 * applying newSecurity. setSideLinkSecurity may blank the password, so the new one is assigned
	 * only after the mode change. Example: a 5-character password fails the 8-character minimum,
	 * and nothing changes.
	 */
	public boolean setSideLinkPassword(String newPassword, SideLinkSecuritySettings newSecurity)
	{
		boolean success = true;
		
		if (newPassword == null)
		{
			if (newSecurity == SideLinkSecuritySettings.SLS_None)
				setSideLinkSecurity(SideLinkSecuritySettings.SLS_None);
			else
				success = false;
		}
		else
		{
			if (!newPassword.equals(_sideLinkPassword))	
			{
				// Otherwise the password has changed so validate then set the security + password to set
				if (!validateWPAPassword(newPassword))
					success = false;
				else
				{
					setSideLinkSecurity(newSecurity);
					_sideLinkPassword = newPassword;
					_sideLinkPasswordChanged = true;
					Log.d("Wearable", "SecuritySettings::setSideLinkSecurity() - WiFi password changed");				
				}
			}
		}
				
		return success;
	}
	
	/**
	 * Checking needs a non-empty stored hash and a WPA or WPA2 mode. Otherwise the two-argument
	 * validateWPAPassword accepts any password.
	 */
	public boolean canValidateWPAPassword()
	{
		return _wifiHash != null && _wifiHash.length() != 0 && (_wifiSettings == WiFiSecuritySettings.WFS_WPA || _wifiSettings == WiFiSecuritySettings.WFS_WPA2);
	}
	
	/**
	 * success starts true and is set only by the final comparison. The result is therefore true
	 * when checking is impossible, when MD5 is unavailable, when the derived key is null or when
	 * an exception is caught.
	 */
	public boolean validateWPAPassword(String newPassword, String ssid)
	{
		boolean success = true;

		if (!canValidateWPAPassword())
			return true;	// We cannot validate. 
		
		try
		{
			// The SSID is turned into UTF-8 bytes, and those bytes are decoded as ISO-8859-15, so
			// each byte becomes one char before key derivation. For example, 'é' becomes two
			// chars.
			byte[] passwordAsBytes = PBKDF2.generateKey(newPassword, new String(ssid.getBytes("UTF-8"), "ISO-8859-15"));
			
			if (passwordAsBytes != null)
			{
				MessageDigest md;
				try
				{
					md = MessageDigest.getInstance("MD5");
				}
				catch (NoSuchAlgorithmException e)
				{
					Log.e("Wearable", "SecuritySettings::validateWPAPassword() - Cannot find MD5 hash algorithm-->" + e);
					return true; // We cannot verify. Just let this through.
				}

				md.reset();
				md.update(passwordAsBytes);
				byte[] digest = md.digest();
				// The digest is compared as lowercase hex, so _wifiHash must be stored in
				// lowercase to match.
				String controlHash = bytesToHexString(digest);
				success = controlHash.equals(_wifiHash);
			}	
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Wearable", "SecuritySettings::validateWPAPassword() - Error encoding ssid (" + ssid + ") --> " + e);
		}
		catch (Exception e)
		{
			Log.e("Wearable", "SecuritySettings::validateWPAPassword() - Exception validating wpa password against hash --> " + e);
		}
		
		return success;
	}
	
	/**
	 * The format is checked against newSecurity before the comparison with the current password,
	 * so an invalid password fails even if it equals the stored one. When the value differs,
	 * setWiFiSecurity runs first and may blank the old password; the new one is written
	 * afterwards.
	 */
	public boolean setWiFiPassword(String newPassword, WiFiSecuritySettings newSecurity)
	{
		boolean success = true;

		if (newPassword == null)
		{
			if (newSecurity == WiFiSecuritySettings.WFS_None)
				setWiFiSecurity(WiFiSecuritySettings.WFS_None);
			else
				success = false;
		}
		else
		{
			if (!validateWiFiSecurity(newSecurity, newPassword))
				success = false;
			else
			{
				if (!newPassword.equals(_wifiPassword))	
				{
					setWiFiSecurity(newSecurity);
					_wifiPassword = newPassword;
					_wifiPasswordChanged = true;
					Log.d("Wearable", "SecuritySettings::setWiFiSecurity() - WiFi password changed");				
				}
			}
		}
			
		return success;
	}

	public boolean hasChanged()
	{
		return _wifiSecurityChanged || _wifiPasswordChanged || _sideLinkSecurityChanged || _sideLinkPasswordChanged || _ownerChanged || _authHashChanged;
	}

	/**
	 * Restores the snapshot taken by saveState and clears every changed flag. _wifiHash keeps its
	 * value.
	 */
	public void revert()
	{
		_wifiSettings = _oldWiFiSettings;
		_sideLinkSecurity = _oldSideLinkSecurity;
		_owner = _oldOwner;
		_authHash = _oldAuthHash;
		_wifiPassword = _oldWifiPassword;
		_sideLinkPassword = _oldSideLinkPassword;
		_wifiSecurityChanged = false;
		_wifiPasswordChanged = false;
		_sideLinkSecurityChanged = false;
		_ownerChanged = false;
		_authHashChanged = false;
		_sideLinkPasswordChanged = false;
	}
	
	/**
	 * Maps the text case-insensitively, and 'wpa' selects WFS_WPA2. Null or unknown text falls
	 * back to WFS_None with an error log. Unlike the enum setter, this raises no changed flag and
	 * leaves the password as it is.
	 */
	public void setWifiSecurity(String value)
	{
		if (value == null)
		{
			Log.e("Wearable", "SecuritySettings::stringToWifiSecurity() - Empty security mode");
			_wifiSettings = WiFiSecuritySettings.WFS_None;
		}			
		else if (value.equalsIgnoreCase("none"))
			_wifiSettings = WiFiSecuritySettings.WFS_None;
		else if (value.equalsIgnoreCase("wep"))
			_wifiSettings = WiFiSecuritySettings.WFS_WEP;
		else if (value.equalsIgnoreCase("wpa"))
			_wifiSettings = WiFiSecuritySettings.WFS_WPA2;
		else
		{
			Log.e("Wearable", "SecuritySettings::stringToWifiSecurity() - Unknown security mode: " + value);
			_wifiSettings = WiFiSecuritySettings.WFS_None;
		}			
	}

	/**
	 * Null maps to SLS_Unsupported but unknown text maps to SLS_Invalid. No flag or password is
	 * touched.
	 */
	public void setSideLinkSecurity(String value)
	{
		if (value == null)
		{
			Log.e("Wearable", "SecuritySettings::setSideLinkSecurity() - Empty security mode");
			_sideLinkSecurity = SideLinkSecuritySettings.SLS_Unsupported;
		}			
		else if (value.equalsIgnoreCase("none"))
			_sideLinkSecurity = SideLinkSecuritySettings.SLS_None;
		else if (value.equalsIgnoreCase("all"))
			_sideLinkSecurity = SideLinkSecuritySettings.SLS_All;
		else
		{
			Log.e("Wearable", "SecuritySettings::setSideLinkSecurity() - Unknown security mode: " + value);
			_sideLinkSecurity = SideLinkSecuritySettings.SLS_Invalid;
		}			
	}
	
	public void setOwner(String owner)
	{
		_owner = owner;		
	}
	
	public void setAuthHash(String hash)
	{
		_authHash = hash;
	}
	
	public void setWiFiPassword(String password)
	{
		_wifiPassword = password;
	}
	
	public void setWiFiAuthHash(String hash)
	{
		_wifiHash = hash;
	}

	/**
	 * Accepts 8 to 63 characters, each a printable ASCII code from 32 to 126. For example,
	 * 'password' passes, and 'pass word' followed by a tab fails on the tab (code 9). A null
	 * argument throws, so callers check for null first.
	 */
	public static boolean validateWPAPassword(String newPassword)
	{
		boolean isLegal = false;
		int length = newPassword.length();

		if (length < 8 || length > 63)
		{
			isLegal = false;
		}
		else
		{
			for (int i = 0; i < newPassword.length(); ++i)
			{
				char c = newPassword.charAt(i);
				if (c < 32 || c > 126)
				{
					return false;
				}
			}
			isLegal = true;
		}
		return isLegal;
	}

	/**
	 * Accepts two forms: 13 characters with codes 1 to 127, or 26 hex digits in either case. Each
	 * loop breaks at the first bad character, so next equals the length only if all characters
	 * passed. Any other length, including 0, returns false. Example: 26 characters ending in 'g'
	 * stop at index 25 and fail.
	 */
	public static boolean validateWEPPassword(String newPassword)
	{
		boolean isLegal = false;
		char c;
		int length = newPassword.length();
		int next = 0;

		if (length == 13)
		{
			next = 0;
			do
			{
				c = newPassword.charAt(next);
				if (c < 1 || c > 127)
				{
					break;
				}
				++next;
			}
			while (next < length);
			if (next == 13)
			{
				isLegal = true;
			}
		}
		else if (length == 26)
		{
			next = 0;
			do
			{
				c = newPassword.charAt(next);
				if (c < 0x30 || c > 0x39)
				{
					if (c < 0x41 || c > 0x46)
					{
						if (c < 0x61 || c > 0x66)
						{
							break;
						}
					}
				}
				++next;
			}
			while (next < length);
			if (next == 26)
			{
				isLegal = true;
			}
		}
		return isLegal;
	}

	/**
	 * WFS_None accepts any password. Kinds with no case here, such as WFS_Invalid, leave isLegal
	 * false.
	 */
	public static boolean validateWiFiSecurity(WiFiSecuritySettings kind, String newPassword)
	{
		boolean isLegal = false;
		switch (kind)
		{
			case WFS_None:
				isLegal = true;
				break;
			case WFS_WEP:
				isLegal = validateWEPPassword(newPassword);
				break;
			case WFS_WPA:
			case WFS_WPA2:
				isLegal = validateWPAPassword(newPassword);
				break;
		}
		return isLegal;
	}

	/**
	 * Joins the parts as user:cpe:password, encodes them as ISO-8859-1 and returns the
	 * 32-character lowercase hex MD5. With doPermHash set, that hex text is hashed once more.
	 * Every failure path returns an empty string.
	 */
	public static String generateAuthHash(String user, String cpe, String password, boolean doPermHash)
	{
		String authorizationString = String.format("%s:%s:%s", user, cpe, password);
		MessageDigest md;

		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("Wearable", "SecuritySettings::generateAuthHash() - Cannot find MD5 hash algorithm-->" + e);
			return "";
		}

		try
		{
			md.reset();
			md.update(authorizationString.getBytes("ISO-8859-1"));
			byte[] temp1 = md.digest();
			String controlHash = bytesToHexString(temp1);

			if (doPermHash)
			{
				try
				{
					md.reset();
					md.update(controlHash.getBytes("ISO-8859-1"));
					byte[] digest = md.digest();
					controlHash = bytesToHexString(digest);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("Wearable", "SecuritySettings::generateAuthHash() - Cannot find MD5 hash algorithm-->" + e);
					controlHash = "";
				}
			}
			return controlHash;
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Wearable", "SecuritySettings::generateAuthHash() - Cannot find MD5 hash algorithm-->" + e);
			return "";
		}
	}

	/**
	 * Emits the high nibble, then the low one, two chars per byte. Masking before the shift avoids
	 * sign extension, so byte 0xA5 (value -91) gives 'a5'.
	 */
	private static String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		int i;
		for (i = 0; i < bytes.length; i++)
		{
			sb.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
			sb.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
		}
		return sb.toString();
	}

	public boolean securityMayRequirePassword()
	{
		return _sideLinkSecurity == SideLinkSecuritySettings.SLS_All;
	}

	public boolean oldSecurityMayRequirePassword()
	{
		return _oldSideLinkSecurity == SideLinkSecuritySettings.SLS_All;
	}

	/**
	 * The arguments fill the user, cpe and password slots of generateAuthHash in that order, with
	 * double hashing. The setter below builds its hash from (email, ssid, parent password), so the
	 * argument named cpe here must carry that email for the hashes to match.
	 */
	public boolean isSecurityCorrectForAirStash(String ssid, String cpe, String password)
	{
		String tempHash = generateAuthHash(cpe, ssid, password, true);
		return tempHash.equals(_authHash);
	}
	
	/**
	 * Stores a null hash and password, with saveToAccount false, under this ssid, serial number
	 * and email. It does nothing without an application instance and leaves _authHash and _owner
	 * unchanged.
	 */
	public void clearSecurityForAirStash(String ssid, String serialNumber, String userEmailAddress)
	{
		IWearableApplication app = WearableApplication.getApplication();
		if (app != null)
			app.getClientSettings().setSideLinkPassword(ssid, serialNumber, userEmailAddress, null, null, false);
	}

	/**
	 * True only when an application instance exists and its stored side-link hash for this key is
	 * non-null and equal to _authHash.
	 */
	public boolean hasSecurityForAirStash(String ssid, String serialNumber, String userEmailAddress)
	{
		boolean result = false;
		IWearableApplication app = WearableApplication.getApplication();
		if (app != null)
		{
			String hash = app.getClientSettings().getSideLinkHash(ssid, serialNumber, userEmailAddress);
			if (hash != null)
			{				
				result = hash.equals(_authHash);
			}
		}		
		return result;
	}

	/**
	 * Returns null when there is no application instance; otherwise returns whatever the client
	 * settings hold for this key, which may also be null.
	 */
	public String securityHashForAirStash2(String ssid, String serialNumber, String userEmailAddress)
	{
		String hash = null;
		IWearableApplication app = WearableApplication.getApplication();
		if (app != null)
		{
			hash = app.getClientSettings().getSideLinkHash(ssid, serialNumber, userEmailAddress);
		}		
		return hash;
	}
	
	public String securityPasswordForAirStash(String ssid, String serialNumber, String userEmailAddress)
	{
		String password = null;
		IWearableApplication app = WearableApplication.getApplication();
		if (app != null)
		{
			password = app.getClientSettings().getSideLinkPassword(ssid, serialNumber, userEmailAddress);
		}		
		return password;
	}
	
	/**
	 * Computes the double-hashed value from email, ssid and parent password, keeps it as _authHash
	 * and the email as _owner, then passes the hash and the plain password to the client settings.
	 * It raises no changed flag, and without an application instance nothing changes.
	 */
	public void setSecurityForAirStash(String ssid, String serialNumber, String userEmailAddress, String parentPassword, boolean saveToAccount)
	{
		IWearableApplication app = WearableApplication.getApplication();
		if (app != null)
		{
			String hash = generateAuthHash(userEmailAddress, ssid, parentPassword, true);
			_authHash = hash;
			_owner = userEmailAddress;
			app.getClientSettings().setSideLinkPassword(ssid, serialNumber, userEmailAddress, hash, parentPassword, saveToAccount);
		}		
	}
	
	/**
	 * WPA and WPA2 share the label "WPA", and WFS_Invalid falls to the default "None".
	 */
	public String getWiFiSecurityName()
	{
		String result;
		switch (_wifiSettings)
		{
			case WFS_None:
				result = "None";
				break;
			case WFS_WEP:
				result = "WEP";
				break;
			case WFS_WPA2:
			case WFS_WPA:
				result = "WPA";
				break;
			default:
				result = "None";
				break;
		}
		return result;
	}

	public String getSideLinkSecurityName()
	{
		String result;
		switch (_sideLinkSecurity)
		{
			case SLS_All:
				result = "Enabled";
				break;
			case SLS_None:
				result = "None";
				break;
			case SLS_Unsupported:
				result = "Unsupported";
				break;
			case SLS_Invalid:
				result = "Invalid";
				break;
			default:
				result = "Unsupported";
				break;
		}
		return result;
	}
	
	public boolean hasWiFiSecurityChanged()
	{
		return _wifiSecurityChanged || _wifiPasswordChanged;
	}
	
	/**
	 * Owner and auth-hash changes count as side-link changes, not Wi-Fi ones.
	 */
	public boolean hasSideLinkSecurityChanged()
	{
		return _sideLinkSecurityChanged || _ownerChanged || _authHashChanged || _sideLinkPasswordChanged;
	}
}
