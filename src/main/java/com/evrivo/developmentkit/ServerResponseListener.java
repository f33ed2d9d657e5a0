/*
 * One call per request; implementers must handle a null reply.
 */
package com.evrivo.developmentkit;

/**
 * A card server's reply (null when the request failed).
 */
interface ServerResponseListener {
    void onServerResponseReceived(String response);
}
