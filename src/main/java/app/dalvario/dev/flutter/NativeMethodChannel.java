/*
 * Creates the native-service MethodChannel on the engine's binary messenger and installs one
 * handler that maps each action name to a NativeService check. No call takes arguments; each
 * answers with the service method's return value through result.success, and unknown names get
 * notImplemented. The NativeService passed in at construction answers every call.
 */
package app.dalvario.dev.flutter;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Routes calls arriving on the native channel to NativeService.
 */
public class NativeMethodChannel {

    /**
     * Must equal the channel name used on the Dart side.
     */
    private static final String CHANNEL_NAME = "app.dalvario.dev/native-service";
    /**
     * Null until RegisterMethodChannels runs.
     */
    public MethodChannel channel;
    private final NativeService nativeService;

    public NativeMethodChannel(NativeService service) {
        nativeService = service;
    }

    /**
     * Calling this again builds a new channel on the same name, and its handler replaces the
     * earlier one on the messenger.
     */
    public void RegisterMethodChannels(FlutterEngine flutterEngine) {
        channel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        // Flutter runs this handler on the platform's main thread, so each service method called
        // here holds up the UI until it returns.
        channel.setMethodCallHandler(
                (call, result) -> {
                    // Java's string switch compares with equals, so names are case-sensitive, and
                    // the call's arguments are never read.
                    switch (call.method) {
                        case NativeConstants.ACTION_HANDLE_USER_AUTHENTICATED:
                            // Whatever the service returns is sent as it is, so it must be a type
                            // the standard message codec can encode; null reaches Dart as null.
                            result.success(nativeService.handleUserAuthenticated());
                            break;
                        case NativeConstants.ACTION_HANDLE_USER_DEAUTHENTICATED:
                            result.success(nativeService.handleUserDeauthenticated());
                            break;
                        case NativeConstants.ACTION_CHECK_RADIO_BLUETOOTH_ON:
                            result.success(nativeService.checkRadioBluetoothOn());
                            break;
                        case NativeConstants.ACTION_CHECK_RADIO_NFC_ON:
                            result.success(nativeService.checkRadioNfcOn());
                            break;
                        case NativeConstants.ACTION_CHECK_PERMISSION_LOCATION_ALWAYS_ON:
                            result.success(nativeService.checkPermissionLocationAlwaysOn());
                            break;
                        case NativeConstants.ACTION_CHECK_PERMISSION_LOCATION_WHEN_IN_USE:
                            result.success(nativeService.checkPermissionLocationWhenInUse());
                            break;
                        case NativeConstants.ACTION_CHECK_PERMISSION_FINE_LOCATION:
                            result.success(nativeService.checkPermissionFineLocation());
                            break;
                        case NativeConstants.ACTION_CHECK_PERMISSION_COARSE_LOCATION:
                            result.success(nativeService.checkPermissionCoarseLocation());
                            break;
                        case NativeConstants.ACTION_CHECK_PERMISSION_BLUETOOTH_ON:
                            result.success(nativeService.checkPermissionBluetoothOn());
                            break;
                        case NativeConstants.ACTION_DOES_DEVICE_HAVE_BLE:
                            result.success(nativeService.doesDeviceHaveBle());
                            break;
                        case NativeConstants.ACTION_DOES_DEVICE_HAVE_NFC:
                            result.success(nativeService.doesDeviceHaveNfc());
                            break;
                        default:
                            // On the Dart side this surfaces as a MissingPluginException.
                            result.notImplemented();
                    }
                }
        );
    }
}
