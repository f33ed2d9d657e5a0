/*
 * Bridges the Flutter side to the native access-control integrations: it builds the list of
 * third-party integrations, runs their setup on the first login, and reports which ones loaded as
 * JSON. The order of calls matters: init() creates the list and the native method channel,
 * registerMethodChannels() stores the engine, and only then can handleUserAuthenticated() pass
 * that engine to each integration. Lifecycle events, logout and later logins are fanned out over
 * the same list. The remaining methods answer radio, hardware and permission queries from the
 * device, and logToSentry sends a message back to Dart on the main thread.
 */
package app.dalvario.dev.flutter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.brivo.BrivoInterface;
import app.dalvario.dev.gallagher.GallagherInterface;
import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;
import app.dalvario.dev.ojmar.OjmarService;
import app.dalvario.dev.origo.OrigoInterface;
import app.dalvario.dev.origo.OrigoService;
import app.dalvario.dev.safetrust.services.SafeTrustInterface;
import app.dalvario.dev.services.BaseService;
import app.dalvario.dev.stid.StidInterface;
import app.dalvario.dev.stid.StidService;
import app.dalvario.dev.utils.PermissionsUtils;

import com.google.gson.Gson;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeService extends BaseService implements NativeInterface {
    /**
     * Filled in by setActiveThirdPartyFeatures and serialized by handleUserAuthenticated; its
     * flags are kept across logouts, so later logins return the same values.
     */
    private final NativeFeatures nativeFeatures = new NativeFeatures();
    /**
     * Stays null until init() runs, and onPause, onResume and handleUserDeauthenticated iterate it
     * without a null check, so init() must be called before any of them.
     */
    ArrayList<FlutterThirdPartyIntegration> ThirdPartyIntegrations;
    private Boolean userAuthenticated = false;
    /**
     * Chooses between the full setup path and the re-initialise path in handleUserAuthenticated;
     * it is cleared after the first call.
     */
    private Boolean firstAuthentication = true;
    private final Activity activity;
    private FlutterEngine flutterEngine;
    private NativeMethodChannel nativeMethodChannel;
    public static final String TAG = "NativeService";
    private Context mainActivityContext;
    /**
     * Fetches the context from MainActivity on first use and caches it, so every later permission
     * or NFC check reuses the same context.
     */
    private Context context(){
       if(this.mainActivityContext == null){
           this.mainActivityContext = MainActivity.getStaticContext();
       }
       return this.mainActivityContext;
    }
    public NativeService(MainActivity mainActivity) {
        super("NativeService");
        activity = mainActivity;
    }
    @Override
    public void registerMethodChannels(FlutterEngine flutterEngine){
        this.flutterEngine =  flutterEngine;
        nativeMethodChannel.RegisterMethodChannels(flutterEngine);
    }


    public void init() {
        ThirdPartyIntegrations = new ArrayList<>();
        nativeMethodChannel = new NativeMethodChannel(this);
    }

    public void onPause(){
        LogDebug("onPause...");
        for (FlutterThirdPartyIntegration integration: ThirdPartyIntegrations){
            integration.onPause();
        }
    }

    public void onResume() {
        LogDebug("onResume...");
        for (FlutterThirdPartyIntegration integration: ThirdPartyIntegrations){

            integration.onResume();
        }
    }

    /**
     * On the first call this fills the integration list, initialises it and records which
     * integrations loaded; on later calls it only re-runs init and checkSetup. In both cases it
     * returns the feature flags as JSON, for example with NativeActivated true and the others
     * false when no integration was added.
     */
    public String handleUserAuthenticated() {
        userAuthenticated = true;
        if (firstAuthentication) {
            initialiseThirdPartyFeatures();
            setActiveThirdPartyFeatures();
        } else {
            // This path registers no channels and leaves nativeFeatures unchanged, so the returned
            // JSON still holds the flags from the first login.
            if (NativeConstants.TOGGLE_ORIGO) {
                // Re-initialise every integration and check its setup again.
                for (FlutterThirdPartyIntegration integration : ThirdPartyIntegrations) {
                    integration.init();
                    integration.checkSetup();
                }
            }
        }
        Gson gson = new Gson();
        String json = gson.toJson(nativeFeatures);
        // Cleared only after the JSON is built, so the first call always completes the full setup
        // path before the flag changes.
        firstAuthentication = false;
        return json;
    }

    /**
     * Integrations stay in the list after logout, so the next login takes the re-initialise branch
     * rather than building them again.
     */
    public String handleUserDeauthenticated() {
        userAuthenticated = false;
        for (FlutterThirdPartyIntegration integration : ThirdPartyIntegrations) {
            integration.runLogoutProcess();
        }
        return "User marked as deauthenticated";
    }

    /**
     * For each integration the order is init, then channel registration with the stored engine,
     * then checkSetup. If registerMethodChannels has not been called yet, the engine passed here
     * is null.
     */
    private void initialiseThirdPartyFeatures() {
        toggleFeatures();
        for (FlutterThirdPartyIntegration integration : ThirdPartyIntegrations) {
            integration.init();
            if(integration instanceof FlutterMethodChannel){
                FlutterMethodChannel integrationWithMethodChannel = (FlutterMethodChannel) integration;
                integrationWithMethodChannel.registerMethodChannels(this.flutterEngine);
            }

            integration.checkSetup();
        }
    }

    private void setActiveThirdPartyFeatures() {
        // Set to true even when the list is empty. Each other flag takes integrationIsLoaded from
        // the integration whose type matches; an object matching several types sets each of those
        // flags.
        nativeFeatures.NativeActivated = true;
        for (FlutterThirdPartyIntegration integration : ThirdPartyIntegrations) {
            if (integration instanceof OrigoInterface) {
                nativeFeatures.OrigoActivated = integration.integrationIsLoaded();
            }
            if (integration instanceof SafeTrustInterface) {
                nativeFeatures.SafeTrustActivated = integration.integrationIsLoaded();
            }
            if (integration instanceof StidInterface) {
                nativeFeatures.StidActivated = integration.integrationIsLoaded();
            }
            if (integration instanceof GallagherInterface) {
                nativeFeatures.GallagherActivated = integration.integrationIsLoaded();
            }
            if (integration instanceof BrivoInterface) {
                nativeFeatures.BrivoActivated = integration.integrationIsLoaded();
            }
            if (integration instanceof OjmarService) {
                nativeFeatures.OjmarActivated = integration.integrationIsLoaded();
            }
        }
    }


    // Checks features that require ble/nfc, requests location permissions and adds the toggled integrations.
    private void toggleFeatures() {
        // Integrations are added only if the device reports BLE or NFC host card emulation. On a
        // device with neither, no location permission is requested and the list stays empty.
        Boolean deviceHasBle = doesDeviceHaveBle();
        Boolean deviceHasNfc = doesDeviceHaveNfc();
        if (deviceHasBle || deviceHasNfc) {
            // This branch is checked first, so when Origo and Ojmar are both toggled the request
            // is made with true; false is used only when SafeTrust or Ojmar are the only toggles
            // set.
            if (NativeConstants.TOGGLE_ORIGO || NativeConstants.TOGGLE_STID || NativeConstants.TOGGLE_GALLAGHER || NativeConstants.TOGGLE_BRIVO) {
                PermissionsUtils.requestLocationPermissions(activity, true);
            } else if (NativeConstants.TOGGLE_SAFETRUST || NativeConstants.TOGGLE_OJMAR) {
                PermissionsUtils.requestLocationPermissions(activity, false);
            }
            // Only the Origo, Stid and Ojmar services are constructed here, each one only when its
            // toggle is set.
            if (NativeConstants.TOGGLE_ORIGO) {
                ThirdPartyIntegrations.add(new OrigoService((MainActivity) activity, this));
            }
            if (NativeConstants.TOGGLE_STID) {
                ThirdPartyIntegrations.add(new StidService((MainActivity) activity, this));
            }
            if (NativeConstants.TOGGLE_OJMAR) {
                ThirdPartyIntegrations.add(new OjmarService(this));
            }
        }
    }

    public Boolean checkRadioBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // Device does not support Bluetooth
            return false;
        }
        return adapter.isEnabled();
    }

    public Boolean checkRadioNfcOn() {
        // Returns false both when the device has no NFC adapter and when NFC is switched off.
        NfcManager nfcManager = (NfcManager) context().getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if(nfcAdapter == null){
            return false; //NFC is not supported
        }
        if (!nfcAdapter.isEnabled())
            return false; //NFC is disabled
        else
            return true; //NFC is on
    }

    public Boolean checkPermissionLocationAlwaysOn() {
        // Checks only background location, which is a separate grant from fine or coarse location.
        int permissionAlwaysLocation = ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return permissionAlwaysLocation == PackageManager.PERMISSION_GRANTED;
    }

    public Boolean checkPermissionLocationWhenInUse() {
        int permissionFineLocation =
                ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation =
                ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // A grant of either fine or coarse location counts as "when in use".
        return permissionFineLocation == PackageManager.PERMISSION_GRANTED
                || permissionCoarseLocation == PackageManager.PERMISSION_GRANTED;
    }

    public Boolean checkPermissionFineLocation() {
        return ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public Boolean checkPermissionCoarseLocation() {
        return ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public Boolean checkPermissionBluetoothOn() {
        int permissionOldBluetooth = ContextCompat.checkSelfPermission(context(),
                Manifest.permission.BLUETOOTH);
        int permissionNewBluetooth = ContextCompat.checkSelfPermission(context(),
                Manifest.permission.BLUETOOTH_CONNECT);
        // Either the legacy BLUETOOTH grant or the BLUETOOTH_CONNECT grant counts, so one check
        // covers both older and newer permission models.
        return permissionOldBluetooth == PackageManager.PERMISSION_GRANTED ||
                permissionNewBluetooth == PackageManager.PERMISSION_GRANTED;
    }
    // END OF PERMISSIONS METHODS ////

    public Boolean doesDeviceHaveBle() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public Boolean doesDeviceHaveNfc() {
        // Tests for host card emulation support specifically, not for NFC hardware in general.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    public void logToSentry(String severity, String message) {
        // When the toggle is off, the message is dropped before any map is built.
        if (!NativeConstants.TOGGLE_LOG_TO_SENTRY) {
            return;
        }
        HashMap<String, Object> sentryMessage = new HashMap<>();
        sentryMessage.put("message", message);
        sentryMessage.put("severity", severity);
        // The call is posted to the main looper because Flutter platform channel calls must run on
        // the platform thread, so logToSentry can be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> InvokeCallback("logToSentry",  sentryMessage));
    }
    private  void InvokeCallback(String callbackName, HashMap<String, Object> hashArguments) {
        // Relies on nativeMethodChannel, which init() creates.
        this.nativeMethodChannel.channel.invokeMethod(callbackName, hashArguments);
    }
}
