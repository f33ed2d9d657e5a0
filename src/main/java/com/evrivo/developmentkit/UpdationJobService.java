package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Background job that fetches updates for the locally stored vCards
 * from the server. The job walks over the originating servers of the
 * pending pairs, one server at a time. For every server it runs the
 * update and revoke sub-tasks and then moves on to the next one.
 */
public final class UpdationJobService extends JobService
        implements UpdationListener {

    /**
     * Both parts of the URL are built once, when the class is loaded.
     */
    private static final String URL_PREFIX = buildUrlPrefix();
    private static final String URL_SUFFIX = buildUrlSuffix();

    /**
     * Holds exactly 16 bytes and is shared by all instances. It is filled by initCommKey.
     */
    private static byte[] commKey = new byte[16];

    private Context context;
    private ArcBlue arcBlue;
    private boolean running = false;
    private boolean fullUpdate = false;
    private String currentUpdate;
    private boolean revokeRequested = false;
    List<String> targetNames = new ArrayList<>();
    List<String> partNames;
    List<List<String>> partMappings;
    private int partIndex = 0;
    private UpdationSession session;
    private ServerUpdateTask serverTask;
    private RevokeCheckTask revokeTask;
    JobParameters jobParams;

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Run only when not already running, flag Y is set and the network is available
            if (isRunning() || !PreferenceStore.isFlagY(context) || !Util.isNetworkAvailable(context)) {
                // A skipped run stops listening and finishes without asking for a reschedule.
                unregisterListener();
                jobFinished(jobParams, false);
            } else {
                try {
                    // revokeScheduled is set here and cleared only in onCompleteUpdationEnded.
                    ArcBlue.revokeScheduled = true;
                    running = true;
                    if (arcBlue == null)
                        arcBlue = ArcBlue.getInstance(context);
                    if (arcBlue != null) {
                        DataStore cards = arcBlue.getCardStore();
                        // This is the same gate as in handleResponse. Any of these conditions ends
                        // the run before any server is contacted.
                        if (arcBlue.hasCards() || arcBlue.isDiscoveryReady() || cards == null || BleStatus.isBusy()) {
                            UpdateStatus.notifyCompleteUpdationEnded(context);
                        } else {
                            // The next run is scheduled with a delay of 3600000 ms, which is one
                            // hour, before this run does any work.
                            Util.scheduleJob(context, 380, false, null, 3600000L);
                            PreferenceStore.setFlagU(context, false);
                            initializeUpdationProcess();
                            if (partNames == null || partNames.size() <= 0) {
                                UpdateStatus.notifyCompleteUpdationEnded(context);
                            } else {
                                initiateUpdationRequest();
                            }
                        }
                    } else {
                        UpdateStatus.notifyCompleteUpdationEnded(context);
                    }
                } catch (Exception e) {
                    UpdateStatus.notifyCompleteUpdationEnded(context);
                } finally {
                    // running is cleared as soon as the runnable returns, while requests continue
                    // in RequestTask. The flag therefore guards only this synchronous setup.
                    running = false;
                }
            }
        }
    };

    /**
     * Registers this service as a listener with the
     * {@link ArcBlue} singleton and starts the update cycle
     * on a background thread.
     *
     * @param params job parameters supplied by the
     *     JobScheduler
     * @return {@code true} since the work continues on a
     *     background thread
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        context = this;
        jobParams = params;
        registerListener();
        AsyncTask.execute(updateRunnable);
        // The work continues asynchronously. jobFinished is called later, from finishJob or from a
        // skipped run.
        return true;
    }

    /**
     * Notification that the job was canceled.
     *
     * @param params parameters for this job
     * @return {@code true} so that the job is rescheduled
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule. Tasks that are already started are not
        // cancelled here.
        return true;
    }

    private String buildRequestParams() {
        String u = PreferenceStore.getToken(context);
        String pk = Codec.getPublicKey();
        pk = Util.formatKey(pk, false);
        // The query carries targetNames.size(), so targetNames must be filled before this runs.
        return PayloadUtil.buildCardCountRequest(pk, u, String.valueOf(targetNames.size()));
    }

    /**
     * Unregisters this class from ArcBlue.
     */
    private void unregisterListener() {
        if (arcBlue != null) {
            arcBlue.unregisterVcardListener(this);
        }
    }

    /**
     * Creates the full update URL and dispatches the
     * asynchronous request for the current {@link #currentUpdate}
     * server name.
     */
    private void sendUpdationRequest() {
        String data = buildRequestParams();
        // RequestTask reads only params[0]. The URL is the prefix, then the server name, then the
        // suffix, then the URL-encoded query.
        new RequestTask().execute(URL_PREFIX + currentUpdate + URL_SUFFIX + Util.encodeParam(data), "1");
    }

    /**
     * Returns the symmetric communication key that is used to
     * decrypt the payload of server responses.
     *
     * @return 16 byte key
     */
    protected static byte[] getCommKey() {
        return commKey;
    }

    private void registerListener() {
        arcBlue = ArcBlue.getInstance(context);
        if (arcBlue != null) {
            arcBlue.registerVcardListener(this);
        }
    }

    /**
     * Initializes the internal {@link List} structures that drive
     * the updation process. The last element in
     * {@link #partNames} is chosen as the starting server and
     * {@link #partIndex} is positioned at that index.
     */
    protected void initializeUpdationProcess() {
        DataStore store = DataStore.getInstance(context);
        partNames = store.getOriginatingServers();
        if (partNames != null && partNames.size() > 0) {
            // read as: current server name at partNames.get(partIndex)
            partIndex = partNames.size() - 1;
            // partMappings is loaded only when there is at least one server, so
            // initiateUpdationRequest can iterate it without a null check.
            partMappings = store.getPendingPairs(false);
        }
    }

    /**
     * Starts the current iteration of the update process. All
     * pending pairs that belong to the current server are
     * gathered into {@link #targetNames} so that a single request
     * can be sent.
     */
    protected void initiateUpdationRequest() {

        if (partNames == null) {
            return;
        }
        // The list is reused for every server and is handed to the sub-tasks, so entries from the
        // previous server must be dropped first.
        targetNames.clear();
        List<String> pair;
        for (int i = 0; i < partMappings.size(); i++) {
            pair = partMappings.get(i);
            // Each pair holds the target name at index 0 and its server name at index 1. Only
            // pairs of the current server are collected.
            if (partNames.get(partIndex).equals(pair.get(1))) {
                // A target listed several times for the same server is sent only once, which keeps
                // the count sent in the query accurate.
                if (!targetNames.contains(pair.get(0))) {
                    targetNames.add(pair.get(0));
                }
            }
        }
        session = new UpdationSession();
        // currentUpdate must be set before sendUpdationRequest, which builds the URL from it.
        currentUpdate = partNames.get(partIndex);
        sendUpdationRequest();
    }

    /**
     * Final callback when <em>all</em> servers have been
     * processed. The service stops listening for vCard changes
     * and notifies through {@link VcardEventDispatcher}.
     */
    @Override
    public void onCompleteUpdationEnded() {
        unregisterListener();
        ArcBlue.revokeScheduled = false;
        UpdateNotifier.notifyVcardsRevoked(context);
        // Every end of a run, early or after the last server, finishes the job.
        finishJob();
    }

    @Override
    public void onPartUpdationEnded() {
        serverTask = null;
        revokeTask = null;
        // Servers are walked from the highest index down. With three servers the order is 2, 1, 0,
        // and the decrement to -1 ends the whole run.
        partIndex--;
        if (partIndex >= 0) {
            // One update has been completed
            // repeat for the next update
            initiateUpdationRequest();
        } else {
            // Updation ended for every server
            UpdateStatus.notifyCompleteUpdationEnded(context);
        }
    }

    /**
     * Called at the end of the transfer check; ends the current part.
     */
    @Override
    public void onTransferableCheckEnded() {
        UpdateStatus.notifyPartUpdationEnded(context);
    }

    /**
     * Invoked when the revoke check is complete; starts a revoke
     * task if one was requested, otherwise ends the current part.
     */
    @Override
    public void onRevokeCheckEnded() {
        // The flag is cleared before the task starts, so each request starts at most one revoke
        // task.
        if (revokeRequested) {
            revokeRequested = false;
            revokeTask = new RevokeCheckTask(arcBlue, context, currentUpdate, targetNames);
            revokeTask.start();
        } else {
            UpdateStatus.notifyPartUpdationEnded(context);
        }
    }

    private void initCommKey(String uid) {
        uid = PayloadUtil.getPublicKey(uid);
        byte[] ubt = Codec.decrypt(Util.decodeBytes(uid));
        ubt = BlockCipher.deriveKey(ubt);
        // commKey is static and is overwritten in place, so every holder of the array sees the new
        // key. deriveKey must return at least 16 bytes.
        System.arraycopy(ubt, 0, commKey, 0, 16);
    }

    private byte[] decryptPayload(String cvar) {
        byte[] rb;
        String payload = PayloadUtil.parseData(cvar);
        String iv = PayloadUtil.getIv(cvar);
        byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
        byte[] ib = Util.decodeBytes(iv);
        byte[] key = getCommKey();
        // The key comes from initCommKey and the IV from the same response.
        rb = BlockCipher.decrypt(key, bytes, ib, "/ISO10126Padding");
        return rb;
    }

    /**
     * @return {@code true} if the job is already executing.
     */
    private boolean isRunning() {
        return running;
    }

    /**
     * Removes the stored cards of the given server from the card store.
     */
    private void notifyServer(String name) {
        DataStore cards = arcBlue.getCardStore();
        cards.deleteType3ByServer(name);
    }

    /**
     * Parses the server response, extracts the status/flags and
     * starts the appropriate sub-task for the current server.
     *
     * @param payload raw response body
     */
    private void handleResponse(String payload) {
        // A response is processed only while discovery is not ready, there are no cards and BLE is
        // not busy. Otherwise the whole run ends.
        if (arcBlue == null || (!arcBlue.isDiscoveryReady() && !arcBlue.hasCards() && !BleStatus.isBusy())) {
            if (arcBlue.getCardStore() == null) {
                UpdateStatus.notifyCompleteUpdationEnded(context);
                return;
            }
            // commKey must be derived from this response before decryptPayload, which reads it
            // through getCommKey.
            initCommKey(payload);
            byte[] bytes = decryptPayload(payload);
            String decryptedPayload = "";
            try {
                // If decoding fails, decryptedPayload stays empty and parsing continues on the
                // empty string.
                decryptedPayload = new String(bytes, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                //Ignored
            }
            int responseCode = PayloadUtil.getStatusCode(decryptedPayload);
            int ticket = PayloadUtil.getIsTransfer(decryptedPayload);
            String lastSync = PayloadUtil.getCurrentDateTime(decryptedPayload);
            // Only a non-empty lastSync is stored. updateVisitorStates still receives it as is,
            // even when it is null or empty.
            if (lastSync != null && !lastSync.isEmpty())
                PreferenceStore.setLastSync(context, lastSync);

            // Move visitor cards in state 0 whose start time has passed to state 1
            updateVisitorStates(lastSync);

            // Code 0 requests a full update. Code 22 drops this server's type 3 cards and ends the
            // part without starting any sub-task.
            if (responseCode == 0)
                fullUpdate = true;
            else if (responseCode == 22) {
                notifyServer(currentUpdate);
                UpdateStatus.notifyPartUpdationEnded(context);
                return;
            }
            if (ticket == 1)
                revokeRequested = true;
            // A full update takes precedence. revokeRequested stays set in that case, so
            // onRevokeCheckEnded can start the revoke task afterwards.
            if (fullUpdate || revokeRequested) {
                if (fullUpdate) {
                    fullUpdate = false;
                    serverTask = new ServerUpdateTask(arcBlue, context, currentUpdate, targetNames);
                    serverTask.start();
                } else {
                    revokeRequested = false;
                    revokeTask = new RevokeCheckTask(arcBlue, context, currentUpdate, targetNames);
                    revokeTask.start();
                }
            } else {
                UpdateStatus.notifyPartUpdationEnded(context);
            }
        } else {
            UpdateStatus.notifyCompleteUpdationEnded(context);
        }
    }

    /**
     * Clears intermediate data structures and signals to the
     * framework that the job has finished.
     */
    private void finishJob() {
        partNames = null;
        partMappings = null;
        // Job has finished its work and should not be rescheduled
        jobFinished(jobParams, false);
    }

    /**
     * Assembles the URL suffix from the shared character table.
     */
    private static String buildUrlSuffix() {
        int[] resIds = new int[100];
        char[] base64Chars = Util.getCharTable();
        resIds[0] = Util.charIndex(31) * 18 + 4;
        resIds[1] = Util.charIndex(99) * 6 + 2;
        resIds[2] = Util.charIndex(14) * 10 + 1;
        resIds[3] = Util.charIndex(94) * 8 + 2;
        resIds[4] = Util.charIndex(31) * 18 + 4;
        resIds[5] = Util.charIndex(42) * 4 + 2;
        resIds[6] = Util.charIndex(30) * 1 - 1;
        resIds[7] = Util.charIndex(60) * 2 + 2;
        resIds[8] = Util.charIndex(16) * 4 + 1;
        resIds[9] = Util.charIndex(140) * 7 + 2;
        resIds[10] = Util.charIndex(87) * 12 - 1;
        resIds[11] = Util.charIndex(42) * 10;
        resIds[12] = Util.charIndex(18) * 9;
        resIds[13] = Util.charIndex(140) * 7 + 2;
        resIds[14] = Util.charIndex(36) * 1 - 2;
        resIds[15] = Util.charIndex(99) * 6 + 2;
        resIds[16] = Util.charIndex(109) * 11 - 1;
        resIds[17] = Util.charIndex(100) * 7 + 1;
        resIds[18] = Util.charIndex(102) * 11;
        resIds[19] = Util.charIndex(31) * 18 + 4;
        resIds[20] = Util.charIndex(16) * 4 + 1;
        resIds[21] = Util.charIndex(140) * 7 + 2;
        resIds[22] = Util.charIndex(87) * 12 - 1;
        resIds[23] = Util.charIndex(42) * 10;
        resIds[24] = Util.charIndex(18) * 9;
        resIds[25] = Util.charIndex(140) * 7 + 2;
        resIds[26] = Util.charIndex(42) * 4 + 2;
        resIds[27] = Util.charIndex(30) * 1 - 1;
        resIds[28] = Util.charIndex(60) * 2 + 2;
        resIds[29] = Util.charIndex(52) + 1;
        resIds[30] = Util.charIndex(94) * 8 + 2;
        resIds[31] = Util.charIndex(109) * 11 - 1;
        resIds[32] = Util.charIndex(102) * 11;
        resIds[33] = Util.charIndex(24) * 11 + 1;
        resIds[34] = Util.charIndex(31) * 18 + 4;
        resIds[35] = Util.charIndex(30) * 14 + 1;
        resIds[36] = Util.charIndex(26) * 8 - 1;
        resIds[37] = Util.charIndex(94) * 8 + 2;
        resIds[38] = Util.charIndex(109) * 11 - 1;
        resIds[39] = Util.charIndex(102) * 11;
        resIds[40] = Util.charIndex(24) * 11 + 1;
        resIds[41] = Util.charIndex(36) * 1 - 2;
        resIds[42] = Util.charIndex(94) * 9 + 1;
        resIds[43] = Util.charIndex(94) * 8 + 2;
        resIds[44] = Util.charIndex(140) * 7 + 2;
        resIds[45] = Util.charIndex(72) * 10 - 1;
        resIds[46] = Util.charIndex(24) * 11 + 1;
        resIds[47] = Util.charIndex(16) * 3 + 3;
        resIds[48] = Util.charIndex(99) * 6 + 2;
        resIds[49] = Util.charIndex(100) * 7;
        resIds[50] = Util.charIndex(18) * 9;
        resIds[51] = Util.charIndex(140) * 7 + 2;
        resIds[52] = Util.charIndex(24) * 11 + 1;
        resIds[53] = Util.charIndex(54) * 18 + 2;
        int length = 54;
        StringBuilder sBuilder = new StringBuilder(100);
        for (int i = 0; i < length; i++) {
            // Every resIds entry must be a valid index into the character table, or class
            // initialization fails. Only the first 54 entries are filled and read.
            char c = base64Chars[resIds[i]];
            sBuilder.append(c);
        }
        return sBuilder.toString();
    }

    /**
     * Assembles the URL prefix from the shared character table.
     */
    private static String buildUrlPrefix() {
        int[] resIds = new int[100];
        char[] base64Chars = Util.getCharTable();
        resIds[0] = Util.charIndex(60) * 8 + 1;
        resIds[1] = Util.charIndex(24) * 11 + 1;
        resIds[2] = Util.charIndex(24) * 11 + 1;
        resIds[3] = Util.charIndex(14) * 10 + 1;
        resIds[4] = Util.charIndex(102) * 11;
        resIds[5] = Util.charIndex(20) * 17 + 3;
        resIds[6] = Util.charIndex(31) * 18 + 4;
        resIds[7] = Util.charIndex(31) * 18 + 4;
        int length = 8;
        StringBuilder sBuilder = new StringBuilder(100);
        // Only the first 8 entries are filled and read. Each must be a valid index into the
        // character table.
        for (int i = 0; i < length; i++) {
            char c = base64Chars[resIds[i]];
            sBuilder.append(c);
        }
        return sBuilder.toString();
    }

    private void updateVisitorStates(String lastSync) {
        DataStore store = DataStore.getInstance(context);
        List<Vcard> cards = store.copyVcards(false);
        for (Vcard v : cards) {
            // The begin time is measured against the lastSync value taken from the server
            // response.
            if (v.isVisitor() && v.getState() == 0 && v.getTimeToBegin(lastSync) < 0L) {
                store.updateState(v.getConfName(), 1);
            }
        }
    }

    private class RequestTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String payload = "";
            if (!isCancelled() && params != null && params.length > 0) {
                final String url = params[0];

                try {
                    payload = Util.httpRequest(
                            new URL(url),
                            "https",
                            "GET",
                            "UTF-8",
                            30000,
                            15000
                    );
                } catch (Exception e) {
                    payload = null;
                }
            }
            // A cancelled request leaves payload as an empty string, so handleResponse still runs
            // for it; a failed one ends the part.
            if (payload != null) {
                handleResponse(payload);
            } else {
                UpdateStatus.notifyPartUpdationEnded(context);
            }
            return payload;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
