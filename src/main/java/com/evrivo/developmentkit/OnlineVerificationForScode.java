/*
 * start reports the beginning at once on the calling thread. A new thread then builds the query,
 * does a blocking HTTPS GET and posts the parsed status back to the main looper. Any failure to
 * get a 200 reply becomes 11.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.net.URL;

/**
 * Checks a secure code with the card server and reports the start and the server's status
 * (0 verified, 7 bad reply, 11 server error, 20 expired, 21 invalid) to the online listeners.
 */
final class OnlineVerificationForScode {
    private final Context context;
    private final String scode;
    private final String name;
    private final String siteCode;

    OnlineVerificationForScode(Context context, String scode, String name, String siteCode) {
        this.context = context.getApplicationContext();
        this.scode = scode;
        this.name = name;
        this.siteCode = siteCode;
    }

    /** The server's address, run-time text like the rest of it. */
    private static String address() {
        return PrefNames.name(15, 16);
    }

    void start() {
        UpdateNotifier.notifyVcardVerificationStart(context);
        Handler main = new Handler(context.getMainLooper());
        new Thread(() -> {
            // The query begins with the encoded code JSON and has no key, so address() must end
            // where that value belongs.
            String query = Util.encodeParam(PayloadUtil.buildSecurityCodeJson(scode)) + "&n=" + Util.encodeParam(name)
                    + "&s=" + Util.encodeParam(siteCode);
            String response;
            try {
                response = Util.fetch(new URL(address() + query), "https", "GET", "UTF-8", 30000, 15000);
            } catch (java.net.MalformedURLException e) {
                response = null;
            }
            // Util.fetch returns null for a non-HTTPS address, a non-200 answer or an I/O error,
            // so all of these report 11.
            int status = response == null ? 11 : PayloadUtil.getStatusCode(response);
            main.post(() -> UpdateNotifier.notifyVCardVerificationEnded(context, status));
        }).start();
    }
}
