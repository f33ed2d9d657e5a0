/*
 * Adapts a network response callback by handing each response's type, OkHttp Response and body
 * string, together with the stored request listener, to OrigoDataProvider.notifyRequestResult.
 */
package com.selbevia.origo.network.provider;

import com.selbevia.origo.network.NetworkClient;

import okhttp3.Response;

final class ResponseCallbackAdapter implements NetworkClient.ResponseCallback {

    private final OrigoDataProvider.RequestListener callback;

    public ResponseCallbackAdapter(OrigoDataProvider.RequestListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(int type, Response response, String body) {
        OrigoDataProvider.notifyRequestResult(this.callback, type, response, body);
    }
}
