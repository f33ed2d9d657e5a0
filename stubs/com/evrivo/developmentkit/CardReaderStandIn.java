// Device stand-in (not the real hardware): a card reader under Robolectric. It advertises its
// service (a UUID holding 00005301) with its working mode, flags and site code, and answers a
// phone's session on the characteristics 00004301 (the phone writes) to 00004304 (status), as the
// card SDK's GattSessionManager runs it: it takes the phone's nonce, hands over a fresh key
// reference, proves the card key with an AES-CMAC cryptogram over both, takes the chained encrypted
// commands under the session key, and answers the acknowledgement. Every cryptogram and reply is
// computed from the card key it is given and what the phone sends; a phone on another key fails
// the checks. After a completed session it drops the link, as a reader does. It sits in the SDK's
// package to compute with the SDK's own BlockCipher.
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import devices.BlePeripheralStandIn;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CardReaderStandIn extends BlePeripheralStandIn {
    public static final UUID SERVICE = UUID.fromString("00005301-0000-1000-8000-00805f9b34fb");
    private static final UUID SETUP = UUID.fromString("00004301-0000-1000-8000-00805f9b34fb");
    private static final UUID RESULT = UUID.fromString("00004302-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("00004303-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS = UUID.fromString("00004304-0000-1000-8000-00805f9b34fb");
    private static final byte CHALLENGE = 0x10;
    private static final byte ACK = 0x13;
    private static final byte INVALID_KEY = (byte) 253;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final int mode;
    private final byte[] siteCode;
    private final String cardKey;
    private final List<byte[]> commands = new ArrayList<>();
    private int completedSessions;
    private int refusals;

    private boolean linked;
    private byte type;
    private byte[] keyReference = new byte[16];
    private byte[] cryptogram = new byte[16];
    private byte[] chain;
    private byte[] result = new byte[18];
    private boolean completed;

    /** The card key is the 16-byte AES key, as hex, that the reader shares with the card. */
    public CardReaderStandIn(String mac, String name, int mode, String siteCodeHex, String cardKeyHex) {
        super(mac);
        this.name = name;
        this.mode = mode;
        this.siteCode = hex(siteCodeHex);
        this.cardKey = cardKeyHex;
    }

    /** The decrypted command blocks the phone sent, in order. */
    public List<byte[]> getCommands() {
        return commands;
    }

    public int getCompletedSessions() {
        return completedSessions;
    }

    /** Sessions the phone ended with an invalid-key frame. */
    public int getRefusals() {
        return refusals;
    }

    @Override
    protected String name() {
        return name;
    }

    @Override
    protected byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        byte[] uuid = new byte[16];
        long msb = SERVICE.getMostSignificantBits();
        long lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >> (8 * i));
            uuid[8 + i] = (byte) (msb >> (8 * i));
        }
        out.write(uuid, 0, 16);
        byte[] data = {0x4D, 0x00, (byte) mode, 0, siteCode[0], siteCode[1]};
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    @Override
    protected boolean linkInStack() {
        return false;
    }

    @Override
    protected void onConnected() {
        linked = true;
        completed = false;
        type = 0;
        result = new byte[18];
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writable(SETUP, this::onWrite));
        service.addCharacteristic(live(RESULT, () -> {
            if (completed) {
                // The phone has read the acknowledgement: the reader ends the session.
                completed = false;
                completedSessions++;
                handler.post(this::dropLink);
            }
            return result;
        }));
        service.addCharacteristic(live(DATA, () -> keyReference));
        service.addCharacteristic(live(STATUS, () -> new byte[]{type, 0}));
        return Collections.singletonList(service);
    }

    private void dropLink() {
        linked = false;
        leaveRange();
        enterRange();
    }

    /** A characteristic read live, readable only while the link is up. */
    private BluetoothGattCharacteristic live(UUID uuid, java.util.function.Supplier<byte[]> value) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            @SuppressWarnings("deprecation")
            public byte[] getValue() {
                return value.get().clone();
            }

            @Override
            public int getProperties() {
                return linked ? super.getProperties() : 0;
            }
        };
    }

    /** A frame from the phone: type, code, then 16 bytes. */
    private void onWrite(byte[] frame) {
        if (frame.length < 18) {
            return;
        }
        type = frame[0];
        byte code = frame[1];
        byte[] body = Arrays.copyOfRange(frame, 2, 18);
        if (code == CHALLENGE) {
            keyReference = new byte[16];
            RANDOM.nextBytes(keyReference);
            cryptogram = BlockCipher.cryptogram(cardKey, concat(body, keyReference));
            chain = keyReference;
            result = concat(new byte[]{type, 0}, cryptogram);
        } else if (code == INVALID_KEY) {
            refusals++;
        } else if (code == ACK) {
            byte[] ackData = new byte[16];
            if (Arrays.equals(body, BlockCipher.cryptogram(cardKey, concat(keyReference, ackData)))) {
                result = concat(new byte[]{type, 0}, BlockCipher.cryptogram(cardKey, concat(new byte[]{1}, ackData)));
                completed = true;
            } else {
                result = concat(new byte[]{type, 1}, new byte[16]);
            }
        } else {
            byte[] sessionKey = BlockCipher.cryptogram(cardKey, concat(keyReference, cryptogram));
            byte[] plain = BlockCipher.decrypt(sessionKey, body);
            byte[] command = new byte[16];
            for (int i = 0; i < 16; i++) {
                command[i] = (byte) (plain[i] ^ chain[i]);
            }
            chain = body;
            commands.add(command);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
