/*
 * Holds shared compile-time constants for the SDK, grouped by the existing section comments. The
 * groups are firmware build thresholds, HTTP status codes, preference and database key names,
 * settings.xml tag and attribute names, broadcast action strings, and numeric status and flag
 * codes for background transfers. The class has no state or methods, so nothing depends on call
 * order. Java copies static final primitive and String values with constant initializers into the
 * code that reads them, so any class using a changed value must be rebuilt to see it.
 */
package com.lorberia.sdk;

/**
 * <p>
 * This class provides access to various constants required to connect
 * all of the pieces of code required by the SDK.
 * </p>
 */
public class WearableConstants  {
    // Current firmware builds per model.
    public static final int BUILD_AIRSTASH_CURRENT_A01             = 213;
    /**
     * The four A02-family current builds share the value 1105, and the two A03 builds share 2038.
     * Read against the feature minimums below, 1105 is at or above every minimum except 2009
     * (BUILD_SUPPORTS_LAST_ERROR_DETAILED and BUILD_SUPPORTS_USB_MODE). 2038 meets all of them.
     */
    public static final int BUILD_AIRSTASH_CURRENT_A02             = 1105;
    public static final int BUILD_AIRSTASH_CURRENT_A02S            = 1105;
    public static final int BUILD_AIRSTASH_CURRENT_A02SX           = 1105;
    public static final int BUILD_AIRSTASH_CURRENT_A03S            = 2038;
    public static final int BUILD_AIRSTASH_CURRENT_A03SX           = 2038;
   
    /**
     * These match the A02S and A02SX current build of 1105, so the same feature minimums give the
     * same results for both product lines.
     */
    public static final int BUILD_AIRCRUZER_CURRENT_A02S           = 1105;
    public static final int BUILD_AIRCRUZER_CURRENT_A02SX          = 1105;
    
    // Base A02 build.
    public static final int BUILD_BASE_A02                         = 400;
    
    // Minimum firmware builds supporting each feature.
    public static final int BUILD_SUPPORTS_TIMEOUT                 = 586;
    /**
     * LAST_ERROR at 914 and LAST_ERROR_DETAILED at 2009 are separate gates. A build of 1105 passes
     * the first and fails the second. A build of 2038 passes both.
     */
    public static final int BUILD_SUPPORTS_LAST_ERROR              = 914;
    public static final int BUILD_SUPPORTS_LAST_ERROR_DETAILED     = 2009;
    /**
     * These values are not in numeric order. For example, SIDELINK and CLIENT_VER share 669, while
     * AP_MODE_SWITCH is lower at 657. Any check over several features has to compare each minimum
     * on its own.
     */
    public static final int BUILD_SUPPORTS_REAL_GMT_DATES          = 580;
    public static final int BUILD_SUPPORTS_SIDELINK                = 669;
    public static final int BUILD_SUPPORTS_AP_MODE_SWITCH          = 657;
    public static final int BUILD_SUPPORTS_CLIENT_VER              = 669;
    /**
     * CARD_STATUS (648) and CARD_STATUS_READONLY (914) are separate minimums. A build from 648 up
     * to 913 passes the first but not the second.
     */
    public static final int BUILD_SUPPORTS_CARD_STATUS             = 648;
    public static final int BUILD_SUPPORTS_CARD_STATUS_READONLY    = 914;
    public static final int BUILD_SUPPORTS_HTTP_PUT_RESUME         = 1082;
    /**
     * At 192 this is the lowest minimum in the group. It is the only one below the A01 current
     * build of 213, so every other feature minimum is above that build.
     */
    public static final int BUILD_SUPPORTS_DELETE_FILE             = 192;
    public static final int BUILD_SUPPORTS_DELETE_DIR              = 580;
    public static final int BUILD_SUPPORTS_MKCOL                   = 577;
    /**
     * MOVE_RENAME shares 1082 with HTTP_PUT_RESUME, so a given build meets both minimums or
     * neither.
     */
    public static final int BUILD_SUPPORTS_MOVE_RENAME             = 1082;
    public static final int BUILD_SUPPORTS_WIFI_UPDATE             = 563;
    public static final int BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE     = 574;
    public static final int BUILD_SUPPORTS_WPA2                    = 703;
    /**
     * USB_MODE shares 2009 with LAST_ERROR_DETAILED, which only the A03 current builds (2038)
     * reach among the builds listed above.
     */
    public static final int BUILD_SUPPORTS_USB_MODE                = 2009;

    /** Generic app tag for logging.*/
    public static final String TAG                                 = "Wearable";
    /** Background Transfer tag for logging.*/
    public static final String TAG_BTS                             = "WearableBTS";
    /**
     * The value is a compile-time false, so any block guarded by this flag is skipped until the
     * value is changed and callers are rebuilt.
     */
    public static final boolean CRAZY_LOGGING                      = false;
    
    // General app prefs.
    public static final String RUN_ONCE_FLAG_V2                    = "AirStashFirstTimeV2";
    /**
     * A reserved name made of underscores. It is compared as an ordinary string, so a real device
     * with the same name would match it.
     */
    public static final String LOCAL_DEVICE_NAME                   = "__LOCAL__";
    public static final String PICTURE_ID                          = "PictureID"; 
    /**
     * The two negative values are not HTTP statuses. Real statuses run from 100 upward, so a
     * negative result can never be confused with a server reply. TIMEOUT (-2) and UNKNOWN (-1) are
     * also distinct from each other.
     */
    public static final int HTTP_TIMEOUT                           = -2;
    public static final int HTTP_UNKNOWN                           = -1;
    public static final int HTTP_OK                                = 200;
    public static final int HTTP_CREATED                           = 201;
    public static final int HTTP_ACCEPTED                          = 202;
    /**
     * 207 Multi-Status is the usual reply to the WebDAV PROPFIND request whose body is defined in
     * PROPFIND_XML below. 200 through 206 are other success codes.
     */
    public static final int HTTP_MULTI_STATUS                      = 207;
    public static final int HTTP_NO_CONTENT                        = 204;
    public static final int HTTP_PARTIAL_CONTENT                   = 206;
    /**
     * The 401 and 403 codes are kept as separate constants, so code that treats both as an
     * authorization failure has to test each one.
     */
    public static final int HTTP_NO_AUTH_401                       = 401;
    public static final int HTTP_NO_AUTH_403                       = 403;
    public static final int HTTP_NO_RESOURCE                       = 404;
    /**
     * 507 Insufficient Storage comes from WebDAV. 500 and 503 are the general server error and
     * unavailable codes.
     */
    public static final int HTTP_DISK_FULL                         = 507;
    public static final int HTTP_ERROR                             = 500;
    public static final int HTTP_NO_SERVICE                        = 503;
    
    /**
     * Unlike the gallery codes below, these three values do not act as bit combinations.
     * MOVIES_ALL is 3 but is not PHOTOS_ALL | PHOTOS_JPEG in meaning, although 1 | 2 is
     * numerically 3.
     */
    public static final int MOVIES_ALL                             = 3;
    public static final int PHOTOS_ALL                             = 1;
    public static final int PHOTOS_JPEG                            = 2;

    /**
     * GALLERY_TYPE_ALL is 3, which equals GALLERY_TYPE_IMAGE | GALLERY_TYPE_MOVIE (1 | 2).
     * GALLERY_TYPE_UNKNOWN is 0 and sets no bit.
     */
    public static final int GALLERY_TYPE_UNKNOWN                   = 0;
    public static final int GALLERY_TYPE_IMAGE                     = 1;
    public static final int GALLERY_TYPE_MOVIE                     = 2;
    public static final int GALLERY_TYPE_ALL                       = 3;
    
    /**
     * A URL scheme prefix including the slashes, so a host or host:port is appended directly with
     * no separator.
     */
    public static final String DEVICE_PROTOCOL                     = "http://";
    /**
     * A WebDAV PROPFIND body in the DAV: namespace. It asks for six properties per resource:
     * display name, content length, content type, resource type, last-modified date and creation
     * date. Adding a property here only helps if the code parsing the 207 reply also reads it.
     */
    public static final String PROPFIND_XML                        = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:getcontentlength/><D:getcontenttype/><D:resourcetype/><D:getlastmodified/><D:creationdate/></D:prop></D:propfind>";
    /**
     * Units for these durations are not stated here. Check the code that reads each one before
     * changing it.
     */
    public static final int DEVICE_LIFE_TIME                       = 8;
    public static final int SIDELINK_WAIT_TIME                     = 10;
    /**
     * SERVER_TIMEOUT_DELAY (20000) is four times SPLASH_DELAY (5000). Both are plain ints in the
     * same unfixed unit.
     */
    public static final int SERVER_TIMEOUT_DELAY                   = 20000;
    public static final int SPLASH_DELAY                           = 5000;

    /**
     * Each APP_STATE key names a row in the AppState table (DB_APP_STATE_NAME / DB_APP_STATE_VALUE
     * below). Values are stored as strings, so indexes default to "0" and flags use "yes" / "no",
     * not booleans.
     */
    public static final String APP_STATE_AUDIO_INDEX               = "app_audioIndex";
    public static final String APP_STATE_AUDIO_INDEX_DEFAULT       = "0";
    public static final String APP_STATE_IMAGE_INDEX               = "app_imageIndex";
    public static final String APP_STATE_IMAGE_INDEX_DEFAULT       = "0";
    public static final String APP_STATE_WAS_PLAYING_AUDIO         = "app_wasPlayingAudio";
    /**
     * Every yes/no pair in this class uses the lowercase strings "yes" and "no", so a stored flag
     * can be tested against any pair's YES value with the same result. A case change would break
     * equality tests.
     */
    public static final String APP_STATE_WAS_PLAYING_AUDIO_YES     = "yes";
    public static final String APP_STATE_WAS_PLAYING_AUDIO_NO      = "no";
    public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG  = "app_showWifiDialog";
    public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG_YES = "yes";
    public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG_NO = "no";
    public static final String APP_STATE_DISABLE_FLAG              = "app_disableFlag";
    public static final String APP_STATE_DISABLE_FLAG_YES          = "yes";
    public static final String APP_STATE_DISABLE_FLAG_NO           = "no";
    public static final String APP_STATE_CHECKED_FIRMWARE          = "app_checkedFirmware";
    public static final String APP_STATE_CHECKED_FIRMWARE_YES      = "yes";
    public static final String APP_STATE_CHECKED_FIRMWARE_NO       = "no";
    public static final String APP_STATE_IS_UPDATING_FIRMWARE      = "app_isUpdatingFirmware";
    public static final String APP_STATE_IS_UPDATING_FIRMWARE_YES  = "yes";
    public static final String APP_STATE_IS_UPDATING_FIRMWARE_NO   = "no";
    public static final String APP_STATE_SHOW_PROMPTER             = "app_showPrompter";
    public static final String APP_STATE_SHOW_PROMPTER_YES         = "yes";
    public static final String APP_STATE_SHOW_PROMPTER_NO          = "no";
    public static final String APP_STATE_SHOW_VOTE_DIALOG          = "app_showVoteDialog";
    public static final String APP_STATE_SHOW_VOTE_DIALOG_YES      = "yes";
    public static final String APP_STATE_SHOW_VOTE_DIALOG_NO       = "no";
    /**
     * These keys have no default or yes/no companion constants, so a reader must handle the key
     * being absent.
     */
    public static final String APP_STATE_CURRENT_DEVICE            = "app_currentDevice";
    public static final String APP_STATE_LOCAL_DIRECTORY_ITEMS     = "app_localDirectoryItems";
    public static final String APP_STATE_LOCAL_FILE_ENTRIES        = "app_localFileEntries";
    public static final String APP_STATE_DIRECTORY_ITEMS           = "app_directoryItems";
    public static final String APP_STATE_CURRENT_ENTRY             = "app_currentEntry";
    public static final String APP_STATE_INTENT_URI                = "app_intentUri";
    public static final String APP_STATE_WAS_IN_BACKGROUND         = "app_wasInBackground";
    public static final String APP_STATE_WAS_IN_BACKGROUND_YES     = "yes";
    public static final String APP_STATE_WAS_IN_BACKGROUND_NO      = "no";
    
    // Wearable devices.
    public static final int TYPE_ALL                               = 0;
    /**
     * TYPE_ALL is 0 and the two link types are 1 and 2, so zero stands for "no filter" and not for
     * a specific link type.
     */
    public static final int TYPE_DIRECT_LINK                       = 1;
    public static final int TYPE_SIDE_LINK                         = 2;
    
    /**
     * NONE (0) and NOT_SUPPORTED (-1) are distinct. The positive values 1 to 5 name models, and
     * A02C (4) sits between A02S (3) and A03S (5), so the numbers do not follow model names
     * alphabetically.
     */
    public static final int WEARABLE_MODEL_NONE                    = 0;
    public static final int WEARABLE_MODEL_A01                     = 1;
    public static final int WEARABLE_MODEL_A02                     = 2;
    public static final int WEARABLE_MODEL_A02S                    = 3;
    public static final int WEARABLE_MODEL_A02C                    = 4;
    public static final int WEARABLE_MODEL_A03S                    = 5;
    public static final int WEARABLE_MODEL_NOT_SUPPORTED           = -1;
    
    // AP MAC information.
    public static final String AP_MAC_DIRECT_LINK_PATTERN          = "D0:E4:0B:";
    /**
     * The two prefixes differ only in their first two-character group. Both end with a colon, so a
     * full address string can be tested with startsWith against each one.
     */
    public static final String AP_MAC_SIDE_LINK_PATTERN            = "D2:E4:0B:";
    /**
     * Each model has a STARTING/ENDING pair, with the start below the end. A value is presumably
     * inside the range when start <= value <= end, but only the calling code fixes whether the
     * ends are inclusive.
     */
    public static final long AP_MAC_A02_STARTING_VALUE             = 229677855674112L;
    public static final long AP_MAC_A02_ENDING_VALUE               = 229677855906303L;
    /**
     * The A02S range starts at 229677871781376, exactly one above the A03S_2 ending value
     * 229677871781375. The two ranges touch without overlapping.
     */
    public static final long AP_MAC_A02S_STARTING_VALUE            = 229677871781376L;
    public static final long AP_MAC_A02S_ENDING_VALUE              = 229677872160767L;
    /**
     * The A03S range starts at 229677872177152, above the A02S end of 229677872160767. The gap
     * between them belongs to no listed model.
     */
    public static final long AP_MAC_A03S_STARTING_VALUE            = 229677872177152L;
    public static final long AP_MAC_A03S_ENDING_VALUE              = 229677872381951L;
    /**
     * A second range for the A03S model. A lookup for A03S must test both this pair and the one
     * above to cover every value assigned to that model.
     */
    public static final long AP_MAC_A03S_2_STARTING_VALUE          = 229677864079360L;
    public static final long AP_MAC_A03S_2_ENDING_VALUE            = 229677871781375L;
    
    // Tab settings.
    public static final int SWIPE_MAX_OFF_PATH                     = 250;
    /**
     * Units for these swipe limits are not stated here, so changes should be checked against the
     * gesture code that reads them.
     */
    public static final int SWIPE_MIN_DISTANCE                     = 120;
    public static final int SWIPE_THRESHOLD_VELOCITY               = 200;
    
    // Audio player icons.
    public static final int AUDIO_PLAY_ICON                        = 1;
    /**
     * The icon codes start at 1, so 0 matches neither play nor pause.
     */
    public static final int AUDIO_PAUSE_ICON                       = 2;
    
    // Paths.
    public static final String FILES_PATH                          = "/files";
    /**
     * These paths begin with a slash, so they are appended directly after the host part built from
     * DEVICE_PROTOCOL.
     */
    public static final String LICENSE_PATH                        = "/static/licenses.txt";
    public static final String SETTINGS_PATH                       = "/settings.xml";
    /**
     * The two firmware file names differ only in the last character of the extension, so a check
     * for one name does not match the other.
     */
    public static final String A02_FIRMWARE_NAME                   = "AIRST.DF2";
    public static final String A03_FIRMWARE_NAME                   = "AIRST.DF3";
        
    // Database defines.
    public static final String DB_WIFI_PASS_TABLE                  = "WifiPasswords";
    /**
     * Several tables use the same column string "Mac". The name is only unique when paired with
     * its table constant.
     */
    public static final String DB_WIFI_MAC                         = "Mac";
    public static final String DB_WIFI_PASS                        = "Pass";
    
    /**
     * This table holds credentials next to the address and SSID. Its "Temp" column name has no
     * companion values defined here.
     */
    public static final String DB_SIDELINK_PASS_TABLE              = "SideLinkPasswords";
    public static final String DB_SIDELINK_MAC                     = "Mac";
    public static final String DB_SIDELINK_HASH                    = "Hash";
    public static final String DB_SIDELINK_PASS                    = "Pass";
    public static final String DB_SIDELINK_SSID                    = "SSID";
    public static final String DB_SIDELINK_USER                    = "User";
    public static final String DB_SIDELINK_TEMP                    = "Temp";
    
    /**
     * Column names are used as given, so changing a string here changes the schema name, and
     * existing stored tables would no longer match without a migration.
     */
    public static final String DB_CONTACTS_TABLE                   = "Contacts";
    public static final String DB_CONTACTS_VOLUME_SERIAL           = "VolumeSerial";
    public static final String DB_CONTACTS_SERIAL                  = "Serial";
    public static final String DB_CONTACTS_BACKUP_DATE             = "backupDate";
    
    /**
     * AudioStates pairs a Path with a Position. Its "Path" string is the same as the AudioMeta and
     * VideoMeta path columns.
     */
    public static final String DB_AUDIO_STATES_TABLE               = "AudioStates";
    public static final String DB_AUDIO_PATH                       = "Path";
    public static final String DB_AUDIO_POSITION                   = "Position";
    
    /**
     * A general name/value table. App state and background transfer settings use their own tables
     * with the same two-column shape.
     */
    public static final String DB_SETTINGS_TABLE                   = "Settings";
    public static final String DB_SETTINGS_NAME                    = "SettingName";
    public static final String DB_SETTINGS_VALUE                   = "SettingValue";
    
    /**
     * The "MAC" column name here is upper case, unlike the "Mac" used elsewhere. Whether that
     * matters depends on the database's case rules.
     */
    public static final String DB_LAST_DEVICE_TABLE                = "LastDevice";
    public static final String DB_LAST_DEVICE_NAME                 = "Name";
    public static final String DB_LAST_DEVICE_MAC                  = "MAC";
    public static final String DB_LAST_DEVICE_TYPE                 = "Type";
    
    /**
     * "Serial" and "Size" are stored per address ("Mac"), one row per device card record.
     */
    public static final String DB_LAST_SD_CARD_TABLE               = "LastSDCard";
    public static final String DB_LAST_SD_CARD_MAC                 = "Mac";
    public static final String DB_LAST_SD_CARD_SERIAL              = "Serial";
    public static final String DB_LAST_SD_CARD_SIZE                = "Size";
    
    /**
     * The Expiry column pairs with DAYS_TO_KEEP_AUDIO_META below, which is 14.
     */
    public static final String DB_AUDIO_META_TABLE                 = "AudioMeta";
    public static final String DB_AUDIO_META_KEY                   = "Key";
    public static final String DB_AUDIO_META_PATH                  = "Path";
    public static final String DB_AUDIO_META_TITLE                 = "Title";
    public static final String DB_AUDIO_META_ARTIST                = "Artist";
    public static final String DB_AUDIO_META_ALBUM                 = "Album";
    public static final String DB_AUDIO_META_YEAR                  = "Year";
    public static final String DB_AUDIO_META_TEXT_COLOR            = "TextColor";
    public static final String DB_AUDIO_META_EXPIRY                = "Expiry";
    /**
     * The day counts are declared long, so arithmetic that scales them (for example 14 *
     * 86400000L) stays in long.
     */
    public static final long DAYS_TO_KEEP_AUDIO_META               = 14;
    
    /**
     * The video metadata table mirrors the audio one, with Duration and Bitrate in place of the
     * audio tags and the same 14-day retention.
     */
    public static final String DB_VIDEO_META_TABLE                 = "VideoMeta";
    public static final String DB_VIDEO_META_KEY                   = "Key";
    public static final String DB_VIDEO_META_PATH                  = "Path";
    public static final String DB_VIDEO_META_DURATION              = "Duration";
    public static final String DB_VIDEO_META_BITRATE               = "Bitrate";
    public static final String DB_VIDEO_META_EXPIRY                = "Expiry";
    public static final long DAYS_TO_KEEP_VIDEO_META               = 14;
    
    /**
     * All four retention periods are 14 days, but each has its own constant, so changing one
     * leaves the others at 14.
     */
    public static final long DAYS_TO_KEEP_IMAGES                   = 14;
    public static final long DAYS_TO_KEEP_FILE_CACHE               = 14;
    
    /**
     * AppState stores the APP_STATE_* keys defined above as AppStateName rows.
     */
    public static final String DB_APP_STATE_TABLE                  = "AppState";
    public static final String DB_APP_STATE_NAME                   = "AppStateName";
    public static final String DB_APP_STATE_VALUE                  = "AppStateValue";
    
    /**
     * The background transfer table keeps both source and target sizes and an add date and
     * completed date. Its Flags and Status columns hold the BTS_FLAGS_* and BTS_FILE_STATUS_*
     * integers defined at the end of this class.
     */
    public static final String DB_BTS_FILE_TABLE                   = "BtsFile";
    public static final String DB_BTS_FILE_KEY                     = "Key";
    public static final String DB_BTS_FILE_CARD_LABEL              = "CardLabel";
    public static final String DB_BTS_FILE_CARD_SERIAL             = "CardSerial";
    /**
     * The constant is named for a device serial, but the column it names is "Mac".
     */
    public static final String DB_BTS_FILE_DEVICE_SERIAL           = "Mac";
    public static final String DB_BTS_FILE_DEVICE_SSID             = "SSID";
    public static final String DB_BTS_FILE_DEVICE_HOST             = "Host";
    public static final String DB_BTS_FILE_DEVICE_PORT             = "Port";
    public static final String DB_BTS_FILE_DIRECTION               = "Direction";
    public static final String DB_BTS_FILE_SOURCE                  = "Source";
    public static final String DB_BTS_FILE_SOURCE_SIZE             = "SourceSize";
    public static final String DB_BTS_FILE_SOURCE_MOD_DATE         = "SourceModDate";
    public static final String DB_BTS_FILE_DEST                    = "Dest";
    public static final String DB_BTS_FILE_TARGET_SIZE             = "TargetSize";
    /**
     * ADATE maps to "AddDate" and CDATE to "CompletedDate".
     */
    public static final String DB_BTS_FILE_ADATE                   = "AddDate";
    public static final String DB_BTS_FILE_CDATE                   = "CompletedDate";
    public static final String DB_BTS_FILE_FLAGS                   = "Flags";
    public static final String DB_BTS_FILE_STATUS                  = "Status";
    public static final String DB_BTS_FILE_APP_CODE                = "AppCode";
    public static final String DB_BTS_FILE_CACHE_CODE              = "CacheCode";
    /**
     * OldDest and Duration are the last columns listed for this table.
     */
    public static final String DB_BTS_FILE_OLD_DEST                = "OldDest";
    public static final String DB_BTS_FILE_DURATION                = "Duration";
    
    /**
     * Background transfer credentials are kept in their own table, separate from the
     * SideLinkPasswords table.
     */
    public static final String DB_BTS_AUTH_TABLE                   = "BtsAuth";
    public static final String DB_BTS_AUTH_MAC                     = "Mac";
    public static final String DB_BTS_AUTH_USER                    = "User";
    public static final String DB_BTS_AUTH_PASS                    = "Pass";
    
    /**
     * Uses distinct column names (BtsSettingName / BtsSettingValue), so rows cannot be mixed up
     * with the general Settings table even if both were read with one query shape.
     */
    public static final String DB_BTS_SETTINGS_TABLE               = "BtsSettings";
    public static final String DB_BTS_SETTINGS_NAME                = "BtsSettingName";
    public static final String DB_BTS_SETTINGS_VALUE               = "BtsSettingValue";
    
    /**
     * The table name string is used exactly as written. Altering it would point at a different
     * table from any already created.
     */
    public static final String DB_FILE_UPLOAD_TABLE                = "FileUplods";
    public static final String DB_FILE_UPLOAD_KEY                  = "FileKey";
    public static final String DB_FILE_UPLOAD_TARGET_KEY           = "TargetKey";
    public static final String DB_FILE_UPLOAD_SIZE                 = "Size";
    public static final String DB_FILE_UPLOAD_LAST_MODIFIED        = "LastModified";
    
    // Settings.
    public static final String SETTING_CLIENT_DOWNLOADS            = "localDownloadsFolder";
    /**
     * The analytics flag and the flag for having shown its message are stored under separate keys,
     * each with its own yes/no values.
     */
    public static final String SETTING_CLIENT_ANALYTICS            = "analytics";
    public static final String SETTING_CLIENT_ANALYTICS_NO         = "no";
    public static final String SETTING_CLIENT_ANALYTICS_YES        = "yes";
    public static final String SETTING_CLIENT_ANALYTICS_MESSAGE    = "analyticsMessage";
    public static final String SETTING_CLIENT_ANALYTICS_MESSAGE_NO = "no";
    public static final String SETTING_CLIENT_ANALYTICS_MESSAGE_YES = "yes";
    
    /**
     * Sort field and sort direction are stored under separate keys, so a name sort can be
     * ascending or descending independently.
     */
    public static final String SETTING_CLIENT_SORTING              = "sorting";
    public static final String SETTING_CLIENT_SORTING_NAME         = "name";
    public static final String SETTING_CLIENT_SORTING_DATE         = "date";
    public static final String SETTING_CLIENT_SORTING_SIZE         = "size";
    public static final String SETTING_CLIENT_SORTING_EXTENSION    = "extension";
    
    public static final String SETTING_CLIENT_SORTING_DIRECTION           = "sortingDirection";
    public static final String SETTING_CLIENT_SORTING_DIRECTION_ASCENDING = "ascending";
    public static final String SETTING_CLIENT_SORTING_DIRECTION_DESCENDING = "descending";
    
    /**
     * foldersFirst, hideExtensions and viewGrid are independent yes/no settings read alongside the
     * sort keys when laying out a listing.
     */
    public static final String SETTING_CLIENT_FOLDERS_FIRST        = "foldersFirst";
    public static final String SETTING_CLIENT_FOLDERS_FIRST_YES    = "yes";
    public static final String SETTING_CLIENT_FOLDERS_FIRST_NO     = "no"; 
    
    public static final String SETTING_CLIENT_HIDE_EXTENSIONS      = "hideExtensions";
    public static final String SETTING_CLIENT_HIDE_EXTENSIONS_YES  = "yes";
    public static final String SETTING_CLIENT_HIDE_EXTENSIONS_NO   = "no";
    
    public static final String SETTING_CLIENT_VIEW_GRID            = "viewGrid";
    public static final String SETTING_CLIENT_VIEW_GRID_YES        = "yes";
    public static final String SETTING_CLIENT_VIEW_GRID_NO         = "no";
    
    public static final String SETTING_CLIENT_SHOW_PICKER_POPUP    = "showPickerPopup";
    public static final String SETTING_CLIENT_SHOW_PICKER_POPUP_YES = "yes";
    public static final String SETTING_CLIENT_SHOW_PICKER_POPUP_NO = "no";
    
    /**
     * Each warning or message setting follows the same key plus yes/no pattern, stored as text in
     * the Settings table.
     */
    public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING = "directLinkWarning";
    public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING_YES = "yes";
    public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING_NO = "no";
    
    public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE  = "enableWifiMessage";
    public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE_YES = "yes";
    public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE_NO = "no";
    
    public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE  = "disableWifiMessage";
    public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE_YES = "yes";
    public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE_NO = "no";
    
    public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE  = "wifiSettingsMessage";
    public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE_YES = "yes";
    public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE_NO = "no";
    
    /**
     * These counters default to the string "0", so a reader must parse them to numbers before
     * counting and write them back as strings.
     */
    public static final String SETTING_CLIENT_WHATS_NEW            = "whatsNew";
    public static final String SETTING_CLIENT_WHATS_NEW_DEFAULT    = "0";
    
    public static final String SETTING_CLIENT_PROMPT_COUNTER       = "promptCounter";
    public static final String SETTING_CLIENT_PROMPT_COUNTER_DEFAULT = "0";
    
    /**
     * See LAUNCHES_FOR_PROMPTER at the end of the class for the numeric threshold of 4 used with
     * the prompt counters.
     */
    public static final String SETTING_CLIENT_VOTE_COUNTER          = "voteCounter";
    public static final String SETTING_CLIENT_VOTE_COUNTER_DEFAULT  = "0";
    
    // Debug settings.
    public static final String SETTING_CLIENT_DEBUG_MODE    = "debugMode";
    /**
     * Debug keys use the same yes/no string values as the client settings above.
     */
    public static final String SETTING_CLIENT_DEBUG_MODE_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_MODE_NO  = "no"; 
    
    public static final String SETTING_CLIENT_DEBUG_LOGGING = "debugLogging";
    public static final String SETTING_CLIENT_DEBUG_LOGGING_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_LOGGING_NO = "no";
    
    public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING = "debugExtraLogging";
    public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING_NO = "no";
    
    public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING = "debugExtraBtsLogging";
    public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING_NO = "no";
    
    /**
     * Key name "debugShowAllDevices" differs from the constant name, so search the stored data by
     * the string value.
     */
    public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES = "debugShowAllDevices";
    public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES_NO = "no";
    
    public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS = "debugVerifyUploads";
    public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS_YES = "yes";
    public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS_NO = "no";
    
    // Background Transfer settings.
    public static final String BTS_SETTING_LOGGING                 = "Logging";
    /**
     * "Logging" is stored in the BtsSettings table, not the general Settings table.
     */
    public static final String BTS_SETTING_LOGGING_YES             = "yes";
    public static final String BTS_SETTING_LOGGING_NO              = "no";
    
    // Timeout setting.
    public static final String SETTING_TIMEOUT_TAG                 = "timeout";

    // Reported error tags.
    public static final String SETTING_ERROR_TAG                   = "storederror";
    /**
     * Tag and attribute names read from the device's settings.xml. "version" here is an attribute
     * of the stored-error tag, while SETTING_VERSION_TAG below uses the same string for a tag.
     */
    public static final String SETTING_ERROR_VERSION_ATTRIBUTE     = "version";
    public static final String SETTING_ERROR_TIMESTAMP_ATTRIBUTE   = "timestamp";
    public static final String SETTING_ERROR_PROGRAM_COUNTER_ATTRIBUTE = "pc";
    public static final String SETTING_ERROR_LINE_ATTRIBUTE        = "line";
    public static final String SETTING_ERROR_FILE_ATTRIBUTE        = "file";
    public static final String SETTING_ERROR_ADDRESS_ATTRIBUTE     = "address";
    public static final String SETTING_ERROR_DESCRIPTION_ATTRIBUTE = "description";
    
    // Card info.
    public static final String SETTING_CARD_TAG                    = "card";
    /**
     * "status" also appears as SETTING_BATTERY_STATUS_ATTRIBUTE, and "serial" as
     * SETTING_SERIAL_TAG. Which one is meant depends on the enclosing element being parsed.
     */
    public static final String SETTING_CARD_STATUS_TAG             = "status";
    public static final String SETTING_CARD_LABEL_TAG              = "label";
    public static final String SETTING_CARD_SERIAL_TAG             = "serial";
    public static final String SETTING_CARD_PATH_TAG               = "path";
    public static final String SETTING_CARD_FORMAT_TAG             = "format";
    public static final String SETTING_CARD_FREE_TAG               = "free";
    public static final String SETTING_CARD_TOTAL_TAG              = "total";
    public static final String SETTING_CARD_BLOCK_SIZE_TAG         = "blocksize";
    public static final String SETTING_CARD_READONLY_TAG           = "readonly";
    /**
     * A value that the readonly tag can carry, not a tag name itself.
     */
    public static final String CARD_STATUS_READONLY_PROTECTED      = "protected";
    
    /**
     * Card status codes start at 1, so 0 is not a valid status and can mark an unparsed value.
     */
    public static final int CARD_STATUS_UNSUPPORTED                = 1;
    public static final int CARD_STATUS_UNFORMATTED                = 2;
    public static final int CARD_STATUS_MOUNTED                    = 3;
    public static final int CARD_STATUS_FS_ERROR                   = 4;
    public static final int CARD_STATUS_ERROR                      = 5;
    
    /**
     * Format codes also start at 1, with UNKNOWN at 1. A parser that defaults to 0 would therefore
     * produce a value outside this set.
     */
    public static final int CARD_FORMAT_UNKNOWN                    = 1;
    public static final int CARD_FORMAT_FAT16                      = 2;
    public static final int CARD_FORMAT_FAT32                      = 3;
    public static final int CARD_FORMAT_EXFAT                      = 4;
    public static final int CARD_FORMAT_NTFS                       = 5;
    public static final int CARD_FORMAT_HFS                        = 6;
    
    // Battery info.
    public static final String SETTING_BATTERY_TAG                 = "battery";
    /**
     * Voltage and status are attributes of the battery element. No units or status values are
     * defined here.
     */
    public static final String SETTING_BATTERY_VOLTAGE_ATTRIBUTE   = "voltage";
    public static final String SETTING_BATTERY_STATUS_ATTRIBUTE    = "status";

    // Access point status.
    public static final String SETTING_APMODE_TAG                  = "ap";
    /**
     * The AP and sidelink elements share the attribute name "enabled".
     */
    public static final String SETTING_APMODE_ATTRIBUTE            = "enabled";
    
    // Sidelink status.
    public static final String SETTING_SIDELINK_TAG                = "sidelink";
    public static final String SETTING_SIDELINK_ATTRIBUTE          = "enabled";
    /**
     * The client element nested under sidelink carries status, ssid and ip attributes.
     */
    public static final String SETTING_SIDELINK_CLIENT_TAG         = "client";
    public static final String SETTING_SIDELINK_CLIENT_STATUS_ATTRIBUTE = "status";
    public static final String SETTING_SIDELINK_CLIENT_SSID_ATTRIBUTE = "ssid";
    public static final String SETTING_SIDELINK_CLIENT_IP_ATTRIBUTE = "ip";
    
    // Bitrate warnings.
    public static final String SETTING_BITRATE_TAG                 = "bitrate";
    /**
     * Warn and critical are child tags of the bitrate element. The thresholds themselves come from
     * the device, not from this class.
     */
    public static final String SETTING_BITRATE_WARN_TAG            = "warn";
    public static final String SETTING_BITRATE_ERROR_TAG           = "critical";
    
    /**
     * "security" is also SETTING_FEATURE_SECURITY below, so a feature entry and the security tag
     * use the same string.
     */
    public static final String SETTING_CHANNEL_TAG                 = "channel";
    public static final String SETTING_AUTH_TAG                    = "auth";
    public static final String SETTING_AUTH_OWNER_TAG              = "authowner";
    public static final String SETTING_AUTH_HASH_TAG               = "authhash";
    public static final String SETTING_SECURITY_TAG                = "security";
    public static final String SETTING_SERIAL_TAG                  = "serial";
    /**
     * The numeric build from this tag is presumably what gets compared with the BUILD_SUPPORTS_*
     * minimums at the top of the class.
     */
    public static final String SETTING_NUMERICVERSION_TAG          = "numericversion";
    public static final String SETTING_BUILD_MODEL_TAG             = "buildmodel";
    public static final String SETTING_MODEL_TAG                   = "model";
    
    // Wi-Fi settings.
    public static final String SETTING_SSID_TAG                    = "ssid";
    /**
     * Tag names for reading or writing the network name and WPA pre-shared key in the settings
     * document.
     */
    public static final String SETTING_WPAPSK_TAG                  = "wpapsk";
    
    // Features.
    public static final String SETTING_FEATURES                    = "features";
    /**
     * Feature strings listed under the features tag. The cache hint value is "cachent", as
     * written.
     */
    public static final String SETTING_FEATURE_CACHE_HINT          = "cachent";
    public static final String SETTING_FEATURE_EXFAT               = "exfat";
    public static final String SETTING_FEATURE_SECURITY            = "security";
    
    /**
     * "appversion" together with "android" marks the client platform reported to the device.
     */
    public static final String SETTING_VERSION_TAG                 = "version";
    public static final String SETTING_APP_VERSION                 = "appversion";
    public static final String SETTING_APP_VERSION_ANDROID         = "android";
    public static final String SETTING_HOST_NAME                   = "hostname";
    
    // User security.
    public static final String AIRSTASH_SECURITY_SIDELINK_OWNER    = "owner";
    
    /**
     * Security levels run from NONE (0) to WPA2 (2), with -1 meaning the device cannot report it.
     */
    public static final int AIRSTASH_SECURITY_NOT_SUPPORTED        = -1;
    public static final int AIRSTASH_SECURITY_NONE                 = 0;
    public static final int AIRSTASH_SECURITY_WEP                  = 1;
    public static final int AIRSTASH_SECURITY_WPA2                 = 2;
    
    // Warning thresholds.
    public static final int WARN_SPACE_THREASHOLD_ANDROID          = 1024 * 100;
    /**
     * Both thresholds are products, 1024 * 100 = 102400 and 1024 * 50 = 51200. The unit is set by
     * the code comparing free space against them.
     */
    public static final int WARN_SPACE_THREASHOLD_AIRSTASH         = 1024 * 50;
    
    // Background transfer service.
    public static final int BTS_NUMBER_OF_TRANSFERS                = 1;
    /**
     * BTS_REPORT_INTERVAL is 100 * 1024 = 102400, the same number as the Android space threshold.
     * The two are separate constants, so changing one does not move the other.
     */
    public static final int BTS_REPORT_INTERVAL                    = 100 * 1024;
    
    /**
     * Action and extra names for connectivity broadcasts. Senders and receivers must use the same
     * string exactly, since Android matches intent actions by string equality.
     */
    public static final String CONNECTIVITY_KILLED                 = "com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_KILLED";
    public static final String CONNECTIVITY_BROADCAST              = "com.lorberia.sdk.services.ConnectivityService.action.CONNECTION_UPDATE";
    public static final String CONNECTIVITY_BROADCAST_UPGRADE      = "com.lorberia.sdk.services.ConnectivityService.action.UPGRADE";
    public static final String CONNECTIVITY_BROADCAST_UPGRADE_DATA = "com.lorberia.sdk.services.ConnectivityService.action.UPGRADE_DATA";
    public static final String CONNECTIVITY_BROADCAST_CONNECTED    = "com.lorberia.sdk.services.ConnectivityService.CONNECTED";
    public static final String CONNECTIVITY_BROADCAST_TIMEOUT      = "com.lorberia.sdk.services.ConnectivityService.CONNECTION_TIMEOUT";
    public static final String CONNECTIVITY_WIFI_BROADCAST         = "com.lorberia.sdk.services.ConnectivityService.action.WIFI_UPDATE";
    public static final String CONNECTIVITY_WIFI_BROADCAST_DATA    = "com.lorberia.sdk.services.ConnectivityService.WIFI_DATA";
    /** The signature permission that the connectivity broadcasts are sent and received under. */
    public static final String CONNECTIVITY_PERMISSION             = "com.lorberia.sdk.permission.CONNECTIVITY";
    
    /**
     * A single side length, so a thumbnail box is 148 by 148 in whatever scale the drawing code
     * applies.
     */
    public static final int THUMBNAIL_PIXEL_SIZE                   = 148;
    
    /**
     * Action and extra strings for background transfer broadcasts. The first two use a different
     * package spelling from the rest, so receivers must register these exact strings.
     */
    public static final String BTS_BROADCAST                       = "com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED";
    public static final String BTS_BROADCAST_STATE                 = "com.lorberia.sdk.servics.BackgroundTransferService.action.STATE";
    public static final String BTS_BROADCAST_KEY                   = "com.lorberia.sdk.services.BackgroundTransferService.action.KEY";
    public static final String BTS_BROADCAST_PROGRESS              = "com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS";
    public static final String BTS_BROADCAST_COMPLETE_ENTRY        = "com.lorberia.sdk.services.BackgroundTransferService.action.ENTRY";
    public static final String BTS_BROADCAST_PROGRESS_BYTES        = "com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS_BYTES";
    public static final String BTS_BROADCAST_COMPLETE_DIRECTION    = "com.lorberia.sdk.services.BackgroundTransferService.action.DIRECTION";
    public static final String BTS_BROADCAST_COMPLETE_OLD_SRC      = "com.lorberia.sdk.services.BackgroundTransferService.action.OLD_SRC";
    public static final String BTS_BROADCAST_IMAGE_ITEM            = "com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_ITEM";
    public static final String BTS_BROADCAST_COMPLETE_IMAGE_CACHE  = "com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_CACHE";
    
    /**
     * INIT_FLAGS_V1_CLEANUP (1) and INIT_FLAGS_RESET_STATE (2) are distinct bits, so both can be
     * set together as 3.
     */
    public static final int INIT_FLAGS_V1_CLEANUP                  = 1;
    
    /**
     * A compile-time false, so the guarded setup path stays off until this value changes and
     * dependent classes are rebuilt.
     */
    public static final boolean ENABLE_SETUP_WIZARD                = false;
    
    /**
     * <p>
     * This constant specifies that the entire cache must be flushed on the next launch
     * of the client.
     * </p>
     */
    public static final boolean FLUSH_CACHE                        = false;
    
    /**
     * Pairs with INIT_FLAGS_V1_CLEANUP. Test each flag with a bitwise AND and not equality, since
     * 3 would fail an equality test against either flag.
     */
    public static final int INIT_FLAGS_RESET_STATE                 = 2;
    
    /**
     * Direction codes stored in the BtsFile Direction column, with 0 for copying to the device and
     * 1 for copying from it.
     */
    public static final int BTS_DIRECTION_COPY_TO_AIRSTASH         = 0;
    public static final int BTS_DIRECTION_COPY_FROM_AIRSTASH       = 1;
    
    /**
     * Each flag is a distinct power of two from 1 to 128, so they combine with bitwise OR into the
     * Flags column. For example, OVERWRITE | RESUME | VERIFY is 1 | 16 | 64 = 81, and a flag is
     * set when (flags & FLAG) != 0.
     */
    public static final int BTS_FLAGS_OVERWRITE                    = 1;
    public static final int BTS_FLAGS_DELETE_SOURCE                = 2;
    public static final int BTS_FLAGS_IMAGE_RESIZE_TARGET          = 4;
    public static final int BTS_FLAGS_IMAGE_ADD_GALLERY            = 8;
    public static final int BTS_FLAGS_RESUME                       = 16;
    public static final int BTS_FLAGS_TARGET_RENAME                = 32;
    public static final int BTS_FLAGS_VERIFY                       = 64;
    public static final int BTS_FLAGS_SUPPORTS_PUT_RESUME          = 128;
    
    /**
     * In-progress states run from 0 to 11 and every error code is 99 or above, so a value of 99 or
     * more always lies in the error group.
     */
    public static final int BTS_FILE_STATUS_INIT                   = 0;
    public static final int BTS_FILE_STATUS_NO_DEVICE              = 1;
    public static final int BTS_FILE_STATUS_QUEUED                 = 2;
    public static final int BTS_FILE_STATUS_INPROGRESS             = 3;
    public static final int BTS_FILE_STATUS_COMPLETED              = 4;
    /**
     * COMPLETED_HIDDEN is separate from COMPLETED, so a test for a finished transfer has to accept
     * both 4 and 5.
     */
    public static final int BTS_FILE_STATUS_COMPLETED_HIDDEN       = 5;
    public static final int BTS_FILE_STATUS_PAUSING                = 6;
    public static final int BTS_FILE_STATUS_PAUSED                 = 7;
    public static final int BTS_FILE_STATUS_SKIPPED                = 8;
    /**
     * The verify states mirror the pausing and paused pair: 9 is verifying, 10 pausing during
     * verify, 11 paused during verify.
     */
    public static final int BTS_FILE_STATUS_VERIFY                 = 9;
    public static final int BTS_FILE_STATUS_PAUSING_VERIFY         = 10;
    public static final int BTS_FILE_STATUS_PAUSED_VERIFY          = 11;
    /**
     * ERROR (99) is the general code. 100 to 111 name specific causes, such as a missing card, no
     * space on either side, or upload, download and verify failures.
     */
    public static final int BTS_FILE_STATUS_ERROR                  = 99;
    public static final int BTS_FILE_STATUS_ERROR_NO_CARD          = 100;
    public static final int BTS_FILE_STATUS_ERROR_WRONG_CARD       = 101;
    public static final int BTS_FILE_STATUS_ERROR_NOT_MOUNTED      = 102;
    public static final int BTS_FILE_STATUS_ERROR_READ_ONLY        = 103;
    public static final int BTS_FILE_STATUS_ERROR_FILE_TOO_BIG     = 104;
    public static final int BTS_FILE_STATUS_ERROR_NO_SPACE_AIRSTASH = 105;
    public static final int BTS_FILE_STATUS_ERROR_NO_SPACE_PHONE   = 106;
    public static final int BTS_FILE_STATUS_ERROR_SOURCE_MISSING   = 107;
    public static final int BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR = 108;
    public static final int BTS_FILE_STATUS_ERROR_UPLOAD_ERROR     = 109;
    public static final int BTS_FILE_STATUS_ERROR_DOWNLOAD_ERROR   = 110;
    public static final int BTS_FILE_STATUS_ERROR_VERIFY_ERROR     = 111;
    
    /**
     * 1024 * 1024 * 100 = 104857600. That fits in an int with room to spare, since the int maximum
     * is 2147483647.
     */
    public static final int MAX_FILE_CHUNK_SIZE                    = 1024 * 1024 * 100;
    /**
     * A plain count of 4, compared against a counter that is stored as a string, such as
     * SETTING_CLIENT_PROMPT_COUNTER with default "0".
     */
    public static final int LAUNCHES_FOR_PROMPTER                  = 4;
}
