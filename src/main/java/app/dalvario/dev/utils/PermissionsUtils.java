/*
 * Builds the list of permissions wanted for location and Bluetooth, keeps only those not yet
 * granted, and asks for them in one request. The answer comes back to the activity's
 * onRequestPermissionsResult under LOCATION_PERMISSIONS_REQUEST.
 */
package app.dalvario.dev.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {
    /**
     * Match this code in onRequestPermissionsResult to tell this request's answer from others.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1001;

    /**
     * Asks the user for the location and Bluetooth permissions not yet granted; with
     * includeBackground, for background ("all the time") location too.
     */
    public static void requestLocationPermissions(Activity activity, boolean includeBackground) {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (includeBackground) {
            wanted.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (API
        // 31), so they are asked for only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is granted, no dialog opens and no result callback follows. For example,
        // with fine location granted and includeBackground true on Android 12, the request asks
        // for coarse, background, scan and connect.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), LOCATION_PERMISSIONS_REQUEST);
        }
    }
}
