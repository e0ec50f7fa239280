package com.lorberia.sdk.connection;

import com.lorberia.sdk.data.SecuritySettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the device's HTTP Digest challenge (RFC 2617) for an HttpURLConnection. The realm is
 * the device's SSID, so HA1 is the hash SecuritySettings.generateAuthHash makes.
 */
public class DeviceAuth
{
	/**
	 * Thrown when the device asks for authentication that cannot be answered.
	 */
	public static class AuthenticationException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public AuthenticationException(String message)
		{
			super(message);
		}
	}

	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

	public DeviceAuth()
	{
	}

	/**
	 * Sends the request on uc. When the device does not ask for authentication, uc is returned,
	 * already connected. Otherwise a new, unconnected connection to the same URL is returned that
	 * carries the Authorization header; request properties of uc are not copied to it.
	 * @param uc		The connection, with its request properties set and not yet connected
	 * @param user		The user name
	 * @param password	The plain password
	 */
	public HttpURLConnection tryAuth(HttpURLConnection uc, String user, String password)
			throws IOException, AuthenticationException
	{
		if (uc.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
		{
			return uc;
		}

		String challenge = null;
		for (Map.Entry<String, List<String>> header : uc.getHeaderFields().entrySet())
		{
			if ("WWW-Authenticate".equalsIgnoreCase(header.getKey()))
			{
				for (String value : header.getValue())
				{
					if (value.regionMatches(true, 0, "Digest ", 0, 7))
					{
						challenge = value.substring(7);
					}
				}
			}
		}
		uc.disconnect();

		if (challenge == null)
		{
			throw new AuthenticationException("DeviceAuth::tryAuth() - No Digest challenge");
		}

		Map<String, String> params = new HashMap<String, String>();
		Matcher m = PARAM.matcher(challenge);
		while (m.find())
		{
			params.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
		}

		String realm = params.get("realm");
		String nonce = params.get("nonce");
		String qop = params.get("qop");
		String opaque = params.get("opaque");
		String algorithm = params.get("algorithm");
		if (realm == null || nonce == null || (algorithm != null && !algorithm.equalsIgnoreCase("MD5")))
		{
			throw new AuthenticationException("DeviceAuth::tryAuth() - Unsupported Digest challenge");
		}

		String method = uc.getRequestMethod();
		String uri = uc.getURL().getFile();
		String ha1 = SecuritySettings.generateAuthHash(user, realm, password, false);
		String ha2 = md5Hex(method + ":" + uri);

		StringBuilder auth = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');

		if (qop != null && qop.matches("(?i)(.*,\\s*)?auth(\\s*,.*)?"))
		{
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = hex(random);
			String nc = "00000001";
			auth.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"')
					.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		}
		else
		{
			auth.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}

		if (opaque != null)
		{
			auth.append(", opaque=\"").append(opaque).append('"');
		}
		if (algorithm != null)
		{
			auth.append(", algorithm=").append(algorithm);
		}

		HttpURLConnection authUc = (HttpURLConnection) uc.getURL().openConnection();
		authUc.setRequestMethod(method);
		authUc.setRequestProperty("Authorization", auth.toString());
		return authUc;
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}

	private static String md5Hex(String text) throws AuthenticationException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hex(md.digest(text.getBytes("ISO-8859-1")));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AuthenticationException("DeviceAuth::md5Hex() - " + e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AuthenticationException("DeviceAuth::md5Hex() - " + e);
		}
	}
}
