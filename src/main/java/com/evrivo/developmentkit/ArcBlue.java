/*
 * Gives an app one process-wide object for reader communication. The private constructor keeps the
 * application context, prepares preference storage and a one-time site code, creates the
 * ConnectionListener that scanning, authentication and remote-connect calls go through, and
 * registers the instance for tamper events. While flag V is unset, activate() blocks on initLatch
 * until onGenThreadCompleted has summed key-generation statuses to 110, and getCardStore() returns
 * null until then. Most other public methods forward to PreferenceStore, static listener
 * registries or freshly built worker objects, while saveKeys and restoreKeys rewrite stored key
 * material in preferences and in files under the app's files directory.
 */
package com.evrivo.developmentkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Arc Access MOBILE Kit.
 * <p>
 * Use this class to communicate with readers.
 * </p>
 *
 * <p>
 *     You can manage the authentication mode (Hand, Card, Remote, AutoScan) with the following actions:
 *     <ul>
 *         <li>{@link #connectDeviceForRemote(Vcard, byte) connectDeviceForRemote}</li>
 *         <li>{@link #authenticate(List, int) authenticate}</li>
 *         <li>{@link #authenticate(Vcard, int) authenticate}</li>
 *     </ul>
 *
 * </p>
 */
@SuppressWarnings("unused")
public final class ArcBlue implements GenThreadCallback, TamperListener {

    /**
     * Values for the action byte of connectDeviceForRemote. This class does not interpret them;
     * they are passed unchanged to scanner.connectForRemote.
     */
    public static final byte BUTTON_1_ADR = 0;
    public static final byte BUTTON_2_ADR = 1;
    /**
     * INIT_AUTHEN has the same value, 5, as MODE_TAPTAP. INIT_AUTHEN goes in
     * connectDeviceForRemote's action byte and MODE_TAPTAP in authenticate's mode, so the two never
     * meet in one parameter.
     */
    public static final int INIT_AUTHEN = 5;
    /**
     * Mode values for authenticate. Both authenticate overloads pass the mode straight to
     * scanner.authenticate, so no range check on 1 to 5 happens in this class.
     */
    public static final int MODE_AUTO = 4;
    public static final int MODE_CARD = 2;
    public static final int MODE_HAND = 3;
    public static final int MODE_REMOTE = 1;
    public static final int MODE_TAPTAP = 5;

    /**
     * Set from context.getApplicationContext() in the constructor, so the long-lived singleton
     * holds the application context rather than whatever Activity the caller passed.
     */
    Context appContext;
    /**
     * Created once in the constructor with this instance as its callback. Besides the scan and
     * connect calls, it also carries lastToastTime, which connectDeviceForRemote reads and updates
     * to throttle its toasts.
     */
    ConnectionListener scanner;
    /**
     * Created lazily by scheduleRevoke. Because it is built with the no-argument Handler
     * constructor, it posts to the looper of the thread that first called scheduleRevoke.
     */
    private Handler revokeHandler;
    /**
     * Filled lazily by getCardStore and only once flag V is set. Code that needs the store should
     * go through getCardStore rather than read this field directly.
     */
    private DataStore cardStore;

    /**
     * Starts at a count of one in the constructor. It is released by onGenThreadCompleted on a
     * generation thread and awaited by waitForSecurityInit on the activating thread, hence
     * volatile.
     */
    private volatile CountDownLatch initLatch;

    /**
     * Running sum of the status values reported by generation threads. It only changes inside the
     * synchronized onGenThreadCompleted, where reaching 110 releases initLatch.
     */
    private volatile int genThreadsDone = 0;

    /**
     * Five fixed strings built once per instance and spliced into the request text in
     * getVCardUUID. The pairing is not alphabetical: separator B comes from buildUuidKeyD, C from
     * buildUuidKeyB and D from buildUuidKeyC.
     */
    private final String uuidPrefix = buildUuidPrefix();
    private final String uuidSeparatorA = buildUuidKeyA();
    private final String uuidSeparatorB = buildUuidKeyD();
    private final String uuidSeparatorC = buildUuidKeyB();
    private final String uuidSeparatorD = buildUuidKeyC();

    /**
     * Bound to the looper of the thread that constructed the singleton. It is used only to post
     * killProcessTask.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Ends the current process by its own pid. It is posted by onTamperAndIntrusionDetected after
     * the service stop has been requested.
     */
    private final Runnable killProcessTask = new Runnable() {
        @Override
        public void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    /**
     * The single shared instance. getInstance creates it on the first call, and peekInstance reads
     * it without creating it.
     */
    volatile static ArcBlue instance;

    /**
     * Static flags that are written only through the package-level setters below and read back
     * through isRevokeRunning and isRevokeEnabled. Nothing else in this class reads or changes
     * them.
     */
    private static boolean revokeRunning = false;
    private static boolean revokeEnabled = true;

    /**
     * Guards forceRunRevoke. It is set to true there and cleared by revokeResetTask 90 seconds
     * later, so any further calls inside that window do nothing.
     */
    volatile static boolean revokeScheduled = false;

    /**
     * Order matters here. appContext must be set first because every later step uses it.
     * PreferenceStore.initialize must run before ensureSiteCode, which reads and writes flag X and
     * the token. The scanner receives this instance before registerTamperListener adds it to the
     * tamper registry.
     */
    private ArcBlue(Context context) {
        appContext = context.getApplicationContext();
        initLatch = new CountDownLatch(1);

        PreferenceStore.initialize(appContext);
        ensureSiteCode(appContext);

        scanner = ConnectionListener.create(appContext, this);
        registerTamperListener(this);
    }

    static void setRevokeRunning(boolean isRunning) { revokeRunning = isRunning; }

    static void setRevokeEnabled(boolean isEnabled) { revokeEnabled = isEnabled; }

    /**
     * Runs only while flag V is unset. It starts key generation with this instance as the
     * GenThreadCallback and then blocks the calling thread on initLatch until onGenThreadCompleted
     * counts it down. After that it asks a running TaptapService, if there is one, to start its
     * security check. Any exception, including an interrupt while waiting, is printed and
     * swallowed, so activate() carries on either way.
     */
    private void waitForSecurityInit(Context context) {

        if (!PreferenceStore.isFlagV(context)) {
            BlockCipher.startKeyGeneration(this, context);

            try {
                initLatch.await();
                initLatch = null;

                TaptapService service = TaptapService.getInstance();
                if (service != null) {
                    service.securityCheckStart();
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the card store is unavailable (flag V unset); otherwise it returns the
     * result of seedDefaultVcard. activate() ignores the returned value.
     */
    private boolean checkStoredCard() {
        return getCardStore() != null && cardStore.seedDefaultVcard(appContext);
    }

    /**
     * Get an instance of ArcBlue class
     * @param context A context
     * @return ArcBlue instance
     */
    public static ArcBlue getInstance(Context context) {

        // The singleton is created only on the first call. Every call also checks job 11 and
        // schedules it with 900000 ms (15 minutes) only if it is not already scheduled, so
        // repeated calls do not reschedule it.
        if (instance == null)
            instance = new ArcBlue(context);

        if (!Util.isJobScheduled(context, 11)) {
            Util.scheduleJob(context, 11, 900000L);
        }

        return instance;
    }

    /**
     * Returns the instance or null, without creating one and without touching job scheduling.
     */
    static ArcBlue peekInstance() { return instance; }

    static boolean isRevokeRunning() { return revokeRunning; }

    static boolean isRevokeEnabled() { return revokeEnabled; }

    /**
     * Removes any pending revokeResetTask before posting a new one 90000 ms (90 seconds) ahead.
     * Reusing one handler means at most one reset is pending at a time.
     */
    private void scheduleRevoke() {

        if (revokeHandler != null) {
            revokeHandler.removeCallbacks(revokeResetTask);
        }
        else {
            revokeHandler = new Handler();
        }

        revokeHandler.postDelayed(revokeResetTask, 90000L);
    }

    // MARK: PUBLIC METHODS


    /**
     * Start the ArcBlue activation.
     */
    // MARK: —— Activation ——
    public void activate() {

        // The steps run in a fixed order. resetKeyStore(false) resets ByteTransform only before
        // the first key generation. waitForSecurityInit then generates keys and blocks until they
        // are ready. restoreKeys acts only when flag V is set but flag W is not. checkStoredCard
        // needs flag V, so it must come after generation. Only then is the activated flag stored.
        resetKeyStore(appContext, false);
        waitForSecurityInit(appContext);
        restoreKeys(appContext);

        checkStoredCard();
        PreferenceStore.setActivated(appContext, true);

        // Starts scanning only if the scanner is idle, so calling activate() again does not start
        // a second scan.
        if (!scanner.isScanning())
            scanner.startScan();

    }

    /**
     * Authenticate with a list of {@link Vcard Vcard}.
     * The method to authenticate will be choice with the mode entry.
     *
     * @param v A list of {@link Vcard Vcard}.
     * @param mode the authentication methods {@link #MODE_REMOTE MODE_REMOTE},
     *            {@link #MODE_CARD MODE_CARD},{@link #MODE_HAND MODE_HAND},{@link #MODE_AUTO MODE_AUTO}.
     *
     */
    // MARK: —— Authenticate ——
    public void authenticate(List<Vcard> v, int mode) {
        scanner.authenticate(v, mode);
    }

    /**
     * Authenticate with a {@link Vcard Vcard}.
     * The method to authenticate will be choice with the mode entry.
     *
     * @param v A {@link Vcard Vcard}.
     * @param mode the authentication methods {@link #MODE_REMOTE MODE_REMOTE},
     *            {@link #MODE_CARD MODE_CARD},{@link #MODE_HAND MODE_HAND},{@link #MODE_AUTO MODE_AUTO}.
     *
     */

    public void authenticate(Vcard v, int mode) {
        // Wraps the single card in a one-element list so that both overloads reach the scanner
        // through the same list-based call.
        List<Vcard> list = new ArrayList<>();
        list.add(v);
        scanner.authenticate(list, mode);
    }

    /**
     * Connect to a device for REMOTE AUTHENTICATION.
     *
     * @param v The {@link Vcard Vcard} corresponding to the device to connect.
     * @param action This byte depend of the action :
     *               <ul>
     *               <li>{@link #BUTTON_1_ADR BUTTON_1_ADR}
     *               <li>{@link #BUTTON_2_ADR BUTTON_2_ADR}
     *               <li>{@link #INIT_AUTHEN INIT_AUTHEN}
     *               </ul>
     * @return the connection result code
     */

    public int connectDeviceForRemote(Vcard v, byte action) {
        // The connection result is computed first and returned unchanged at the end. Showing a
        // toast is only a side effect and never alters the return value.
        int result = scanner.connectForRemote(v, action);

        // toasts are throttled to one every 2 seconds
        if (System.currentTimeMillis() >= scanner.lastToastTime + 2000L) {

            // Each listed result code picks one string resource, and codes 6, 50 and 99 share the
            // site-code message. A result outside the listed codes shows nothing and leaves
            // lastToastTime untouched, so it does not restart the window. Example: after a toast
            // at t=10000 ms, a result of 7 at t=11500 is silent, while a result of 7 at t=12000
            // shows a toast again.
            if (result == 7) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_NoDevice),
                        Toast.LENGTH_SHORT).show();

                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 6 || result == 50 || result == 99) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_NoSiteCode),
                        Toast.LENGTH_SHORT).show();

                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 10) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_COOL),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 12) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_BLE),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 18) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_CONN),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 81) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_revoke_defunct),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 82) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_card_inactive),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 83) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_cards_inactive),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
            else if (result == 79) {

                Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_phone_not_secured),
                        Toast.LENGTH_SHORT).show();
                scanner.lastToastTime = System.currentTimeMillis();
            }
        }

        return result;
    }

    /**
     * Package-level pass-through to the scanner's discovery state.
     */
    boolean isDiscoveryReady() {
        return scanner.isDiscoveryReady();
    }
    /**
     * Download Vcard from an UUID.
     * After downloading, the result will be notified and if succeeded we could get the Vcard with its serial number.
     *
     * @param uuid The UUID needed to download the cards
     * @param username The Username used for authentication
     * @param type The credentials type.
     *
     */

    public void downloadVcard(String uuid, String username, int type) {
        // Each call builds a new BleStatus from the application context and the three arguments
        // and starts its download. No value comes back from this method.
        new BleStatus(appContext, uuid, username, type).download();
    }

    /**
     * Does the same thing as the public stopForegroundService.
     */
    void stopTaptapService() { TaptapService.stopService(); }


    /**
     * Example: a call at t=0 sets revokeScheduled, posts the reset for t=90 s and schedules job 11
     * with a 900000 ms value; a call at t=30 s does nothing; after t=90 s a call goes through
     * again. Unlike getInstance, this schedules job 11 without first checking whether it is
     * already scheduled.
     */
    public void forceRunRevoke() {
        if (!revokeScheduled) {
            revokeScheduled = true;
            scheduleRevoke();
            Util.scheduleJob(appContext, 11, 900000L);
        }
    }

    /**
     * Get the TAPTAP modem sensitivity level
     *
     * @return The current modem sensitivity
     *
     */

    public int getTaptapSensitivityLevel() {
        // Reads back the value stored by setTaptapSensitivityLevel through PreferenceStore.
        return PreferenceStore.getSensitivity(appContext);

    }

    /**
     * Get the corresponding thresholds
     *
     * @return The object Thresholds corresponding to the current running device.
     *
     */


    public Thresholds getThresholds() {
        // Precedence: thresholds saved by setThresholds, which also sets the paired flag, win over
        // everything else. Without them, the first profile whose key is a substring of the device
        // model is used. If no key matches, the default profile is returned.
        if (PreferenceStore.isPaired(appContext)) {
            String serial = PreferenceStore.getSerial(appContext);
            return Util.deserializeThresholds(serial);
        }
        new Thresholds();

        // Matching uses contains, not equality. For example, a key "X100" also matches a device
        // model "X100-PRO". When several keys match, the iteration order of profilesByModel
        // decides which profile is returned.
        for (Map.Entry entry : DeviceProfiles.profilesByModel.entrySet()) {
            if (DeviceIdentity.getDeviceModel().contains((CharSequence) entry.getKey())) {
                return Util.thresholdsFromProfile(DeviceProfiles.profilesByModel.get(entry.getKey()));
            }
        }

        return Util.thresholdsFromProfile(ThresholdDefaults.DEFAULT_PROFILE);
    }

    /**
     * Get a list of tranferable Vcard.
     *
     * @return a list of Vcard transferable.
     *
     */


    public synchronized List<Vcard> getTransferableCardList() {
        // Always returns a list, which is empty when the card store is unavailable or holds no
        // transferable cards. The method is synchronized, so concurrent callers take their
        // snapshots one at a time.
        List<Vcard> transferableVcardLists = new ArrayList<>();
        List<Vcard> vcardLists = getCardStore() == null ? null : cardStore.copyVcards(true);

        if (vcardLists != null) {
            for (Vcard vcard : vcardLists) {
                if (vcard.isTransferable()) {
                    transferableVcardLists.add(vcard);
                }
            }
        }
        return transferableVcardLists;
    }

    /**
     * Get Vcard UUID.
     * After downloading, the result will be notified and if succeeded we could get the Vcard.
     *
     * @param serial The Serial Number of your phone
     * @param model The model of your phone
     * @param version The Android version of your phone.
     * @param manufacturer The manufacturer name of your phone.
     * @param params The Username used for authentication
     *
     */


    public void getVCardUUID(String serial, String model, String version,
                             String manufacturer, String params) {

        // The four text fields pass through Util.encodeParam, while serial is appended as given.
        // If serial or any encoded value is null, listeners receive result code 31 with null
        // values and no request is built.
        StringBuilder stringBuilder = new StringBuilder();
        String s1 = Util.encodeParam(model);
        String s2 = Util.encodeParam(version);
        String s3 = Util.encodeParam(manufacturer);
        String s4 = Util.encodeParam(params);

        if (serial == null || s1 == null || s2 == null ||
                s3 == null || s4 == null) {
            UpdateNotifier.notifyUuidReceived(appContext, null, null, 31, false);
            return;
        }

        // The assembled text follows the order prefix, serial, A, model, &, C, manufacturer, &, B,
        // version, &, D, params. Manufacturer comes before version, which differs from the
        // parameter order.
        stringBuilder.append(uuidPrefix);
        stringBuilder.append(serial);
        stringBuilder.append(uuidSeparatorA);
        stringBuilder.append(s1);
        stringBuilder.append("&");
        stringBuilder.append(uuidSeparatorC);
        stringBuilder.append(s3);
        stringBuilder.append("&");
        stringBuilder.append(uuidSeparatorB);
        stringBuilder.append(s2);
        stringBuilder.append("&");
        stringBuilder.append(uuidSeparatorD);
        stringBuilder.append(s4);

        String info = stringBuilder.toString();
        // The finished text is handed to a new ServerInfoTask. According to the javadoc, the
        // outcome reaches callers through the notification listeners rather than a return value.
        new ServerInfoTask(appContext).execute(info);

    }

    /**
     * Get Vcard UUID.
     * After downloading, the result will be notified and if succeeded we could get the Vcard.
     *
     * @param eId The host of the authorization server
     * @param pwd The user password used for authentication
     * @param pn The Phone number of your phone
     * @param scopes The scopes used for authentication
     * @param baseUrl The app bundle ID
     * @param tag The Push notification serial number of your phone
     *
     */

    public void getVCardUUIDoAuth(String eId, String pwd, String pn, String scopes, String baseUrl, String tag) {

        // The token endpoint is the /token path on host eId over https. pwd and pn only go into
        // the basic-auth headers, and scopes, baseUrl and tag go to the communicator's
        // constructor.
        String authServerURL = "https://" + eId + "/token";
        OAuthCommunicator communicator = new OAuthCommunicator(appContext, eId, baseUrl, scopes, tag);
        communicator.sendRequest(authServerURL, 1, PayloadUtil.buildTokenParams(), PayloadUtil.buildBasicAuthHeaders(pwd, pn), 0);

    }


    public Vcard getVcard(String confName) {
        return getCardStore().getVcardByConfName(confName);
    }

    /**
     * Returns null when the card store is unavailable, whereas getTransferableCardList returns an
     * empty list in that case. Callers must handle both shapes.
     */
    public List<Vcard> getVcardList(){
        return getCardStore() == null ? null : cardStore.getVcardCopies();
    }

    public void initiateCardsTransfer(List<Vcard> vcards) {
        // Each transfer gets a new CardProvisioner, given this instance and the application
        // context.
        new CardProvisioner(this, appContext).beginTransfer(vcards);
    }

    public boolean isNfcEnabled() {
        return PreferenceStore.isNfcEnabled(appContext);
    }

    public boolean isTaptapEnabled() {
        return PreferenceStore.loadTaptapEnabled(appContext);
    }

    @Override
    public synchronized void onGenThreadCompleted(int status) {
        genThreadsDone += status;

        // A status of 11 also starts a DeviceKeyWorker on its own thread. Its static context and
        // callback are assigned before start() so they are in place when the thread runs.
        if (status == 11) {
            DeviceKeyWorker task = new DeviceKeyWorker();
            DeviceKeyWorker.context = appContext;
            DeviceKeyWorker.callback = this;
            new Thread(task).start();
        }

        // all generation threads have reported
        if (genThreadsDone == 110) {
            // Both flags are stored before the latch is released, so when waitForSecurityInit
            // resumes, getCardStore() already sees flag V set and restoreKeys finds flag W set.
            PreferenceStore.setFlagV(appContext);
            PreferenceStore.setFlagW(appContext);

            initLatch.countDown();
        }
    }

    @Override
    public void onTamperAndIntrusionDetected(int trigger) {

        if (trigger == 51)
            saveKeys(appContext);

        TaptapService.stopService();
        mainHandler.postDelayed(killProcessTask, 1L);
    }

    public void removeOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        AuthEventBus.removeListener(listener);
    }

    public void removeOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        UpdateNotifier.removeListener(listener);
    }

    public void removeOnVcardTransferActionListener(OnVcardTransferAction listener) {
        StatusNotifier.removeListener(listener);
    }

    /**
     * Despite the "set" names, these methods add to static registries. A listener stops receiving
     * events only when the matching remove method is called with the same object.
     */
    public void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        AuthEventBus.addListener(listener);
    }

    public void setOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        UpdateNotifier.addListener(listener);
    }

    public void setOnVcardTransferActionListener(OnVcardTransferAction listener) {
        StatusNotifier.addListener(listener);
    }

    /**
     * Set the TAPTAP modem sensitivity.
     *
     * @param sensitivity sensitivity corresponding to the track detection while the application version is "KILLED"
     */
    public void setTaptapSensitivityLevel(int sensitivity) {
        // Stored as given, with no range check in this class.
        PreferenceStore.setSensitivity(appContext, sensitivity);
    }

    /**
     * Set the corresponding thresholds
     *
     * @param th A Thresholds object corresponding to the current device.
     *
     */

    public boolean setThresholds(Thresholds th) {
        // A null argument returns false and leaves the stored state untouched. Otherwise the
        // thresholds are serialized and the paired flag is set, so getThresholds returns them from
        // then on instead of matching the device model.
        if (th != null) {
            String thresSerial = Util.serializeThresholds(th);
            PreferenceStore.setSerial(appContext, thresSerial);
            PreferenceStore.setPaired(appContext, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start the TAPTAP modem
     *
     * @param context The app activity context.
     *
     *
     */

    public void startForegroundService(Context context) {
        // Uses the caller's context rather than appContext to start the service.
        startTaptapService(context);
    }

    /**
     * Start BLE Scan.
     *
     */

    public void startScan() {
        // Unlike activate(), this calls startScan without checking isScanning first.
        scanner.startScan();
    }

    /**
     * Start Verification for Mobile ID.
     *
     * @param scode The Scode number used for verification
     * @param name The User Name used for verification
     * @param siteCode The Site Code used for verification.
     *
     */

    public void startVerification(String scode, String name, String siteCode) {
        // Each verification runs through a new OnlineVerificationForScode built with the
        // application context.
        new OnlineVerificationForScode(appContext, scode, name, siteCode).start();
    }

    /**
     * Stop the TAPTAP modem
     *
     */

    public void stopForegroundService() {
        TaptapService.stopService();
    }

    /**
     * Stop BLE Scan.
     *
     */

    public void stopScan() {
        scanner.stopScan();
    }

    /**
     * The NFC and TAPTAP switches only persist a preference flag; isNfcEnabled and isTaptapEnabled
     * read them back.
     */
    public void turnNfcFeatureOff() {
        PreferenceStore.setNfcEnabled(appContext, false);

    }

    public void turnNfcFeatureOn() {
        PreferenceStore.setNfcEnabled(appContext, true);
    }

    public void turnTaptapOff() {
        PreferenceStore.setTaptapEnabled(appContext, false);
    }

    public void turnTaptapOn() {
        PreferenceStore.setTaptapEnabled(appContext, true);
    }

    // MARK: —— Manage ArcBlueSecure ——

    static void saveKeys(Context context) {
        // Does nothing until flag V is set. The same 96-character secret string is stored in four
        // places: the primary preferences, the primary file (converted with Util.hexToBytes), the
        // backup file and the backup preferences. Each preference write uses apply(), which
        // commits asynchronously.
        if (PreferenceStore.isFlagV(context)) {
            String cipherPrefPath = PrefNames.primaryPrefsName();
            String cipherPrefPathRestore = PrefNames.primaryPrefsKey();
            SharedPreferences sharedPrefs;
            SharedPreferences.Editor sharedEditor;
            sharedPrefs = context.getSharedPreferences(cipherPrefPath, Context.MODE_PRIVATE);
            sharedEditor = sharedPrefs.edit();
            sharedEditor.putString(cipherPrefPathRestore, buildStorageSecret());
            sharedEditor.apply();

            String filePath = PrefNames.primaryFileName();

            File file = new File(context.getFilesDir(), filePath);

            FileOutputStream fileOutputStream = null;

            // write failures are ignored; the stream is always closed
            try {
                // Opening a FileOutputStream without append truncates the file, so each save
                // replaces the earlier content.
                fileOutputStream = new FileOutputStream(new File(file.getPath()));
                byte[] fileBytes = Util.hexToBytes(buildStorageSecret());

                fileOutputStream.write(fileBytes, 0, fileBytes.length);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) { }
            }

            // The backup file gets the same bytes as the primary file and is handled with the same
            // error policy.
            String filePath2 = PrefNames.backupFileName();
            File file2 = new File(context.getFilesDir(), filePath2);
            FileOutputStream fileOutputStream2 = null;

            try {
                fileOutputStream2 = new FileOutputStream(new File(file2.getPath()));
                byte[] fileBytes2 = Util.hexToBytes(buildStorageSecret());

                fileOutputStream2.write(fileBytes2, 0, fileBytes2.length);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (fileOutputStream2 != null)
                        fileOutputStream2.close();
                } catch (IOException e) { }
            }

            String cipherPrefPathBackup = PrefNames.backupPrefsName();
            String cipherPrefPathRestoreBackup = PrefNames.backupPrefsKey();

            sharedPrefs = context.getSharedPreferences(cipherPrefPathBackup, Context.MODE_PRIVATE);
            sharedEditor = sharedPrefs.edit();
            sharedEditor.putString(cipherPrefPathRestoreBackup, buildStorageSecret());
            sharedEditor.apply();
        }
    }

    /**
     * Runs only when flag V is set and flag W is not. ByteTransform is reset first, and then each
     * of the four stored copies is read, cut to its first 32 bytes, passed through
     * ByteTransform.encode and written back to the same place. Setting flag W at the end means the
     * work happens once, and a run cut off before that point repeats on the next activate().
     */
    private void restoreKeys(Context context) {
        String cipherPrefPath, cipherPrefPathRestore;

        String cipherPrefPathBackup, cipherPrefPathRestoreBackup, restore_copy2_backup, restore_copy1_backup;
        if (!PreferenceStore.isFlagW(context) && PreferenceStore.isFlagV(context)) {
            resetKeyStore(context, true);

            cipherPrefPath = PrefNames.primaryPrefsName();
            cipherPrefPathRestore = PrefNames.primaryPrefsKey();
            SharedPreferences sharedPrefs_backup = context.getSharedPreferences(cipherPrefPath, Context.MODE_PRIVATE);

            // Reads the primary preference copy, whose missing-value default is null, and keeps
            // bytes 0 to 31 of its decoded form.
            restore_copy1_backup = sharedPrefs_backup.getString(cipherPrefPathRestore, null);
            byte[] data_restore_copy1_backup = Util.copyRange(Util.hexToBytes(restore_copy1_backup), 0, 32);

            String temp_r = ByteTransform.encode(data_restore_copy1_backup);

            SharedPreferences.Editor sharedEditor_backup = context.getSharedPreferences(cipherPrefPath, Context.MODE_PRIVATE).edit();
            sharedEditor_backup.putString(cipherPrefPathRestore, temp_r);
            sharedEditor_backup.apply();

            String filePath_backupRestore1 = PrefNames.primaryFileName();
            String dataToBackup_restore1;
            FileInputStream fileInputStream_restore1 = null;

            // Up to 32 bytes are read into a zeroed buffer. A missing or short file leaves the
            // unfilled bytes at zero, and that buffer is still encoded and written back.
            byte[] inputBuffer_restore1 = new byte[32];
            try {
                String filePathToWrite_restore1 = context.getFilesDir().getPath() + "/" + filePath_backupRestore1;
                fileInputStream_restore1 = new FileInputStream(filePathToWrite_restore1);
                fileInputStream_restore1.read(inputBuffer_restore1, 0, 32);
            }
            catch (IOException ignored) {
            } finally {
                try {
                    if (fileInputStream_restore1 != null)
                        fileInputStream_restore1.close();
                } catch (IOException ignore) { }
            }

            dataToBackup_restore1 = ByteTransform.encode(inputBuffer_restore1);

            // The re-encoded value overwrites the same primary file it was read from.
            File file3 = new File(context.getFilesDir(), filePath_backupRestore1);
            FileOutputStream fileOutputStream3 = null;

            try {
                fileOutputStream3 = new FileOutputStream(new File(file3.getPath()));
                byte[] data2 = Util.hexToBytes(dataToBackup_restore1);

                fileOutputStream3.write(data2, 0, data2.length);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (fileOutputStream3 != null) {
                        fileOutputStream3.close();
                    }
                } catch (IOException ignore) { }
            }

            String filePath_restore2 = PrefNames.backupFileName();

            byte[] inputBuffer2_restore2 = new byte[16];
            FileInputStream fileInputStream2_restore2 = null;

            try {
                String filePathToWrite2 = context.getFilesDir().getPath() + "/" + filePath_restore2;
                fileInputStream2_restore2 = new FileInputStream(filePathToWrite2);
                inputBuffer2_restore2 = new byte[32];
                fileInputStream2_restore2.read(inputBuffer2_restore2, 0, 32);
            }
            catch (IOException ignored) { }
            finally {
                try {
                    if (fileInputStream2_restore2 != null) {
                        fileInputStream2_restore2.close();
                    }
                } catch (IOException ignore) { }
            }

            // The backup file goes through the same read, encode and overwrite steps as the
            // primary file.
            String dataToBackup_restore2 = ByteTransform.encode(inputBuffer2_restore2);

            File file4 = new File(context.getFilesDir(), filePath_restore2);
            FileOutputStream fileOutputStream4 = null;

            try {
                fileOutputStream4 = new FileOutputStream(new File(file4.getPath()));
                byte[] data3 = Util.hexToBytes(dataToBackup_restore2);

                fileOutputStream4.write(data3, 0, data3.length);

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (fileOutputStream4 != null)
                        fileOutputStream4.close();

                } catch (IOException ignore) { }

            }

            cipherPrefPathBackup = PrefNames.backupPrefsName();
            cipherPrefPathRestoreBackup = PrefNames.backupPrefsKey();
            SharedPreferences sharedPrefs_backup2 = context.getSharedPreferences(cipherPrefPathBackup, Context.MODE_PRIVATE);

            // The backup preference copy is cut to 32 bytes and re-encoded in the same way as the
            // primary copy.
            restore_copy2_backup = sharedPrefs_backup2.getString(cipherPrefPathRestoreBackup, null);
            byte[] data_restore_copy2_backup = Util.copyRange(Util.hexToBytes(restore_copy2_backup), 0, 32);

            String temp_r2 = ByteTransform.encode(data_restore_copy2_backup);

            SharedPreferences.Editor sharedEditor_backup2 = context.getSharedPreferences(cipherPrefPathBackup, Context.MODE_PRIVATE).edit();
            sharedEditor_backup2.putString(cipherPrefPathRestoreBackup, temp_r2);
            sharedEditor_backup2.apply();
            PreferenceStore.setFlagW(context);
        }
    }

    /**
     * Builds a fixed 28-character string by taking characters from Util.charTable() at positions
     * computed from Util.indexBase. Every computed position must fall inside that table. Only the
     * first 28 of the 100 array slots are used. The result becomes uuidSeparatorA.
     */
    private static String buildUuidKeyA() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();
        currentByte[0] = Util.indexBase(31) * 18 + 4;
        currentByte[1] = Util.indexBase(99) * 6 + 2;
        currentByte[2] = Util.indexBase(14) * 10 + 1;
        currentByte[3] = Util.indexBase(94) * 8 + 2;
        currentByte[4] = Util.indexBase(31) * 18 + 4;
        currentByte[5] = Util.indexBase(52) + 2;
        currentByte[6] = Util.indexBase(140) * 7 + 2;
        currentByte[7] = Util.indexBase(24) * 11 + 1;
        currentByte[8] = Util.indexBase(13) * 5;
        currentByte[9] = Util.indexBase(13) * 5;
        currentByte[10] = Util.indexBase(134) * 2;
        currentByte[11] = Util.indexBase(30) * 1 - 1;
        currentByte[12] = Util.indexBase(45) * 5 + 1;
        currentByte[13] = Util.indexBase(135) * 15 + 1;
        currentByte[14] = Util.indexBase(31) * 18 + 4;
        currentByte[15] = Util.indexBase(30) * 14 + 1;
        currentByte[16] = Util.indexBase(99) * 6 + 2;
        currentByte[17] = Util.indexBase(100) * 7;
        currentByte[18] = Util.indexBase(100) * 7;
        currentByte[19] = Util.indexBase(140) * 7 + 2;
        currentByte[20] = Util.indexBase(102) * 11;
        currentByte[21] = Util.indexBase(102) * 11;
        currentByte[22] = Util.indexBase(26) * 4 + 3;
        currentByte[23] = Util.indexBase(42) * 10;
        currentByte[24] = Util.indexBase(18) * 9;
        currentByte[25] = Util.indexBase(140) * 7 + 2;
        currentByte[26] = Util.indexBase(72) * 10 - 1;
        currentByte[27] = Util.indexBase(54) * 18 + 2;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 28; i++)
            stringBuilder.append(charNumber[currentByte[i]]);

        return stringBuilder.toString();
    }

    /**
     * Uses the same table lookup to produce 9 characters, which become uuidSeparatorC. Its last
     * five positions use the same formulas as buildUuidKeyD, so the two strings can differ only in
     * their first four characters.
     */
    private static String buildUuidKeyB() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();

        currentByte[0] = Util.indexBase(100) * 7;
        currentByte[1] = Util.indexBase(42) * 10;
        currentByte[2] = Util.indexBase(72) * 10 - 1;
        currentByte[3] = Util.indexBase(26) * 8 - 1;
        currentByte[4] = Util.indexBase(50) * 3 + 1;
        currentByte[5] = Util.indexBase(99) * 6 + 2;
        currentByte[6] = Util.indexBase(24) * 10 - 2;
        currentByte[7] = Util.indexBase(140) * 7 + 2;
        currentByte[8] = Util.indexBase(54) * 18 + 2;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 9; i++)
            stringBuilder.append(charNumber[currentByte[i]]);

        return stringBuilder.toString();
    }
    /**
     * Uses the same table lookup to produce 6 characters, which become uuidSeparatorD.
     */
    private static String buildUuidKeyC() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();

        currentByte[0] = Util.indexBase(140) * 7 + 2;
        currentByte[1] = Util.indexBase(24) * 10 - 2;
        currentByte[2] = Util.indexBase(99) * 6 + 2;
        currentByte[3] = Util.indexBase(94) * 8 + 2;
        currentByte[4] = Util.indexBase(94) * 9 + 1;
        currentByte[5] = Util.indexBase(54) * 18 + 2;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 6; i++)
            stringBuilder.append(charNumber[currentByte[i]]);


        return stringBuilder.toString();
    }

    /**
     * Produces the 96-character value that saveKeys writes. It is static so that the static
     * saveKeys can call it, and it is rebuilt on every call, which means four times per save.
     */
    private static String buildStorageSecret() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();

        currentByte[0] = Util.indexBase(35) * 14 + 3;
        currentByte[1] = Util.indexBase(115) * 16 + 1;
        currentByte[2] = Util.indexBase(72) * 16 + 2;
        currentByte[3] = Util.indexBase(72) * 16 + 3;
        currentByte[4] = Util.indexBase(72) * 16 + 3;
        currentByte[5] = Util.indexBase(15) * 14 + 2;
        currentByte[6] = Util.indexBase(117) * 1 - 4;
        currentByte[7] = Util.indexBase(72) * 16 + 3;
        currentByte[8] = Util.indexBase(30) * 1 - 1;
        currentByte[9] = Util.indexBase(35) * 14 + 3;
        currentByte[10] = Util.indexBase(35) * 14 + 3;
        currentByte[11] = Util.indexBase(115) * 16 + 1;
        currentByte[12] = Util.indexBase(36) * 1 - 2;
        currentByte[13] = Util.indexBase(72) * 16 + 2;
        currentByte[14] = Util.indexBase(117) * 1 - 4;
        currentByte[15] = Util.indexBase(135) * 15 + 1;
        currentByte[16] = Util.indexBase(115) * 16 + 1;
        currentByte[17] = Util.indexBase(55) * 16 + 0;
        currentByte[18] = Util.indexBase(113) * 1 + 0;
        currentByte[19] = Util.indexBase(113) * 1 + 0;
        currentByte[20] = Util.indexBase(35) * 14 + 3;
        currentByte[21] = Util.indexBase(70) * 15 + 0;
        currentByte[22] = Util.indexBase(115) * 16 + 1;
        currentByte[23] = Util.indexBase(30) * 1 - 1;
        currentByte[24] = Util.indexBase(17) * 15 + 2;
        currentByte[25] = Util.indexBase(115) * 16 + 1;
        currentByte[26] = Util.indexBase(55) * 16 + 0;
        currentByte[27] = Util.indexBase(52) + 1;
        currentByte[28] = Util.indexBase(72) * 16 + 3;
        currentByte[29] = Util.indexBase(72) * 16 + 3;
        currentByte[30] = Util.indexBase(52) + 1;
        currentByte[31] = Util.indexBase(135) * 15 + 1;
        currentByte[32] = Util.indexBase(117) * 1 - 4;
        currentByte[33] = Util.indexBase(33) * 1 - 3;
        currentByte[34] = Util.indexBase(72) * 16 + 3;
        currentByte[35] = Util.indexBase(17) * 15 + 2;
        currentByte[36] = Util.indexBase(115) * 16 + 1;
        currentByte[37] = Util.indexBase(70) * 15 + 0;
        currentByte[38] = Util.indexBase(72) * 16 + 3;
        currentByte[39] = Util.indexBase(135) * 15 + 1;
        currentByte[40] = Util.indexBase(55) * 16 + 0;
        currentByte[41] = Util.indexBase(72) * 16 + 3;
        currentByte[42] = Util.indexBase(70) * 15 + 0;
        currentByte[43] = Util.indexBase(55) * 16 + 0;
        currentByte[44] = Util.indexBase(17) * 15 + 2;
        currentByte[45] = Util.indexBase(51) * 15 + 3;
        currentByte[46] = Util.indexBase(70) * 15 + 0;
        currentByte[47] = Util.indexBase(72) * 16 + 3;
        currentByte[48] = Util.indexBase(35) * 14 + 3;
        currentByte[49] = Util.indexBase(33) * 1 - 3;
        currentByte[50] = Util.indexBase(30) * 1 - 1;
        currentByte[51] = Util.indexBase(113) * 1 + 0;
        currentByte[52] = Util.indexBase(52) + 1;
        currentByte[53] = Util.indexBase(51) * 15 + 3;
        currentByte[54] = Util.indexBase(70) * 15 + 0;
        currentByte[55] = Util.indexBase(36) * 1 - 2;
        currentByte[56] = Util.indexBase(70) * 15 + 0;
        currentByte[57] = Util.indexBase(36) * 1 - 2;
        currentByte[58] = Util.indexBase(51) * 15 + 3;
        currentByte[59] = Util.indexBase(55) * 16 + 0;
        currentByte[60] = Util.indexBase(135) * 15 + 1;
        currentByte[61] = Util.indexBase(36) * 1 - 2;
        currentByte[62] = Util.indexBase(117) * 1 - 4;
        currentByte[63] = Util.indexBase(55) * 16 + 0;
        currentByte[64] = Util.indexBase(51) * 15 + 3;
        currentByte[65] = Util.indexBase(15) * 14 + 2;
        currentByte[66] = Util.indexBase(72) * 16 + 3;
        currentByte[67] = Util.indexBase(72) * 16 + 2;
        currentByte[68] = Util.indexBase(52) + 1;
        currentByte[69] = Util.indexBase(117) * 1 - 4;
        currentByte[70] = Util.indexBase(115) * 16 + 1;
        currentByte[71] = Util.indexBase(135) * 15 + 1;
        currentByte[72] = Util.indexBase(51) * 15 + 3;
        currentByte[73] = Util.indexBase(70) * 15 + 0;
        currentByte[74] = Util.indexBase(72) * 16 + 3;
        currentByte[75] = Util.indexBase(70) * 15 + 0;
        currentByte[76] = Util.indexBase(55) * 16 + 0;
        currentByte[77] = Util.indexBase(15) * 14 + 2;
        currentByte[78] = Util.indexBase(115) * 16 + 1;
        currentByte[79] = Util.indexBase(70) * 15 + 0;
        currentByte[80] = Util.indexBase(33) * 1 - 3;
        currentByte[81] = Util.indexBase(70) * 15 + 0;
        currentByte[82] = Util.indexBase(35) * 14 + 3;
        currentByte[83] = Util.indexBase(36) * 1 - 2;
        currentByte[84] = Util.indexBase(35) * 14 + 3;
        currentByte[85] = Util.indexBase(72) * 16 + 3;
        currentByte[86] = Util.indexBase(70) * 15 + 0;
        currentByte[87] = Util.indexBase(55) * 16 + 0;
        currentByte[88] = Util.indexBase(135) * 15 + 1;
        currentByte[89] = Util.indexBase(55) * 16 + 0;
        currentByte[90] = Util.indexBase(30) * 1 - 1;
        currentByte[91] = Util.indexBase(30) * 1 - 1;
        currentByte[92] = Util.indexBase(36) * 1 - 2;
        currentByte[93] = Util.indexBase(113) * 1 - 0;
        currentByte[94] = Util.indexBase(52) + 1;
        currentByte[95] = Util.indexBase(72) * 16 + 3;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 96; i++)
            stringBuilder.append(charNumber[currentByte[i]]);

        return stringBuilder.toString();
    }

    /**
     * Produces the 8 characters that open every getVCardUUID request string.
     */
    private static String buildUuidPrefix() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();

        currentByte[0] = Util.indexBase(60) * 8 + 1;
        currentByte[1] = Util.indexBase(24) * 11 + 1;
        currentByte[2] = Util.indexBase(24) * 11 + 1;
        currentByte[3] = Util.indexBase(14) * 10 + 1;
        currentByte[4] = Util.indexBase(102) * 11;
        currentByte[5] = Util.indexBase(20) * 17 + 3;
        currentByte[6] = Util.indexBase(31) * 18 + 4;
        currentByte[7] = Util.indexBase(31) * 18 + 4;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 8; i++)
            stringBuilder.append(charNumber[currentByte[i]]);

        return stringBuilder.toString();
    }

    /**
     * Produces the 9 characters used as uuidSeparatorB, which is assigned from this method even
     * though its letter differs.
     */
    private static String buildUuidKeyD() {
        int[] currentByte = new int[100];
        char[] charNumber = Util.charTable();

        currentByte[0] = Util.indexBase(102) * 11;
        currentByte[1] = Util.indexBase(94) * 8 + 2;
        currentByte[2] = Util.indexBase(24) * 11 + 1;
        currentByte[3] = Util.indexBase(140) * 7 + 2;
        currentByte[4] = Util.indexBase(50) * 3 + 1;
        currentByte[5] = Util.indexBase(99) * 6 + 2;
        currentByte[6] = Util.indexBase(24) * 10 - 2;
        currentByte[7] = Util.indexBase(140) * 7 + 2;
        currentByte[8] = Util.indexBase(54) * 18 + 2;
        StringBuilder stringBuilder = new StringBuilder(100);

        for (int i = 0; i < 9; i++)
            stringBuilder.append(charNumber[currentByte[i]]);

        return stringBuilder.toString();
    }

    /**
     * The package-level register and unregister methods forward to static registries, so
     * registrations are shared across the process, not tied to this instance.
     */
    void registerCardListener(BleCommListener listener) {
        BleEventDispatcher.addListener(listener);
    }

    void registerVcardListener(UpdationListener listener) {
        UpdateStatus.setListener(listener);
    }

    /**
     * Called from the constructor with this instance, which is how onTamperAndIntrusionDetected
     * receives events.
     */
    private void registerTamperListener(TamperListener tamperListener) {
        TamperListenerRegistry.register(tamperListener);
    }

    void registerTransferListener(TransferListener listener) {
        NotificationHelper.addListener(listener);
    }

    /**
     * Runs its body only while flag X is unset. The token is 8 random characters followed by the
     * current time in milliseconds as hex, and flag X is set afterwards so the token is kept
     * across later starts.
     */
    private void ensureSiteCode(Context context) {

        if (!PreferenceStore.isFlagX(context)) {
            String siteCode = Util.randomString(8)
                    + Util.bytesToHex(Util.longToBytes(System.currentTimeMillis()), false);
            PreferenceStore.setToken(context, siteCode);
            PreferenceStore.setFlagX(context);
        }

    }

    /**
     * Returns null until flag V is set, so every caller must check for null. Once the flag is set,
     * the DataStore instance is fetched on first use and cached in cardStore.
     */
    DataStore getCardStore() {

        if (!PreferenceStore.isFlagV(appContext)) {
            return null;
        }
        if (cardStore == null) {
            cardStore = DataStore.getInstance(appContext);
        }
        return cardStore;
    }

    boolean isAuthLocked() {
        return PreferenceStore.isLockEnabled(appContext);
    }

    boolean hasCards() {
        return scanner.hasCards();
    }

    /**
     * Clears revokeScheduled, which ends the 90-second window begun by forceRunRevoke.
     */
    private final Runnable revokeResetTask = new Runnable() {
        @Override
        public void run() {
            revokeScheduled = false;
        }
    };

    /**
     * Resets ByteTransform when keys have not been generated yet (flag V unset) or when state is
     * true. activate() passes false and restoreKeys passes true.
     */
    private static void resetKeyStore(Context context, boolean state) {

        if (!PreferenceStore.isFlagV(context) || state) {
            ByteTransform.reset();
        }
    }

    int getSlotCount() {
        return scanner.getSlotCount();
    }

    /**
     * On API 28 and above, a background-restricted app gets a start-error notification instead of
     * a service start. A null ActivityManager is treated as unrestricted. Below API 28 the
     * restriction check is skipped and the service is started directly.
     */
    private static void startTaptapService(Context context) {

        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isRestricted;
            if (am != null) {
                isRestricted = am.isBackgroundRestricted();
            }
            else {
                isRestricted = false;
            }
            if (!isRestricted) {
                context.startForegroundService(new Intent(context, TaptapService.class));
            }
            else {
                UpdateNotifier.notifyServiceStartError(context);
            }
        }
        else {
            context.startForegroundService(new Intent(context, TaptapService.class));
        }
    }

    void unregisterCardListener(BleCommListener listener) {
        BleEventDispatcher.removeListener(listener);
    }

    /**
     * Undoes registerVcardListener through the matching clear method of UpdateStatus.
     */
    void unregisterVcardListener(UpdationListener listener) {
        UpdateStatus.clearListener(listener);
    }

    void unregisterTransferListener(TransferListener listener) {
        NotificationHelper.removeListener(listener);
    }

}
