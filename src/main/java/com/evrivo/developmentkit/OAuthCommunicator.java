/*
 * Sends one token request through the shared Volley queue. On the main thread, where Volley
 * delivers, the reply either becomes a stored access token followed by a card UUID lookup, or is
 * reported to the online listeners as a failure with a status. The configured scopes are added to
 * the caller's form parameters before the request is sent.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Signs the user in with an OAuth token endpoint (basic authentication, form parameters, the
 * given scopes) over Volley, keeps the access token, and then asks for the user's card UUID.
 */
final class OAuthCommunicator {
    private final Context context;
    private final String eId;
    private final String baseUrl;
    private final String scopes;
    private final String tag;

    OAuthCommunicator(Context context, String eId, String baseUrl, String scopes, String tag) {
        // The application context is kept so that pending requests do not hold a short-lived
        // Activity.
        this.context = context.getApplicationContext();
        this.eId = eId;
        this.baseUrl = baseUrl;
        this.scopes = scopes;
        this.tag = tag;
    }

    /**
     * Sends the request (method 1 is POST); a reply with an access_token stores it and asks for
     * the UUID, anything else reports the HTTP status to the online listeners.
     */
    void sendRequest(String url, int method, Map<String, String> params, Map<String, String> headers, int requestTag) {
        // Writes into the caller's map and replaces any scope already there; with null scopes the
        // parameters go as given.
        if (params != null && scopes != null) {
            params.put("scope", scopes);
        }
        // Any method value other than 1 means GET, and Volley sends no body for GET, so the form
        // parameters are only sent with POST.
        StringRequest request = new StringRequest(method == 1 ? Request.Method.POST : Request.Method.GET, url,
                response -> onToken(PayloadUtil.parseAccessToken(response)),
                error -> UpdateNotifier.notifyUuidReceived(context, null, null,
                        error.networkResponse == null ? 0 : error.networkResponse.statusCode, false)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        request.setTag(requestTag);
        RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
    }

    private void onToken(String accessToken) {
        // A reply without a token is reported as 401 even though the HTTP call succeeded.
        if (accessToken == null || accessToken.isEmpty()) {
            UpdateNotifier.notifyUuidReceived(context, null, null, 401, false);
            return;
        }
        // The token is stored before the UUID lookup is started.
        PreferenceStore.setToken(context, accessToken);
        ArcBlue.getInstance(context).getVCardUUID(tag, Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER, baseUrl);
    }
}
