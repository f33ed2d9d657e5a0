/*
 * Registers the Ojmar method channel and maps each incoming Dart method name onto a call to the
 * Ojmar service. Every call is first refused if the service reports that it is not loaded. Actions
 * that need a locker number or a new PIN are rejected with one shared error when that argument is
 * missing. Query actions return the service's value directly, while command actions return a short
 * acknowledgement string once the service method returns. The public channel field holds the
 * registered channel so that native code can also call into Dart on it.
 */
package app.dalvario.dev.ojmar;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class OjmarMethodChannelFactory {

    /**
     * Must match the channel name the Dart code opens, or calls never reach this handler.
     */
    private static final String CHANNEL_NAME = "app.dalvario.dev/ojmar-service";
    /**
     * Null until RegisterMethodChannels runs; each registration replaces it with a new channel.
     */
    public MethodChannel channel;
    private OjmarInterface ojmarService;

    public OjmarMethodChannelFactory(OjmarInterface service) {
        ojmarService = service;
    }

    public void setParametersIncorrectError(final MethodChannel.Result result) {
        // A single error code, INCORRECT_FIELDS, is used for every missing required argument, so
        // Dart cannot tell from it which key was absent.
        result.error("INCORRECT_FIELDS", "Parameters were not sent correctly", null);
    }

    public void RegisterMethodChannels(FlutterEngine flutterEngine) {
        channel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(
                (call, result) -> {
                    // This check comes before the switch, so a call that is not loaded gets
                    // NOT_LOADED even for an unknown method name, instead of notImplemented.
                    if (!this.ojmarService.integrationIsLoaded()) {
                        result.error("NOT_LOADED", "Integration not loaded", "Ojmar integrationIsLoaded flag was set to false");
                        return;
                    }
                    switch (call.method) {
                        case OjmarConstants.ACTION_START_SCAN:
                            this.ojmarService.startScanning();
                            result.success("Scanning...");
                            break;
                        case OjmarConstants.ACTION_STOP_SCAN:
                            this.ojmarService.stopScanning();
                            result.success("Stopped scanning...");
                            break;
                        case OjmarConstants.ACTION_CHANGE_PIN:
                            // argument() returns null when the key is missing from the call's
                            // arguments, which is what leads to the INCORRECT_FIELDS error.
                            String newPin =  call.argument(OjmarConstants.PARAMETER_NEW_PIN);
                            if(newPin == null){
                                setParametersIncorrectError(result);
                            } else {
                                this.ojmarService.changePin(newPin);
                                result.success("Registering...");
                            }
                            break;
                        case OjmarConstants.ACTION_GET_PIN:
                            // Getters pass the service's value straight back as the result, so a
                            // null PIN reaches Dart as null.
                            result.success(this.ojmarService.getPin());
                            break;
                        case OjmarConstants.ACTION_FREE_LOCK:
                            String freeLock =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(freeLock == null){
                                setParametersIncorrectError(result);
                            } else {
                                // freeLock goes to unclaimLocker, while forceFreeLock below goes
                                // to masterFreeLock, even though both read the same lockerNumber
                                // key.
                                this.ojmarService.unclaimLocker(freeLock);
                                result.success("Freeing lock...");
                            }
                            break;
                        case OjmarConstants.ACTION_FORCE_FREE_LOCK:
                            String unclaimLocker =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(unclaimLocker == null){
                                setParametersIncorrectError(result);
                            } else {
                                this.ojmarService.masterFreeLock(unclaimLocker);
                                result.success("Locking...");
                            }
                            break;
                        case OjmarConstants.ACTION_RESET_USER_LICENSE:
                            // Takes no arguments, so it can never fail the parameter check.
                            this.ojmarService.resetLockerSettings();
                            result.success("Reset licenses...");
                            break;
                        case OjmarConstants.ACTION_CLAIM_LOCK:
                            String claimLock =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(claimLock == null){
                                setParametersIncorrectError(result);
                            } else {
                                // For example, {"lockerNumber": "12"} calls claimLocker("12") and
                                // returns "Claiming lock..."; without that key the service is not
                                // called at all.
                                this.ojmarService.claimLocker(claimLock);
                                result.success("Claiming lock...");
                            }
                            break;
                        case OjmarConstants.ACTION_LOCK:
                            String lockerNumber =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(lockerNumber == null){
                                setParametersIncorrectError(result);
                            } else {
                                this.ojmarService.lockReader(lockerNumber);
                                result.success("Locking...");
                            }
                            break;
                        case OjmarConstants.ACTION_UNLOCK:
                            // Unlike lock, unlock reads no locker number from the call.
                            this.ojmarService.unlockReader();
                            result.success("Unlocking...");
                            break;
                        case OjmarConstants.ACTION_GET_LOCKER_NUMBER:
                            result.success(this.ojmarService.getLockerNumber());
                            break;
                        case OjmarConstants.ACTION_START_SCAN_FOR_LOCKER:
                            String paramLockerNumber =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(paramLockerNumber == null){
                                setParametersIncorrectError(result);
                            } else {
                                this.ojmarService.startScanningForLocker(paramLockerNumber);
                                result.success("Scanning...");
                            }
                            break;
                        case OjmarConstants.ACTION_GET_LOCKER_STATUS:
                            String lockerStatusLockerNumber =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(lockerStatusLockerNumber == null){
                                setParametersIncorrectError(result);
                            } else {
                                // The result only acknowledges the request and does not contain
                                // the locker status itself.
                                this.ojmarService.getLockerStatus(lockerStatusLockerNumber);
                                result.success("Freeing lock...");
                            }
                            break;
                        case OjmarConstants.ACTION_GET_IS_IN_LOCKED_MODE:
                            result.success(this.ojmarService.getIsInLockedMode());
                            break;
                        case OjmarConstants.ACTION_GET_IS_IN_DEDICATED_MODE:
                            result.success(this.ojmarService.getIsInDedicatedMode());
                            break;
                        case OjmarConstants.ACTION_FORCE_LOCK_UNLOCK:
                            String forceUnlockLockerNumber =  call.argument(OjmarConstants.PARAMETER_LOCKER_NUMBER);
                            if(forceUnlockLockerNumber == null){
                                setParametersIncorrectError(result);
                            } else {
                                // forceLockUnlock goes to masterUnlock, which takes the locker
                                // number, unlike plain unlock.
                                this.ojmarService.masterUnlock(forceUnlockLockerNumber);
                                result.success("Locking...");
                            }
                            break;
                        default:
                            // Any method name not listed in the switch is answered with
                            // notImplemented.
                            result.notImplemented();
                    }
                }
        );
    }
}
