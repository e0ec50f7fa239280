/*
 * Serves as the application object for this client: it hands the WearableApplication base class
 * fixed configuration values and fills in device behavior, namely which discovered devices may be
 * shown, which picture stands for the connected device, and how to restart the UI when Wi-Fi is
 * lost. It also posts and removes the single ongoing playback notification and keeps the base
 * class's was-playing-audio flag in step with it. The remaining helpers turn raw data into display
 * labels: a device-kind word for the host, a size range for a byte count, and one category for a
 * list of file entries. The size and file-type helpers read no instance fields.
 */
package com.ValtaLix.AirCruzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ValtaLix.AirCruzer.ui.activities.MusicActivity;
import com.ValtaLix.AirCruzer.ui.activities.StartActivity;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableApplication;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

/**
 * The overridden methods fill in hooks declared by WearableApplication, IAirCruzerApplication and
 * IDeviceFilter, so the base class and other callers reach this behavior through those types.
 */
public class AirCruzerApplication extends WearableApplication implements IAirCruzerApplication, IDeviceFilter {

    /**
     * Both createAudioNotification and cancelAudioNotification use this ID. Because they share it,
     * a new post replaces the earlier playback notification and a cancel removes whichever one is
     * showing.
     */
    public static int AUDIO_NOTIFY_ID = 42;

    @Override
    public String getDeviceRootDNSName() {
        // Fixed root name for the base class; the returned value includes the trailing dot.
        return "airstash.";
    }

    @Override
    public String getDBName() {
        return "AirCruzer";
    }

    @Override
    public int getDBVersion() {
        // Fixed version number reported to the base class together with getDBName; nothing in this
        // class derives or checks it.
        return 22;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs the base initialization first. Then, when the flag bit with value 2 is set, it replaces
     * the stored local directory items with a new empty stack; all other bits are left to the base
     * class.
     */
    @Override
    public void clientInit(int flags) {
        super.clientInit(flags);
        // This is a mask test, so flags of 2, 3 or 6 take this branch, while 0, 1 or 4 do not.
        if ((flags & 2) != 0) {
            Stack<DirectoryItem> items =  new Stack<DirectoryItem>();

            // The settings receive a new empty Stack; the previous stack object is not modified
            // here.
            getClientSettings().setAppStateLocalDirectoryItems(items);
        }
    }


    /**
     * Sends the user back to StartActivity with the string extra "flag" set to "2", clearing the
     * activities above it. Both branches build the same intent and differ only in which context
     * starts it and in the task flags that start needs.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void doWifiKill() {
        // When a current activity exists, that activity launches the intent, so no new-task flag
        // is needed for the start itself.
        if (getCurrentActivity() != null) {
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.putExtra("flag", "2");
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, so older versions get
            // CLEAR_TOP alone.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            getCurrentActivity().startActivity(intent);
        }
        else {
            // With no current activity the application context must launch, and the platform
            // requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
            // context, so both sub-branches below add it.
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.putExtra("flag", "2");
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                // On API 11 and later, combining NEW_TASK with CLEAR_TASK clears the old task
                // first, so StartActivity starts in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Chooses a bundled picture for the connected device by testing its MAC with SettingsManager
     * predicates. It returns null when there is no current device or no predicate matches, so
     * callers must handle a null Bitmap. Each match decodes a new Bitmap from resources on every
     * call.
     */
    @Override
    public Bitmap getDeviceImage() {
        DeviceResult currentDeviceWifi = this.getCurrentDevice();

        if (currentDeviceWifi != null) {
            String MAC = currentDeviceWifi.getMAC();

            // The tests run in this fixed order and the first one that accepts the MAC wins, so if
            // more than one predicate could accept the same address, reordering the branches
            // changes which picture is shown.
            if (SettingsManager.isA01(MAC)) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.a01);
            } else if (SettingsManager.isA02C(MAC)) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.a02c);
            } else if (SettingsManager.isA02S(MAC)) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.a02s);
            } else if (SettingsManager.isA03S(MAC)) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.a03s);
            } else if (SettingsManager.isA02(MAC)) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.a02);
            }
        }
        // Reached both when there is no current device and when none of the predicates accepts the
        // address.
        return null;
    }

    /**
     * Posts the ongoing playback notification under AUDIO_NOTIFY_ID and marks audio as playing.
     * action picks the small icon, and name serves both as the ticker text and as the body text
     * under the app name.
     */
    @Override
    public void createAudioNotification(int action, String name) {
        // Only action 1 (play icon) and action 2 (pause icon) pick a drawable; any other value
        // leaves 0, which is passed to the Notification constructor as is.
        int iconId = 0;
        switch (action) {
        case 1:
            iconId = R.drawable.play_notify;
            break;
        case 2:
            iconId = R.drawable.pause_notify;
            break;
        }

        // The notification's timestamp is the wall-clock time at which it is posted.
        Notification notification = new Notification(iconId, name, System.currentTimeMillis());
        // Tapping the notification opens MusicActivity with the extra "flag" set to "1", a
        // different value from the "2" that doWifiKill sends to StartActivity.
        Intent notificationIntent = new Intent(getApplicationContext(), MusicActivity.class);
        notificationIntent.putExtra("flag", "1");
        // With request code 0 and FLAG_UPDATE_CURRENT, a repeat call reuses the same PendingIntent
        // and overwrites its extras instead of creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is the app_name string, the body is name, and the content intent built above
        // is attached here.
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), name, contentIntent);

        // This is a plain assignment, not an OR, so it replaces any flags the constructor set.
        // FLAG_ONGOING_EVENT keeps the notification from being cleared by the user's clear-all
        // action, so it stays until cancelAudioNotification removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Send the notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the ID is fixed, posting again (for example when switching from play to pause)
        // replaces the existing notification instead of adding another.
        notificationManager.notify(AUDIO_NOTIFY_ID, notification);
        // The flag is set only after the notify call has returned, so it records that a
        // notification was actually posted.
        this.setWasPlayingAudio(true);

    }

    /**
     * Removes the playback notification by the same fixed ID used when posting; cancelling an ID
     * that is not showing is a no-op in NotificationManager.
     */
    @Override
    public void cancelAudioNotification(boolean wasConnectionLost) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AUDIO_NOTIFY_ID);
        // Keep the playing state when the connection was lost.
        if (!wasConnectionLost) {
            this.setWasPlayingAudio(false);
        }
    }

    /**
     * Treats the device as a tablet when the telephony service reports no phone radio
     * (PHONE_TYPE_NONE); any phone type, such as GSM or CDMA, gives false.
     */
    public static boolean isTablet(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true only for an extra-large screen layout whose density is default/medium, high or
     * extra-high; any other screen size or density returns false.
     */
    public static boolean isTabletDevice(Context activityContext) {
        // The mask isolates the size bits of screenLayout, so other bits packed into the same
        // field do not affect the comparison.
        boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (device_large) {
            DisplayMetrics metrics = new DisplayMetrics();
            
            // The context is cast to Activity to read the display metrics, so callers must pass an
            // Activity whenever the screen may be extra large; for smaller screens the method
            // returns before reaching the cast.
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int densityDpi = metrics.densityDpi;
            
            // DENSITY_DEFAULT and DENSITY_MEDIUM are both 160 dpi, so that pair tests a single
            // value; LOW, TV and densities above XHIGH fall through to false.
            if (densityDpi == DisplayMetrics.DENSITY_DEFAULT || densityDpi ==DisplayMetrics.DENSITY_HIGH || densityDpi==DisplayMetrics.DENSITY_MEDIUM || densityDpi==DisplayMetrics.DENSITY_XHIGH) {
                return true;
            } 
        }
        return false;
    }

    @Override
    public boolean isKindle() {
        // Decides only from the prefix of the build manufacturer string. deviceKindAsString
        // applies the same prefix test inline, so the two must be changed together to stay in
        // agreement.
        return android.os.Build.MANUFACTURER.startsWith("Amazon");
    }

    /**
     * Returns a localized device-kind word, capitalized or lower-case according to capitalize, by
     * checking three sources in order: the manufacturer prefix, then both tablet heuristics
     * together, then the isTablet boolean resource. Every branch assigns one of the string
     * resources to result.
     */
    @Override
    public String deviceKindAsString(Activity activityContext, boolean capitalize) {
        String result = null;

        // The manufacturer match is checked before any screen test, so such devices get the
        // kindleCaps or kindleSmall string even when their screen would count as a tablet.
        if (android.os.Build.MANUFACTURER.startsWith("Amazon")) {
            result = capitalize ? getString(R.string.kindleCaps) : getString(R.string.kindleSmall);
        }
        else if (isTabletDevice(activityContext) && isTablet(this.getApplicationContext())) {
            // Reached only when both heuristics agree, meaning an extra-large screen at a listed
            // density and no phone radio. Because && short-circuits, isTabletDevice runs first and
            // isTablet is skipped when it fails.
            result = capitalize ? getString(R.string.tabletCaps) : getString(R.string.tabletSmall);
        }
        else {
            // The fallback reads the R.bool.isTablet resource, which the platform resolves from
            // the current configuration's resource qualifiers. For example, a large device that
            // has a phone radio fails the test above and is decided here.
            boolean isTabletFlag = getResources().getBoolean(R.bool.isTablet);

            if (isTabletFlag) {
                result = capitalize ? getString(R.string.tabletCaps) : getString(R.string.tabletSmall);
            }
            else {
                result = capitalize ? getString(R.string.phoneCaps) : getString(R.string.phoneSmall);
            }
        }

        return result;
    }

    /**
     * Filters discovered devices. With the showAllDevices setting on, every result is accepted;
     * otherwise only a result whose MAC can be read and passes SettingsManager.isA02S is accepted.
     */
    @Override
    public boolean allowDevice(DeviceResult result){
    	// Called before _clientSettings is read on the next line; moving that read above this call
    	// would use the settings without this step.
    	this.validateAppState();
        if(this._clientSettings.showAllDevices())
    		return true;
        // A result that cannot report a MAC is rejected here without getMAC being called.
        return (result.canGetMAC() ? SettingsManager.isA02S(result.getMAC()) : false);
    }

    /**
     * Maps a byte count to a fixed range label. The bytes are first rounded to whole mebibytes
     * (1,048,576 bytes each) and then tested against ascending inclusive upper bounds, and the
     * first bound that is not exceeded picks the label. isFile matters only above 4096 MB: there
     * files all get one label, while non-files continue into finer GB ranges.
     */
    @Override
    public String sizeToBucket (long size, boolean isFile) {
        String result = null;
        // Math.round on a float rounds half up. 524,288 bytes is 0.5 MB and becomes 1, giving
        // "1-10MB", while 500,000 bytes is about 0.48 MB and becomes 0, giving "<1MB".
        int sizeMB = Math.round(((float) size) / (1024f * 1024f));

        // Zero, negative and under-half-megabyte sizes all land here.
        if (sizeMB <= 0) {
            result = "<1MB";
        }
        else if (sizeMB <= 10) {
            // The bounds are inclusive: exactly 10 MB gives "1-10MB", and 11 MB gives "11-20MB".
            result = "1-10MB";
        }
        else if (sizeMB <= 20) {
            result = "11-20MB";
        }
        else if (sizeMB <= 30) {
            result = "21-30MB";
        }
        else if (sizeMB <= 40) {
            result = "31-40MB";
        }
        else if (sizeMB <= 50) {
            result = "41-50MB";
        }
        else if (sizeMB <= 60) {
            result = "51-60MB";
        }
        else if (sizeMB <= 70) {
            result = "61-70MB";
        }
        else if (sizeMB <= 80) {
            result = "71-80MB";
        }
        else if (sizeMB <= 90) {
            result = "81-90MB";
        }
        else if (sizeMB <= 100) {
            result = "91-100MB";
        }
        else if (sizeMB <= 200) {
            result = "101-200MB";
        }
        else if (sizeMB <= 300) {
            result = "201-300MB";
        }
        else if (sizeMB <= 400) {
            result = "301-400MB";
        }
        else if (sizeMB <= 500) {
            result = "401-500MB";
        }
        else if (sizeMB <= 600) {
            result = "501-600MB";
        }
        else if (sizeMB <= 700) {
            result = "601-700MB";
        }
        else if (sizeMB <= 800) {
            result = "701-800MB";
        }
        else if (sizeMB <= 900) {
            result = "801-900MB";
        }
        else if (sizeMB <= 1023) {
            // This step covers 901 through 1023 MB, so 1024 MB (one gibibyte) is the first value
            // to reach the GB labels.
            result = "901-1000MB";
        }
        else if (sizeMB <= 4096) {
            // Example: 3,000,000,000 bytes is about 2861.02 MB and rounds to 2861, which is at
            // most 4096, giving "1GB-4GB".
            result = "1GB-4GB";
        }
        else if (isFile) {
            // Above 4096 MB, isFile decides the path. A 5 GiB file (5120 MB) returns ">4GB",
            // whereas the same size with isFile false continues to "4GB-8GB".
            result = ">4GB";
        }
        else if (sizeMB <= 8192) {
            result = "4GB-8GB";
        }
        else if (sizeMB <= 16384) {
            result = "8GB-16GB";
        }
        else if (sizeMB <= 32768) {
            result = "16GB-32GB";
        }
        else if (sizeMB <= 65536) {
            result = "32GB-64GB";
        }
        else if (sizeMB <= 131072) {
            result = "64GB-128GB";
        }
        else if (sizeMB <= 262144) {
            result = "128GB-256GB";
        }
        else {
            // Only non-file sizes above 262,144 MB (256 GiB) reach this label.
            result = ">256GB";
        }

        return result;
    }

    @Override
    protected String getAppCode(){
        // Supplies a fixed action-style string to the base class; nothing in this class reads it.
        return "com.ValtaLix.BackgroundTransferService.action.NOTIFY";
    }

    /**
     * Reduces a list to one category. It returns the shared category when every classified entry
     * agrees, "Multiple" as soon as two differ, "Other" when no entry could be classified, and the
     * empty string for a null or empty list. Each entry is classified by fileTypeStringForItem.
     */
    @Override
    public String fileTypeStringForItems(ArrayList<FileEntry> items) {
        // A null or empty list returns "" rather than "Other", so a caller can tell a list with no
        // items apart from items that have no usable extension.
        if (items == null || items.size() == 0) {
            return "";
        }

        String resultStr = null;

        // Example: [a.jpg, b.png] yields "Photo" twice and returns "Photo"; [a.jpg, b.mp3] sets
        // "Photo", then meets "Song" and returns "Multiple".
        for (FileEntry item : items) {
            String curStr = fileTypeStringForItem(item);

            // Entries whose extension is null, or empty after removing dots, give null and are
            // skipped, so they neither set nor break agreement: a list of an entry with a null
            // extension plus c.pdf returns "Document".
            if (curStr == null) {
                continue;
            }
            else if (resultStr == null) {
                resultStr = curStr;
            }
            else if (!resultStr.equals(curStr)) {
                // Stopping here loses nothing, because once two categories differ no later entry
                // can change the answer.
                resultStr = "Multiple";
                break;
            }
        }

        // Reached only when every entry was skipped, for example a list whose entries all report
        // null extensions.
        if (resultStr == null) {
            resultStr = "Other";
        }

        return resultStr;
    }

    /**
     * Classifies one entry by its extension as "Photo", "Song", "Video", "Document" or "Other", or
     * returns null when the extension is null or empty after normalizing. The switch on the first
     * character limits each lookup to the extensions that start with that letter before the string
     * comparisons run.
     */
    private String fileTypeStringForItem (FileEntry item) {
        String resultStr = null;
        // Takes the extension exactly as FileEntry reports it; normalizing happens below.
        String extensionStr = item.getExtension();

        if (extensionStr != null) {
            // Locale.US keeps upper-casing independent of the device language (in a Turkish locale
            // "i" would otherwise map to a dotted capital I). Every dot is removed, so ".jpg" and
            // "jpg" both become "JPG", while "tar.gz" would become "TARGZ".
            extensionStr = extensionStr.toUpperCase(Locale.US).replace(".", "");

            if (extensionStr == null || extensionStr.length() == 0) {
                // Ignore extensionStr
            }
            else {
                // This default covers any non-empty extension that matches nothing below: unknown
                // ones such as "XYZ", and first characters with no case such as 'Y', 'Z' or '0',
                // return "Other".
                resultStr = "Other";

                // Within each letter the if-else chain stops at the first equal string, so the
                // order of checks decides the category; when adding an extension, check whether
                // the same string already appears earlier under that letter.
                switch (extensionStr.charAt(0)) {
                case '1':
                    if (extensionStr.equals("123")) {
                        resultStr = "Document";
                    }
                    break;
                case '3':
                    // Matching is exact: "3GP" is a Song, while "3GPP", "3G2" and "3GP2" are
                    // Videos, so each new spelling variant needs its own entry.
                    if (extensionStr.equals("3GP")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("3GPP")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("3G2")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("3GP2")) {
                        resultStr = "Video";
                    }
                    break;
                case '6':
                    if (extensionStr.equals("602")) {
                        resultStr = "Document";
                    }
                    break;
                // Comparisons see the normalized form, so ".arw", "arw" and "ARW" all arrive here
                // as "ARW" and return "Photo".
                case 'A':
                    if (extensionStr.equals("ARW")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("AAC")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("ALAW")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AIFF")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AIF")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AMR")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AOB")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("APE")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AXA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("AMV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("ASF")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("AVI")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("AXV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("ABW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ACL")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AFP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AMI")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ANS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ASC")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AWW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AB2")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AB3")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("AWS")) {
                        resultStr = "Document";
                    }
                    break;
                case 'B':
                    if (extensionStr.equals("BMP")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("BWF")) {
                        resultStr = "Song";
                    }
                    break;
                case 'C':
                    if (extensionStr.equals("CR2")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("CRW")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("CCF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("CSV")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("CWK")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("CLF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("CELL")) {
                        resultStr = "Document";
                    }
                    break;
                case 'D':
                    if (extensionStr.equals("DNG")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("DIVX")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("DV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("DBK")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("DOC")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("DOCM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("DOCX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("DOT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("DOTX")) {
                        resultStr = "Document";
                    }
                    break;
                case 'E':
                    if (extensionStr.equals("EGT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("EPUB")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("EZW")) {
                        resultStr = "Document";
                    }
                    break;
                case 'F':
                    if (extensionStr.equals("FLAC")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("FLV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("F4V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("FDX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("FTM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("FTX")) {
                        resultStr = "Document";
                    }
                    break;
                case 'G':
                    if (extensionStr.equals("GIF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("GVI")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("GXF")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("GDOC")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("GSLIDES")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("GSHEET")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("GNUMERIC")) {
                        resultStr = "Document";
                    }
                    break;
                case 'H':
                    if (extensionStr.equals("HTML")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("HWP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("HWPML")) {
                        resultStr = "Document";
                    }
                    break;
                case 'I':
                    if (extensionStr.equals("IMA4")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("IT")) {
                        resultStr = "Song";
                    }
                    break;
                case 'J':
                    if (extensionStr.equals("JPG")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("JPEG")) {
                        resultStr = "Photo";
                    }
                    break;
                case 'K':
                    if (extensionStr.equals("KEY")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("KEYNOTE")) {
                        resultStr = "Document";
                    }
                    break;
                case 'L':
                    if (extensionStr.equals("LWP")) {
                        resultStr = "Document";
                    }
                    break;
                // Same pattern for the 'M' group: "mp3" normalizes to "MP3" and returns "Song",
                // while "mkv" becomes "MKV" and returns "Video".
                case 'M':
                    if (extensionStr.equals("MRW")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("M4A")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M4B")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M4P")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M4R")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MP3")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MP2")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MP1")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M2A")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M4A")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MKA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MLP")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MOD")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MPA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("MPC")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("M4V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MP4")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MOV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MQV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M1V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M2P")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M2T")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M2TS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M2V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("M4V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MKS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MKV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MOOV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MOV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MP2V")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MP4")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPEG")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPEG1")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPEG2")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPEG4")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPG")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MPV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MT2S")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MTS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MXF")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("MBP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("MD")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("MCW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("MOBI")) {
                        resultStr = "Document";
                    }
                    break;
                case 'N':
                    if (extensionStr.equals("NEF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("NSV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("NUV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("NB")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("NBP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("NUMBERS")) {
                        resultStr = "Document";
                    }
                    break;
                case 'O':
                    if (extensionStr.equals("ORF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("OGA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("OMA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("OPUS")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("OGV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("OGA")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("OGG")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("OGM")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("OGX")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("ODM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ODT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("OTT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("OMM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ODP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("OTP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("ODS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("OTS")) {
                        resultStr = "Document";
                    }
                    break;
                case 'P':
                    if (extensionStr.equals("PNG")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("PEF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("PCM")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("SWA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("PS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("PAGES")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PAP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PDAX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PDF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PEZ")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("POT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PPS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PPT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PPTX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("PRZ")) {
                        resultStr = "Document";
                    }
                    break;
                case 'Q':
                    if (extensionStr.equals("QT")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("QPW")) {
                        resultStr = "Document";
                    }
                    break;
                case 'R':
                    if (extensionStr.equals("RAF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("RW2")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("RMI")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("REC")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("RM")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("RMVB")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("RTF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("RPT")) {
                        resultStr = "Document";
                    }
                    break;
                case 'S':
                    if (extensionStr.equals("S3M")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("SPX")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("SWA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("SDW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("STW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SXW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SDD")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SHF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SHOW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SHW")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SLP")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SSPSS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("STI")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SXI")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SDC")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SLK")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("STC")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("SXC")) {
                        resultStr = "Document";
                    }
                    break;
                case 'T':
                    if (extensionStr.equals("TIF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("TIFF")) {
                        resultStr = "Photo";
                    }
                    else if (extensionStr.equals("TTA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("TOD")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("TS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("TTS")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("TEX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("TXT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("TTS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("THMX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("TAB")) {
                        resultStr = "Document";
                    }
                    break;
                case 'U':
                    if (extensionStr.equals("UOF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("UOML")) {
                        resultStr = "Document";
                    }
                    break;
                case 'V':
                    if (extensionStr.equals("VOC")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("VQF")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("VOB")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("VRO")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("VIA")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("VC")) {
                        resultStr = "Document";
                    }
                    break;
                case 'W':
                    if (extensionStr.equals("WAV")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("WMA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("WV")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("WEBM")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("WM")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("WMV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("WTV")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("WPD")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WPS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WPT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WRD")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WRF")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WRI")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WATCH")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WK1")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WK3")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WK4")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WKS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("WQ1")) {
                        resultStr = "Document";
                    }
                    break;
                // For example, "xlsx" becomes "XLSX" and returns "Document", while "xyz" falls
                // through this group's chain and keeps "Other".
                case 'X':
                    if (extensionStr.equals("XA")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("XM")) {
                        resultStr = "Song";
                    }
                    else if (extensionStr.equals("XESC")) {
                        resultStr = "Video";
                    }
                    else if (extensionStr.equals("XHTML")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XML")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XPS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLK")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLS")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLSB")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLSM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLSX")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLR")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLT")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLTM")) {
                        resultStr = "Document";
                    }
                    else if (extensionStr.equals("XLW")) {
                        resultStr = "Document";
                    }
                    break;
                }
            }
        }

        // The result is null only when the extension was null or empty after removing dots; every
        // other input reached the switch and holds one of the five category strings.
        return resultStr;
    }
}
