/*
 * Moves transferable credentials out of the card store by sending them to each credential's
 * originating server, one server at a time, over two HTTP GET rounds whose bodies are URL-encoded
 * into the path. beginTransfer groups UUIDs by server and starts at the last server. In round 1 a
 * fresh public key is sent, and the reply's public key yields a 16-byte session key. Round 2 sends
 * the UUID list encrypted with that key, and each reply is decrypted, checked against its hash and
 * status. advanceServer counts serverIndex down and restarts both rounds for the next server. The
 * rounds share their state (step, phase, sessionKey, retryCount) through fields that both the
 * fetch task and the retry handler change.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

class CardProvisioner {
    private ArcBlue arcBlue;
    /**
     * Each of these is built once, at class load, from Util's character table.
     */
    private static final String secondRequestPath = buildSecondRequestPath();
    private static final String urlPrefix = buildUrlPrefix();
    private static final String firstRequestPath = buildFirstRequestPath();
    /**
     * Filled by deriveKey from the round-1 reply and used as the key both to encrypt the round-2
     * payload and to decrypt every reply.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Replaced in nextState, so each server gets a new key pair.
     */
    private CryptoSession cryptoSession;
    /**
     * Consecutive failed round-2 fetches. A reply or giving up sets it back to 0.
     */
    private int retryCount = 0;
    private Context context;
    private DataStore credentials;
    /**
     * Set by the fetch task from its second parameter to 1 or 2. The retry runnable acts only on
     * 2, and giving up sets it to 0.
     */
    private int phase = 0;
    /**
     * Index into serverList that counts down from the last entry. Below 0 means every server has
     * been handled.
     */
    private int serverIndex = 0;
    /**
     * UUIDs sent to currentServer in round 2 and removed from the store once that round succeeds.
     */
    private List<String> selectedUuids;
    private List<String> serverList;
    private List<List<String>> serverUuidPairs;
    private String currentServer;
    /**
     * 1 while waiting for the round-1 reply and 3 while waiting for the round-2 reply.
     * handleResponse moves it on as soon as it starts processing a reply, so a reply in any other
     * state, including the initial 99, falls through to default and is ignored.
     */
    private int step = 99;
    /**
     * True when any card has the default conf name. The CSN data and mode then go into the
     * payload, and the vcards are reset after a successful round 2.
     */
    private boolean useConfigFlag = true;
    /**
     * The last round-2 body, kept so a retry resends the same payload.
     */
    private String pendingToken;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, which
     * is where the 3-second retries run.
     */
    Handler handler = new Handler();
    // retries the second request
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (phase == 2) fetchRound2(pendingToken);
        }
    };

    CardProvisioner(ArcBlue arcBlue, Context context) {
        this.context = context;
        this.arcBlue = arcBlue;
        credentials = arcBlue.getCardStore();
    }

    /**
     * Picks the UUIDs for the current server, then starts round 1 for it. Pairs with a null server
     * go to every server. For example, with pairs [a,S1], [b,S2], [c,null] and the current server
     * S2, the list is [b, c].
     */
    private void buildServerUuids() {
        selectedUuids = new ArrayList<>();
        for (int k = 0; k < serverUuidPairs.size(); k++) {
            if (Objects.equals(serverList.get(serverIndex), serverUuidPairs.get(k).get(1))
                    || (serverUuidPairs.get(k).get(1) == null)) {
                selectedUuids.add(serverUuidPairs.get(k).get(0));
            }
        }
        currentServer = serverList.get(serverIndex);
        nextState();
    }

    /**
     * Round 1 is sent with a new key pair, so a key derived for one server is never reused for
     * another.
     */
    private void nextState() {
        cryptoSession = new CryptoSession();
        step = 1;
        dispatchStep(1, 0);
    }

    private String buildRequestBody() {
        String token = PreferenceStore.getToken(context);
        return PayloadUtil.buildCardCountRequest(Util.toHexString(cryptoSession.getPublicKeyBytes(), false), token, null);
    }

    /**
     * Returns null when PayloadUtil gives no JSON, and dispatchStep then sends nothing. The hex
     * digest of the plaintext travels with the ciphertext and the IV, which the server needs to
     * decrypt and check the payload.
     */
    private String buildEncryptedPayload() {
        String auth;
        if (useConfigFlag) {
            auth = PayloadUtil.buildCsnUuidListJson(selectedUuids, currentMode(), credentials.getCsnDataBytes(), 0, true);
        } else {
            // Without the flag, mode -1 and empty CSN data are sent.
            auth = PayloadUtil.buildCsnUuidListJson(selectedUuids, -1, "", 0, true);
        }
        if (auth == null) return null;
        String hash = Util.toHexString(BlockCipher.digest(auth.getBytes()), false);
        String iv = Util.generateIvString(16);
        byte[] ciphertext = BlockCipher.encrypt(sessionKey, auth.getBytes(), Util.fromHexString(iv), "/ISO10126Padding");
        return PayloadUtil.buildAccessDataRequest(PreferenceStore.getToken(context), Base64.encodeToString(ciphertext, Base64.DEFAULT), hash, iv);
    }

    /**
     * Collect all originating servers from credential list
     *
     * @return list of server addresses
     */
    private List<String> collectOriginatingServers(List<Vcard> vcardList) {
        // The set drops duplicate servers, but its iteration order is unspecified, so servers are
        // not visited in the order of vcardList.
        Set<String> serverSet = new HashSet<>();
        for (Vcard c : vcardList) {
            serverSet.add(c.getOriginatingServer());
        }
        return new ArrayList<>(serverSet);
    }

    /**
     * Collect per-server UUID pairs (transferable, non-CSN, type other than 0)
     *
     * @return list of [uuid, originServer] pairs
     */
    private List<List<String>> collectTransferablePairs(List<Vcard> vcardList) {
        List<List<String>> transferable = new ArrayList<>();
        List<String> servers = new ArrayList<>();
        // One scratch card is reused for every credential, and its fields are overwritten on each
        // pass.
        Vcard tempV = new Vcard(true);
        for (Vcard credential : vcardList) {
            tempV.setIsTransferable(credential.getIsTransferable());
            tempV.setUuid(credential.getUUID());
            tempV.setOriginatingServer(credential.getOriginatingServer());
            if ((tempV.getUUID() != null) &&
                    (tempV.isTransferable()) && (!credential.isCSN()) && (!credential.isCSNplus()) && (credential.getType() != 0x0)) {
                servers.add(tempV.getUUID());
                servers.add(tempV.getOriginatingServer());
                // The pair is copied before clear, so each stored entry is independent of the
                // reused list.
                transferable.add(new ArrayList<>(servers));
                servers.clear();
            }
        }
        return transferable;
    }

    /**
     * Check if any credential has the default name in its config
     *
     * @return true if matches, false otherwise
     */
    private boolean anyConfNameMatches(List<Vcard> vcardList) {
        for (Vcard c : vcardList) {
            if (c.getConfName().equals(Vcard.defaultConfName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body is URL-encoded onto the path.
     */
    private void fetchRound1(String body) {
        String url = urlPrefix +
                currentServer +
                firstRequestPath + Util.encodeParam(body);
        // The "1" becomes the task's phase, which picks the retry rule on failure.
        new HttpFetchTask().execute(url, "1");
    }

    /**
     * Entry point for card transfer operation
     *
     * @param vcardList list of credentials to transfer
     */
    void beginTransfer(List<Vcard> vcardList) {
        serverList = collectOriginatingServers(vcardList);
        if ((serverList == null) || (serverList.size() <= 0)) {
            // Error 0x11 when there are no servers at all. No request is sent.
            StatusNotifier.notifyError(context, 0x11);
            return;
        }
        // Servers are processed from the last index down to 0.
        serverIndex = serverList.size() - 1;
        serverUuidPairs = collectTransferablePairs(vcardList);
        // Also error 0x11 when no card passes the transferable filter, even if servers were found.
        if ((serverUuidPairs == null) || (serverUuidPairs.size() < 1)) {
            StatusNotifier.notifyError(context, 0x11);
            return;
        }
        useConfigFlag = anyConfNameMatches(vcardList);
        // notifyReady is posted before round 1 is dispatched, so it comes before any reply or
        // failure.
        StatusNotifier.notifyReady(context);
        buildServerUuids();
    }

    // assembles the path from the shared character table
    private static String buildSecondRequestPath() {
        char[] chars = Util.getCharTable();
        char[] mask = new char[100];
        int pos = 0;
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[1 + 10 * Util.indexFactor(14)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[2 + 4 * Util.indexFactor(42)];
        mask[pos++] = chars[-1 + Util.indexFactor(30)];
        mask[pos++] = chars[2 + 2 * Util.indexFactor(60)];
        mask[pos++] = chars[3 + 4 * Util.indexFactor(26)];
        mask[pos++] = chars[11 * Util.indexFactor(109) - 1];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[8 * Util.indexFactor(26) - 1];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 5 * Util.indexFactor(45)];
        mask[pos++] = chars[-2 + Util.indexFactor(36)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 7 * Util.indexFactor(100)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[3 + 4 * Util.indexFactor(26)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[8 * Util.indexFactor(26) - 1];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[-2 + Util.indexFactor(36)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 7 * Util.indexFactor(100)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[1 + 14 * Util.indexFactor(30)];
        mask[pos++] = chars[1 + 11 * Util.indexFactor(24)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[8 * Util.indexFactor(26) - 1];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 18 * Util.indexFactor(54)];
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < pos; i++) builder.append(mask[i]);
        return builder.toString();
    }

    // assembles the path from the shared character table
    private static String buildFirstRequestPath() {
        char[] chars = Util.getCharTable();
        char[] mask = new char[100];
        int pos = 0;
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[1 + 10 * Util.indexFactor(14)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[2 + 4 * Util.indexFactor(42)];
        mask[pos++] = chars[-1 + Util.indexFactor(30)];
        mask[pos++] = chars[2 + 2 * Util.indexFactor(60)];
        mask[pos++] = chars[3 + 4 * Util.indexFactor(26)];
        mask[pos++] = chars[11 * Util.indexFactor(109) - 1];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[8 * Util.indexFactor(26) - 1];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 5 * Util.indexFactor(45)];
        mask[pos++] = chars[-2 + Util.indexFactor(36)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 7 * Util.indexFactor(100)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[3 + 4 * Util.indexFactor(26)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[8 * Util.indexFactor(26) - 1];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[1 + 5 * Util.indexFactor(45)];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[-1 + 8 * Util.indexFactor(26)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[7 * Util.indexFactor(100)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[1 + 11 * Util.indexFactor(24)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[10 * Util.indexFactor(42)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[1 + 14 * Util.indexFactor(30)];
        mask[pos++] = chars[-1 + 12 * Util.indexFactor(87)];
        mask[pos++] = chars[2 + 7 * Util.indexFactor(140)];
        mask[pos++] = chars[-1 + 11 * Util.indexFactor(109)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[-1 + 8 * Util.indexFactor(26)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[7 * Util.indexFactor(100)];
        mask[pos++] = chars[2 + 6 * Util.indexFactor(99)];
        mask[pos++] = chars[1 + 11 * Util.indexFactor(24)];
        mask[pos++] = chars[2 + 8 * Util.indexFactor(94)];
        mask[pos++] = chars[10 * Util.indexFactor(42)];
        mask[pos++] = chars[-1 + 10 * Util.indexFactor(72)];
        mask[pos++] = chars[2 + 18 * Util.indexFactor(54)];
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < pos; i++) builder.append(mask[i]);
        return builder.toString();
    }

    // assembles the URL prefix from the shared character table
    private static String buildUrlPrefix() {
        char[] chars = Util.getCharTable();
        char[] mask = new char[100];
        int pos = 0;
        mask[pos++] = chars[1 + 8 * Util.indexFactor(60)];
        mask[pos++] = chars[1 + 11 * Util.indexFactor(24)];
        mask[pos++] = chars[1 + 11 * Util.indexFactor(24)];
        mask[pos++] = chars[1 + 10 * Util.indexFactor(14)];
        mask[pos++] = chars[11 * Util.indexFactor(102)];
        mask[pos++] = chars[3 + 17 * Util.indexFactor(20)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        mask[pos++] = chars[4 + 18 * Util.indexFactor(31)];
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < pos; i++) builder.append(mask[i]);
        return builder.toString();
    }

    private void fetchRound2(String body) {
        // Stored first, so a retry posted after a failure resends this exact body.
        pendingToken = body;
        String url = urlPrefix +
                currentServer +
                secondRequestPath + Util.encodeParam(body);
        new HttpFetchTask().execute(url, "2");
    }

    /**
     * The reply carries Base64 ciphertext and a hex IV. It is decrypted with the current
     * sessionKey, so deriveKey must already have run for this server.
     */
    private byte[] decryptResponse(String response) {
        String ciphertext = PayloadUtil.parseData(response);
        String iv = PayloadUtil.getIv(response);
        byte[] ciphertextBytes = Base64.decode(ciphertext, Base64.DEFAULT);
        return BlockCipher.decrypt(sessionKey, ciphertextBytes, Util.fromHexString(iv), "/ISO10126Padding");
    }

    /**
     * Runs only after the last server. selectedUuids and currentServer keep their last values.
     */
    private void clearLists() {
        serverList = null;
        serverUuidPairs = null;
    }

    /**
     * While arcBlue reports discovery ready, cards present or busy, the reply is dropped and step
     * stays unchanged.
     */
    private void handleResponse(String response) {
        if ((arcBlue != null) && (arcBlue.isDiscoveryReady() || arcBlue.hasCards() ||
                BleStatus.isBusy()))
            return;
        // The store is fetched again when it was null at construction.
        if (credentials == null) credentials = arcBlue.getCardStore();
        String plaintext = "";
        byte[] decrypted;
        byte[] computed;
        switch (step) {
            case 1:
                // Moving step on before any work means a duplicate round-1 reply lands in default
                // and is ignored.
                step = 2;
                // The key must be derived before decryption, because the reply is encrypted under
                // the new shared key.
                deriveKey(response);
                decrypted = decryptResponse(response);
                computed = BlockCipher.digest(decrypted);
                // The digest of the decrypted plaintext must equal the hex hash carried in the
                // reply.
                // An unverified key sends no transfer request: the next server is asked instead.
                if (!Arrays.equals(computed, Util.fromHexString(PayloadUtil.getDataHash(response)))) {
                    advanceServer();
                    StatusNotifier.notifyError(context, 10);
                } else {
                    try {
                        // US-ASCII is a charset every Java runtime must support.
                        plaintext = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) { /* silent */ }
                    // A nonzero status is reported as the error code itself, and the next server
                    // is tried.
                    int statusCode = PayloadUtil.getStatusCode(plaintext);
                    if (statusCode != 0) {
                        advanceServer();
                        StatusNotifier.notifyError(context, statusCode);
                    } else {
                        step = 3;
                        // Round 2 is sent from the same background thread that handled this reply.
                        dispatchStep(2, 0);
                    }
                }
                break;
            case 3:
                step = 4;
                decrypted = decryptResponse(response);
                computed = BlockCipher.digest(decrypted);
                if (!Arrays.equals(computed, Util.fromHexString(PayloadUtil.getDataHash(response)))) {
                    advanceServer();
                    StatusNotifier.notifyError(context, 10);
                } else {
                    try {
                        plaintext = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) { /* silent */ }
                    int statusCode = PayloadUtil.getStatusCode(plaintext);
                    if (statusCode != 0) {
                        advanceServer();
                        StatusNotifier.notifyError(context, statusCode);
                    } else {
                        // Each UUID sent to this server is removed from the store and synced.
                        for (int j = 0; j < selectedUuids.size(); j++) {
                            credentials.removeByUuidAndSync(selectedUuids.get(j));
                        }
                        if ((currentMode() != -1) && useConfigFlag) credentials.resetVcards();
                        advanceServer();
                        // advanceServer has already started round 1 for the next server when one
                        // remains. Status 0 is reported only after the last server.
                        if (serverIndex < 0) StatusNotifier.notifyStatus(context, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * -1 when the first CSN card is not transferable. Otherwise 1 when a CSN-plus card exists,
     * else 0.
     */
    private int currentMode() {
        if (!credentials.getFirstCsnVcard().isTransferable()) {
            return -1;
        }
        return credentials.hasCsnPlusVcard() ? 1 : 0;
    }

    private void dispatchStep(int phase, int status) {
        // This switch reads the parameter, which hides the phase field; the field is set only when
        // the fetch task runs.
        switch (phase) {
            case 1:
                fetchRound1(buildRequestBody());
                break;
            case 2:
                // Without a card store no request is sent, and step stays 3.
                if (arcBlue.getCardStore() != null) {
                    String payload = buildEncryptedPayload();
                    if (payload != null) fetchRound2(payload);
                }
                break;
        }
    }

    /**
     * The shared secret comes from the server's hex public key and this session's key pair. Only
     * the first 16 bytes of its digest become the session key.
     */
    private void deriveKey(String response) {
        String serverPublic = PayloadUtil.getPublicKey(response);
        byte[] sharedSecret = cryptoSession.computeSharedKey(Util.fromHexString(serverPublic));
        byte[] digest = BlockCipher.digest(sharedSecret);
        System.arraycopy(digest, 0, sessionKey, 0, 16);
    }

    /**
     * With three servers the index goes 2, 1, 0, then -1, and at -1 the lists are cleared instead
     * of starting another round.
     */
    private void advanceServer() {
        serverIndex--;
        if (serverIndex >= 0) {
            buildServerUuids();
        } else {
            clearLists();
        }
    }

    /**
     * Parameters are the URL and the round number. The fetch and the handling of its reply both
     * run in doInBackground on a worker thread.
     */
    private class HttpFetchTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            if (!isCancelled() && params != null && params.length > 0) {
                String url = params[0];
                // The phase field is shared with the retry runnable and the failure handling
                // below.
                phase = Integer.valueOf(params[1]);
                try {
                    // Any exception here is a failed fetch, like a null from readUrl.
                    result = readUrl(new URL(url));
                } catch (Exception e) {
                    result = null;
                }
            }
            // An empty string counts as a reply and is handled.
            if (result != null) {
                retryCount = 0;
                handleResponse(result);
            } else {
                // A failed fetch, or null from readUrl (non-200 status or nothing read), gets here.
                if (phase == 2) {//no server or no data returned
                    retryCount++;
                    // Up to 4 retries, 3 seconds apart. The count is reset by a reply, or when
                    // giving up on the 5th failure, which reports error 11 and moves on.
                    if (retryCount < 5) {//try 5 times every 3 seconds
                        handler.postDelayed(runnable, 3 * 1000);
                        return null;
                    } else {
                        retryCount = 0;
                        phase = 0;
                        StatusNotifier.notifyError(context, 11);
                        advanceServer();
                        return result;
                    }
                }
                // A failed round 1 is not retried: error 11 is reported and the next server is
                // tried.
                StatusNotifier.notifyError(context, 11);
                advanceServer();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(null);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Uses an HTTPS connection when the protocol is https, with 15-second connect and read
         * timeouts. Exceptions after connecting are printed and give a null response, and the
         * stream is closed and the connection dropped in finally, even on the early non-200
         * return.
         */
        private String readUrl(URL url) throws IOException {
            String response = null;
            HttpURLConnection conn;
            InputStream inputStream = null;
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            try {
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                inputStream = conn.getInputStream();
                if (inputStream != null) {
                    response = readStream(inputStream, 100000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }

        /**
         * Decodes UTF-8 and keeps at most maxLength characters. Each read's count is added at the
         * top of the next pass, so the -1 at end of stream is never added. For example, a
         * 250-character reply reads 250, then -1, and returns 250 characters.
         */
        private String readStream(InputStream stream, int maxLength) throws IOException {
            String result = null;
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxLength];
            int readSize = 0;
            int percentage = 0;
            int lastRead = 0;
            // reads until the buffer is full or the stream ends
            while (((readSize < maxLength) && (lastRead != -1))) {
                readSize += lastRead;
                percentage = readSize * 100 / maxLength;
                lastRead = reader.read(rawBuffer, readSize, maxLength - readSize);
            }
            if (readSize != -1) {
                readSize = Math.min(readSize, maxLength);
                result = new String(rawBuffer, 0, readSize);
            }
            return result;
        }
    }
}
