/*
 * Reassembles encrypted lock responses from a BLE node and hands each completed message to
 * LockComunManagement. enableListeners attaches listeners and reads two password halves;
 * passListener decrypts each half into EncryptUtils and, once both halves have arrived, asks
 * LockSendCommu to send the handshake. RX notifications then pass through dataListener to
 * onDataReceived, which decrypts each 18-byte frame and appends it to the shared receiveBuffer
 * until a last-chunk frame completes the message. disableListeners detaches the listeners and
 * clears the ready flags and the buffer.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassHigh;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassLow;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureRx;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import java.util.Arrays;

public class LockRespComm {

    private static LockRespComm instance = null;

    private FeatureRx featureRx;
    private LockSendCommu sendCommu;

    private LockRespComm() {
    }


    /**
     * Lazily creates a single shared instance, so the listeners, buffer and ready flags belong to
     * whichever node was last passed to enableListeners or disableListeners.
     */
    public static LockRespComm getInstance(){
        if(instance == null){
            instance = new LockRespComm();
        }
        return instance;
    }

    private FeatureReadPassHigh featureReadPassHigh;
    private FeatureReadPassLow featureReadPassLow;

    private EncryptUtils encryptUtils;

    private Node node;


    public void disableListeners(Node pNode) {
        this.highPassReady = false;
        this.lowPassReady = false;

        this.node = pNode;

        // Notifications on both the RX and send features are turned off only when featureRx was
        // found, because both steps share this check.
        if (this.featureRx != null) {
            this.featureRx.removeFeatureListener(dataListener);
            this.node.disableNotification(this.featureRx);
            this.node.disableNotification(this.sendCommu);
        }

        if (this.featureReadPassHigh != null) {
            this.featureReadPassHigh.removeFeatureListener(passListener);
        }

        if (this.featureReadPassLow != null) {
            this.featureReadPassLow.removeFeatureListener(passListener);
        }

        // Dropping any half-assembled message here means the next session starts writing at offset
        // 0.
        resetBuffer();
    }


    public void enableListeners(Node pNode) {
        // Clearing first keeps chunks from an earlier session from being prepended to the new
        // message.
        resetBuffer();

        this.node = pNode;

        this.featureRx = this.node.getFeature(FeatureRx.class);
        this.sendCommu = this.node.getFeature(LockSendCommu.class);
        if (dataListener != null && this.featureRx != null) {
            this.featureRx.addFeatureListener(dataListener);
            this.node.enableNotification(this.featureRx);
            this.node.enableNotification(this.sendCommu);
        }

        this.featureReadPassHigh = this.node.getFeature(FeatureReadPassHigh.class);
        this.featureReadPassLow = this.node.getFeature(FeatureReadPassLow.class);

        // The password listener is attached only when both halves exist; if either is missing,
        // passListener never runs and no handshake follows.
        if (this.featureReadPassHigh != null && this.featureReadPassLow != null) {
            this.featureReadPassHigh.addFeatureListener(passListener);
            this.featureReadPassLow.addFeatureListener(passListener);
        }

        this.encryptUtils = EncryptUtils.getInstance();

        // These reads are asynchronous and their values arrive in passListener, which uses
        // encryptUtils, so encryptUtils must be assigned before them.
        readPassHigh();
        readPassLow();
    }

    /**
     * Set by passListener once each decrypted half has been stored; both must be true before the
     * handshake is sent.
     */
    private boolean highPassReady = false;
    private boolean lowPassReady = false;

    private void readPassHigh() {
        if (this.node != null) {
            this.node.readFeature(this.featureReadPassHigh);
        }
    }

    private void readPassLow() {
        if (this.node != null) {
            this.node.readFeature(this.featureReadPassLow);
        }
    }


    //buffer usado na strategia de pegar por 16bytes o PDU de 2500 byts.
    byte[] receiveBuffer = new byte[2500]; //2500 bytes 2k5
    /**
     * Count of decrypted bytes assembled so far, which is also the next write position in
     * receiveBuffer.
     */
    private int receiveOffset = 0;


    private Feature.FeatureListener passListener = new Feature.FeatureListener() {
        @Override
        public void onUpdate(Feature f, Feature.Sample s) {
            if (f.getName().equals("FeatureReadCharsH")) {
                if (s.data != null) {
                    byte[] highPass = new byte[16];
                    // Samples shorter than 16 values are zero-padded, and longer ones are cut to
                    // 16 bytes.
                    for (int i = 0; i < Math.min(s.data.length, highPass.length); i++) {
                        highPass[i] = s.data[i].byteValue();
                    }
                    encryptUtils.decripAndUpdCurrentPassH(highPass);
                    highPassReady = true;
                }
            }

            if (f.getName().equals("FeatureReadCharsL")) {
                if (s.data != null) {
                    byte[] lowPass = new byte[16];
                    for (int i = 0; i < Math.min(s.data.length, lowPass.length); i++) {
                        lowPass[i] = s.data[i].byteValue();
                    }
                    encryptUtils.decripAndUpdCurrentPassL(lowPass);
                    lowPassReady = true;
                }
            }

            // Both flags stay true until disableListeners, so every later update of either half
            // sends the handshake again.
            if (highPassReady & lowPassReady) {
                sendCommu.sendHandShake();
            }
        }
    };


    //Recebimos dados do characteristic RX crriptografado.
    private Feature.FeatureListener dataListener =
            new Feature.FeatureListener() {
                @Override
                public void onUpdate(Feature f, Feature.Sample s) {
                    if (s != null) {
                        byte[] valor = new byte[s.data.length];
                        for (int i = 0; i < s.data.length; i++) {
                            // byteValue keeps only the low 8 bits of each sample number.
                            valor[i] = s.data[i].byteValue();
                        }
                        onDataReceived(valor);
                    }
                }
            };


    private void onDataReceived(byte[] pData) {

        if (pData == null) {
            return;
        }

        // package error, discard
        if (pData.length != 18) {
            return;
        }

        try {
            byte[] temp = new byte[16];
            // Each frame has two header bytes followed by 16 encrypted bytes. Byte 0 is a flag
            // where 1 marks the last chunk, and byte 1 is the number of bytes used from that last
            // chunk.
            System.arraycopy(pData, 2, temp, 0, 16);
            // get dynamic password
            byte[] passString = encryptUtils.getDynamicPass();
            // decrypt
            temp = encryptUtils.decrypt(temp, passString);

            // Middle chunks always contribute 16 bytes. Java bytes are signed, so a length byte of
            // 0x90 reads as -112 and is rejected below.
            int chunkLen = (pData[0] != 1) ? 16 : pData[1];
            // The buffer fits 156 full chunks (2496 bytes). After that, a last chunk longer than 4
            // bytes, for example 2496 + 8 = 2504, is reported as an error and the buffer is
            // cleared.
            if (temp == null || chunkLen < 0 || chunkLen > 16 || chunkLen > temp.length
                    || receiveOffset + chunkLen > receiveBuffer.length) {
                //notify observers about error.
                LockComunManagement.notifyReceivedData(null, 0);
                resetBuffer();
                return;
            }

            if (pData[0] != 1) {
                // Pdu incomplete, copy to receive data buffer
                System.arraycopy(temp, 0, receiveBuffer, receiveOffset, 16);
                receiveOffset += 16;
            } else {
                // package last, read length and copy to PDU ,
                System.arraycopy(temp, 0, receiveBuffer, receiveOffset, pData[1]);
                receiveOffset += pData[1];
                //notify observers about received data.
                // Example: two middle chunks and then a last chunk with byte 1 = 8 give 40 bytes.
                // The shared buffer itself is passed and is zeroed by resetBuffer right after, so
                // observers must use or copy it before returning.
                LockComunManagement.notifyReceivedData(receiveBuffer, receiveOffset);
                resetBuffer();
            }
        } catch (Exception e) {
            //notify observers about error.
            LockComunManagement.notifyReceivedData(null, 0);
            e.printStackTrace();
        }
    }

    // reset buffer
    private void resetBuffer() {
        Arrays.fill(receiveBuffer,(byte)0);
        receiveOffset = 0;
    }

}
