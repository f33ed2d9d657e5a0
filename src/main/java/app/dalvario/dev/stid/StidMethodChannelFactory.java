/*
 * Creates the STID MethodChannel and installs a handler that first checks integrationIsLoaded,
 * then dispatches by method name, reading the uuid, passcode or id arguments where a call needs
 * them. A missing argument is answered with INCORRECT_FIELDS and no STID method is called; every
 * other answer is the String the STID method returns.
 */
package app.dalvario.dev.stid;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Routes calls arriving on the STID channel to StidInterface.
 */
public class StidMethodChannelFactory {

    /**
     * Must equal the channel name used on the Dart side.
     */
    private static final String CHANNEL_NAME = "app.dalvario.dev/stid-service";
    public static final String ACTION_GET_VCARD_LIST = "getVCardList";
    public static final String ACTION_DOWNLOAD_VCARD = "downloadVcard";
    public static final String ACTION_TRANSFER_VCARDS = "transferVCards";
    public static final String ACTION_CLICK_REMOTE_BUTTON_1 = "clickRemoteButton1";
    public static final String ACTION_CLICK_REMOTE_BUTTON_2 = "clickRemoteButton2";
    public static final String PARAMETER_UUID = "uuid";
    public static final String PARAMETER_PASSCODE = "passcode";
    public static final String PARAMETER_ID = "id";
    /**
     * Null until RegisterMethodChannels runs.
     */
    public MethodChannel channel;
    private final StidInterface stidService;

    public StidMethodChannelFactory(StidInterface service) {
        stidService = service;
    }

    /**
     * Used by every case that finds a required argument missing; no details are sent.
     */
    public void setParametersIncorrectError(final MethodChannel.Result result) {
        result.error("INCORRECT_FIELDS", "Parameters were not sent correctly", null);
    }

    public void RegisterMethodChannels(FlutterEngine flutterEngine) {
        channel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        // Flutter runs this handler on the main thread, so the STID calls made here hold it until
        // they return.
        channel.setMethodCallHandler(
                (call, result) -> {
                    // The gate runs before dispatch, so while the flag is false even an unknown
                    // method name gets NOT_LOADED instead of notImplemented.
                    if (!this.stidService.integrationIsLoaded()) {
                        result.error("NOT_LOADED", "Integration not loaded", "Stid integrationIsLoaded flag was set to false");
                        return;
                    }
                    switch (call.method) {
                        case ACTION_GET_VCARD_LIST:
                            result.success(stidService.getVCardList());
                            break;
                        case ACTION_DOWNLOAD_VCARD:
                            String uuid = call.argument(PARAMETER_UUID);
                            String passcode = call.argument(PARAMETER_PASSCODE);
                            // Empty strings pass this check and only an absent or null value is
                            // refused; both are checked first, so a call with one of them missing
                            // never reaches downloadVcard.
                            if (uuid == null || passcode == null) {
                                setParametersIncorrectError(result);
                            } else {
                                result.success(stidService.downloadVcard(uuid, passcode));
                            }
                            break;
                        case ACTION_TRANSFER_VCARDS:
                            result.success(stidService.transferVCards());
                            break;
                        case ACTION_CLICK_REMOTE_BUTTON_1:
                        // The two buttons share the id check, then the method name picks the
                        // target: clickRemoteButton2 with id 7 calls clickRemoteButton2 with 7.
                        case ACTION_CLICK_REMOTE_BUTTON_2:
                            String id = call.argument(PARAMETER_ID);
                            if (id == null) {
                                setParametersIncorrectError(result);
                            } else if (call.method.equals(ACTION_CLICK_REMOTE_BUTTON_1)) {
                                result.success(stidService.clickRemoteButton1(id));
                            } else {
                                result.success(stidService.clickRemoteButton2(id));
                            }
                            break;
                        default:
                            result.notImplemented();
                    }
                }
        );
    }
}
