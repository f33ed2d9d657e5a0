/*
 * Holds compile-time constants: boolean toggles read elsewhere, and the action strings that name
 * the calls NativeMethodChannel dispatches.
 */
package app.dalvario.dev.flutter;

/**
 * Feature toggles, and the method names of the native channel, which must match Dart.
 */
public class NativeConstants {
    /**
     * Being static final primitives, these are copied into the classes that read them at compile
     * time, so changing one needs those classes rebuilt too, and a false toggle lets the compiler
     * drop code guarded by it.
     */
    public static final boolean TOGGLE_ORIGO = true;
    public static final boolean TOGGLE_STID = true;
    public static final boolean TOGGLE_OJMAR = true;
    public static final boolean TOGGLE_GALLAGHER = false;
    public static final boolean TOGGLE_BRIVO = false;
    public static final boolean TOGGLE_SAFETRUST = false;
    public static final boolean TOGGLE_MOBILE_DEVICE = true;
    public static final boolean TOGGLE_LOG_TO_SENTRY = true;

    /**
     * These must stay compile-time constants because NativeMethodChannel uses them as case labels;
     * changing a value also changes the name Dart has to send.
     */
    public static final String ACTION_HANDLE_USER_AUTHENTICATED = "handleUserAuthenticated";
    public static final String ACTION_HANDLE_USER_DEAUTHENTICATED = "handleUserDeauthenticated";
    public static final String ACTION_CHECK_RADIO_BLUETOOTH_ON = "checkRadioBluetoothOn";
    public static final String ACTION_CHECK_RADIO_NFC_ON = "checkRadioNfcOn";
    public static final String ACTION_CHECK_PERMISSION_LOCATION_ALWAYS_ON = "checkPermissionLocationAlwaysOn";
    public static final String ACTION_CHECK_PERMISSION_LOCATION_WHEN_IN_USE = "checkPermissionLocationWhenInUse";
    public static final String ACTION_CHECK_PERMISSION_FINE_LOCATION = "checkPermissionFineLocation";
    public static final String ACTION_CHECK_PERMISSION_COARSE_LOCATION = "checkPermissionCoarseLocation";
    public static final String ACTION_CHECK_PERMISSION_BLUETOOTH_ON = "checkPermissionBluetoothOn";
    public static final String ACTION_DOES_DEVICE_HAVE_BLE = "doesDeviceHaveBle";
    public static final String ACTION_DOES_DEVICE_HAVE_NFC = "doesDeviceHaveNfc";
}
