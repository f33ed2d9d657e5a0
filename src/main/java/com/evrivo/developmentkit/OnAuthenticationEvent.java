/*
 * Public host callback: detection delivers the transferable cards with an event code, and
 * completion delivers the device name, working mode and result.
 */
package com.evrivo.developmentkit;

import java.util.List;

/**
 * A reader asking for authentication, and the end of an authentication.
 */
public interface OnAuthenticationEvent {
    void onAuthenticationEventDetected(List<Vcard> transferableVcards, int event);

    void onAuthenticationCompleted(String deviceName, int workingMode, int authResultCode);
}
