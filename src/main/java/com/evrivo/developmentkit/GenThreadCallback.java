/*
 * Implementers get one call per finished generation thread, carrying its int status.
 */
package com.evrivo.developmentkit;

/**
 * A key-generation thread reports its status when done.
 */
interface GenThreadCallback {
    void onGenThreadCompleted(int status);
}
