package app.dalvario.dev.ojmar;

import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;

/**
 * Defines the Ojmar operations that OjmarMethodChannelFactory dispatches to. Because it extends
 * both FlutterMethodChannel and FlutterThirdPartyIntegration, an implementation placed in
 * NativeService's list gets lifecycle calls and registers its own channel.
 */
public interface OjmarInterface extends FlutterMethodChannel, FlutterThirdPartyIntegration {
    void startScanning();

    void changePin(String newPin);
    String getPin();

    void stopScanning();

    /**
     * The argument is the lockerNumber value taken from a freeLock call.
     */
    void unclaimLocker(String unclaimLocker);

    void resetLockerSettings();

    void claimLocker(String claimLocker);

    void lockReader(String claimLocker);

    String getLockerNumber();

    void unlockReader();

    void startScanningForLocker(String claimLocker);

    void getLockerStatus(String claimLocker);

    void masterFreeLock(String claimLocker);
    void masterUnlock(String claimLocker);

    Boolean getIsInDedicatedMode();
    Boolean getIsInLockedMode();
}
