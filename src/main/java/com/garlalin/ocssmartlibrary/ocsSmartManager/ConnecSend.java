package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.callbacks.OnFrameSent;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.OcsBleConfiguration;

/**
 * La classe ConnecSend es la encargada de gestionar la conexion del dispositivo con el movil y enviar tramas
 * de comandos hacia los dispositivos conectados.
 * @exception IllegalArgumentException 1. Callback shall be set
 * 2. Node shall be set
 * 3. frame shall be set
 */
public class ConnecSend {

    private LockComunManagement comunManagement;

    private Context context = null;

    private Node connectedNode;

    /**
     * Overwritten by every ConnectAndSend with responseTimeoutSeconds * 1000. It sets how long to wait
     * for the reply once the frame has been sent.
     */
    private int timeoutMs = 15000;

    private Handler handler;
    private String frame;
    private ProcessCallback callback;

    // Para que se conecte y que se trate cuando se desconecta
    private static boolean autoReconnect = true;
    private ConnectionOption connectionOption;


    /**
     * One timeout covers both phases. It is first armed for the connection, then re-armed by
     * sendFrame for the reply. When it fires it closes the link and reports SEND_NACK.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run()
        {
            cleanup(connectedNode);
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
        }
    };

    private static boolean connecting = false;

    /**
     * Constructor, creamos el comunManagement
     * @param context es usado para hacer la gestion del bluetooth
     * @see Context
     */
    public ConnecSend(Context context) {
        this.context = context;
        comunManagement = LockComunManagement.getInstance();
    }

    /**
     * Common end of every outcome. It stops the pending timeout so a second result cannot be
     * reported, and drops notifications. It detaches the state listener before disconnecting, so
     * the drop is not caught by the reconnect branch. It also clears the connecting flag. Callers
     * run it before notifying the callback.
     */
    private void cleanup(Node currentNode)
    {
        if (handler != null)
        {
            handler.removeCallbacks(timeoutRunnable);
        }
        if(currentNode != null)
            comunManagement.disableNeedNotification(currentNode);
        if(connectedNode != null)
        {
            connectedNode.removeNodeStateListener(nodeStateListener);
            connectedNode.disconnect();
        }
        setConnecting(false);
    }

    private void enableHandShake(Node currentNode, OnHandShake handshake)
    {
        if (currentNode != null)
            comunManagement.enableNeededNotification(currentNode, handshake);
    }

    // Para que se conecte y que se trate cuando se desconecta
    private OnHandShake handShakeListener = new OnHandShake() {

        @Override
        public void OnHandShakeDone(byte[] data, Node currentNode) {

            // The frame is sent only after the handshake succeeds. A null frame at this point ends
            // with SEND_NACK.
            sendFrame(currentNode, frame);
        }

        @Override
        public void OnHandShakeError(Node currentNode) {

            cleanup(currentNode);
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
        }
    };


    // Para que se conecte y que se trate cuando se desconecta
    private Node.NodeStateListener nodeStateListener = (node, newState, prevState) -> {

        if(node == null) {
            return;
        }

        // Only nodes advertising the name "OCS_L" are handled; any other name is ignored.
        if(!node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME)){
            return;
        }

        if ((newState == Node.State.Connected) && (prevState != Node.State.Connected)){

            connectedNode = node;
            // Once connected, later drops are not retried. The flag is static, so it is shared by
            // all ConnecSend instances.
            autoReconnect = false;

            // Enable handshake
            enableHandShake(node, handShakeListener);

        }else if (((prevState == Node.State.Connected)||(prevState == Node.State.Connecting)) &&
                ((newState == Node.State.Unreachable) || (newState == Node.State.Dead))){

            // Before the first connection, a drop while connecting retries with the same options.
            // This repeats until the node connects or the connect timeout runs cleanup.
            if(autoReconnect) {
                connectedNode.connect(context, connectionOption);

            }
        }
    };

    private void sendFrame(Node currentNode, String frameCobeData)
    {
        if(frameCobeData == null) {

            cleanup(currentNode);
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
            return;
        }

        if (handler != null)
        {
            // Replaces the connect timeout with the reply timeout. For example, responseTimeoutSeconds
            // 5 gives 5000 ms.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, timeoutMs);
        }

        comunManagement.sendFrame(frameCobeData, new OnFrameSent() {
            @Override
            public void OnFrameSentDone(byte[] data) {

                cleanup(currentNode);
                callback.onSuccess(BinaryHelper.fromBytesToHex(data));

            }

            @Override
            public void OnFrameSentError() {

                cleanup(currentNode);
                callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
            }
        });
    }

    private void setConnecting(boolean value) {
        this.connecting = value;
    }



    /**
     * Para que se conecte y que se trate cuando se desconecta
     * @param node es el parametro esencial para generar la conexion y le enviaremos los datos
     * @param connecTimeoutSeconds Tiempo maximo de conexion al dispositivo dado
     * @param responseTimeoutSeconds Tiempo maximo de enviar el mensaje, en segundos
     * @param frame_hex Mensaje que le enviamos
     * @param callback accion que debe hacer despues de completar la conexion y poder enviar el mensaje
     * @see ProcessCallback
     */
    public void ConnectAndSend(Node node, int connecTimeoutSeconds, int responseTimeoutSeconds, String frame_hex, ProcessCallback callback) {

        // Any one of the three being null throws, not only the callback.
        if (callback == null || node == null || frame_hex == null)
        {
            throw new IllegalArgumentException("Callback object cannot be null");
        }

        setConnecting(true);

        // A new Node is built from the given node's device, RSSI and advertise info. The
        // connection and the listener belong to this new instance, not to the argument.
        connectedNode = new Node(node.getDevice(), node.getLastRssi(), node.getAdvertiseInfo());
        final ConnectionOption.ConnectionOptionBuilder builder = ConnectionOption.builder().resetCache(true).
                enableAutoConnect(false);

        // The characteristic map is set only for valid OCS device nodes.
        if (OcsBleConfiguration.isValidOCSDeviceNode(node)) {
            builder.setFeatureMap(OcsBleConfiguration.getCharacteristicMapping());
        }

        frame = frame_hex;
        connectionOption = builder.build();

        this.callback = callback;
        
        // Iniciamos el handler con el tiempo proporcionado en connectTimeoutSeconds(segundos) a milisegundos(multiplicamos por 1000).
        // Este handler se usa para lanzar un timeOut.

        if (handler != null)
        {
            // El handler de conexion sigue activo, lo borramos
            handler.removeCallbacks(timeoutRunnable);
        }
        // Reiniciamos el handler
        handler = new Handler(Looper.getMainLooper());

        // The connect timeout has a floor of 3 s. A value of 0 or below gives 3000 ms, and 10
        // gives 10000 ms.
        if (connecTimeoutSeconds < 3){
            connecTimeoutSeconds = 3;
        }
        int connectTimeOutMS = connecTimeoutSeconds * 1000 ;
        handler.postDelayed(timeoutRunnable, connectTimeOutMS);

        // Re-armed on every call, since an earlier connection may have cleared it.
        autoReconnect = true;
        this.timeoutMs = responseTimeoutSeconds * 1000;

        // Nos conectamos al dispositivo
        connectedNode.connect(context, connectionOption);
        connectedNode.addNodeStateListener(nodeStateListener);
    }

    public void finishCurrentConnection(){

        if (connectedNode != null){

            cleanup(connectedNode);

        }

    }

    public boolean isConnecting() {
        return this.connecting;
    }
}
