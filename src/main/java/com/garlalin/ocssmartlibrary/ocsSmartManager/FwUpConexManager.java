package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.RebootOTAModeFeature;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodeContract;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodePresenter;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.utils.OcsBleConfiguration;

/**
 * La clase FwUpConexManager es la que gestiona la conexión para la actualizacion de FW y empieza el escaneo
 */
public class FwUpConexManager implements SearchOtaNodeContract.ScanPresenter {

    private Context context;
    private Node otaNode;
    private LockComunManagement comunManagement;
    private SearchOtaNodeContract.Presenter scanPresenter;
    private FwServiceControl fwServiceControl;
    private boolean lockHandled = false;

    /**
     * Static, so it is shared by all instances. It is set true around each connect request and
     * cleared once the OTA node connects or after the single retry of the lock.
     */
    private static boolean retryConnect = true;
    private RebootOTAModeFeature rebootFeature;

    private Handler handler;

    // Para que se conecte y que se trate cuando se desconecta
    private final int otaConnectTimeout = 25000;
    private final int lockConnectTimeout = 25000;
    /**
     * Set by connectToOta and stays 0 until then.
     */
    private int otaDelayMs = 0;
    private ConnectionOption connectionOption;


    /**
     * Only reports FW_UPDATE_ERROR; it does not disconnect.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(fwServiceControl != null) {
                fwServiceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }
    };

    /**
     * Para que se conecte y que se trate cuando se desconecta,
     */
    private Node.NodeStateListener nodeStateListener = (node, newState, prevState) -> {

        String TAG = "NODE newstate is " + newState + " node previous state is " + prevState;

        if(node == null) {
            return;
        }

        // Two devices are expected in turn. "OCS_L" is asked to reboot into flash mode, and the
        // rescan then finds "OCS_OTA", which receives the firmware.
        if ((newState == Node.State.Connected) && (prevState != Node.State.Connected)){

            if(node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME_OTA)) {

                if (handler != null)
                {
                    handler.removeCallbacks(timeoutRunnable);

                }

                // MTU 250 is requested before the upload starts. The timeout is then re-armed with
                // the delay passed to connectToOta.
                node.requestNewMtu(250);
                if (handler != null)
                    handler.postDelayed(timeoutRunnable, otaDelayMs);

                otaNode = node;

                // Registered with the shared Manager before the upload starts.
                Manager.getSharedInstance().addNode(node);

                uploadFirmware();

                // From here on, a drop during the upload reports an error instead of reconnecting.
                retryConnect = false;

            }else if (node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME)){

                if (handler != null)
                {
                    handler.removeCallbacks(timeoutRunnable);

                }
                if (handler != null)
                {
                    // Allows 25 s for the lock handshake and the reboot command.
                    handler.postDelayed(timeoutRunnable, lockConnectTimeout);
                }

                otaNode = node;

                // Guard so that one connection of the lock sends the reboot request only once. It
                // is reset by connectToOta and by the lock retry.
                if (!lockHandled)
                {
                    lockHandled = true;
                    enableRebootNotification(node);
                }

            }
            
        }else if (((prevState == Node.State.Connected)||(prevState == Node.State.Connecting)) &&
                ((newState == Node.State.Unreachable) || (newState == Node.State.Dead))){

            if(retryConnect) {

                // The lock is retried only once. lockHandled is cleared so the reboot request is
                // sent again after reconnecting.
                if (otaNode.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME))
                {
                    retryConnect = false;
                    lockHandled = false;
                }
                otaNode.connect(context, connectionOption);

            }else {

                // With no retry left, any drop reports an error.
                if(fwServiceControl != null) {
                    fwServiceControl.onUpdateResult("FW_UPDATE_ERROR");
                }
            }
        }
    };

    private void uploadFirmware() {

        if (otaNode != null)
        {
            if (fwServiceControl != null)
            {
                // Node and context are passed to FwServiceControl before the start, since the
                // upload reads them.
                FwServiceControl.setFwServiceControl(otaNode, context);
                fwServiceControl.StartUploadProcess();
            }

        }
    }

    private void enableRebootNotification(Node currentNode)
    {
        comunManagement.enableNeededNotification(currentNode, new OnHandShake() {
            @Override
            public void OnHandShakeDone(byte[] data, Node currentNode) {

                rebootFeature = otaNode.getFeature(RebootOTAModeFeature.class);
                if (rebootFeature != null)
                {
                    // The handshake data is not used. The reboot command takes the sectors to
                    // erase and runs rebootDoneRunnable when done.
                    rebootFeature.rebootToFlash(FwUpdateUtils.getSectorToDelete(), FwUpdateUtils.getNSectorToDelete(), rebootDoneRunnable);
                }
            }

            @Override
            public void OnHandShakeError(Node currentNode) {

                if(fwServiceControl != null)
                {
                    fwServiceControl.onUpdateResult("FW_UPDATE_ERROR");
                }
            }
        });
    }

    private Runnable rebootDoneRunnable = new Runnable() {
        @Override
        public void run() {
            resetConnection();
        }
    };

    private void resetConnection() {

        if (otaNode != null)
        {
            // The listener is removed before disconnecting, so this deliberate drop does not
            // trigger a retry or an error report.
            otaNode.removeNodeStateListener(nodeStateListener);
            otaNode.disconnect();
        }

        // Discovery is reset before scanning again for the node in flash mode.
        Manager.getSharedInstance().resetDiscovery();

        start();

    }

    /**
     * constructor de la clase, creamos el comunManagement y le obtenemos el fwServiceControl
     * @param context recibimos el contexto activo en ese momento
     * @see Context
     */
    public FwUpConexManager(Context context) {

        this.context = context;
        comunManagement = LockComunManagement.getInstance();
        fwServiceControl = FwServiceControl.getSharedInstance();
    }

    /**
     * Nos conectamos al dispositivo de actualizacion
     * @param node es el dispositivo seleccionado para realizar la actualizacion
     * @param delayMs tiempo de espera (ms) tras conectar con el nodo OTA antes de dar error por timeout
     * @see ConnectionOption.ConnectionOptionBuilder
     */
    public void connectToOta(Node node, int delayMs) {

        // Cleared even when the node is null.
        lockHandled = false;

        if (node == null)
        {
            return;
        }

        // A new Node is built from the argument's device, RSSI and advertise info; the argument
        // itself is not connected.
        otaNode = new Node(node.getDevice(), node.getLastRssi(), node.getAdvertiseInfo());
        final ConnectionOption.ConnectionOptionBuilder builder = ConnectionOption.builder().resetCache(true).
                enableAutoConnect(false).
                setFeatureMap(STM32OTASupport.getOTAFeatures());

        // For a valid OCS device node, a second feature map is set after the OTA one.
        if (OcsBleConfiguration.isValidOCSDeviceNode(node)) {
            builder.setFeatureMap(OcsBleConfiguration.getCharacteristicMapping());
        }

        connectionOption = builder.build();

        // Este handler se usa para lanzar un timeOut de conexion.

        if (handler != null)
        {
            // El handler de conexion sigue activo, lo borramos
            handler.removeCallbacks(timeoutRunnable);
        }

        otaDelayMs = delayMs;

        // Reiniciamos el handler
        handler = new Handler(Looper.getMainLooper());
        // Fixed 25 s connect timeout, independent of delayMs.
        handler.postDelayed(timeoutRunnable, otaConnectTimeout);

        // Nos conectamos al dispositivo
        otaNode.connect(context, connectionOption);
        otaNode.addNodeStateListener(nodeStateListener);
        // The observer is added on each call; Observable does not register the same one twice.
        FwServiceControl.setConnectionObserver();

        retryConnect = true;
    }

    /**
     * desconexion del dispositivo de actualizacion
     */
    public void disconnect() {

        if (handler != null)
        {
            handler.removeCallbacks(timeoutRunnable);
        }
        // Dejamos de recibir notificaciones
        if (otaNode != null)
        {
            comunManagement.disableNeedNotification(otaNode);
        }

        if (otaNode != null)
        {
            // The listener is removed before disconnecting, so the state change is not handled as
            // a drop. The retry flag is left unchanged.
            otaNode.removeNodeStateListener(nodeStateListener);
            otaNode.disconnect();
        }
    }

    @Override
    public void foundNode(Node node) {
        onOtaNodeFound(node);
    }

    /**
     * Es el porcentaje de carga de la actualizacion
     * @return devuelve el numero entero 0-100 de cuantos porcientos lleva de carga
     */
    public int getProcessPercent() {

        if (fwServiceControl != null)
        {
            return fwServiceControl.getRemainingProgressInPercent();
        }
        return 0;
    }

    @Override
    public void noNodeFound() {
        if(fwServiceControl != null) {
            fwServiceControl.onUpdateResult("FW_UPDATE_ERROR");
        }
    }

    /**
     * al encontrar el OTA se configura con las caracteristicas necesarias y se conecta con los observer
     * @param node nodo OTA encontrado
     * @see ConnectionOption
     * @see FwServiceControl
     */
    public void onOtaNodeFound(Node node) {
        otaNode = node;

        // Uses the OTA feature map only, without the OCS characteristic map.
        connectionOption = ConnectionOption.builder().resetCache(true).
                enableAutoConnect(false).
                setFeatureMap(STM32OTASupport.getOTAFeatures()).
                build();

        // Nos conectamos al nodo BLE
        retryConnect = true;
        otaNode.connect(context, connectionOption);
        otaNode.addNodeStateListener(nodeStateListener);
    }

    /**
     * Reinicia el estado del porcentaje de la actualizacion
     * @see FwServiceControl
     */
    public void resetUpdatePercentStatus() {
        fwServiceControl.resetPercentStatus();
    }

    /**
     * iniciamos el escaneo, si no se puede iniciar nos indica en el observer que fallo.
     * @see SearchOtaNodePresenter
     */
    public void start() {

        scanPresenter = new SearchOtaNodePresenter(this, Manager.getSharedInstance());

        // The scan is given the last known node. If the scan cannot start, an error is reported.
        if(!scanPresenter.startScan(otaNode)){
            if(fwServiceControl != null) {
                fwServiceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }

    }

}
