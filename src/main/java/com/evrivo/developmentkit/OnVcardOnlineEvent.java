/*
 * Public host callback: downloads and verifications arrive as start and end pairs, the end
 * carrying a code; a UUID lookup also reports the working mode, the brand and whether a PIN is
 * needed.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * What the SDK tells its host about cards online: downloads, verifications, UUID lookups,
 * revocations, and a foreground service that could not start.
 */
public interface OnVcardOnlineEvent {
    void onVcardDownloadStart();

    void onVcardDownloadEnd(int resultCode);

    void onVcardsRevoked();

    void onUUIDReceived(int workingMode, String tapHandUUID, String brand, boolean pinCodeNeeded);

    void onVcardVerificationStart();

    void onVCardVerificationEnded(int statusCode);

    void OnServiceStartError(Context context);
}
