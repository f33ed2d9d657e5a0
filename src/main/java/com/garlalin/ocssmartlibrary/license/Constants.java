/*
 * Holds the library's fixed defaults: buzzer and keypad settings, firmware file name prefixes,
 * folder locations, RSSI thresholds and timeouts. Folders live under an OCS_Smart directory and
 * appear in two forms. The absolute paths are resolved from Android's public external storage when
 * the class loads. The relative paths, named for MediaStore, are built from the Environment
 * directory names. Each absolute folder has a relative counterpart with the same trailing
 * segments, so moving a folder means editing both.
 */
package com.garlalin.ocssmartlibrary.license;

import android.os.Environment;

public abstract class Constants {

    public static final boolean DEFAULT_BUZZER_ON = true;
    public static final String DEFAULT_STACK_FW_NAME_PREFIX = "BLE_Stack";
    public static final String DEFAULT_APP_FW_NAME_PREFIX = "";
    public static final String DEFAULT_PREV_FILES_START = "prev_";

    /**
     * Computed once at class load. Every Documents-based absolute path below appends a folder name
     * to it, so for example the licenses path ends in Documents/OCS_Smart/licenses.
     */
    private static final String APP_DOCUMENTS_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS).getPath() + "/OCS_Smart/";

    public static final String DEFAULT_USER_LICENSES_PATH = APP_DOCUMENTS_DIR + "licenses";
    /**
     * Unlike the other absolute folders, QR files sit under Pictures, and the last folder name
     * contains a space.
     */
    public static final String DEFAULT_QR_FILES_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getPath() + "/OCS_Smart/qr licenses";
    /**
     * Equals the folder segment written inside each path here, but no path is built from it, so a
     * rename must touch every string.
     */
    public static final String APP_FOLDER_NAME = "OCS_Smart";

    public static final String DEFAULT_MAINTENANCE_LICENSES_PATH = APP_DOCUMENTS_DIR + "maintenance";
    public static final String DEFAULT_READ_CONFIG_FILES_PATH = APP_DOCUMENTS_DIR + "configReadings";
    public static final String DEFAULT_READ_INITIALIZATION_FILES_PATH = APP_DOCUMENTS_DIR + "initializations";
    public static final String DEFAULT_CONFIG_AND_EVENT_READ_FILES_PATH = APP_DOCUMENTS_DIR + "confEventReadings";
    /**
     * Nested one level inside the config and event readings folder, giving
     * .../confEventReadings/previous.
     */
    public static final String DEFAULT_PREVIOUS_CONFIG_AND_EVENT_DELETED_TABLES_FILES_PATH = DEFAULT_CONFIG_AND_EVENT_READ_FILES_PATH + "/previous";
    /**
     * Nested the same way inside the initializations folder.
     */
    public static final String DEFAULT_PREVIOUS_CONFIG_PC_DATA_DELETED_TABLES_FILES_PATH = DEFAULT_READ_INITIALIZATION_FILES_PATH + "/previous";
    public static final String DEFAULT_BOOT_FILES_PATH = APP_DOCUMENTS_DIR + "bootFiles";

    /**
     * Relative form with no storage root: the Pictures directory name plus the same subfolder as
     * the absolute QR path.
     */
    public static final String DEFAULT_QR_FILES_PATH_MEDIA_STORE = Environment.DIRECTORY_PICTURES
            + "/OCS_Smart/qr licenses";
    public static final String DEFAULT_MAINTENANCE_LICENSES_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/maintenance";
    public static final String DEFAULT_READ_CONFIG_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/configReadings";
    public static final String DEFAULT_USER_LICENSES_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/licenses";
    public static final String DEFAULT_BOOT_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/bootFiles";

    public static final String DEFAULT_READ_INITIALIZATION_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/initializations";
    public static final String DEFAULT_CONFIG_AND_EVENT_READ_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/confEventReadings";
    /**
     * The two relative previous folders are spelled out in full rather than built from their
     * parent constants, so they must be kept in step by hand.
     */
    public static final String DEFAULT_READ_PREV_INITIALIZATION_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/initializations/previous";
    public static final String DEFAULT_PREV_CONFIG_AND_EVENT_READ_FILES_PATH_MEDIA_STORE =
            Environment.DIRECTORY_DOCUMENTS + "/OCS_Smart/confEventReadings/previous";


    /**
     * The batch threshold is set lower than the single-device one.
     */
    public static final int DEFAULT_PHONE_PROXIMITY_RSSI_VALUE = -92;
    public static final int DEFAULT_BATCH_PHONE_PROXIMITY_RSSI_VALUE = -120;

    /**
     * User and maintenance modes each get their own connection, communication and scan timeouts.
     */
    public static final int DEFAULT_USER_CONNECTION_TIMEOUT = 12;
    public static final int DEFAULT_USER_COMMUNICATION_TIMEOUT = 10;
    public static final int DEFAULT_USER_MANUAL_SCAN_TIMEOUT = 8;
    public static final int DEFAULT_USER_SMART_SCAN_TIMEOUT = 6;

    public static final int DEFAULT_MAINTENANCE_CONNECTION_TIMEOUT = 15;
    public static final int DEFAULT_MAINTENANCE_COMMUNICATION_TIMEOUT = 15;
    public static final int DEFAULT_MAINTENANCE_PROXIMITY_SCAN_TIMEOUT = 8;
    public static final int DEFAULT_MAINTENANCE_MANUAL_SCAN_TIMEOUT = 8;

    public static final int DEFAULT_LED_CONFIGURATION = 0;
    public static final boolean DEFAULT_BLOCK_KEYPAD = false;

    public static final int DEFAULT_MOST_POWERFUL_RSSI_TIMEOUT = 2500;

    /**
     * Not final, unlike the other constants, so any code can reassign it at runtime.
     */
    public static int MASTER_CODE_LENGTH = 6;

    /**
     * Two separate zero-length arrays.
     */
    static final int[] EMPTY_INTS_FIRST = new int[] {};
    static final int[] EMPTY_INTS_SECOND = new int[] {};
}
