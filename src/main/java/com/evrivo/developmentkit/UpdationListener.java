/*
 * Four argument-free callbacks, one for each kind of finished background check.
 */
package com.evrivo.developmentkit;

/**
 * Ends of the background card checks.
 */
interface UpdationListener {
    void onCompleteUpdationEnded();

    void onPartUpdationEnded();

    void onTransferableCheckEnded();

    void onRevokeCheckEnded();
}
