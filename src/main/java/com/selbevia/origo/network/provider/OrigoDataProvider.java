/*
 * A holder that cannot be instantiated; notifyRequestResult passes the request type, the OkHttp
 * Response and the body string to a RequestListener unchanged.
 */
package com.selbevia.origo.network.provider;

import okhttp3.Response;

/**
 * Data from the Origo services.
 */
public final class OrigoDataProvider {
    private OrigoDataProvider() {
    }

    /** Hears a request's outcome. */
    public interface RequestListener {
        void onRequestResult(int type, Response response, String body);
    }

    static void notifyRequestResult(RequestListener listener, int type, Response response, String body) {
        listener.onRequestResult(type, response, body);
    }
}
