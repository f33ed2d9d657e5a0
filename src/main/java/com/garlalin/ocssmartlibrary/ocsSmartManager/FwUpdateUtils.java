/*
 * Keeps the selected app and stack image URIs in static fields and derives everything else from
 * them. That covers which images are present, file-name checks, versions parsed from names into
 * the FirmwareVersionInfo singleton, file lengths, the trailing magic key and the sector layout.
 * setFwFiles must run first, since every other method reads those URIs. On API 30 and above, files
 * are read through the ContentResolver and names come from the caller. Below that, names are the
 * URIs' last path segments and files are read by path.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.net.Uri;

import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FwUpdateUtils {

    /**
     * Expected value of an app image's last MAGIC_KEY_SIZE bytes, compared by readMagicKey.
     */
    public static final byte[] MAGIC_KEY = new byte[]{0x65, 0x33, (byte) 0x85, 0x57};
    /**
     * Both layouts hold the same values, so the sector getters return the same numbers whichever
     * images are chosen.
     */
    private static final SectorLayout appSectorLayout = new SectorLayout((short) 0x2e, (short) 0xff);

    private static final SectorLayout stackSectorLayout = new SectorLayout((short) 0x2e, (short) 0xff);

    /**
     * Required name prefixes. checkFwFiles needs the prefix plus .bin, and getFwFileVersion needs
     * the text before the last '-' to equal the prefix exactly.
     */
    public static final String APP_BLE_BIN_NAME = "BLE_App";

    public static final String WIRELESS_STACK_BIN_NAME = "BLE_Stack_full";

    public static final int MAGIC_KEY_SIZE = 4;


    private static Uri appFwUri = null;
    private static Uri stackFwUri = null;


    /**
     * Reads the stream to its end into memory and closes both streams. The buffered output is
     * closed, and so flushed, when its try block ends, before toByteArray runs.
     */
    private static byte[] readAllBytes(BufferedInputStream inNew) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferedOutputStream out_new = new BufferedOutputStream(out)) {
            try (BufferedInputStream in = inNew) {
                copyStream(in, out_new);
            }
        }
        return out.toByteArray();
    }

    /**
     * Copies in chunks of up to 1,024,000 bytes until read returns -1, then returns the total
     * count.
     */
    private static long copyStream(BufferedInputStream in, BufferedOutputStream out)
            throws IOException {
        int bufferSize = 1024 * 1000;
        byte[] buffer = new byte[bufferSize];
        long transferred = 0;
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            transferred += read;
        }
        return transferred;
    }


    /**
     * Name used below API 30, or an empty string when no app URI is set.
     */
    private static String getAppFwFileName() {
        if (appFwUri != null) {
            return appFwUri.getLastPathSegment();
        }

        return "";
    }

    private static String getStackFwFileName() {
        if (stackFwUri != null) {
            return stackFwUri.getLastPathSegment();
        }

        return "";
    }


    /**
     * On API 30 and above the length is found by reading the whole file through the resolver.
     * Below that it is File.length of the URI path. Returns 0 when the file is missing or any
     * exception occurs.
     */
    private static long getFwFileLength(Uri url, Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                InputStream streamnew = new BufferedInputStream(context.getContentResolver().openInputStream(url));
                byte[] fileBytes = readAllBytes((BufferedInputStream) streamnew);
                return fileBytes.length;

            }
            File binFile = null;
            String path = url.getPath();
            if (path != null) {
                binFile = new File(path);
                if (binFile.exists()) {
                    return binFile.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Checks only the images that are present. App-only needs the name to start with BLE_App and
     * end in .bin, stack-only needs BLE_Stack_full and .bin, and both images need both names to
     * pass. Returns false when neither URI is set or a needed name is null. For example, an
     * app-only BLE_App-030102.bin passes and BLE_App.txt fails.
     */
    public static boolean checkFwFiles(String AppName, String StackName) {
        boolean result = false;

        if (android.os.Build.VERSION.SDK_INT < 30) {
            AppName = getAppFwFileName();
            StackName = getStackFwFileName();
        }

        if (appFwUri == null || stackFwUri == null) {
            if (appFwUri != null && AppName != null) {
                if (AppName.startsWith(APP_BLE_BIN_NAME) && AppName.endsWith(".bin")) {
                    result = true;
                }
            } else if (appFwUri == null && stackFwUri != null && StackName != null) {
                if (StackName.startsWith(WIRELESS_STACK_BIN_NAME) && StackName.endsWith(".bin")) {
                    result = true;
                }
            }
        } else if (AppName != null && StackName != null) {
            if (AppName.startsWith(APP_BLE_BIN_NAME) && AppName.endsWith(".bin") && StackName.startsWith(WIRELESS_STACK_BIN_NAME) && StackName.endsWith(".bin")) {
                result = true;
            }
        }
        return result;
    }

    public static Uri getAppFwFile() {
        return appFwUri;
    }

    public static long getAppFwFileLength(Context context) {
        if (appFwUri != null) {
            return getFwFileLength(appFwUri, context);
        }
        return 0;
    }

    /**
     * The version text lies between the first '-' and the last '.'. It is converted by
     * EncryptUtils.hexStringToByteArray, and bytes 0 to 2 become major, minor and patch. For
     * example, BLE_App-030102.bin yields the version text 030102. Returns false when no URI is
     * set, a separator is missing or the prefix differs. A converted array shorter than three
     * bytes throws.
     */
    public static boolean getFwFileVersion(String AppName, String StackName) {
        if (appFwUri == null && stackFwUri == null) {
            return false;
        } else {
            if (android.os.Build.VERSION.SDK_INT < 30) {
                AppName = getAppFwFileName();
                StackName = getStackFwFileName();
            }

            if (appFwUri != null && AppName != null) {
                int index = AppName.indexOf('-');
                int dotIndex = AppName.lastIndexOf('.');
                if ((index == -1) || (dotIndex == -1)) {
                    return false;
                }
                // The prefix ends at the last '-' while the version starts after the first one.
                // Since neither fixed prefix contains '-', a name with a second '-' fails this
                // test.
                String appName = AppName.substring(0, AppName.lastIndexOf('-'));
                if (!appName.equals(APP_BLE_BIN_NAME)) {
                    return false;
                }
                String appVersion = AppName.substring(AppName.indexOf('-') + 1, AppName.lastIndexOf('.'));
                byte[] arrayAppVerData = EncryptUtils.hexStringToByteArray(appVersion);
                // Written before the stack part is checked, so an app version stays stored even
                // when the stack name is then rejected.
                FirmwareVersionInfo.getSharedInstance().appVersion = arrayAppVerData;
                FirmwareVersionInfo.getSharedInstance().appMajor = arrayAppVerData[0];
                FirmwareVersionInfo.getSharedInstance().appMinor = arrayAppVerData[1];
                FirmwareVersionInfo.getSharedInstance().appPatch = arrayAppVerData[2];
            }
            if (stackFwUri != null && StackName != null) {
                int index = StackName.indexOf('-');
                int dotIndex = StackName.lastIndexOf('.');
                if ((index == -1) || (dotIndex == -1)) {
                    return false;
                }
                String stackName = StackName.substring(0, StackName.lastIndexOf('-'));
                if (!stackName.equals(WIRELESS_STACK_BIN_NAME)) {
                    return false;
                }
                String stackVersion = StackName.substring(StackName.indexOf('-') + 1, StackName.lastIndexOf('.'));
                byte[] arrayStackVerData = EncryptUtils.hexStringToByteArray(stackVersion);
                FirmwareVersionInfo.getSharedInstance().wirelessVersion = arrayStackVerData;
                FirmwareVersionInfo.getSharedInstance().wirelessMajor = arrayStackVerData[0];
                FirmwareVersionInfo.getSharedInstance().wirelessMinor = arrayStackVerData[1];
                FirmwareVersionInfo.getSharedInstance().wirelessPatch = arrayStackVerData[2];
            }

        }
        return true;
    }

    /**
     * Count comes from the stack layout for stack-only or combined updates, and from the app
     * layout for app-only updates.
     */
    public static short getNSectorToDelete() {
        SectorLayout sectorLayout;
        if (hasFwApp() && hasFwStack()) {
            sectorLayout = stackSectorLayout;
        } else if (hasFwApp()) {
            sectorLayout = appSectorLayout;
        } else {
            sectorLayout = stackSectorLayout;
        }
        return sectorLayout.nSectorToDelete;
    }

    /**
     * Start sector comes from the app layout whenever an app image is present, and otherwise from
     * the stack layout.
     */
    public static short getSectorToDelete() {
        SectorLayout sectorLayout;
        if (hasFwApp()) {
            sectorLayout = appSectorLayout;
        } else {
            sectorLayout = stackSectorLayout;
        }
        return sectorLayout.sectorToDelete;
    }

    public static Uri getStackFwFile() {
        return stackFwUri;
    }

    public static long getStackFwFileLength(Context context) {
        if (stackFwUri != null) {
            return getFwFileLength(stackFwUri, context);
        }
        return 0;
    }


    public static boolean hasFwApp() {
        return (appFwUri != null);
    }

    public static boolean hasFwStack() {
        return (stackFwUri != null);
    }


    /**
     * True when the file's last four bytes equal MAGIC_KEY. A non-null URI path is required even
     * on API 30 and above, where the content itself is read through the resolver. A file shorter
     * than four bytes makes arraycopy throw, which is caught and returns false. An empty file
     * below API 30 also returns false.
     */
    public static boolean readMagicKey(Uri url, Context context) {

        String path = url.getPath();
        if (path == null) {
            return false;
        }

        FileInputStream fis2 = null;
        byte[] magicKeyHex = new byte[MAGIC_KEY_SIZE];
        boolean res = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                InputStream streamnew = new BufferedInputStream(context.getContentResolver().openInputStream(url));
                byte[] fileBytes = readAllBytes((BufferedInputStream) streamnew);
                int size = fileBytes.length;
                System.arraycopy(fileBytes, size - MAGIC_KEY_SIZE, magicKeyHex, 0, MAGIC_KEY_SIZE);
                res = Arrays.equals(magicKeyHex, MAGIC_KEY);
            } else {
                //old way to read.
                long fileSize = new File(path).length();
                File file = new File(path);
                int size = (int) file.length();
                if (size > 0) {
                    byte[] bytes = new byte[size];
                    fis2 = new FileInputStream(file);
                    fis2.read(bytes);
                    // The magic key is stored in the last bytes of the file.
                    System.arraycopy(bytes, size - MAGIC_KEY_SIZE, magicKeyHex, 0, MAGIC_KEY_SIZE);
                    res = Arrays.equals(magicKeyHex, MAGIC_KEY);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Replaces both URIs together. A null marks that image as absent for every has and get method.
     */
    public static void setFwFiles(Uri appFiles, Uri stackFiles) {
        appFwUri = appFiles;
        stackFwUri = stackFiles;
    }

    /**
     * Lazily created singleton filled by getFwFileVersion, which replaces the arrays with the
     * parsed ones. Byte 0 of appVersion is what FwUpdateManager compares with the node, and the
     * full arrays are what FwUpdateValidation compares.
     */
    public static class FirmwareVersionInfo {

        private static FirmwareVersionInfo sharedInstance;
        public byte[] wirelessVersion = new byte[3];
        public byte[] appVersion = new byte[3];
        private int wirelessMajor = 0;
        private int wirelessMinor = 0;
        private int wirelessPatch = 0;
        private int appMajor = 0;
        private int appMinor = 0;
        private int appPatch = 0;

        private FirmwareVersionInfo() {
        }

        public static FirmwareVersionInfo getSharedInstance() {
            if (sharedInstance == null) {
                sharedInstance = new FirmwareVersionInfo();
            }
            return sharedInstance;
        }

    }

    /**
     * Fixed pair of a start sector and a sector count.
     */
    private static final class SectorLayout {
        final short sectorToDelete;
        final short nSectorToDelete;

        private SectorLayout(short sectorToDelete, short nSectorToDelete) {
            this.sectorToDelete = sectorToDelete;
            this.nSectorToDelete = nSectorToDelete;
        }
    }
}
