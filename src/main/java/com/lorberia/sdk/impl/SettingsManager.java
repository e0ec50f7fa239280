/*
 * Holds a device's settings, parsed from an XML settings document, and lets callers edit a few of
 * them while tracking what changed. Constructing from a string runs parseSettings, which builds a
 * DOM tree and reads elements and attributes through small helpers that turn missing or malformed
 * values into null, "", 0 or false. If the result passes isValid, the values are logged, the image
 * and blob caches get a device name, and saved() records a baseline snapshot. SSID, channel and
 * timeout setters raise change flags against that snapshot; revert() restores it, saved() moves it
 * forward, and setRestartFlag condenses the changes into one restart flag. The object also crosses
 * process boundaries as an Android Parcel, and MAC addresses are turned into 48-bit numbers to
 * pick a model when the device names none.
 */
package com.lorberia.sdk.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.data.SideLinkClientStatus;
import com.lorberia.sdk.data.StoredError;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements both the settings interface and Parcelable, so one instance can be built either from
 * device XML or from a Parcel; the two paths fill the same fields but only the XML path calls
 * saved().
 */
public class SettingsManager implements ISettingsManager, Parcelable {

    /**
     * Parcelable factory required by the Android framework; createFromParcel delegates to the
     * Parcel constructor, which reads fields in the exact order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<SettingsManager> CREATOR = new Parcelable.Creator<SettingsManager>() {
        public SettingsManager createFromParcel(Parcel in) {
            return new SettingsManager(in);
        }

        public SettingsManager[] newArray(int size) {
            return new SettingsManager[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including the change flags and the old-value snapshot, so a copy rebuilt
     * from the Parcel keeps pending edits and can still revert them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order of these writes is a contract with readFromParcel: adding, removing or
        // reordering a field here without the same change there shifts every later value into the
        // wrong field.
        dest.writeString(_ssid);
        dest.writeString(_versionName);
        dest.writeInt(_versionCode);
        dest.writeInt(_model);
        dest.writeString(_buildModel);
        dest.writeString(_macAddress);
        dest.writeInt(_channel);
        dest.writeInt(_timeout);
        dest.writeString(_expectedAppVersion);
        dest.writeString(_host);
        // Booleans travel as int 1 or 0 because this write sequence uses no boolean writer;
        // readFromParcel turns them back by comparing with 1.
        dest.writeInt(_sideLink ? 1 : 0);
        dest.writeInt(_apMode ? 1 : 0);
        dest.writeParcelable(_sideLinkClientStatus, flags);
        dest.writeTypedList(_cards);
        dest.writeInt(_usbMode ? 1 : 0);
        dest.writeInt(_ssidChanged ? 1 : 0);
        dest.writeInt(_channelChanged ? 1 : 0);
        dest.writeInt(_timeoutChanged ? 1 : 0);
        dest.writeString(_oldSsid);
        dest.writeInt(_oldChannel);
        dest.writeInt(_oldTimeout);
        dest.writeLong(_videoBitrateError);
        dest.writeLong(_videoBitrateWarn);
        dest.writeParcelable(_lastError, flags);
        dest.writeParcelable(_security, flags);
        dest.writeParcelable(_battery, flags);
        dest.writeInt(_shouldRestart ? 1 : 0);
        dest.writeParcelable(_features, flags);
    }

    /**
     * Mirrors writeToParcel step for step, then repeats the cache-naming step from the XML
     * constructor so a process that only receives the Parcel still names its caches.
     */
    private void readFromParcel(Parcel in) {

        _ssid = in.readString();
        _versionName = in.readString();
        _versionCode = in.readInt();
        _model = in.readInt();
        _buildModel = in.readString();
        _macAddress = in.readString();
        _channel = in.readInt();
        _timeout = in.readInt();
        _expectedAppVersion = in.readString();
        _host = in.readString();
        _sideLink = in.readInt() == 1;
        _apMode = in.readInt() == 1;
        _sideLinkClientStatus = in.readParcelable(SideLinkClientStatus.class.getClassLoader());
        // A fresh list is created before readTypedList fills it, so after unparceling _cards is
        // never null and getNumberOfCards never returns -1 for a parceled copy.
        _cards = new ArrayList<CardStatus>();
        in.readTypedList(_cards, CardStatus.CREATOR);
        _usbMode = in.readInt() == 1;
        _ssidChanged = in.readInt() == 1;
        _channelChanged = in.readInt() == 1;
        _timeoutChanged = in.readInt() == 1;
        _oldSsid = in.readString();
        _oldChannel = in.readInt();
        _oldTimeout = in.readInt();
        _videoBitrateError = in.readLong();
        _videoBitrateWarn = in.readLong();
        _lastError =  in.readParcelable(StoredError.class.getClassLoader());
        _security = in.readParcelable(SecuritySettings.class.getClassLoader());
        _battery = in.readParcelable(BatterySettings.class.getClassLoader());
        _shouldRestart = in.readInt() == 1;
        _features = in.readParcelable(DeviceFeatures.class.getClassLoader());

        // The host name is preferred as the cache device name, and the MAC address is used only
        // when no host was sent; each cache is skipped when its singleton has not been created
        // yet.
        if (_host != null) {
            if (ImageCache.getInstance() != null)
                ImageCache.getInstance().setDeviceName(_host);
            if (BlobCache.getInstance() != null)
                BlobCache.getInstance().setDeviceName(_host);
        } else if (_macAddress != null) {
            if (ImageCache.getInstance() != null)
                ImageCache.getInstance().setDeviceName(_macAddress);
            if (BlobCache.getInstance() != null)
                BlobCache.getInstance().setDeviceName(_macAddress);
        }
    }

    /**
     * SettingsManager default parcel constructor
     * @param in -data
     */
    public SettingsManager(Parcel in) {
        readFromParcel(in);
    }

    /**
     * SettingsManager Constructor
     * @param xml - xml data returned from device
     */
    public SettingsManager(String xml) {

        // parseSettings always creates _security, _battery and _features, so the logging below can
        // dereference them even though the XML may have lacked those sections.
        parseSettings(xml);

        // Only a valid settings set is logged, named into the caches and snapshotted; an invalid
        // one is returned as is, with no baseline taken by saved().
        if (isValid()) {

            Log.d("Wearable", "SettingsManager::SettingsManager() - SSID: " + _ssid);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Version: " + _versionName);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Version Code: " + _versionCode);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Model: " + getModelName());
            Log.d("Wearable", "SettingsManager::SettingsManager() - Build Model: " + getBuildModel());
            Log.d("Wearable", "SettingsManager::SettingsManager() - MAC: " + _macAddress);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Host: " + _host);
            Log.d("Wearable", "SettingsManager::SettingsManager() - WiFi Security: " + _security.getWiFiSecurityName());
            Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink Security: " + _security.getSideLinkSecurityName());
            Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink Security Owner: " + _security.getOwner());
            Log.d("Wearable", "SettingsManager::SettingsManager() - Channel: " + _channel);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Timeout: " + _timeout);
            Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink: " + _sideLink);
            Log.d("Wearable", "SettingsManager::SettingsManager() - AP Mode: " + _apMode);
            Log.d("Wearable", "SettingsManager::SettingsManager() - USB Mode: " + _usbMode);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Video Bitrate Error Threshold: " + _videoBitrateError);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Video Bitrate Warning Threshold: " + _videoBitrateWarn);
            Log.d("Wearable", "SettingsManager::SettingsManager() - Battery State: " + _battery.getBatteryState());
            Log.d("Wearable", "SettingsManager::SettingsManager() - Battery Voltage: " + _battery.getVoltage());

            if (_lastError != null)
                Log.d("Wearable", "SettingsManager::SettingsManager() - LastError: " + _lastError.summaryString());

            if (_sideLinkClientStatus != null) {
                Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink Client: " + _sideLinkClientStatus.getSSID());
                Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink Client IP: " + _sideLinkClientStatus.getIP());
                Log.d("Wearable", "SettingsManager::SettingsManager() - SideLink Client State: " + _sideLinkClientStatus.getStatus());
            }

            Log.d("Wearable", "SettingsManager::SettingsManager() - Expected Android App Version: " + _expectedAppVersion);

            // Same naming rule as in readFromParcel: host first, MAC address as fallback.
            if (_host != null) {
                if (ImageCache.getInstance() != null)
                    ImageCache.getInstance().setDeviceName(_host);
                if (BlobCache.getInstance() != null)
                    BlobCache.getInstance().setDeviceName(_host);
            } else if (_macAddress != null) {
                if (ImageCache.getInstance() != null)
                    ImageCache.getInstance().setDeviceName(_macAddress);
                if (BlobCache.getInstance() != null)
                    BlobCache.getInstance().setDeviceName(_macAddress);
            }

            _features.dump();

            // Takes the just-parsed values as the baseline, clearing all change flags, so
            // hasChanged() starts false and revert() returns to these device values.
            saved();
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#isValid()
     */
    @Override
    public boolean isValid() {

        // Valid means the four identity fields were found; a version code of 0 also covers a
        // missing or non-numeric numericversion, since stringToInt maps both to 0.
        if (_ssid != null && _versionName != null && _versionCode != 0 && _macAddress != null)
            return true;
        else
            Log.e("Wearable", "SettingsManager::isValid() - Settings are invalid!! --> Are you really connected to the AirStash?");

        return false;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getFeatures()
     */
    @Override
    public DeviceFeatures getFeatures() {
        return _features;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getBattery()
     */
    @Override
    public BatterySettings getBattery() { return _battery; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getSSID()
     */
    @Override
    public String getSSID() {
        return _ssid;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getOldSSID()
     */
    @Override
    public String getOldSSID() {
        return _oldSsid;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setSSID(java.lang.String)
     */
    @Override
    public boolean setSSID(String newSSID) {

        // A null SSID is refused and returns false without touching state.
        if (newSSID != null) {

            int len = newSSID.length();

            // The length limit is counted in Java chars, so for text outside the Basic
            // Multilingual Plane one character counts as two; "" and a 33-char name both return
            // false.
            if (len >= 1 && len <= 32) {

                // Setting the current SSID again returns true but leaves _ssidChanged untouched,
                // so a no-op edit does not trigger a restart.
                if (!newSSID.equals(_ssid))
                {
                    _ssid =  newSSID;
                    _ssidChanged = true;
                    Log.d("Wearable", "SettingsManager::setSSID() - SSID changed: " + _ssid);
                }

                return true;
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#revertSSID()
     */
    @Override
    public void revertSSID() {

        // Restores the SSID from the last saved() snapshot and clears only the SSID flag; channel,
        // timeout and security edits stay pending.
        _ssid = _oldSsid;
        _ssidChanged = false;

        Log.d("Wearable", "SettingsManager::revertSSID() - SSID reverted: " + _ssid);
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getVersionName()
     */
    @Override
    public String getVersionName() {
        return _versionName;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getVersionCode()
     */
    @Override
    public int getVersionCode() {
        return _versionCode;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getMACAddress()
     */
    @Override
    public String getMACAddress() {
        return _macAddress;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getAPMode()
     */
    @Override
    public boolean getAPMode() {
        return _apMode;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setAPMode(boolean)
     */
    @Override
    public void setAPMode(boolean enable) {
        // AP mode and side link have no change flag, so edits to them are invisible to
        // hasChanged() and setRestartFlag().
        _apMode = enable;
    }


    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getSideLink()
     */
    @Override
    public boolean getSideLink() {
        return _sideLink;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setSideLink(boolean)
     */
    @Override
    public void setSideLink(boolean enable) {
        _sideLink = enable;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getSideLinkClient()
     */
    @Override
    public SideLinkClientStatus getSideLinkClient() { return _sideLinkClientStatus; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getLastError()
     */
    @Override
    public StoredError getLastError() { return _lastError; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getHost()
     */
    @Override
    public String getHost() {
        return _host;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getUSBMode()
     */
    @Override
    public boolean getUSBMode() {
        return _usbMode;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getModel()
     */
    @Override
    public int getModel() {
        return _model;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getModelName()
     */
    @Override
    public String getModelName() {

        // Inverse of stringToModel; -1 for an unknown model, 0, or any other unmapped number all
        // give "None".
        switch (_model) {
            case 1:
                return "A01";
            case 2:
                return "A02";
            case 3:
                return "A02S";
            case 4:
                return "A02C";
            case 5:
                return "A03S";
            default:
                return "None";
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getBuildModel()
     */
    @Override
    public String getBuildModel() {
        return _buildModel;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getSecurity()
     */
    @Override
    public SecuritySettings getSecurity() { return _security; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getTimeout()
     */
    @Override
    public int getTimeout() {
        return _timeout;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setTimeout(int)
     */
    @Override
    public void setTimeout(int newTimeout) {

        // The flag is raised only when the value really differs; setting the old value back later
        // leaves the flag raised, since only revert() or saved() clear it.
        if (newTimeout != _timeout) {
            _timeout = newTimeout;
            _timeoutChanged = true;
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getVideoBitrateWarn()
     */
    @Override
    public long getVideoBitrateWarn() {
        return _videoBitrateWarn;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getVideoBitrateError()
     */
    @Override
    public long getVideoBitrateError() {
        return _videoBitrateError;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getExpectedAppVersion()
     */
    @Override
    public String getExpectedAppVersion() { return _expectedAppVersion; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getWiFiChannel()
     */
    @Override
    public int getWiFiChannel() {
        return _channel;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setWiFiChannel(int)
     */
    @Override
    public void setWiFiChannel(int newChannel) {

        // Same rule as setTimeout: the first real change raises the flag and only revert() or
        // saved() lower it.
        if (_channel != newChannel) {
            _channel = newChannel;
            _channelChanged = true;

            Log.d("Wearable", "SettingsManager::setWiFiChannel() - Channel changed: " + newChannel);
        }
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#hasChanged()
     */
    @Override
    public boolean hasChanged() {
        // Security edits are tracked inside SecuritySettings, so its own flag is folded in here.
        return _ssidChanged || _channelChanged || _timeoutChanged || _security.hasChanged();
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#hasSSIDChanged()
     */
    @Override
    public boolean hasSSIDChanged() {
        return _ssidChanged;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#hasChannelChanged()
     */
    @Override
    public boolean hasChannelChanged() { return _channelChanged; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#hasTimeoutChanged()
     */
    @Override
    public boolean hasTimeoutChanged() { return _timeoutChanged; }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#revert()
     */
    @Override
    public void revert() {
        // Undoes every tracked edit back to the last saved() snapshot, including security
        // settings; AP mode and side link are not restored because they are not part of the
        // snapshot.
        _security.revert();
        _ssid = _oldSsid;
        _channel = _oldChannel;
        _timeout = _oldTimeout;
        _timeoutChanged = false;
        _channelChanged = false;
        _ssidChanged = false;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#saved()
     */
    @Override
    public void saved() {
        // Moves the baseline forward to the current values after they have been applied, clearing
        // all change flags so the next revert() comes back here.
        _security.saveState();
        _oldSsid = _ssid;
        _oldChannel = _channel;
        _oldTimeout = _timeout;
        _timeoutChanged = false;
        _channelChanged = false;
        _ssidChanged = false;
    }

    /**
     * Parses returned XML data from device
     * @param xml - data returned from device
     */
    private void parseSettings(String xml) {
        int val;

        // Resets a static flag shared by all FileEntry users each time settings are parsed, so it
        // does not carry over from an earlier device.
        FileEntry.supportsCacheHint = false;
        _shouldRestart = false;

        // These objects are created before parsing starts, so they exist even when the XML fails
        // to parse; the fields they describe then keep their defaults.
        _features = new DeviceFeatures();
        _security = new SecuritySettings();
        _battery = new BatterySettings();
        _usbMode = false;
        _videoBitrateError = 0;
        _videoBitrateWarn = 0;

        // getDomElement returns null on any parse error, in which case every identity field stays
        // unset and isValid() fails.
        Document doc = this.getDomElement(xml);

        if (doc != null) {

            Element root = doc.getDocumentElement();

            try {
                // getValue searches all descendants of the root, not just its direct children, and
                // returns the first match.
                String ssidValue = getValue(root, "ssid");
                if (ssidValue != null)
                    _ssid = new String(ssidValue.getBytes("ISO-8859-15"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Wearable", "SettingsManager::parseSettings() - Error decoding SSID --> " + e);
            }
            _versionName = getValue(root, "version");
            _versionCode = stringToInt(getValue(root, "numericversion"));
            String serialValue = getValue(root, "serial");
            // The serial is upper-cased first so the prefix test in forceSideLinkMAC matches
            // lowercase input too; the MAC must be set before the next line, because stringToModel
            // reads _macAddress when the model is empty.
            _macAddress = serialValue != null ? forceSideLinkMAC(serialValue.toUpperCase(Locale.US)) : null;
            _model = stringToModel(getValue(root, "model"));
            _buildModel = getValue(root, "buildmodel");
            _host = getValue(root, "hostname");
            _security.setWifiSecurity(getValue(root, "security"));
            _security.setWiFiAuthHash(getValue(root, "wpapsk"));
            _security.setSideLinkSecurity(getValue(root, "auth"));
            _security.setAuthHash(getValue(root, "authhash"));
            _security.setOwner(getValue(root, "authowner"));

            // A missing or non-numeric channel becomes 0 through stringToInt.
            _channel = stringToInt(getValue(root, "channel"));

            String tmpTimeout = getValue(root, "timeout");

            // A missing or empty timeout becomes -1, while a non-numeric one becomes 0 through
            // stringToInt, so -1 always means no timeout was sent.
            if (tmpTimeout != null && tmpTimeout.length() != 0)
                _timeout = stringToInt(tmpTimeout);
            else
                _timeout = -1;

            // The first sidelink or ap element's enabled attribute is read; a missing element or
            // attribute gives "" and so false.
            _sideLink = stringToBoolean(getAttribute(root, "sidelink", "enabled"));
            _apMode = stringToBoolean(getAttribute(root, "ap", "enabled"));

            NodeList nodeList = root.getElementsByTagName("client");

            if (nodeList != null && nodeList.getLength() > 0) {
                // Only the first client element is used; absent attributes become "" rather than
                // null, and with no client element the previous _sideLinkClientStatus is kept.
                Node c = nodeList.item(0);
                _sideLinkClientStatus = new SideLinkClientStatus(getAttributeValue(c, "ssid"), getAttributeValue(c, "status"), getAttributeValue(c, "ip"));
            }

            // Battery data is read only when exactly one battery element exists; with zero or
            // several, _battery keeps the defaults from its fresh construction.
            NodeList values = getValues(root, "battery");

            if (values != null)
                if (values.getLength() == 1) {
                    String tmp;
                    Element n = (Element) values.item(0);

                    if (n != null) {
                        String statusString = n.getAttribute("status");
                        tmp = n.getAttribute("voltage");

                        int volts = 0;

                        // A missing voltage attribute gives "" from DOM getAttribute and stays 0
                        // here without a parse attempt or a log entry.
                        if (tmp != null && tmp.length() > 0)
                            volts = stringToInt(tmp);

                        _battery.setBatteryState(statusString);
                        _battery.setVoltage(volts);
                    }
                }

            values = getValues(root, "bitrate");

            if (values != null)
                if (values.getLength() == 1) {
                    String tmp;
                    int t;
                    Element n = (Element) values.item(0);

                    if (n != null) {
                        tmp = n.getAttribute("warn");
                        String tmp2 = n.getAttribute("critical");

                        // Thresholds are multiplied by 1000 in long arithmetic: warn="500" gives
                        // 500000; an absent attribute leaves the 0 set at the start of parsing.
                        if (tmp != null && tmp.length() > 0) {
                            t = stringToInt(tmp);
                            _videoBitrateWarn = t * 1000L;
                        }

                        if (tmp2 != null && tmp2.length() > 0) {
                            t = stringToInt(tmp2);
                            _videoBitrateError = t * 1000L;
                        }
                    }
                }

            // Cleared first so a stored error is only kept when this parse finds one; below
            // version code 914 it always stays null.
            _lastError = null;

            if (_versionCode >= 914) {

                // From version code 2009 the stored error carries line, version, address, pc and
                // timestamp, and is only accepted with a nonzero timestamp.
                if (_versionCode >= 2009) {

                    NodeList values2 = getValues(root, "storederror");

                    if (values2 != null)
                        if (values2.getLength() == 1) {
                            Element n = (Element) values2.item(0);

                            if (n != null) {
                                String description = n.getAttribute("description");
                                String file = n.getAttribute("file");

                                if (file != null && file.length() != 0 && description != null && description.length() != 0)
                                {
                                    int line = stringToInt(n.getAttribute("line"));
                                    int version = stringToInt(n.getAttribute("version"));
                                    String address = n.getAttribute("address");
                                    String pc = n.getAttribute("pc");
                                    long timestamp = stringToLong(n.getAttribute("timestamp"));

                                    if (timestamp != 0) {
                                        // The timestamp is taken as seconds and multiplied by 1000
                                        // for the millisecond value Date expects; for example 60
                                        // becomes 60000.
                                        Date d = new Date(timestamp * 1000);
                                        _lastError = new StoredError(description, file, line, version, address, pc, d);
                                    }
                                }
                            }
                        }
                } else {
                    // Version codes 914 through 2008 carry only description, file and line.
                    NodeList values2 = getValues(root, "storederror");

                    if (values2 != null)
                        if (values2.getLength() == 1) {
                            Element n = (Element) values2.item(0);

                            if (n != null) {
                                String description = n.getAttribute("description");
                                String file = n.getAttribute("file");

                                if (file != null && file.length() != 0 && description != null && description.length() != 0)
                                {
                                    int line = stringToInt(n.getAttribute("line"));

                                    // A description of "NONE" in any case means there is no stored
                                    // error, so _lastError stays null.
                                    if (description != null && description.length() > 0 && (!description.equalsIgnoreCase("NONE")))
                                        _lastError = new StoredError(description, file, line);
                                }
                            }
                        }
                }
            }

            // Each card element becomes one CardStatus in document order; the list is replaced,
            // not appended to.
            NodeList nl = getValues(root, "card");

            if (nl != null) {
                _cards = new ArrayList<CardStatus>();

                for (int i = 0; i < nl.getLength(); i++) {

                    Element n = (Element)nl.item(i);
                    String status = n.getAttribute("status");
                    String fileSystem = n.getAttribute("format");
                    String label = n.getAttribute("label");
                    String serial = n.getAttribute("serial");
                    String path = n.getAttribute("path");
                    // Missing numeric attributes arrive as "" and become 0 through stringToLong,
                    // after a parse-error log line.
                    long free = stringToLong(n.getAttribute("free"));
                    long total = stringToLong(n.getAttribute("total"));
                    long blockSize = stringToLong(n.getAttribute("blocksize"));
                    // readonly is null below version code 914, "" when the attribute is absent,
                    // otherwise its raw text, so callers can tell an old device from a missing
                    // attribute.
                    String readOnly = null;

                    if (_versionCode >= 914) {

                        if (n.hasAttribute("readonly"))
                            readOnly = n.getAttribute("readonly");
                        else
                            readOnly = "";
                    }

                    // Used space is derived as total minus free; for example total 1000 and free
                    // 300 gives 700.
                    CardStatus card = new CardStatus(status, fileSystem, label, serial, path, free, (total - free), total, blockSize, readOnly);
                    _cards.add(card);
                }
            }

            NodeList values2 = getValues(root, "appversion");

            if (values2 != null && values2.getLength() > 0) {
                Element n = (Element) values2.item(0);

                if (n != null) {
                    // The expected app version is the text of the first android element under the
                    // first appversion element, or null if there is none.
                    _expectedAppVersion = getValue(n, "android");
                }
            }

            // Only the first features element is read, and only its direct children are looped
            // over, though getValue then looks the tag up among all of its descendants.
            NodeList values3 = getValues(root, "features");
            if (values3 != null && values3.getLength() > 0) {
                Element n = (Element )values3.item(0);
                if (n != null) {

                    NodeList nodes = n.getChildNodes();
                    if (nodes != null && nodes.getLength() > 0) {

                        for (int i = 0; i < nodes.getLength(); i++) {

                            try {
                                Element e = (Element)nodes.item(i);

                                if (e.getNodeName().equals("exfat")) {
                                    // Reads the first exfat descendant's text, so a duplicated tag
                                    // yields the first value each time; a non-numeric value
                                    // becomes 0.
                                    val = stringToInt(getValue(n, "exfat"));
                                    _features.setExFat(val);
                                } else if (e.getNodeName().equals("security")) {
                                    val = stringToInt(getValue(n, "security"));
                                    _features.setSecurity(val);
                                } else if (e.getNodeName().equals("cachent")) {
                                    val = stringToInt(getValue(n, "cachent"));
                                    _features.setCachent(val);
                                }
                            } catch (Exception e) {
                                // non-element children are skipped
                            }
                        }
                    }
                }
            }

            // move/rename is enabled from firmware 1082 on
            if (_versionCode >= 1082)
                _features.setMoveRename(1);

            // from firmware 2009 on, no reported cards means USB mode
            if (_versionCode >= 2009)
                _usbMode = _cards.size() == 0;
        }
    }

    /**
     * Converts model string to mapped integer
     * @param model - model name from device
     * @return model number, or -1 if unknown
     */
    private int stringToModel(String model) {

        // The start value 1 is overwritten on every path; each outcome is chosen explicitly below.
        int modelValue = 1;

        if (model == null || model.length() == 0) {

            Log.e("Wearable", "SettingsManager::stringToModel() - Empty model - derriving from MAC");

            // With no model string the MAC range decides: a null MAC or one in the lowest range
            // gives 1, two other ranges give 3 and 5, and anything else falls back to 2 without
            // consulting isA02; code 4 is never derived this way.
            if (_macAddress == null || isA01(_macAddress))
                modelValue = 1;
            else if (isA02S(_macAddress))
                modelValue = 3;
            else if (isA03S(_macAddress))
                modelValue = 5;
            else
                modelValue = 2;

        } else {

            // Names are matched without case, so "a02s" maps to 3.
            if (model.equalsIgnoreCase("A01"))
                modelValue = 1;
            else if (model.equalsIgnoreCase("A02"))
                modelValue = 2;
            else if (model.equalsIgnoreCase("A02C"))
                modelValue = 4;
            else if (model.equalsIgnoreCase("A02S"))
                modelValue = 3;
            else if (model.equalsIgnoreCase("A03S"))
                modelValue = 5;
            else {
                Log.e("Wearable", "SettingsManager::stringToModel() - Unknown security mode: " + model);
                // An unrecognised non-empty name yields -1, which getModelName shows as "None".
                modelValue = -1;
            }
        }

        return modelValue;
    }

    /**
     * Converts String to Integer
     * @param tmp - string to convert
     * @return integer from string parameter
     */
    private int stringToInt(String tmp) {
        // Returns 0 both for null and for text that does not parse, such as "" or "12a", so a real
        // "0" cannot be told apart from a failure.
        int return_value = 0;

        if (tmp == null) {
            Log.e("Wearable", "SettingsManager::stringToInt() - null string - returning zero");
            return return_value;
        }

        try {
            return_value = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            Log.e("Wearable", "SettingsManager::stringToInt() - Error parsing int from " + tmp);
        }

        return return_value;
    }

    /**
     * Converts string to boolean value
     * @param tmp - string to convert
     * @return string converted to boolean
     */
    private boolean stringToBoolean(String tmp) {
        boolean return_value = false;

        if (tmp == null) {
            Log.e("Wearable", "SettingsManager::stringToBoolean() - null string - returning false");
            return return_value;
        }

        try {
            // Boolean.parseBoolean is true only for "true" in any case; "1", "yes" and "" all give
            // false.
            return_value = Boolean.parseBoolean(tmp);
        } catch (Exception e) {
            Log.e("Wearable", "SettingsManager::stringToBoolean() - Error parsing boolean from " + tmp);
        }

        return return_value;
    }

    /**
     * Converts string to a long value
     * @param tmp - string value to convert
     * @return long value mapped from tmp
     */
    private long stringToLong(String tmp) {
        // Same rules as stringToInt, with a long result: null or unparseable text gives 0.
        long return_value = 0;

        if (tmp == null) {
            Log.e("Wearable", "SettingsManager::stringToLong() - null string - returning zero");
            return return_value;
        }

        try {
            return_value = Long.parseLong(tmp);
        } catch (NumberFormatException e) {
            Log.e("Wearable", "SettingsManager::stringToLong() - Error parsing long from " + tmp);
        }

        return return_value;
    }

    /**
     * Returns DomElement from xml string
     * @param xml - String value of xml data to parse
     * @return DomElement if successful
     */
    private Document getDomElement(String xml){
        // Returns null whenever parsing fails, and callers treat null as "no settings at all".
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // refuse external entities where the parser supports these features
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // Set together with the features above so entity references in the device text are not
        // expanded.
        dbf.setExpandEntityReferences(false);

        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The XML is supplied as characters through a StringReader, so no byte encoding is
            // applied here; any XML declaration encoding does not affect decoding.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Wearable", "Error: " + e.getMessage());
        } catch (SAXException e) {
            Log.e("Wearable", "Error: " + e.getMessage());
        } catch (IOException e) {
            Log.e("Wearable", "Error: " + e.getMessage());
        }
        return doc;
    }


    /**
     * Returns the text of the first element with the given tag
     * @param item - Parent to scan
     * @param str - string name of tag
     * @return string, or null if no such element exists
     */
    private String getValue(Element item, String str) {
        // Returns null only when no element has the tag; an element with no text, such as <ssid/>,
        // yields "" from getElementValue instead.
        NodeList n = item.getElementsByTagName(str);

        if (n == null || n.getLength() == 0)
            return null;

        return this.getElementValue(n.item(0));
    }

    /**
     * Returns value of a parent element attribute.  The first occurrence of the tag is used.
     * @param item - Parent to scan
     * @param name - Name of tag to scan for
     * @param attribute - Attribute value to find
     * @return string if successful
     */
    private String getAttribute(Element item, String name, String attribute) {
        // item(0) on an empty list gives null, which getAttributeValue maps to "", so a missing
        // element and a missing attribute look the same.
        return getAttributeValue(item.getElementsByTagName(name).item(0), attribute);
    }

    /**
     * Returns NodeList of values for an element
     * @param parent - Parent to scan for node list
     * @param str - name of element node to record
     * @return NodeList
     */
    private NodeList getValues(Element parent, String str) {
        // Like getValue this matches descendants at any depth, and callers then pick item(0) or
        // check the length.
        return parent.getElementsByTagName(str);
    }

    /**
     * Returns the attribute value of a node, or an empty string if it is missing
     * @param node - parent node to scan
     * @param attribute - attribute name to find
     * @return string if successful
     */
    private String getAttributeValue(Node node, String attribute) {
        // Returns the attribute text when present and "" otherwise, never null, so a null node is
        // tolerated.
        if (node != null && node.hasAttributes()) {
            NamedNodeMap nm = node.getAttributes();
            Node n = nm.getNamedItem(attribute);
            if (n != null)
                return n.getNodeValue();
        }

        return "";
    }

    /**
     * Returns the first child node that matches NodeType.TEXT_NODE and converts it to a string
     * @param node - parent to scan for text value
     * @return string if successful, otherwise an empty string
     */
    private String getElementValue(Node node) {
        if (node != null && node.hasChildNodes()) {
            Node child;
            for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Only plain text children count: content held in a CDATA section or after a
                // comment-only child is skipped, and only the first text node is returned, so text
                // split around a child element is cut short.
                if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue().toString();
                }
            }
        }
        return "";
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getNumberOfCards()
     */
    @Override
    public int getNumberOfCards() {
        // -1 signals that no card list was ever built, as after XML that failed to parse; 0 means
        // a list exists but holds no cards.
        return _cards == null ? -1 : _cards.size();
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#getCard(int)
     */
    @Override
    public CardStatus getCard(int idx) { return (_cards == null || idx < 0 || idx >= getNumberOfCards()) ? null : _cards.get(idx); }

    /**
     * Returns true if mac is model from mapping
     * @param mac - mac address to look for matches
     * @return true if model A01
     */
    public static boolean isA01(String mac) {
        // The MAC is compared as a 48-bit number; unparseable input becomes 0 in getMacAsLong and
        // so always counts as this model.
        long m = getMacAsLong(mac);
        return m < 229677855674112L;
    }

    /**
     * Returns true if mac is model from mapping
     * @param mac - mac address to look for matches
     * @return true if model A02
     */
    public static boolean isA02(String mac) {
        long m = getMacAsLong(mac);
        return m >= 229677855674112L && m <= 229677855906303L;
    }

    /**
     * Returns true if mac is model from mapping
     * @param mac - mac address to look for matches
     * @return true if model A02S
     */
    public static boolean isA02S(String mac) {
        long m = getMacAsLong(mac);
        return m >= 229677871781376L && m <= 229677872160767L;
    }

    /**
     * Returns true if mac is model from mapping
     * @param mac - mac address to look for matches
     * @return true if model A03S
     */
    public static boolean isA03S(String mac) {
        long m = getMacAsLong(mac);
        // Matches either of two separate number ranges; the second lies below the isA02S range and
        // the first above it.
        return m >= 229677872177152L && m <= 229677872381951L || (m >= 229677864079360L && m <= 229677871781375L);
    }

    /**
     * Returns true if mac is model from mapping
     * @param mac - mac address to look for matches
     * @return always false
     */
    public static boolean isA02C(String mac) {
        // No MAC range is mapped to this model, so it is never detected from an address.
        return false;
    }

    /**
     * Converts string MAC address to long value
     * @param mac - MAC address as string to convert
     * @return long value in mac address
     */
    private static long getMacAsLong(String mac) {

        // The side-link prefix is mapped back to the direct-link one first, so both forms of the
        // same address fall in the same range; a null mac throws NullPointerException here because
        // toUpperCase is called before any check.
        String[] macAddressParts = forceDirectLinkMAC(mac.toUpperCase(Locale.US)).split(":");

        // convert hex string to byte values
        Byte[] macAddressBytes = new Byte[6];
        for (int i = 0; i < 6; i++) {
            Integer hex;
            try {
                // Any part that is not hex, or fewer than six parts, makes the whole result 0;
                // extra parts past the sixth are ignored.
                hex = Integer.parseInt(macAddressParts[i], 16);
            } catch (Exception e) {
                return 0;
            }
            // byteValue keeps only the low 8 bits, so a part such as "1FF" is cut to FF, and
            // values above 7F become negative bytes.
            macAddressBytes[i] = hex.byteValue();
        }

        long result = 0;

        for (int i = 0; i < macAddressBytes.length; i++)
        {
            // Masking with 0xff undoes the sign of the byte before each octet is shifted in; for
            // example "00:00:00:00:01:FF" gives 256 + 255 = 511.
            result = (result << 8) + (macAddressBytes[i] & 0xff);
        }

        return result;
    }

    /**
     * Converts DirectLink MAC to SideLink MAC
     * @param value - String value to convert
     * @return String value representing SideLink Mac
     */
    private static String forceSideLinkMAC(String value) {
        // Only the first octet changes, D0 to D2, and only when the whole three-octet prefix
        // matches; the input is expected upper-case, as parseSettings supplies it.
        return value.startsWith("D0:E4:0B:") ? value.replaceFirst("D0:E4:0B:", "D2:E4:0B:") : value;
    }

    /**
     * Converts SideLink MAC to DirectLink MAC
     * @param value - String value to convert
     * @return String value representing DirectLink Mac
     */
    private static String forceDirectLinkMAC(String value) {
        // Exact inverse of forceSideLinkMAC, used so the MAC range checks see one canonical form.
        return value.startsWith("D2:E4:0B:") ? value.replaceFirst("D2:E4:0B:", "D0:E4:0B:") : value;
    }

    /**
     * Returns true if changes have occured and a restart of Wi-Fi may be needed
     * @return true if changes are present
     */
    @Override
    public boolean shouldRestart() {
        // Reset to false by parseSettings and carried through Parcels; it only becomes true after
        // setRestartFlag() is called.
        return _shouldRestart;
    }

    /* (non-Javadoc)
     * @see com.lorberia.sdk.ISettingsManager#setRestartFlag()
     */
    @Override
    public void setRestartFlag() {

        // Recomputed from scratch on each call: a Wi-Fi security, channel or SSID change sets it,
        // while a timeout-only or other security change leaves it false.
        _shouldRestart = false;

        if (_security.hasWiFiSecurityChanged())
            _shouldRestart = true;

        if (_channelChanged)
            _shouldRestart = true;

        if (_ssidChanged)
            _shouldRestart = true;
    }

    /* members */
    private String _host;
    private String _versionName;
    /**
     * 0 means missing or non-numeric, which also makes isValid() fail; the 914, 1082 and 2009
     * thresholds in parseSettings select which sections are read.
     */
    private int _versionCode;
    /**
     * Holds 1 to 5 as mapped by stringToModel, or -1 for an unknown name.
     */
    private int _model;
    private String _buildModel;
    private boolean _apMode;
    private boolean _ssidChanged;
    private boolean _channelChanged;
    private boolean _timeoutChanged;
    /**
     * Snapshot values written by saved() and restored by revert() and revertSSID().
     */
    private String _oldSsid;
    private int _oldChannel;
    private int _oldTimeout;
    private boolean _sideLink;
    /**
     * Stored upper-case with the side-link prefix applied, as produced by forceSideLinkMAC.
     */
    private String _macAddress;
    private String _ssid;
    /**
     * From version code 2009 this is true exactly when the device reported no cards; below that it
     * stays false.
     */
    private boolean _usbMode;
    private int _channel;
    /**
     * -1 when the device sent no timeout value.
     */
    private int _timeout;
    /**
     * Already multiplied by 1000 from the device attribute; 0 when not reported.
     */
    private long _videoBitrateWarn;
    private long _videoBitrateError;
    private String _expectedAppVersion;
    private SecuritySettings _security;
    private DeviceFeatures _features;
    private BatterySettings _battery;
    private SideLinkClientStatus _sideLinkClientStatus;
    /**
     * Null when the device reported no stored error or its version code is below 914.
     */
    private StoredError _lastError = null;
    /**
     * Null until a parse builds the card list; getNumberOfCards() reports that as -1.
     */
    private ArrayList<CardStatus> _cards = null;
    private boolean _shouldRestart = false;
}
