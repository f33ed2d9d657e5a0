/*
 * Sends the pending card list to a server and applies the per-card boolean flags it returns to the
 * card store. start builds a JSON request, hashes it, encrypts it with the comm key and a random
 * IV, and issues it as a GET through an inner AsyncTask. On the worker thread, handleResponse
 * decrypts the reply, checks its hash against the enclosed one, reads the status code and, on 0,
 * calls updateTransferableFlags and announces revoked vCards. Failed verification, a nonzero
 * status, a missing list and success all end in closeProgressDialog.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

class RevokeCheckTask {

    private final ArcBlue arcBlue;
    private final Context context;
    private final String deviceId;
    /**
     * Set only from a parsed response, and null until one arrives.
     */
    private List<String> cardList;
    private final List<String> pendingCards;
    /**
     * Both URL parts are built once at class load, so Util.charTable and Util.indexBase must work
     * during static initialisation.
     */
    private static final String urlPrefix = RevokeCheckTask.buildUrlPrefix();
    private static final String urlSuffix = RevokeCheckTask.buildUrlSuffix();

    RevokeCheckTask(ArcBlue arcBlue, Context context, String deviceId, List<String> pendingCards) {
        this.arcBlue = arcBlue;
        this.context = context;
        this.deviceId = deviceId;
        this.pendingCards = pendingCards;
    }

    private class FetchTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
        }

        /**
         * The request and handleResponse both run on the AsyncTask worker, so store updates and
         * notifications happen off the main thread. A cancelled task, or an exception thrown out
         * of downloadUrl, passes "" to handleResponse. A null from downloadUrl goes straight to
         * closeProgressDialog.
         */
        protected String doInBackground(String... params) {
            String response = "";

            if (!this.isCancelled() && params != null && params.length > 0) {
                String urlString = params[0];

                try {
                    URL url = new URL(urlString);
                    response = downloadUrl(url);
                } catch (Exception e) {
                    response = "";
                }
            }

            if (response != null) {
                RevokeCheckTask.this.handleResponse(response);
            } else {
                RevokeCheckTask.this.closeProgressDialog();
            }

            return response;
        }

        protected void onPostExecute(String result) {
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onCancelled() {
        }

        /**
         * Connect and read time out after 15 s and 30 s. Any code other than 200 returns null
         * before the body is read, and exceptions inside the try are printed and also give null.
         * The stream and connection are closed on every path.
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
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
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

        /**
         * Loops because one read may return fewer chars than asked, stopping at len chars or end
         * of stream. With len 100000, a 250-char body reads 250 then hits -1, which ends the loop
         * without being added; a longer body is cut at 100000 chars.
         */
        private String readResponse(InputStream stream, int len) throws IOException {
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            char[] buffer = new char[len];

            int readCount = 0;
            for (int count = 0; readCount < len && count != -1; count = reader.read(buffer, readCount, len - readCount)) {
                readCount += count;
            }

            if (readCount != -1) {
                readCount = Math.min(readCount, len);
                return new String(buffer, 0, readCount);
            } else {
                return null;
            }
        }
    }


    private void handleResponse(String json) {
        // Runs only when discovery isn't ready, hasCards() is false and BLE isn't busy. Otherwise
        // the response is dropped without closing the progress state.
        if (!this.arcBlue.isDiscoveryReady() && !this.arcBlue.hasCards() && !BleStatus.isBusy()) {
            DataStore m_BundleDatabase = this.arcBlue.getCardStore();
            if (m_BundleDatabase == null) {
                return;
            }
            // The digest of the decrypted bytes must equal the hex hash carried in the response,
            // and a mismatch ends the check before the store is touched.
            byte[] m_ResponseData = this.decryptResponse(json);
            byte[] digest = BlockCipher.digest(m_ResponseData);
            String responseHash = PayloadUtil.getDataHash(json);
            boolean verify = Arrays.equals(digest, Util.hexToBytes(responseHash));
            if (!verify) {
                this.closeProgressDialog();
                return;
            }
            String jsonString = "";

            try {
                // US-ASCII is a charset every Java platform must support; if decoding did fail,
                // jsonString would stay "".
                jsonString = new String(m_ResponseData, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
            }

            int statusCode = PayloadUtil.getStatusCode(jsonString);
            // Only status 0 goes on. The flags array is sized to the parsed list, so flags[i]
            // belongs to cardList entry i.
            if (statusCode != 0) {
                this.closeProgressDialog();
                return;
            } else {
                this.cardList = this.parseList(jsonString);
                if (this.cardList != null) {
                    boolean[] flags = this.parseFlags(jsonString, this.cardList.size());
                    m_BundleDatabase.updateTransferableFlags(this.cardList, flags);
                    UpdateNotifier.notifyVcardsRevoked(this.context);
                    this.closeProgressDialog();
                } else
                    this.closeProgressDialog();
            }
        }
    }

    private boolean[] parseFlags(String json, int size) {
        return PayloadUtil.parseBooleanList(json, size);
    }

    private List<String> parseList(String json) {
        return PayloadUtil.parseNestedUuidList(json);
    }

    private void sendRequest() {
        String jsonRequest = this.buildRequestPayload();
        // The URL is prefix + device id + suffix + the URL-encoded payload.
        String finalUrl = urlPrefix + deviceId + urlSuffix + Util.encodeParam(jsonRequest);
        FetchTask task = new FetchTask();
        // execute returns at once, and the whole request–response cycle finishes on the worker.
        task.execute(finalUrl, "1");
    }

    private String buildRequestPayload() {
        // The plaintext JSON is hashed and sent as hex next to the Base64 ciphertext and the hex
        // IV. The IV is fresh for each request, and the comm key plus ISO10126 padding must match
        // the ones decryptResponse uses for the reply. A null JSON makes this return null.
        String jsonData = PayloadUtil.buildCsnUuidListJson(
                pendingCards, -99, null, 0, false);
        if (jsonData == null) {
            return null;
        }
        byte[] hashBytes = BlockCipher.digest(jsonData.getBytes());
        String dataHash = Util.toHexString(hashBytes, false);
        String ivStr = Util.randomHexString(16);
        byte[] keyBytes = UpdationJobService.getCommKey();
        byte[] iv = Util.hexToBytes(ivStr);
        byte[] encrypted = BlockCipher.encrypt(keyBytes, jsonData.getBytes(), iv, "/ISO10126Padding");
        String token = PreferenceStore.getToken(context);
        String dataB64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return PayloadUtil.buildAccessDataRequest(token, dataB64, dataHash, ivStr);
    }

    protected void start() {
        this.sendRequest();
    }

    /**
     * Reports both the transferable check and the full update as ended, so UpdateStatus listeners
     * see both phases close together.
     */
    private void closeProgressDialog() {
        UpdateStatus.notifyTransferableCheckEnded(this.context);
        UpdateStatus.notifyCompleteUpdationEnded(this.context);
    }

    /**
     * Mirrors buildRequestPayload: it takes the Base64 data and hex IV from the envelope and
     * decrypts with the same comm key and padding.
     */
    private byte[] decryptResponse(String json) {
        String base64Data = PayloadUtil.parseData(json);
        String ivStr = PayloadUtil.getIv(json);
        byte[] encryptedBytes = Base64.decode(base64Data, Base64.DEFAULT);
        byte[] keyBytes = UpdationJobService.getCommKey();
        byte[] ivBytes = Util.hexToBytes(ivStr);
        return BlockCipher.decrypt(keyBytes, encryptedBytes, ivBytes, "/ISO10126Padding");
    }

    // Assembles the URL prefix from the shared character table.
    private static String buildUrlPrefix() {
        // Each k[i] is an index into Util.charTable(). Only the first 8 of the 100 slots are
        // filled and read, in order, to form the prefix.
        int[] k = new int[100];
        char[] chars = Util.charTable();
        k[0] = Util.indexBase(60) * 8 + 1;
        k[1] = Util.indexBase(24) * 11 + 1;
        k[2] = Util.indexBase(24) * 11 + 1;
        k[3] = Util.indexBase(14) * 10 + 1;
        k[4] = Util.indexBase(102) * 11;
        k[5] = Util.indexBase(20) * 17 + 3;
        k[6] = Util.indexBase(31) * 18 + 4;
        k[7] = Util.indexBase(31) * 18 + 4;
        StringBuilder url = new StringBuilder(100);
        for (int i = 0; i < 8; i++) {
            url.append(chars[k[i]]);
        }
        return url.toString();
    }

    // Assembles the URL path placed after the device id from the shared character table.
    private static String buildUrlSuffix() {
        // The same table lookup with 54 indices, used in order. Any change to the table or to
        // Util.indexBase changes the request URL.
        int[] k = new int[100];
        char[] chars = Util.charTable();
        k[0] = Util.indexBase(31) * 18 + 4;
        k[1] = Util.indexBase(99) * 6 + 2;
        k[2] = Util.indexBase(14) * 10 + 1;
        k[3] = Util.indexBase(94) * 8 + 2;
        k[4] = Util.indexBase(31) * 18 + 4;
        k[5] = Util.indexBase(42) * 4 + 2;
        k[6] = Util.indexBase(30) * 1 - 1;
        k[7] = Util.indexBase(60) * 2 + 2;
        k[8] = Util.indexBase(26) * 4 + 3;
        k[9] = Util.indexBase(109) * 11 - 1;
        k[10] = Util.indexBase(99) * 6 + 2;
        k[11] = Util.indexBase(72) * 10 - 1;
        k[12] = Util.indexBase(102) * 11;
        k[13] = Util.indexBase(26) * 8 - 1;
        k[14] = Util.indexBase(140) * 7 + 2;
        k[15] = Util.indexBase(109) * 11 - 1;
        k[16] = Util.indexBase(45) * 5 + 1;
        k[17] = Util.indexBase(36) * 1 - 2;
        k[18] = Util.indexBase(99) * 6 + 2;
        k[19] = Util.indexBase(109) * 11 - 1;
        k[20] = Util.indexBase(100) * 7 + 1;
        k[21] = Util.indexBase(31) * 18 + 4;
        k[22] = Util.indexBase(52) + 2;
        k[23] = Util.indexBase(140) * 7 + 2;
        k[24] = Util.indexBase(24) * 11 + 1;
        k[25] = Util.indexBase(26) * 4 + 3;
        k[26] = Util.indexBase(109) * 11 - 1;
        k[27] = Util.indexBase(99) * 6 + 2;
        k[28] = Util.indexBase(72) * 10 - 1;
        k[29] = Util.indexBase(102) * 11;
        k[30] = Util.indexBase(26) * 8 - 1;
        k[31] = Util.indexBase(140) * 7 + 2;
        k[32] = Util.indexBase(109) * 11 - 1;
        k[33] = Util.indexBase(36) * 1 - 2;
        k[34] = Util.indexBase(60) * 8 + 1;
        k[35] = Util.indexBase(99) * 6 + 2;
        k[36] = Util.indexBase(72) * 10 - 1;
        k[37] = Util.indexBase(56) * 8;
        k[38] = Util.indexBase(140) * 7 + 2;
        k[39] = Util.indexBase(10) * 2 + 3;
        k[40] = Util.indexBase(94) * 8 + 2;
        k[41] = Util.indexBase(102) * 11;
        k[42] = Util.indexBase(24) * 11 + 1;
        k[43] = Util.indexBase(31) * 18 + 4;
        k[44] = Util.indexBase(30) * 14 + 1;
        k[45] = Util.indexBase(100) * 7;
        k[46] = Util.indexBase(99) * 6 + 2;
        k[47] = Util.indexBase(109) * 11 - 1;
        k[48] = Util.indexBase(100) * 7 + 1;
        k[49] = Util.indexBase(10) * 2 + 3;
        k[50] = Util.indexBase(94) * 8 + 2;
        k[51] = Util.indexBase(102) * 11;
        k[52] = Util.indexBase(24) * 11 + 1;
        k[53] = Util.indexBase(54) * 18 + 2;
        StringBuilder url = new StringBuilder(100);
        for (int i = 0; i < 54; i++) {
            url.append(chars[k[i]]);
        }
        return url.toString();
    }
}
