/*
 * Fetches a JSON object with an HTTP(S) GET and passes its UUID, ServerName and IsSecureCard
 * fields, with the HTTP code, to UpdateNotifier on the main thread. downloadUrl stores the
 * response code in a field on the worker, and onPostExecute reads it later. A null body sends a
 * notification with null fields. A body that fails JSON parsing falls back to "" strings and
 * false.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ServerInfoTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ArcBlue arcBlue;
    /**
     * Written by downloadUrl on the worker and read in onPostExecute. It stays 0 if the request
     * fails before a code arrives.
     */
    private int responseCode;

    ServerInfoTask(Context context) {
        this.context = context;
    }

    /**
     * Reads up to len chars in a loop, since one read may return fewer, and stops at len or end of
     * stream.
     */
    private String readResponse(InputStream stream, int len) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];

        int readCount = 0;
        for (int count = 0; readCount < len && count != -1; count = reader.read(buffer, readCount, len - readCount)) {
            readCount += count;
        }

        return readCount != -1 ? new String(buffer, 0, Math.min(readCount, len)) : null;
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";

        // A cancelled task or missing URL returns "" rather than null. onPostExecute then fails to
        // parse "" as JSON and notifies with "" fields and false.
        if (!this.isCancelled() && params != null && params.length > 0) {
            String urlString = params[0];

            try {
                URL url = new URL(urlString);
                response = downloadUrl(url);
            } catch (Exception e) {
                response = null;
            }
        }

        return response;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(null);

        // null comes from a non-200 code, a failed read or a failed request. Listeners get null
        // fields plus the code.
        if (result == null) {
            UpdateNotifier.notifyUuidReceived(this.context, null, null, this.responseCode, false);
            return;
        }

        JSONObject jObj = null;

        String arcblueUuid = "";
        String serverName = "";
        boolean isSecure = false;
        try {
            jObj = new JSONObject(result);
            arcblueUuid = String.valueOf(jObj.get("UUID"));
            serverName = String.valueOf(jObj.get("ServerName"));
            if (jObj.has("IsSecureCard")) {
                // Only the text "1" counts as secure. A JSON number 1 also becomes "1" through
                // String.valueOf, but true becomes "true" and so yields false.
                isSecure = String.valueOf(jObj.get("IsSecureCard")).equals("1");
            }
        } catch (JSONException e) {
        }

        if (this.arcBlue == null) {
            this.arcBlue = ArcBlue.peekInstance();
        }

        UpdateNotifier.notifyUuidReceived(this.context, arcblueUuid, serverName, this.responseCode, isSecure);
    }

    /**
     * Uses a 15 s connect and 30 s read timeout. A non-200 code returns null but keeps the code
     * for the listener, and the stream and connection are closed on every path.
     */
    private String downloadUrl(URL url) throws IOException {
        HttpURLConnection connection;
        String protocol = url.getProtocol().toLowerCase();
        if (protocol.equals("https")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        String responseString = null;
        InputStream inputStream = null;
        try {
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            this.responseCode = connection.getResponseCode();
            if (this.responseCode != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            inputStream = connection.getInputStream();

            if (inputStream != null) {
                responseString = readResponse(inputStream, 100000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseString;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPreExecute() {
    }
}
