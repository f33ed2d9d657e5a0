/*
 * Bridges a Flutter method channel to the OCS smart-lock library. Each public operation records a
 * target locker number in lockToConnect and starts a scan with a callback chosen for that
 * operation. That callback either reports scan results to Flutter or, when the matching locker
 * appears, stops the scan and sends a frame built from the user license or the extended (admin)
 * license. The lock's reply goes through GenericProcessCallback, which parses the event, feeds it
 * to the license and runs an operation-specific success handler. init must run before
 * registerMethodChannels or any scan, and each new call overwrites the target used by the shared
 * callbacks.
 */
package app.dalvario.dev.ojmar;

import android.content.Context;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;
import app.dalvario.dev.services.BaseMethodChannelService;
import app.dalvario.dev.services.SharedPreferencesService;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.license.ExtendedLicense;
import com.garlalin.ocssmartlibrary.license.License;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.function.Function;

public class OjmarService extends BaseMethodChannelService implements OjmarInterface, FlutterThirdPartyIntegration, FlutterMethodChannel {
    /**
     * When no stored license exists, this admin license string is parsed into an ExtendedLicense
     * and the master code is then applied to it through setMasterCode.
     */
    private final static String OJMAR_ADMIN_LICENSE = "YOUR_OJMAR_ADMIN_LICENSE";
    private final static String MASTER_CODE_OVERRIDE = "YOUR_MASTER_CODE";
    /**
     * Preference keys for the serialized user and admin licenses; resetLockerSettings clears both
     * together.
     */
    private final static String LICENSE_PREF_KEY = "ojmarLicense";
    private final static String ADMIN_LICENSE_PREF_KEY = "ojmarAdminLicense";
    /**
     * User license, replaced when a locker is claimed or freed and persisted after every
     * successful lock event; its free and dedicated lock lists decide the mode and locker number
     * reported to Flutter.
     */
    private License license;
    /**
     * Admin license used to build the claim, free and master frames and to derive new user
     * licenses.
     */
    private ExtendedLicense extendedLicense;
    /**
     * Set true by init and set back to false only when initLicenses hits a LicenseException.
     */
    private boolean initialised = false;
    /**
     * Target shared by all scan callbacks: a search result is acted on only when its lock number
     * equals this value.
     */
    private int lockToConnect = 0; //0 = not a valid locker
    private OjmarMethodChannelFactory methodChannelFactory;
    /**
     * Shared by normal unlocks and master unlocks, so both report their result through
     * onLockOperationSuccess.
     */
    private final ProcessCallback lockOperationCallback;
    private final ProcessCallback claimLockerProcessCallback;
    private final ProcessCallback freeLockerProcessCallback;
    private final ScanCallback scanForLockersCallback;
    private final ScanCallback scanForIndividualLockerCallback;
    private final ScanCallback scanToGetLockerStatusCallback;
    private final ScanCallback scanToConnectToLockerCallback;
    private final ScanCallback scanToClaimLockerCallback;
    private final ScanCallback scanToForceUnlockCallback;
    private final ScanCallback scanToFreeLockerCallback;
    private OcsSmartManager ocsSmartManager;
    private final Context context;

    /**
     * Recreated at the start of each listing, single-locker or status scan; the connect-type
     * callbacks never add to it.
     */
    ArrayList<OcsLock> lockersFound;

    private SharedPreferencesService sharedPreferencesService;

    /**
     * All callbacks are built once here and reused by every scan, and the context is read from
     * MainActivity's static accessor at construction time.
     */
    public OjmarService(NativeService nativeService) {
        super("OjmarService", nativeService);

        lockOperationCallback = new GenericProcessCallback(this::onLockOperationSuccess);
        claimLockerProcessCallback = new GenericProcessCallback(this::onLockerClaimed);
        freeLockerProcessCallback = new GenericProcessCallback(this::onLockerFreed);
        // Listing scan: every result is recorded and reported by lock number, and the scan runs
        // until the library calls onCompletion, which also reports the stop because this callback
        // is a scanning function.
        scanForLockersCallback = new ScanToConnectCallback(null, true) {
            @Override
            public void onSearchResult(OcsLock ocsLock) {
                lockersFound.add(ocsLock);

                // Lock type 2 is only logged; it is still reported like any other locker.
                if (ocsLock.getLockType() == 2) {
                    LogInformation("Dedicated lock found, this should only be found on a device that has claimed the lock");
                }

                InvokeCallback(OjmarConstants.CALLBACK_LOCK_FOUND,true, Integer.toString(ocsLock.getLockNumber()));
            }
        };

        // Reports and stops only when the requested locker is seen; other lockers are still added
        // to lockersFound but are not sent to Flutter.
        scanForIndividualLockerCallback = new ScanToConnectCallback(null, true) {
            @Override
            public void onSearchResult(OcsLock ocsLock) {
                lockersFound.add(ocsLock);

                if (lockToConnect == ocsLock.getLockNumber()) {
                    InvokeCallback(OjmarConstants.CALLBACK_LOCK_FOUND,true, Integer.toString(ocsLock.getLockNumber()));
                    ocsSmartManager.stopScan();
                    InvokeCallback(OjmarConstants.CALLBACK_SCAN_STOPPED,true,"Scanning completed");

                }
            }
        };

        // When the target appears, lock status 1 is sent as "true" (locked) and any other status
        // as "false", and then the scan is stopped.
        scanToGetLockerStatusCallback = new ScanToConnectCallback(null, true) {
            @Override
            public void onSearchResult(OcsLock ocsLock) {
                lockersFound.add(ocsLock);

                if (lockToConnect == ocsLock.getLockNumber()) {
                    boolean isLocked;
                    if(ocsLock.getLockStatus() == 1) {
                        isLocked = true;
                    } else {
                        isLocked = false;
                    }

                    InvokeCallback(OjmarConstants.CALLBACK_LOCKER_STATUS_RETRIEVED, true, (isLocked) ? "true" : "false");
                    ocsSmartManager.stopScan();
                    InvokeCallback(OjmarConstants.CALLBACK_SCAN_STOPPED,true,"Scanning completed");

                }
            }
        };

        // These four are created as non-scanning callbacks, so completion and most scan errors are
        // not reported to Flutter; the visible outcome comes from the process callback once the
        // connect method runs.
        scanToConnectToLockerCallback = new ScanToConnectCallback(this::connectToLocker, false);
        scanToClaimLockerCallback = new ScanToConnectCallback(this::connectToClaimLocker, false);
        scanToForceUnlockCallback = new ScanToConnectCallback(this::connectToForceUnlockLocker, false);
        scanToFreeLockerCallback = new ScanToConnectCallback(this::connectToUnclaimLocker, false);

        context = MainActivity.getStaticContext();

        this.sharedPreferencesService = new SharedPreferencesService(context);
    }

    /**
     * Any exception from setting the master code is swallowed, so the license keeps whatever
     * master code it already had.
     */
    private void setMasterCode(ExtendedLicense license) {
        try {
            license.setMasterCode(MASTER_CODE_OVERRIDE);
        } catch (Exception e) {
            //do nothing
        }
    }

    //------------ Overrides
    @Override
    public void init() {
        // initialised is set before initLicenses so that a license failure can reset it, which
        // makes integrationIsLoaded reflect whether the licenses loaded.
        methodChannelFactory = new OjmarMethodChannelFactory(this);
        ocsSmartManager = new OcsSmartManager(context);
        initialised = true;
        initLicenses();
    }

    @Override
    public Boolean integrationIsLoaded() {
        return initialised;
    }

    @Override
    public void registerMethodChannels(FlutterEngine flutterEngine) {
        // Depends on init having created methodChannelFactory; the factory's channel is then
        // handed to the base class.
        methodChannelFactory.RegisterMethodChannels(flutterEngine);
        super.init(methodChannelFactory.channel);
    }

    @Override
    public void onPause() {
        //do nothing yet
    }

    @Override
    public void onResume() {
        //do nothing yet
    }

    @Override
    public void runLogoutProcess() {

    }

    //------------Interface implementations

    //------Claiming or freeing lockers
    @Override
    public void claimLocker(String lockerNumber) {
        // Non-numeric input is only logged and no scan starts; otherwise, for example, "15" makes
        // locker 15 the target, and the claim callback connects when it is found.
        try {
            lockToConnect = Integer.parseInt(lockerNumber);
            ocsSmartManager.startScan(license,8, scanToClaimLockerCallback, -92);
        } catch (NumberFormatException e) {
            LogError("Couldn't parse integer for locker number when trying to claim locker.");
        }
    }

    @Override
    public void unclaimLocker(String lockerNumber) {
        try {
            lockToConnect = Integer.parseInt(lockerNumber);
            ocsSmartManager.startScan(license, 8, scanToFreeLockerCallback, -92);
        } catch (NumberFormatException e) {
            LogError("Couldn't parse integer for locker number when trying to free locker.");
        }
    }

    @Override
    public void startScanning() {
        // A fresh list is used so that results from an earlier scan are not mixed with this one.
        lockersFound = new ArrayList<>();

        ocsSmartManager.startScan(license,8,scanForLockersCallback, -92);
    }

    @Override
    public void stopScanning() {
        ocsSmartManager.stopScan();
    }

    @Override
    public void startScanningForLocker(String lockerNumber) {
        lockToConnect = Integer.parseInt(lockerNumber);

        lockersFound = new ArrayList<>();

        ocsSmartManager.startScan(license,8,scanForIndividualLockerCallback, -92);
    }

    @Override
    public void getLockerStatus(String lockerNumber) {
        lockToConnect = Integer.parseInt(lockerNumber);
        lockersFound = new ArrayList<>();

        ocsSmartManager.startScan(license, 8, scanToGetLockerStatusCallback, -92);
    }

    @Override
    public void changePin(String pin) {
        // Changes the free user code and persists the license immediately, so the new PIN survives
        // a restart.
        license.updateUserFreeCode(pin);
        saveLicenseString();
    }

    @Override
    public String getPin() {
        // In dedicated mode the PIN shown is the dedicated user code, not the free code set by
        // changePin.
        if (getIsInDedicatedMode()) {
            return license.getUserCodeDedicated();
        } else {
            return license.getUserCodeFree();
        }
    }

    @Override
    public String getLockerNumber() {
        // A zero result from the license means no locker, which is reported as text rather than
        // "0".
        int lockerNumber = getLockerNumberInLicense();
        if(lockerNumber > 0) {
            return Integer.toString(lockerNumber);
        }
        return "No Locker Set";
    }

    /**
     * Checks the first free lock before the first dedicated one; an empty or null array throws and
     * is treated as no locker. Example: free [7] returns 7 without reading dedicated locks, while
     * free [0] with dedicated [15] returns 15.
     */
    private int getLockerNumberInLicense() {
        int lockerNumber = 0;

        try {
            if (license.getFreeLocks()[0] != 0) {
                return license.getFreeLocks()[0];
            }
        } catch (Exception e) {
            //do nothing
        }

        try {
            if (license.getDedicatedLocks()[0] != 0) {
                lockerNumber = license.getDedicatedLocks()[0];
            }
        } catch (Exception e) {
            //do nothing
        }

        return lockerNumber;
    }

    //----- Unlock
    @Override
    public void lockReader(String lockerNumber) {
        // Unlocking sends license.getFrame() through connectToLocker, so the user license decides
        // whether the lock accepts the request.
        try {
            lockToConnect = Integer.parseInt(lockerNumber);
            ocsSmartManager.startScan(license, 8, scanToConnectToLockerCallback, -92);
        } catch (NumberFormatException e) {
            LogError("Couldn't parse integer for locker number when trying to unlock locker.");
        }
    }

    @Override
    public void unlockReader() {
        //the locker to unlock is the one in the license, not one scanned for or checked before
        this.lockToConnect = getLockerNumberInLicense();

        ocsSmartManager.startScan(license,8,scanToConnectToLockerCallback, -92);
    }

    //----- status
    @Override
    public Boolean getIsInLockedMode() {
        try {
            // Locked mode means the license's first free lock is set; a missing list counts as
            // false.
            return (license.getFreeLocks()[0] != 0);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Boolean getIsInDedicatedMode() {
        try {
            return (license.getDedicatedLocks()[0] != 0);
        } catch (Exception e) {
            return false;
        }
    }

    //------ Settings
    @Override
    public void resetLockerSettings() {
        // Clears both stored licenses; when they read back empty, initLicenses builds default
        // licenses from the admin license and saves them again.
        sharedPreferencesService.resetSettings(new String[]{LICENSE_PREF_KEY, ADMIN_LICENSE_PREF_KEY});

        initLicenses();
    }

    @Override
    public void masterUnlock(String lockerNumber) {
        // Uses a maintenance scan that takes no user license; the found locker receives the admin
        // master frame, and the result is reported like a normal unlock.
        lockToConnect = Integer.parseInt(lockerNumber);
        ocsSmartManager.startScanMaintenance(8, scanToForceUnlockCallback, OcsSmartManager.ScanType.MAINTENANCE);
    }

    @Override
    public void masterFreeLock(String lockerNumber) {
        lockToConnect = Integer.parseInt(lockerNumber);
        // Reuses the free-locker scan callback, so it sends the same free-lock configuration as
        // unclaimLocker and differs only in how the scan is started.
        ocsSmartManager.startScanMaintenance(8,scanToFreeLockerCallback, OcsSmartManager.ScanType.MAINTENANCE);
    }

    //---- init
    private void initLicenses() {
        try {
            String licenseString;
            //if the license is not found create it

            licenseString = getLicenseString();

            // With nothing stored, a user license is derived from the admin license's free-locks
            // frame and saved right away, so later starts take the else branch.
            if (licenseString.equals("")) {
                ExtendedLicense extendedLicense = ExtendedLicense.getLicense(OJMAR_ADMIN_LICENSE);
                setMasterCode(extendedLicense);

                this.license = License.getLicense(extendedLicense.getUserFrameFreeLocksString(1));

                //save it!
                saveLicenseString();
            } else {
                this.license = License.getLicense(licenseString);
            }

            //set the extended (admin) license - again use the pre saved value if found
            String adminLicenseString = getAdminLicenseString();
            // The local extendedLicense in the branch above shadows the field, so the field is
            // only set here, from storage or from the default admin license.
            if (adminLicenseString.equals("")) {
                setDefaultExtendedLicense();
                saveAdminLicenseString();
            } else {
                this.extendedLicense = ExtendedLicense.getLicense(adminLicenseString);
            }
        } catch (LicenseException e) {
            e.printStackTrace();

            LogError("Could not initialise Ojmar License so the plugin will not work. Setting initialised to false.");

            initialised = false;
        }
    }

    /**
     * Failures here are only printed, so extendedLicense can stay null; saveAdminLicenseString
     * then returns without writing anything.
     */
    private void setDefaultExtendedLicense() {
        try {
            //set the extended license using the master/admin code
            extendedLicense = ExtendedLicense.getLicense(OJMAR_ADMIN_LICENSE);
            setMasterCode(extendedLicense);
        } catch (LicenseException e) {
            e.printStackTrace();
        }
    }

    private String getLicenseString() {
        return sharedPreferencesService.getStoredValue(LICENSE_PREF_KEY);
    }

    private String getAdminLicenseString() {
        return sharedPreferencesService.getStoredValue(ADMIN_LICENSE_PREF_KEY);
    }

    //persisting license to shared preferences
    private void saveLicenseString() {
        // A null license is skipped, and a serialization error is logged and leaves the stored
        // value unchanged.
        try {
            if(license == null) {
                return;
            }
            String licenseToStore = license.getLicenseToStore();

            sharedPreferencesService.saveStoredValue(LICENSE_PREF_KEY, licenseToStore);
        } catch (LicenseException e) {
            LogError("Couldn't persist license to shared preferences - error getting license information");
        }
    }

    private void saveAdminLicenseString() {
        // Same rules as saveLicenseString, applied to the admin license and its own key.
        try {
            if(extendedLicense == null) {
                return;
            }
            String licenseToStore = extendedLicense.getLicenseToStore();

            sharedPreferencesService.saveStoredValue(ADMIN_LICENSE_PREF_KEY, licenseToStore);
        } catch (LicenseException e) {
            LogError("Couldn't persist license to shared preferences - error getting license information");
        }
    }

    //------ callbacks
    public class GenericProcessCallback implements ProcessCallback {

        /**
         * Typed as returning Void so that private methods returning null can be passed as method
         * references.
         */
        Function<Event, Void> onEventSuccess;
        public GenericProcessCallback(Function<Event, Void> function) {
            this.onEventSuccess = function;
        }

        @Override
        public void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError) {
            LogError("There was an error trying to connect to the locker - " + ocsSmartManagerError.toString());
            InvokeCallback(OjmarConstants.CALLBACK_LOCK_ERROR, false, "Error connecting to locker");
        }

        @Override
        public void onSuccess(String s) {
            try {
                Event event = Event.getEventFromFrame(s);

                // Processing happens before the success check, so the license also sees
                // unsuccessful events.
                license.processEvent(event);

                if(event.isSuccessEvent()) {
                    onEventSuccess.apply(event);
                    // Runs after the handler, so a license swapped in by onLockerClaimed is
                    // persisted here.
                    saveLicenseString();
                } else {
                    LogWarning("We connected to the locker, but event was not successful - " + Integer.toString(event.getEventCode()));
                    // For a failed event, Flutter receives the numeric event code as the message.
                    InvokeCallback(OjmarConstants.CALLBACK_LOCK_ERROR, false, Integer.toString(event.getEventCode()));
                }
            } catch (IncorrectFrameException e) {
                LogError("We connected to the locker, but couldn't process the event - " + s);
                InvokeCallback(OjmarConstants.CALLBACK_LOCK_ERROR, false, "Error connecting to locker");
                e.printStackTrace();
            }
        }
    }


    /**
     * connectMethod may be null because the listing callbacks override onSearchResult and never
     * call it.
     */
    public class ScanToConnectCallback implements ScanCallback {
        Function<OcsLock, Void> connectMethod;
        Boolean scanningFunction;

        public ScanToConnectCallback(Function<OcsLock, Void> func, Boolean isScanFunction) {
            this.connectMethod = func;
            this.scanningFunction = isScanFunction;
        }

        @Override
        public void onCompletion() {
            // The scan is stopped on completion for every callback, but only scanning functions
            // tell Flutter.
            ocsSmartManager.stopScan();
            if(scanningFunction)
                InvokeCallback(OjmarConstants.CALLBACK_SCAN_STOPPED,true,"Scanning completed");
        }

        @Override
        public void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError) {
            LogError("There was an error trying to connect to a locker - " + ocsSmartManagerError.toString());
            // Permission and Bluetooth/location errors are only logged; other errors reach Flutter
            // only for scanning functions.
            if(ocsSmartManagerError != OcsSmartManager.OcsSmartManagerError.PERMISSIONS_DENIED
                    && ocsSmartManagerError != OcsSmartManager.OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED) {
                if(scanningFunction)
                    InvokeCallback(OjmarConstants.CALLBACK_SCAN_ERROR,false, "Scanning failed");
            }
        }

        @Override
        public void onSearchResult(OcsLock ocsLock) {
            if (lockToConnect == ocsLock.getLockNumber()) {
                // The scan is stopped before connecting, and only the first matching result
                // reaches connectMethod.
                ocsSmartManager.stopScan();

                connectMethod.apply(ocsLock);
            }
        }
    }

    private Void onLockOperationSuccess(Event event) {
        // Event code 16 is reported as unlocked and 18 as locked; any other success code sends no
        // callback.
        if (event.getEventCode() == 16) {
            LogDebug("locker successfully opened");
            InvokeCallback(OjmarConstants.CALLBACK_LOCK_TOGGLED,true, OjmarConstants.VALUE_UNLOCKED);

        } else if (event.getEventCode() == 18) {
            LogDebug("locker successfully closed");
            InvokeCallback(OjmarConstants.CALLBACK_LOCK_TOGGLED,true, OjmarConstants.VALUE_LOCKED);
        }

        return null;
    }

    /**
     * Success is reported before the dedicated license is generated, so a generation failure makes
     * Flutter receive both the claimed and the error callbacks.
     */
    private Void onLockerClaimed(Event event) {
        LogDebug("Claiming locker...Event code = " + event.getEventCode());
        InvokeCallback(OjmarConstants.CALLBACK_LOCK_CLAIMED,true, "Successfully claimed");

        try {
            //generate the dedicated license with the free code that was used initially
            String freeCode = license.getUserCodeFree();
            // The new dedicated license covers only the claimed locker and carries over the
            // current free user code; GenericProcessCallback saves it after this returns.
            this.license = License.getLicense(extendedLicense.getUserFrameDedicatedLocksString(new int[] {this.lockToConnect}, freeCode));
        } catch (LicenseException e) {
            LogError("We connected to the locker, but there was an error generating a license - " + e.toString());
            InvokeCallback(OjmarConstants.CALLBACK_LOCK_ERROR,false, "Error connecting to locker");
        }

        return null;
    }

    /**
     * Returns the user to a free-locks license; it is saved here and again by
     * GenericProcessCallback.
     */
    private Void onLockerFreed(Event event){
        LogDebug("Freeing locker...Event code = " + event.getEventCode());
        InvokeCallback(OjmarConstants.CALLBACK_LOCK_FREED,true, "Successfully freed");

        try {
            this.license = License.getLicense(extendedLicense.getUserFrameFreeLocksString(1));
            saveLicenseString();
        } catch (LicenseException e) {
            LogError("We connected to the locker, but there was an error generating a license - " + e.toString());
            InvokeCallback(OjmarConstants.CALLBACK_LOCK_ERROR,false, "Error connecting to locker");
        }

        return null;
    }


    private Void connectToLocker(OcsLock ocsLock) {
        // The frame comes from the current user license, so its contents depend on whether the
        // license is in free or dedicated mode.
        ocsSmartManager.connectAndSend(ocsLock, 12,12, license.getFrame(), lockOperationCallback);
        return null;
    }

    private Void connectToClaimLocker(OcsLock ocsLock) {
        try {
            // The claim configuration binds lockToConnect to the admin master code and the user's
            // free code; on a LicenseException nothing is sent and Flutter gets no callback.
            String frame = extendedLicense.generateConfigForDedicatedLock(this.lockToConnect, extendedLicense.getMasterCode(), license.getUserCodeFree(),
                    false, true, 0, null, false);

            ocsSmartManager.connectAndSend(ocsLock, 12, 12, frame, claimLockerProcessCallback);
        } catch (LicenseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Void connectToForceUnlockLocker(OcsLock ocsLock) {
        // The master frame comes only from the admin license, and the target locker was already
        // chosen by the scan match.
        String frame = this.extendedLicense.generateMasterFrame();
        ocsSmartManager.connectAndSend(ocsLock, 12,12, frame, lockOperationCallback);
        return null;
    }

    private Void connectToUnclaimLocker(OcsLock ocsLock) {
        try {
            // Built for lockToConnect with the admin master code; a LicenseException is only
            // printed, with no connection and no Flutter callback.
            String frame = extendedLicense.generateConfigForFreeLock(this.lockToConnect, extendedLicense.getMasterCode(), false,
                    0, null, true, 0, true);
            ocsSmartManager.connectAndSend(ocsLock, 12, 12, frame, freeLockerProcessCallback);
        } catch (LicenseException e) {
            e.printStackTrace();
        }

        return null;
    }
}
