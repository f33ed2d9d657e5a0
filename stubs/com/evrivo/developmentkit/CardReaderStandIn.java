// Device stand-in (not the real hardware): a card reader under Robolectric. It advertises its
// service (a UUID holding 00005301) with its working mode, flags and site code, and answers a
// phone's session on the characteristics 00004301 (the phone writes) to 00004304 (status), as the
// card SDK's GattSessionManager runs it: it takes the phone's nonce, hands over a fresh key
// reference, proves the card key with an AES-CMAC cryptogram over both, takes the chained encrypted
// commands under the session key, and answers the acknowledgement. A card-management frame that
// it is offered (a type, the key it runs under, a record) it flags in its advertisement; the phone
// then polls its status for the frame. Frames 4 and 32 ask the phone for an answer: the reader
// proves the key as for a card and takes the answer. Any other frame hands the record over: the
// reader proves the key over the nonce, key reference and counter, checks the phone's retry
// cryptogram, hands the record over block by block chained under the session key (bit 7 of the
// status while more follows, the next block when the phone asks to continue), and acknowledges
// the phone's status, the first byte of its reply, when it is 0. Every cryptogram and reply is
// computed from the key it is given and what the phone sends; a phone on another key fails
// the checks. After a completed session it drops the link, as a reader does. It sits in the SDK's
// package to compute with the SDK's own BlockCipher. While in range it advertises once a second,
// and it hears the phone's disconnect as a real stack reports it, after the call has returned.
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
    private static final byte RETRY = 0x11;
    private static final byte CONTINUE = 0x12;
    private static final byte ACK = 0x13;
    private static final byte INVALID_KEY = (byte) 253;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long ADVERTISING_INTERVAL_MS = 1000;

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
    private byte offeredType;
    private String offeredKey;
    private byte[] offeredRecord;
    private boolean management;
    private int handed;
    private int replyStart;
    private byte[] nonce;
    private byte[] sessionKey;

    /** The card key is the 16-byte AES key, as hex, that the reader shares with the card. */
    public CardReaderStandIn(String mac, String name, int mode, String siteCodeHex, String cardKeyHex) {
        super(mac);
        this.name = name;
        this.mode = mode;
        this.siteCode = Util.fromHex(siteCodeHex);
        this.cardKey = cardKeyHex;
    }

    /** Holds a card-management frame for the phone until a session has fetched it. */
    public void offerFrame(int frameType, String keyHex, byte[] record) {
        offeredType = (byte) frameType;
        offeredKey = keyHex;
        offeredRecord = record.clone();
        readvertise();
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
    public void enterRange() {
        super.enterRange();
        handler.removeCallbacks(advertising);
        handler.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
    }

    @Override
    public void leaveRange() {
        handler.removeCallbacks(advertising);
        super.leaveRange();
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            readvertise();
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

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
        byte[] data = {0x4D, 0x00, (byte) mode, (byte) (offeredType != 0 ? 4 : 0), siteCode[0], siteCode[1]};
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
        management = offeredType != 0;
        type = offeredType;
        result = new byte[18];
        replyStart = commands.size();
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
                if (management) {
                    offeredType = 0;
                }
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
        String key = management ? offeredKey : cardKey;
        boolean handsOver = management && type != 4 && type != 32;
        if (code == CHALLENGE) {
            nonce = body;
            keyReference = new byte[16];
            RANDOM.nextBytes(keyReference);
            cryptogram = BlockCipher.cryptogram(key, handsOver
                    ? Util.buildBlock(body, keyReference, 0) : Util.concat(body, keyReference));
            sessionKey = BlockCipher.cryptogram(key, Util.concat(keyReference, cryptogram));
            chain = keyReference;
            result = Util.concat(new byte[]{type, 0}, cryptogram);
        } else if (code == RETRY) {
            if (!Arrays.equals(body, BlockCipher.cryptogram(key, Util.concat(keyReference, nonce)))) {
                result = Util.concat(new byte[]{type, 1}, new byte[16]);
                return;
            }
            // The phone restarts its challenge chain: the session key covers a zero challenge.
            sessionKey = BlockCipher.cryptogram(key, Util.concat(new byte[16], cryptogram));
            handed = 0;
            handOver();
        } else if (code == CONTINUE) {
            if (handsOver && recordLeft()) {
                handOver();
            }
        } else if (code == INVALID_KEY) {
            refusals++;
        } else if (code == ACK) {
            // The acknowledgement covers the phone's status: the first byte of its reply.
            byte[] ackData = new byte[16];
            if (handsOver && commands.size() > replyStart) {
                ackData[0] = commands.get(replyStart)[0];
            }
            if (ackData[0] == 0 && Arrays.equals(body, BlockCipher.cryptogram(key, Util.concat(keyReference, ackData)))) {
                result = Util.concat(new byte[]{type, 0}, BlockCipher.cryptogram(key, Util.concat(new byte[]{1}, ackData)));
                completed = true;
            } else {
                result = Util.concat(new byte[]{type, 1}, new byte[16]);
            }
        } else {
            commands.add(Util.xor(chain, BlockCipher.decrypt(sessionKey, body)));
            chain = body;
        }
    }

    /** The record's next block, chained under the session key; bit 7 of the status while more follows. */
    private void handOver() {
        byte[] block = Arrays.copyOfRange(offeredRecord, handed * 16, handed * 16 + 16);
        handed++;
        chain = BlockCipher.encrypt(sessionKey, Util.xor(chain, block));
        result = Util.concat(new byte[]{type, (byte) (recordLeft() ? 0x80 : 0)}, chain);
    }

    /** Blocks of the record are still to be handed over. */
    private boolean recordLeft() {
        return handed * 16 < offeredRecord.length;
    }
}
