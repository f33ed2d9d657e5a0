/*
 * Relays each stage of a BLE transaction to BleEventDispatcher, and for types 33, 64 and 65 also
 * to EventBroadcaster. handleReceived and sendStatus bracket a transaction with start and end
 * events. dispatchFrame splits incoming data so that type-33 frames go only to EventBroadcaster
 * and frames of every other type go to BleEventDispatcher. The class holds no state, and every
 * method passes its arguments straight through.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Forwards BLE transaction events to the event dispatcher and the action sender.
 */
final class CommandDispatcher {

    static void release(Context context) {
        BleEventDispatcher.notifyConnect(context);
    }

    /**
     * Types 33, 64 and 65 also send a start through EventBroadcaster. Every type gets the start event.
     */
    static void handleReceived(BleTransaction transaction, Context context) {
        if (transaction.type == 33
                || transaction.type == 64
                || transaction.type == 65) {
            EventBroadcaster.reset(context);
        }
        BleEventDispatcher.notifyStart(context, transaction.type);
    }

    static void sendCommand(Context context, byte opCode, byte param) {
        BleEventDispatcher.notifyOpCode(context, opCode, param);
    }

    static void dispatchFrame(BleTransaction transaction, byte opCode, byte[] payload, Context context) {
        // For type 33, opcode -125 (0x83) splits the payload into a 14-byte name (bytes 0–13, one
        // char per byte) and bytes 14–15 as hex. Opcode -123 (0x85) uses the same name but only
        // byte 14. Any other type-33 opcode forwards the raw payload.
        if (transaction.type != 33) {
            BleEventDispatcher.notifyDataIn(context, opCode, payload);
        } else if (opCode == -125) {
            EventBroadcaster.notifyKeyValue(context,
                    ByteStrings.bytesToString(Util.subBytes(payload, 0, 14)),
                    Util.toHexString(Util.subBytes(payload, 14, 2), false));
        } else if (opCode == -123) {
            EventBroadcaster.notifyPair(context,
                    ByteStrings.bytesToString(Util.subBytes(payload, 0, 14)),
                    Util.toHexString(Util.subBytes(payload, 14, 1), false));
        } else {
            EventBroadcaster.notifyBytes(context, payload);
        }
    }

    static void sendFrame(Context context, BleTransaction transaction, byte opCode, byte[] payload) {
        BleEventDispatcher.notifyDataOut(context, transaction, opCode, payload);
    }

    static void sendStatus(BleTransaction transaction, Context context) {
        if (transaction.type == 33
                || transaction.type == 64
                || transaction.type == 65) {
            // EventBroadcaster's end event also carries the transaction's UUID text, while
            // BleEventDispatcher gets the status for every type.
            EventBroadcaster.notifyEnd(context, transaction.getUuidText(), transaction.status);
        }
        BleEventDispatcher.notifyEnd(context, transaction.status);
    }

    static void notifyVcard(Vcard vcard, Context context) {
        EventBroadcaster.notifyVcard(context, vcard, 0);
    }

    static void setEnabled(Context context, boolean connected) {
        // EventBroadcaster is told the work is done before BleEventDispatcher gets the connected
        // flag.
        EventBroadcaster.notifyDone(context);
        BleEventDispatcher.notifyDisconnected(context, connected);
    }
}
