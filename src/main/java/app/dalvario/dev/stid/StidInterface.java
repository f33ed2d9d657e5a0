/*
 * Each call method returns a String that the factory sends back to Dart unchanged; downloadVcard
 * and the button methods only ever receive non-null arguments from the factory.
 */
package app.dalvario.dev.stid;

import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;

/**
 * Contract for the STID integration. StidMethodChannelFactory routes each channel call to one of
 * these methods. The integration also registers its own channel and follows the shared lifecycle.
 */
public interface StidInterface extends FlutterMethodChannel, FlutterThirdPartyIntegration {
    String getVCardList();

    String downloadVcard(String uuid, String passcode);

    String transferVCards();

    String clickRemoteButton1(String id);

    String clickRemoteButton2(String id);
}
