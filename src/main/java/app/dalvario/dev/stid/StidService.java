/*
 * Connects the ArcBlue SDK singleton to Flutter. It activates the SDK and starts its foreground
 * service, exposes card listing, download, transfer and remote-button calls to the method channel,
 * and listens for download and authentication events. init must run before registerMethodChannels,
 * because init creates the channel factory that registration uses and whose channel is handed to
 * the base class. onResume and onPause attach and detach listeners only when the mobile-device
 * toggle is on. Results return as strings or log lines, and none of the event handlers here call
 * InvokeCallback.
 */
package app.dalvario.dev.stid;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeConstants;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;
import app.dalvario.dev.services.BaseMethodChannelService;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OnAuthenticationEvent;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.Vcard;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StidService extends BaseMethodChannelService implements StidInterface, FlutterThirdPartyIntegration, FlutterMethodChannel, OnVcardOnlineEvent, OnAuthenticationEvent {

    private static final String CDV_RET_VCARDLIST = "vCardList";
    /**
     * Keeps downloadVcard to one request at a time. It is set true when a request is made and
     * cleared in onVcardDownloadEnd whatever the result code.
     */
    public Boolean vCardDownloading = false;
    private final Activity activity;
    /**
     * Read once at construction, and every instance() call resolves the SDK singleton from this
     * context.
     */
    private final Context context = MainActivity.getStaticContext();
    private StidMethodChannelFactory methodChannelFactory;
    public NativeService nativeService;
    /**
     * Becomes true only after init has activated the SDK and started its foreground service, and
     * integrationIsLoaded reports it.
     */
    private Boolean stidInitialised = false;

    @Override
    public Boolean integrationIsLoaded() {
        return this.stidInitialised;
    }

    public StidService(Activity activity, NativeService nativeService) {
        super("StidService", nativeService);
        this.activity = activity;
        this.nativeService = nativeService;
    }

    @Override
    public void registerMethodChannels(FlutterEngine flutterEngine){

        // methodChannelFactory is null until init runs, so calling this method first throws a
        // NullPointerException.
        methodChannelFactory.RegisterMethodChannels(flutterEngine);

        // Hands the factory's channel to the base class, which InvokeCallback and checkSetup
        // depend on.
        super.init(methodChannelFactory.channel);
    }

    /*
        Initialize the STID service
     */
    @Override
    public void init() {
        methodChannelFactory = new StidMethodChannelFactory(this);

        // Activation comes before starting the foreground service, and if either call throws,
        // stidInitialised stays false.
        activate();
        instance().startForegroundService(context);
        stidInitialised = true;
    }

    /*
        This method will retrieve the ArcBlue plugin instance
     */
    private ArcBlue instance() {
        return ArcBlue.getInstance(context);
    }
    /*
        This method will activate the ArcBlue plugin
     */
    public void activate() {
        Log.d(TAG, "Activating STID");
        instance().activate();
    }
    /*
        Starts scanning and registers this service as vcard download
        and authentication listener
     */
    @Override
    public void onResume() {

        // With the toggle off, no scan starts and no listeners are registered.
        if (NativeConstants.TOGGLE_MOBILE_DEVICE == false) return;

        markOnResumed();
    }
    /**
     * Applies no toggle check of its own and registers this object for both download and
     * authentication callbacks.
     */
    public void markOnResumed() {
        instance().startScan();
        instance().setOnVcardDownloadedListener(this);
        instance().setOnAuthenticationEventListener(this);
    }
    /*
        This method will remove the vcard downloaded listener
     */
    @Override
    public void onPause() {

        if (NativeConstants.TOGGLE_MOBILE_DEVICE == false) return;

        // Only the download listener is removed here, so the authentication listener and the scan
        // started in markOnResumed remain.
        ArcBlue arcBlue = ArcBlue.getInstance(activity);

        if (arcBlue != null) {
            arcBlue.removeOnVcardDownloadedListener(this);
        }
    }
    /*
        This method will return a list of downloaded vcards
     */
    @Override
    public String getVCardList() {
        Log.d(TAG, "STID getVCardList called...");
        // A revoke pass is forced before every read of the card list.
        instance().forceRunRevoke();
        List<Vcard> vcardList = instance().getVcardList();
        if(vcardList == null){
            Log.d(TAG, "List is null...");
            // Callers get the plain text "null list" when the SDK has no list, otherwise the JSON
            // array text.
            return "null list";
        }
        String vcardListJson = JsonUtilities.vcardListToJsonStr(vcardList);
        try {
            JSONObject obj = new JSONObject();
            obj.put(CDV_RET_VCARDLIST, vcardListJson);

            Log.d(TAG, "CDV_RET_VCARDLIST: " + vcardListJson);

            // The caller receives the bare array text from vcardListToJsonStr.
            return vcardListJson;
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return "error";
        }
    }

    @Override
    public String downloadVcard(String uuid, String passcode) {
        Log.d(TAG, "downloadVcard...");
        // While a download is pending, further calls make no SDK request but still answer
        // "downloading".
        if (vCardDownloading == false) {
            instance().downloadVcard(uuid, passcode, 0);
            vCardDownloading = true;
        }

        return "downloading";
    }

    /*
        This method will transfer all cards that can be transferred
     */
    @Override
    public String transferVCards() {
        Log.d(TAG, "transfer cards...");
        // Hands every card the SDK reports as transferable to initiateCardsTransfer and returns
        // "transferring" straight after.
        List<Vcard> vCardList = instance().getTransferableCardList();
        instance().initiateCardsTransfer(vCardList);

        return "transferring";
    }

    /**
     * Triggered when an authentication event is detected; passes the cards
     * and the event on to the plugin for authentication.
     *
     * @param mTransferableVcardList : The list of Vcards to authenticate with.
     * @param event                  : The authentication event detected.
     */
    @Override
    public void onAuthenticationEventDetected(List<Vcard> mTransferableVcardList, int event) {
        Log.d(TAG, "onAuthenticationEventDetected...");
        // Passes the detected cards and event code to the SDK unchanged.
        instance().authenticate(mTransferableVcardList, event);

    }

    /**
     * Triggered when authentication is completed by one device.
     */
    @Override
    public void onAuthenticationCompleted(final String deviceName, final int workingMode, final int authResultCode) {
        Log.d(TAG, "onAuthenticationCompleted...");

    }

    /**
     * Triggered when the download starts
     */
    @Override
    public void onVcardDownloadStart() {
        Log.d(TAG, "onVcardDownloadStart....");

    }

    /*
        Triggered on vcard download ended
     */
    @Override
    public void onVcardDownloadEnd(int resultCode) {
        // Cleared before the code is checked, so a new download can be requested after both
        // failure and success.
        vCardDownloading = false;

        // Codes 1 to 8, 11 and 13 to 16 count as failures and are only logged. Every other code
        // takes the else branch.
        if (resultCode == 1) {
            Log.w(TAG, "invalid uuid, card does not exist");
        } else if (resultCode == 2) {
            Log.w(TAG, "link has expired");
        } else if (resultCode == 3) {
            Log.w(TAG, "card has company key issue");
        } else if (resultCode == 4 || resultCode == 7) {
            Log.w(TAG, "corrupted data on card");
        } else if (resultCode == 6) {
            Log.w(TAG, "offline card with same configuration already exists");
        } else if (resultCode == 8) {
            Log.w(TAG, "no credits remaining on account");
        } else if (resultCode == 11) {
            Log.w(TAG, "server side error occured");
        } else if (resultCode == 13) {
            Log.w(TAG, "unknown error occured");
        } else if (resultCode == 14) {
            Log.w(TAG, "this server is not allowed to download vcards");
        } else if (resultCode == 15) {
            Log.w(TAG, "card cannot be updated");
        } else if (resultCode == 16) {
            Log.w(TAG, "incompatible card");
        } else if (resultCode == 5) {
            Log.w(TAG, "CSN card already upgraded");
        } else {
            // Any code not listed above, such as 0 or 9, also lands here and forces a revoke,
            // though only -1, -2 and -3 log a message.
            instance().forceRunRevoke();

            if (resultCode == -1) {
                Log.i(TAG, "card successfully downloaded");
            } else if (resultCode == -2) {
                Log.i(TAG, "card successfully upgraded");
            } else if (resultCode == -3) {
                Log.i(TAG, "card transferred successfully");
            }

            Log.d(TAG, "onVcardDownloadEnd....");
        }
    }

    /*
        Triggered on card revokes
     */
    @Override
    public void onVcardsRevoked() {
        Log.d(TAG, "onVcardsRevoked....");
    }

    @Override
    public void onUUIDReceived(int workingMode, String tapHandUUID, String brand, boolean pinCodeNeeded) {
        Log.d(TAG, "onUUIDReceived....");
    }

    @Override
    public void onVcardVerificationStart() {
        Log.d(TAG, "onVcardVerificationStart....");
    }

    @Override
    public void onVCardVerificationEnded(int statusCode) {
        Log.d(TAG, "onVCardVerificationEnded....");

        // The status code is only logged, and anything other than the listed codes falls to the
        // default message.
        if (statusCode == 11) {
            Log.d(TAG, "server side error");
        } else if (statusCode == 20) {
            Log.d(TAG, "error secure code expire");
        } else if (statusCode == 21) {
            Log.d(TAG, "invalid secure code");
        } else if (statusCode == 7) {
            Log.d(TAG, "bad json");
        } else if (statusCode == 0) {
            Log.d(TAG, "ok verification");
        } else {
            Log.d(TAG, "default verification ended");
        }
    }

    @Override
    public void OnServiceStartError(Context context) {
        Log.d(TAG, "OnServiceStartError....");

    }

    /**
     * Matches on the raw data bytes, the Data field in JsonUtilities output and not the formatted
     * Id. The first match wins, and the method returns null when there is no list or no match.
     */
    private Vcard getVCardById(String id) {

        List<Vcard> vCardList = instance().getVcardList();
        if (vCardList == null) {
            return null;
        }

        for (Vcard card : vCardList) {

            if (card.getDataBytesOnly().equals(id)) {
                return card;
            }
        }

        return null;
    }

    @Override
    public String clickRemoteButton1(String id) {

        return clickButton(id, ArcBlue.BUTTON_1_ADR);
    }

    @Override
    public String clickRemoteButton2(String id) {

        return clickButton(id, ArcBlue.BUTTON_2_ADR);
    }

    /**
     * SDK results 1, 2, 13 and 16 map to error texts, and every other result is reported as
     * "Unlocking...".
     */
    private String clickButton(final String id, final byte btnNumber) {

        String resultMessage;

        Vcard vCard = getVCardById(id);

        if (vCard != null) {
            final int result = instance().connectDeviceForRemote(vCard, btnNumber);

            if (result == 1) {
                resultMessage = "Requested Vcard does not exist";
            } else if (result == 2) {
                resultMessage = "Requested Vcard has expired";
            } else if (result == 13) {
                resultMessage = "Unknown Error";
            } else if (result == 16) {
                resultMessage = "Requested Vcard is incompatible";
            } else {
                resultMessage = "Unlocking...";
            }
        } else {
            // An unknown id returns this text without contacting any device.
            resultMessage = "There is no matching card!";
        }

        return resultMessage;
    }

    @Override
    public void runLogoutProcess() {

    }
}
