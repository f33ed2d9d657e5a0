/*
 * Lazily creates one process-wide holder whose Volley RequestQueue is built from the Context
 * passed to the first getInstance call. Later calls return the same holder and ignore their
 * context. getInstance is synchronized, so concurrent first calls create only one instance.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class RequestQueueHolder {
    private static RequestQueueHolder instance;
    private RequestQueue requestQueue;
    private Context context;

    private RequestQueueHolder(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }

    static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
