/*
 * Runs the download as a state machine. download sends the first request and sets step; each reply
 * to onServerResponseReceived is handled by the branch for the current step, which sends the next
 * request and advances step. The class-wide active flag keeps a second download from starting, and
 * end is the single exit that clears state, frees the flag and reports.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Base64;

import java.util.List;

/**
 * One card download from the card server, in three commands: the key request (the device's
 * public key goes out, the round's secret comes back encrypted under it), the data request (the
 * card, encrypted under the round's key), and the confirmation. It ends in
 * UpdateNotifier.notifyVcardDownloadEnd: -1 downloaded, -2 upgraded, -3 transferred, or the
 * server's failure code. Only one download runs at a time.
 */
final class BleStatus implements ServerResponseListener {
    /**
     * Shared by all instances: while it is true, download returns at once without any
     * notification.
     */
    private static volatile boolean active;

    private final Context context;
    private final String uuid;
    private final String user;
    private final int type;
    /**
     * 0 means idle and 1 to 3 name the command whose reply is awaited; it is set before each send
     * so that the reply lands in the right branch.
     */
    private int step;
    /**
     * Derived from the key reply and used both to encrypt the user and to decrypt the card; reset
     * drops it.
     */
    private byte[] roundKey;
    /**
     * Read from the card JSON; at step 3 a value of 2 ends with -2, 3 ends with -3, and anything
     * else ends with -1.
     */
    private int operation;

    BleStatus(Context context, String uuid, String user, int type) {
        this.context = context.getApplicationContext();
        this.uuid = uuid;
        this.user = user;
        this.type = type;
    }

    static boolean isBusy() {
        return active;
    }

    static void setActive(boolean value) {
        active = value;
    }

    /** The card server's host, a run-time name like the rest of the server's address. */
    private static String host() {
        return PrefNames.name(14, 12);
    }

    void download() {
        if (isBusy()) {
            return;
        }
        setActive(true);
        step = 1;
        UpdateNotifier.notifyVcardDownloadStart(context);
        // The sender is built with this object as its listener; the instance is not kept, and the
        // request goes out through a static call.
        new ServerCommandSender(this, context, host(), type);
        ServerCommandSender.sendKeyRequest(Util.encodeParam(
                PayloadUtil.buildKeyRequest(uuid, Codec.getPublicKey(), context, type)));
    }

    /** Back to no download, as after a failure. */
    void reset() {
        // Unlike end, this leaves the busy flag set and sends no notification.
        step = 0;
        roundKey = null;
    }

    private void end(int code) {
        // The flag is freed before listeners hear of the end, so a listener reacting to it can
        // start a new download at once.
        reset();
        setActive(false);
        UpdateNotifier.notifyVcardDownloadEnd(context, code);
    }

    /** An empty reply (the request could not be made) is a server error, 11. */
    @Override
    public void onServerResponseReceived(String response) {
        if (response == null || response.isEmpty()) {
            end(11);
            return;
        }
        // A non-zero status ends the download at any step with that code, so a status of 7 is
        // reported as 7.
        int status = PayloadUtil.getStatusCode(response);
        if (status != 0) {
            end(status);
            return;
        }
        switch (step) {
            case 1:
                byte[] secret = Codec.decrypt(Util.decodeBytes(PayloadUtil.getPublicKey(response)));
                // A reply whose secret cannot be decrypted ends with 13.
                if (secret == null) {
                    end(13);
                    return;
                }
                roundKey = BlockCipher.deriveKey(secret);
                String iv = Util.generateIvString(16);
                // A null user is encrypted as an empty string, the same value whose digest is sent
                // alongside it.
                byte[] encrypted = BlockCipher.encrypt(roundKey, Util.stringToBytes(user == null ? "" : user),
                        Util.fromHex(iv), "/ISO10126Padding");
                String data = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                step = 2;
                ServerCommandSender.sendUuidDataRequest(Util.encodeParam(PayloadUtil.buildUuidDataRequest(uuid, data, iv,
                        Util.toHex(BlockCipher.digest(Util.stringToBytes(user == null ? "" : user)), false), type)));
                break;
            case 2:
                byte[] plain = BlockCipher.decrypt(roundKey, Base64.decode(PayloadUtil.parseData(response), Base64.DEFAULT),
                        Util.fromHex(PayloadUtil.getIv(response)), "/ISO10126Padding");
                // A failed decryption ends with 4; card JSON that parses neither as a list nor as
                // one card ends with 16.
                if (plain == null) {
                    end(4);
                    return;
                }
                String cardJson = new String(plain, java.nio.charset.StandardCharsets.UTF_8);
                List<Vcard> cards = PayloadUtil.parseVcardList(cardJson, uuid);
                if (cards == null || cards.isEmpty()) {
                    Vcard card = PayloadUtil.parseVcard(cardJson);
                    if (card == null) {
                        end(16);
                        return;
                    }
                    cards = java.util.Collections.singletonList(card);
                }
                // The cards are stored before the confirmation goes out, so a failed confirmation
                // ends the download with its code but leaves the stored cards in place.
                ArcBlue.getInstance(context).getCardStore().insertVcards(cards);
                operation = PayloadUtil.getOperationType(cardJson);
                step = 3;
                ServerCommandSender.sendStatusReport(Util.encodeParam(PayloadUtil.buildStatusJson(0)));
                break;
            case 3:
                end(operation == 2 ? -2 : this.operation == 3 ? -3 : -1);
                break;
            // A zero-status reply with no step running, as after end, is dropped without a
            // notification.
            default:
                break;
        }
    }
}
