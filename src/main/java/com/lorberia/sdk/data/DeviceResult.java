/*
 * Represents one discovered device that may be reachable through a side link, a direct link, or
 * both, and merges the two into one view of name, address, port, MAC and settings. A scanning loop
 * is expected to call the reduce* methods on each pass; a counter at zero marks the device or a
 * link as gone, and renew* or setLongLife refill the counters. connect builds a HardwareManager
 * from the current address and port, while getAirStashAddress resolves the direct-link IP on a
 * background thread and then fetches settings. The whole state, including whether a manager
 * existed, round-trips through a Parcel.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.impl.WearableApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DeviceResult implements Parcelable {

	private DirectLinkItem _directLinkItem = null;
	private SideLinkItem _sideLinkItem = null;
	
	private boolean _viaSideLink = false;
	private volatile boolean _fetchedDirectLinkSettings;
	
	/**
	 * Overall lifetime in ticks; isDead is true once it reaches zero, and reduceLife stops there.
	 */
	private volatile int _lifeCount = WearableConstants.DEVICE_LIFE_TIME;
	private volatile int _sideLinkLife = WearableConstants.DEVICE_LIFE_TIME;
	private volatile int _directLinkLife = WearableConstants.DEVICE_LIFE_TIME;
	/**
	 * Passes left to wait for a side link to appear before the device is used as direct-link only;
	 * zero means not waiting.
	 */
	private volatile int _sideLinkWaitCount = 10;
	
	private String _directLinkIPAddress = null;
	private HardwareManager _hardwareManager;
	
	public DeviceResult(Parcel source) {
		this.readFromParcel(source);
	}
	
	public DeviceResult(DirectLinkItem directItem, boolean isLikelyMultiple) {
		if (directItem == null)
			throw new IllegalArgumentException("directLinkItem");
		
		_directLinkItem = directItem;
		_directLinkLife = WearableConstants.DEVICE_LIFE_TIME;
		// When several devices are likely, waits 10 passes for a matching side link; otherwise
		// there is no wait.
		_sideLinkWaitCount = isLikelyMultiple ? 10 : 0;
	}
	
	public DeviceResult(SideLinkItem sideItem) {
		if (sideItem == null)
			throw new IllegalArgumentException("sideLinkItem");
		
		_sideLinkItem = sideItem;
		_sideLinkLife = WearableConstants.DEVICE_LIFE_TIME;
		_sideLinkWaitCount = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_directLinkItem, flags);
		dest.writeParcelable(_sideLinkItem, flags);
		
		dest.writeInt(_viaSideLink ? 1 : 0);
		dest.writeInt(_fetchedDirectLinkSettings ? 1 : 0);
		
		dest.writeInt(_lifeCount);
		dest.writeInt(_sideLinkLife);
		dest.writeInt(_directLinkLife);
		
		dest.writeInt(_sideLinkWaitCount);
		
		dest.writeString(_directLinkIPAddress);
		
		// The presence flag is written separately so the reader can rebuild a manager if the
		// parcelable comes back null.
		dest.writeInt(_hardwareManager == null ? 0 : 1);
		dest.writeParcelable(_hardwareManager, flags);
	}
	
	private void readFromParcel(Parcel source) {
		_directLinkItem = source.readParcelable(DirectLinkItem.class.getClassLoader());
		_sideLinkItem = source.readParcelable(SideLinkItem.class.getClassLoader());
		
		_viaSideLink = (source.readInt() == 1);
		_fetchedDirectLinkSettings = (source.readInt() == 1);
		
		_lifeCount = source.readInt();
		_sideLinkLife = source.readInt();
		_directLinkLife = source.readInt();
		
		_sideLinkWaitCount = source.readInt();
		
		_directLinkIPAddress = source.readString();
		
		int storeHardwareManager = source.readInt();
		
		_hardwareManager = source.readParcelable(HardwareManager.class.getClassLoader());
		
		// This runs last because getAddress and getPort need the link items and the resolved IP
		// read above.
		if (storeHardwareManager == 1 && _hardwareManager == null)
			_hardwareManager = new HardwareManager(getAddress(), getPort());
	}
	
	public static final Parcelable.Creator<DeviceResult> CREATOR = new Parcelable.Creator<DeviceResult>() {
		public DeviceResult createFromParcel(Parcel source) {
			return new DeviceResult(source);
		}
		
		public DeviceResult[] newArray(int size) {
			return new DeviceResult[size];
		}
	};
	
	public SideLinkItem getSideLinkItem() { return _sideLinkItem; }
	public DirectLinkItem getDirectLinkItem() { return _directLinkItem; }
	
	/**
	 * Zero life makes isSideLinkDead true straight away.
	 */
	public void clearSideLinkItem() {
		_sideLinkItem = null;
		_sideLinkLife = 0;
	}
	
	public void clearDirectLinkItem() {
		_directLinkItem = null;
		_directLinkLife = 0;
		_directLinkIPAddress = null;
		_fetchedDirectLinkSettings = false;
	}
	
	public boolean hasFetchedDirectLinkSettings() { return _fetchedDirectLinkSettings; }
	
	public void clearFetchedDirectLinkSettings() {
		_fetchedDirectLinkSettings = false;
	}
	
	public int getSideLinkLife() { return _sideLinkLife; }
	
	public void addSideLink(SideLinkItem sideItem, int life) {
		if (sideItem == null)
			throw new IllegalArgumentException("sideLinkItem");
		
		_sideLinkItem = sideItem;
		_sideLinkWaitCount = 0; // no point waiting for a device already set up
		_sideLinkLife = life;		
	}
	
	public void addDirectLink(DirectLinkItem directItem, boolean isLikelyMultiple) {
		if (directItem == null)
			throw new IllegalArgumentException("directLinkItem");
		
		// The wait count changes only when the first direct link is added; replacing an existing
		// one leaves it as it is.
		if (_directLinkItem == null) {
			if (_sideLinkItem != null)
				_sideLinkWaitCount = 0; // no point waiting for a device already set up; ignore the minimum request
			else
				_sideLinkWaitCount = isLikelyMultiple ? 10 : 0;
		}
		
		_directLinkItem = directItem;
	}
	
	public boolean isConnectedViaSideLink() { return _viaSideLink; }
	
	/**
	 * The manager captures the address and port at this moment, so a later change of links or
	 * resolved IP does not reach it until connect is called again.
	 */
	public void connect(boolean viaSideLink) {
		_viaSideLink = viaSideLink;
		_hardwareManager = new HardwareManager(getAddress(), getPort());
	}
	
	public void disconnect() {
		_viaSideLink = false;
		_hardwareManager = null;
	}
	
	public String getName() {
		return _sideLinkItem != null ? _sideLinkItem.getName() : (_directLinkItem != null ? _directLinkItem.getName() : "");
	}
	
	public String getAddress() {
		// The side link address wins; otherwise the resolved direct-link IP, or the fixed host
		// name before it is resolved; an empty string when there are no links.
		return _sideLinkItem != null ? _sideLinkItem.getAddress() : (_directLinkItem != null ? (_directLinkIPAddress != null ? _directLinkIPAddress : "airstash.") : "");
	}
	
	public int getPort() {
		// Direct links always use port 80.
		return _sideLinkItem != null ? _sideLinkItem.getPort() : 80;
	}
	
	public void getAirStashAddress(final ConnectivityProxy proxy) {
		// Does nothing without a proxy or once an IP is already known.
		if (proxy == null || _directLinkIPAddress != null)
			return;
		
		new Thread(new Runnable() {
			public void run() {
				// Marked as fetched before any check, so it stays true even when the device is not
				// connected or the lookup fails.
				_fetchedDirectLinkSettings = true;
				
				if (!proxy.isConnectedToDevice(getMAC()))
					return;

				InetAddress address = null;

				try {
		            address = InetAddress.getByName("airstash.");
		        }
				catch (UnknownHostException e) {
		        }
				
				if (address == null)
					return;
				
				_directLinkIPAddress = address.getHostAddress();
				
				// The field is read once into a local, so the null check and the later use see the
				// same object even if the field changes meanwhile.
				HardwareManager manager = _hardwareManager;
				if (manager == null) {
					manager = new HardwareManager(getAddress(), getPort());
					_hardwareManager = manager;
				}
				
				if (manager.getDeviceSettings() == null)
					manager.getSettings();
			}
		}).start();
	}
	
	public boolean canGetMAC() {
		// A direct link always supplies a MAC; a side link counts only if it reports one.
		return _directLinkItem != null || (_sideLinkItem != null ? _sideLinkItem.hasMAC() : false);
	}
	
	public String getMAC() {
		// Unlike getName and getAddress, this prefers the direct link.
		return _directLinkItem != null ? _directLinkItem.getMAC() : (_sideLinkItem != null ? _sideLinkItem.getMAC() : "");
	}
	
	public boolean isSecure() {
		return _directLinkItem != null ? _directLinkItem.needsPassword() : false;
	}
	
	public boolean isConnected() {
		if (isConnectedViaSideLink())
			return true;
		
		if (_directLinkItem != null) {
			IWearableApplication appCtx = WearableApplication.getApplication();
			// Direct connectivity is checked live, by MAC, through the application's connectivity
			// proxy.
			return appCtx.getConnectivityProxy().isConnectedToDevice(_directLinkItem.getMAC());
		}
		
		return false;
	}
	
	public IHardwareManager getHardwareManager() { return _hardwareManager; }
	
	/**
	 * Settings from the live manager win; otherwise the side link's settings, or null when neither
	 * has any.
	 */
	public ISettingsManager getDeviceSettings() {
		ISettingsManager settingsInUse = null;
		
		if (_hardwareManager != null) {
			settingsInUse = _hardwareManager.getDeviceSettings();
			if (settingsInUse != null)
				return settingsInUse;
		}
		
		settingsInUse = _sideLinkItem != null ? _sideLinkItem.getSettings() : null;
		return settingsInUse;
	}
	
	public long getFreeSpace() {		
		// Returns -1 when there is no manager, no settings or no card; otherwise the free space of
		// card 0.
		if (_hardwareManager == null || _hardwareManager.getDeviceSettings() == null || _hardwareManager.getDeviceSettings().getNumberOfCards() == 0)
			return -1;
		
		CardStatus cardStatus = _hardwareManager.getDeviceSettings().getCard(0);
		return cardStatus != null ? cardStatus.getFree() : -1;
	}
	
	public boolean isSideLinkSupported() {
		return _sideLinkItem != null;
	}
	
	public boolean isDirectLinkSupported() {
		return _directLinkItem != null;
	}
	
	public String getHost() {
		if (_sideLinkItem != null)
			return _sideLinkItem.getAddress();
		
		if (_directLinkItem != null) {
			// Falls back to a fixed local host name when there are no settings or the host is
			// empty.
			if (getDeviceSettings() == null)
					return "airstash.local";
			
			String hostName = getDeviceSettings().getHost();
			return hostName != null && hostName.length() >= 1 ? hostName : "airstash.local";
		}
		
		return "";
	}
		
	public int getLevel() { return _directLinkItem != null ? _directLinkItem.getLevel() : 0; }

	public int getSecurityType() { return _directLinkItem != null ? _directLinkItem.getSecurityType() : 0; }
	
	public boolean isDead() {
		return _lifeCount == 0;
	}
	
	public boolean isWaitingForSideLink() {
		return _sideLinkWaitCount != 0;
	}
	
	/**
	 * Returns true only on the pass that brings the count to zero; e.g. starting from 10, the
	 * tenth call returns true and all later calls return false.
	 */
	public boolean reduceSideLinkWait() {
		boolean readyForSideLink = false;
		
		if (isWaitingForSideLink()) {
			--_sideLinkWaitCount;
			readyForSideLink = _sideLinkWaitCount == 0; // time up?
		}
		
		return readyForSideLink;
	}
	
	public void reduceLife() {
		if (!isDead())
			--_lifeCount;
	}
	
	public boolean isSideLinkDead() {
		return _sideLinkLife == 0;
	}
	
	public boolean isDirectLinkDead() {
		return _directLinkLife == 0;
	}
	
	public void reduceSideLinkLife() {
		// Side-link life does not drain while connected through it, just as reduceDirectLinkLife
		// skips while isConnected holds.
		if (!isConnectedViaSideLink() && !isSideLinkDead())
			--_sideLinkLife;
	}
	
	public void reduceDirectLinkLife() {
		if (!isConnected() && !isDirectLinkDead())
			--_directLinkLife;
	}
	
	public void renewSideLinkLife() {
		_sideLinkLife = WearableConstants.DEVICE_LIFE_TIME;
	}
	
	public void renewDirectLinkLife() {
		_directLinkLife = WearableConstants.DEVICE_LIFE_TIME;
	}
	
	public LastDevice asLastDevice() {
		// Null unless both a MAC and device settings are available.
		return (canGetMAC() && getDeviceSettings() != null) ? new LastDevice(getName(), getMAC(), getDeviceSettings().getModel()) : null;
	}
	
	/**
	 * Sets the link counters to 32 ticks only for links that are present; the overall life is
	 * always set to 32.
	 */
	public void setLongLife() {
		if (_directLinkItem != null)
			_directLinkLife = 32;
		
		if (_sideLinkItem != null)
			_sideLinkLife = 32;
				
		_lifeCount = 32;
	}
}
