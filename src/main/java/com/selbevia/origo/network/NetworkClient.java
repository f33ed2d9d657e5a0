/*
 * A holder that cannot be instantiated, for ResponseCallback, which receives a request type code,
 * the OkHttp Response and the body already read as a string.
 */
package com.selbevia.origo.network;

import okhttp3.Response;

/**
 * The HTTP client of the Origo services.
 */
public final class NetworkClient {
    private NetworkClient() {
    }

    /** A finished request: its type, the response and its body. */
    public interface ResponseCallback {
        void onResponse(int type, Response response, String body);
    }
}
