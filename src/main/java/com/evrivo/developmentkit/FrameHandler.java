/*
 * Applies BLE transactions to a DataStore and builds their replies. computeStatus checks
 * preconditions and writes a 16-byte reply whose first byte becomes transaction.status.
 * processRequest then writes received data into the store (imports, updates, the pending conf-name
 * selection and BlockCipher key entries), and its branches for types 33, 36, 38 and 39 act only on
 * status 0. prepareResponse fills outgoing payloads for types 4 and 32, and resolveName picks the
 * key string a type uses. Types 33, 35, 36, 38 and 39 mark the store's vCards as changed.
 */
package com.evrivo.developmentkit;

import java.util.List;

/**
 * Handles BLE transaction types against the vCard database: applies received data
 * and computes the response status and payload.
 */
final class FrameHandler {

    /**
     * Returns true as soon as any entry is one of the isTerminalType types; types such as 4 or 32
     * don't count, and a null or empty list gives false.
     */
    static boolean containsKnownType(List<Integer> types) {
        if (types == null) {
            return false;
        }
        for (int type : types) {
            if (isTerminalType(type)) {
                return true;
            }
        }
        return false;
    }

    static boolean isKnownType(BleTransaction transaction) {
        if (transaction == null) {
            return false;
        }
        switch (transaction.type) {
            // The constant (byte) 0xff equals -1, so this case matches a type holding -1.
            case (byte) 0xff:
            case 4:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                return true;
            default:
                return false;
        }
    }

    static void processRequest(BleTransaction transaction, DataStore database) {
        byte[] payload = transaction.getPayload();
        switch (transaction.type) {
            case 33:
                if (transaction.status == 0) {
                    database.importVcardRecord(payload);
                    break;
                }
                break;
            case 36:
                if (transaction.status != 0) {
                    break;
                } else if (database.isTypeThree(Util.toHexString(Util.subBytes(payload, 0, 14), false))) {
                    break;
                } else {
                    database.applyVcardUpdate(payload);
                    BlockCipher.setEntry(Util.subBytes(payload, 14, 1)[0], Util.toHexString(Util.subBytes(payload, 16, 16), false));
                    break;
                }
            case 37:
                // Type 37 selects a card by the conf name in bytes 0–13. If either decrypted value
                // is null, entries 0 and 1 are both reset to BlockCipher.emptyValue and the
                // pending data is cleared. Otherwise entry 0 gets the primary value and entry 1
                // the secondary. The conf-name bytes are stored as pending in both cases.
                if (database.containsConfName(Util.subBytes(payload, 0, 14))) {
                    byte[] m_ConfNameBytes = Util.subBytes(payload, 0, 14);
                    Vcard card = database.getVcardByConfName(Util.toHexString(m_ConfNameBytes, false));
                    String primary = card.decryptPrimaryValue();
                    String secondary = card.decryptSecondaryValue();
                    if (card == null || primary == null || secondary == null) {
                        BlockCipher.setEntry((byte) 1, BlockCipher.emptyValue);
                        BlockCipher.setEntry((byte) 0, BlockCipher.emptyValue);
                        database.storePendingBytes(Util.subBytes(payload, 0, 14));
                        database.setPendingData("");
                        break;
                    } else {
                        BlockCipher.setEntry((byte) 0, primary);
                        BlockCipher.setEntry((byte) 1, secondary);
                        database.storePendingBytes(m_ConfNameBytes);
                        break;
                    }
                }
                break;
            case 38:
                if (transaction.status == 0) {
                    database.importNamedVcard(payload);
                    database.setPendingData("");
                    break;
                }
                break;
            case 39:
                if (transaction.status == 0) {
                    database.importOrUpdateVcard(payload);
                }
                break;
            default:
                break;
        }
        // This flag is set by type alone, not status, so a type-33 transaction with a nonzero
        // status still marks the vCards as changed.
        if (isTerminalType(transaction.type)) {
            database.vcardsChanged = true;
        }
    }

    static void prepareResponse(BleTransaction transaction, DataStore database) {
        transaction.getPayload();
        switch (transaction.type) {
            // Type 4 answers with 16 zero bytes and type 32 with the store's packed conf names;
            // every other type keeps its current payload.
            case 4:
                transaction.setPayload(new byte[16]);
                break;
            case 32:
                transaction.setPayload(database.packConfNames());
                break;
            default:
                break;
        }
    }

    static String resolveName(BleTransaction transaction) {
        switch (transaction.type) {
            // Types 4, 32, 37 and 38 use the default key, 33, 35 and 36 the primary key, and 34
            // the secondary key. Type 39 parses the stored address with JsonParser and hex-encodes
            // the result, 64 and 65 use the transaction's own name, and any other type gives null.
            case 4:
            case 32:
            case 37:
            case 38:
                return BlockCipher.getDefaultKey();
            case 33:
            case 35:
            case 36:
                return BlockCipher.getPrimaryKey();
            case 34:
                return BlockCipher.getSecondaryKey();
            case 39:
                JsonParser jsonParser = new JsonParser();
                ArcBlue arcBlue = ArcBlue.peekInstance();
                String value = PreferenceStore.getAddress(arcBlue.appContext);
                byte[] bytes = jsonParser.parse(value);
                return Util.toHexString(bytes, false);
            case 64:
            case 65:
                return transaction.name;
            default:
                return null;
        }
    }

    static void computeStatus(BleTransaction transaction, DataStore database) {
        byte[] statusPayload = null;
        byte[] payload = transaction.getPayload();
        byte[] reply;

        // Types 33–36 share a guard chain: 0x23 when there is no pending data, 0x22 when the
        // payload fails the key-prefix match, and 2 on a conf-name hash match (33, 35, 36) or, for
        // 35 and 36, a type-three name. When no guard fires, 33 and 36 keep 16 zero bytes (status
        // 0), while 34 and 35 take the store's built reply, whose byte 0 becomes the status.
        switch (transaction.type) {
            case 33:
                reply = new byte[16];
                if (!database.hasPendingData()) {
                    reply[0] = (byte) 0x23;
                } else if (!database.matchesKeyPrefix(payload)) {
                    reply[0] = (byte) 0x22;
                } else if (Vcard.matchesConfNameHash(payload)) {
                    reply[0] = 2;
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 34:
                reply = new byte[16];
                if (!database.hasPendingData()) {
                    reply[0] = (byte) 0x23;
                } else if (!database.matchesKeyPrefix(payload)) {
                    reply[0] = (byte) 0x22;
                } else {
                    reply = database.buildVcardReply(payload);
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 35:
                reply = new byte[16];
                if (!database.hasPendingData()) {
                    reply[0] = (byte) 0x23;
                } else if (!database.matchesKeyPrefix(payload)) {
                    reply[0] = (byte) 0x22;
                } else if (Vcard.matchesConfNameHash(payload)) {
                    reply[0] = 2;
                } else if (database.isTypeThree(Util.toHexString(Util.subBytes(payload, 0, 14), false))) {
                    reply[0] = 2;
                } else {
                    reply = database.buildDeleteReply(payload);
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 36:
                reply = new byte[16];
                if (!database.hasPendingData()) {
                    reply[0] = (byte) 0x23;
                } else if (!database.matchesKeyPrefix(payload)) {
                    reply[0] = (byte) 0x22;
                } else if (Vcard.matchesConfNameHash(payload)) {
                    reply[0] = 2;
                } else if (database.isTypeThree(Util.toHexString(Util.subBytes(payload, 0, 14), false))) {
                    reply[0] = 2;
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 37:
                // Type 37 yields 0x20 when the conf name in bytes 0–13 is unknown, otherwise 0,
                // which lets processRequest load the card's values.
                boolean m_ConfNameExists = database.containsConfName(Util.subBytes(payload, 0, 14));
                reply = new byte[16];
                transaction.status = reply[0];
                if (!m_ConfNameExists) {
                    reply[0] = (byte) 0x20;
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 38:
                reply = new byte[16];
                byte[] m_ConfNameBytes = Util.subBytes(payload, 0, 14);
                // Type 38 refuses with 2 on a hash match and 0x24 when the name already exists, so
                // only a new name ends with status 0 and is imported.
                if (Vcard.matchesConfNameHash(payload)) {
                    reply[0] = 2;
                } else if (database.containsConfName(m_ConfNameBytes)) {
                    reply[0] = 0x24;
                }
                statusPayload = reply;
                transaction.status = statusPayload[0];
                break;
            case 39:
                reply = new byte[16];
                // Type 39 changes status only when refusing with 0x25, so a passing request keeps
                // whatever status the transaction already had.
                if (database.hasCsnPlusVcard()) {
                    reply[0] = 0x25;
                    transaction.status = 0x25;
                }
                statusPayload = reply;
                break;
        }
        // Types outside 33–39 leave statusPayload null, so their payload is not replaced.
        if (statusPayload != null) {
            transaction.setPayload(statusPayload);
        }
    }

    /**
     * The types after which processRequest sets vcardsChanged and that containsKnownType looks
     * for.
     */
    private static boolean isTerminalType(int type) {
        return type == 33 || type == 35 || type == 36 || type == 38 || type == 39;
    }
}
