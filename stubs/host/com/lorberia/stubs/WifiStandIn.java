/*
 * Stand-in for Android's Wi-Fi (the host's part under Robolectric, not project code): the phone starts on a
 * home network, a scan sees the home access point and the stand-in device's access point, and when the app
 * enables a configured network and reconnects, the network is joined the way Android reports it (connection
 * info, DhcpInfo with a DNS server, the network-state broadcast). A WPA network is joined only with its key.
 */
package com.lorberia.stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

@Implements(WifiManager.class)
public class WifiStandIn extends ShadowWifiManager {

	public static final String HOME_SSID = "HomeNet";
	public static final String HOME_BSSID = "02:00:00:00:00:aa";
	/** 127.0.0.1 as Android's little-endian int. */
	private static final int LOOPBACK = 0x0100007f;

	/** The device's access point: its SSID, BSSID and WPA key (null or empty: open). */
	public static String deviceSsid;
	public static String deviceBssid;
	public static String deviceKey;
	/** The WPA PSK the device's settings gave its access point (null: none); a key is then checked against it. */
	public static byte[] devicePsk;
	/** The device's access point shows in scans only while this is set. */
	public static boolean deviceVisible = true;
	/** More open access points in range, each {SSID, BSSID} (another device, say). */
	public static final List<String[]> moreAps = new ArrayList<String[]>();

	@Implementation
	protected boolean startScan() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		results.add(scanResult(HOME_SSID, HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -60));
		if (deviceVisible && deviceSsid != null) {
			boolean open = ((deviceKey == null) || deviceKey.isEmpty()) && (devicePsk == null);
			results.add(scanResult(deviceSsid, deviceBssid, open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -40));
		}
		for (String[] ap : moreAps) {
			results.add(scanResult(ap[0], ap[1], "[ESS]", -50));
		}
		setScanResults(results);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		return true;
	}

	/** Turning the radio off drops the network; on again, Android rejoins the home network if it is enabled. */
	@Implementation
	protected boolean setWifiEnabled(boolean enabled) {
		boolean changed = isWifiEnabled() != enabled;
		super.setWifiEnabled(enabled);
		if (changed) {
			if (!enabled) {
				disconnect();
			}
			Intent state = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
			state.putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
			RuntimeEnvironment.getApplication().sendBroadcast(state);
			for (WifiConfiguration config : enabled ? getConfiguredNetworks() : new ArrayList<WifiConfiguration>()) {
				if (("\"" + HOME_SSID + "\"").equals(config.SSID) && isNetworkEnabled(config.networkId)) {
					join(HOME_SSID, HOME_BSSID, config.networkId);
				}
			}
		}
		return true;
	}

	@Implementation
	protected boolean disconnect() {
		WifiInfo info = getConnectionInfo();
		if (info != null) {
			info = new WifiInfo(info); // Android hands out copies: one the app holds keeps its network id
			setConnectionInfo(info);
			ShadowWifiInfo shadow = org.robolectric.shadow.api.Shadow.extract(info);
			shadow.setSupplicantState(SupplicantState.DISCONNECTED);
			shadow.setNetworkId(-1);
		}
		return true;
	}

	@Implementation
	protected boolean reconnect() {
		android.util.Pair<Integer, Boolean> last = getLastEnabledNetwork();
		WifiConfiguration config = (last == null) ? null : getWifiConfiguration(last.first);
		if (config == null || config.SSID == null) {
			return false;
		}
		String ssid = config.SSID.replace("\"", "");
		if (ssid.equals(deviceSsid) && deviceVisible) {
			boolean open = ((deviceKey == null) || deviceKey.isEmpty()) && (devicePsk == null);
			if (!open && !("\"" + deviceKey + "\"").equals(config.preSharedKey) && !pskOf(config.preSharedKey)) {
				return true; // the access point refuses the key: no association
			}
			join(config.SSID, deviceBssid, config.networkId);
		} else if (ssid.equals(HOME_SSID)) {
			join(config.SSID, HOME_BSSID, config.networkId);
		}
		return true;
	}

	/** The joined network goes out of reach: Android drops it and reports the network disconnected. */
	public void dropNetwork() {
		disconnect();
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
		RuntimeEnvironment.getApplication().sendBroadcast(changed);
	}

	/** Starts the phone on the home network, Wi-Fi on. */
	public void joinHome() {
		setWifiEnabled(true);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME_SSID + "\"";
		int id = addNetwork(home);
		join(home.SSID, HOME_BSSID, id);
	}

	private void join(String ssid, String bssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = org.robolectric.shadow.api.Shadow.extract(info);
		shadow.setSSID(ssid.replace("\"", "")); // WifiInfo quotes it itself
		shadow.setBSSID(bssid);
		shadow.setNetworkId(networkId);
		shadow.setSupplicantState(SupplicantState.COMPLETED);
		shadow.setRssi(-40);
		try {
			shadow.setInetAddress(java.net.InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		} catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = LOOPBACK;
		dhcp.gateway = LOOPBACK;
		dhcp.dns1 = LOOPBACK;
		setDhcpInfo(dhcp);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
		RuntimeEnvironment.getApplication().sendBroadcast(changed);
	}

	private static ScanResult scanResult(String ssid, String bssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.capabilities = capabilities;
		result.level = level;
		result.frequency = 2437;
		return result;
	}

	/** Whether a quoted key gives devicePsk (WPA: PBKDF2-HMAC-SHA1 salted with the SSID). */
	private static boolean pskOf(String quoted) {
		try {
			return devicePsk != null && quoted != null && java.util.Arrays.equals(devicePsk, javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new javax.crypto.spec.PBEKeySpec(quoted.replace("\"", "").toCharArray(), deviceSsid.getBytes(java.nio.charset.StandardCharsets.UTF_8), 4096, 256)).getEncoded());
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
