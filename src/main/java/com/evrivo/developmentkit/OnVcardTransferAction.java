/*
 * Public host callback receiving a transfer's error codes, readiness and status codes.
 */
package com.evrivo.developmentkit;

/**
 * Progress of a card transfer.
 */
public interface OnVcardTransferAction {
    void onTransferError(int errorCode);

    void onTransferReady();

    void onTransferStatus(int status);
}
