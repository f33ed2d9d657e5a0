/*
 * Builds and reads frames held as hex strings, where each frame is a chain of records made of a
 * tag byte, a length byte and that many data bytes. Each generated or rebuilt frame ends with an
 * FE 02 record whose two data bytes are a CRC-16. The generate methods assemble request,
 * configuration, master and user frames from record objects and seal them with appendCrc16. The
 * get, parse and access methods find records by tag through findFirstRecordByTag or
 * collectRecordsByTag, then decode fixed byte offsets. The update and release methods copy an
 * existing frame record by record, replace some records, drop the old trailer and append a new
 * one.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All instance fields are final and set in the constructor from the class constants, so every
 * method works only on the frame strings and arrays passed in.
 */
public class Parser {

    /**
     * Through freeGroupPrefix, shifted left by two, this gives 0b00000100, the entry prefix that
     * getFreeLocksFromFrame looks for; hasAccessToOcsLock tests the same value as a literal.
     */
    public static final byte FREE_LOCKS_GROUP_PREFIX = 1;

    public static final byte DEDICATED_LOCKS_GROUP_PREFIX = 2;

    public static final byte DEFAULT_LOCKS_GROUP_PREFIX = 0;

    private static Parser instance = null;

    /**
     * Prefix for free locks group
     */
    private final byte freeGroupPrefix;

    /**
     * Prefix for default group
     */
    private final byte defaultGroupPrefix;

    private final byte reservedGroupPrefix;

    /**
     * Private, so instances come only from getParser.
     */
    private Parser() {
        this.freeGroupPrefix = FREE_LOCKS_GROUP_PREFIX;
        this.defaultGroupPrefix = DEFAULT_LOCKS_GROUP_PREFIX;
        this.reservedGroupPrefix = DEFAULT_LOCKS_GROUP_PREFIX;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, start value 0xFFFF, most significant bit first and no
     * final XOR, the parameter set commonly called CRC-16/CCITT-FALSE. For each data bit, the
     * register's bit 15 is compared with it, the register is shifted left, and it is XORed with
     * the polynomial when the two bits differ. Bits shifted above bit 15 pile up in the int but
     * never feed back, because only bit 15 is tested, and the final mask removes them.
     */
    private int computeCrc16(byte[] bytes) {
        final int polynomial = 0x1021;
        int crc = 0xFFFF;

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                // i = 0 reads bit 7, so each byte is fed from its most significant bit down.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * "FE02" is appended before the CRC is computed, so the checksum covers those two header bytes
     * as well as the data. The CRC hex then completes a 4-byte FE record whose length byte 02
     * counts the two CRC bytes. A sealed frame is therefore 8 hex characters longer than its data,
     * which is the amount addDateTimeCommandToFrame strips.
     */
    private String appendCrc16(String dataString) {
        dataString += "FE02";
        byte[] mBytes = BinaryHelper.fromHexToBytes(dataString);
        int crc = computeCrc16(mBytes);
        String crcHex = BinaryHelper.fromIntToHex2Bytes(crc);
        dataString += crcHex;
        return dataString;
    }

    /**
     * Walks the frame as a chain of records. A record with length byte n takes n + 2 bytes, and
     * the walk moves on by dropping those bytes. Every record whose tag equals tagId is returned
     * whole, tag and length included. For example, 01 02 AA BB 07 01 CC with tagId 7 yields one
     * record, 07 01 CC. Null is returned both when nothing matches and when the chain is broken.
     */
    private ArrayList<byte[]> collectRecordsByTag(String frame, int tagId) {
        byte[] allPayload;
        ArrayList<byte[]> records = new ArrayList<>();

        try {
            allPayload = BinaryHelper.fromHexToBytes(frame);

            while (allPayload.length > 0) {
                if (allPayload[0] == (byte) tagId) {
                    // copyOfRange pads with zeros when the length byte runs past the end. The skip
                    // that follows then starts beyond the array and throws, so a truncated record
                    // still ends in null; a single leftover byte throws at the length read.
                    records.add(Arrays.copyOfRange(
                            allPayload,
                            0,
                            BinaryHelper.from1ByteToInt(allPayload[1]) + 2
                    ));
                }
                allPayload = Arrays.copyOfRange(
                        allPayload,
                        BinaryHelper.from1ByteToInt(allPayload[1]) + 2,
                        allPayload.length
                );
            }
        } catch (Exception ex) {
            return null;
        }

        // An empty result is reported as null, not as an empty list, so callers only test for
        // null.
        if (records.size() == 0) return null;

        return records;
    }

    /**
     * Uses the same walk as collectRecordsByTag but stops at the first match, so a malformed tail
     * after that match is never read. A break in the chain before the match, or no match at all,
     * gives null.
     */
    private byte[] findFirstRecordByTag(String frame, int tagId) {
        byte[] payload;

        try {
            payload = BinaryHelper.fromHexToBytes(frame);
            while (payload.length > 0) {
                if (payload[0] == (byte) tagId) {
                    return Arrays.copyOfRange(
                            payload,
                            0,
                            BinaryHelper.from1ByteToInt(payload[1]) + 2
                    );
                }
                payload = Arrays.copyOfRange(
                        payload,
                        BinaryHelper.from1ByteToInt(payload[1]) + 2,
                        payload.length
                );
            }
        } catch (Exception ex) {
            return null;
        }

        return null;
    }

    /**
     * Each Parser holds only final fields set from the same constants, so any instance returned
     * here builds and parses frames in the same way.
     */
    public static Parser getParser() {
        if (instance != null) {
            return instance;
        } else {
            return new Parser();
        }
    }

    public String addDateTimeCommandToFrame(String currentFrame) {
        // Strip the trailing "FE02" + CRC before appending new data
        if (currentFrame.length() > 8)
            currentFrame = currentFrame.substring(0, currentFrame.length() - 8);

        // With 8 hex characters or fewer nothing is stripped, and the new record follows the given
        // text directly.
        String newFrameData = currentFrame;

        // The SetExpirationTimeFrame hex goes through HexRecord, the same wrapper that
        // generateConfigFrame applies to its whole command list, and is then added after the
        // existing records.
        newFrameData += (new HexRecord(new SetExpirationTimeFrame(
                LocalDateAndTime.getCurrentTimestamp()
        ).getDataHex()))
                .getDataHex();

        // The new trailer's CRC covers the old records plus the added one.
        return appendCrc16(newFrameData);
    }

    /**
     * Combines the first tag 1 record, for lock identity, with the first tag 8 record, for event
     * detail, into one Event. A missing or short record, or any failing read, gives null.
     */
    Event parseEventFromFrame(String frame) {
        byte[] eventRecord;
        byte[] eventDetailRecord = null;

        try {
            eventRecord = findFirstRecordByTag(frame, 1);
            eventDetailRecord = findFirstRecordByTag(frame, 8);

            if (eventRecord == null || eventDetailRecord == null) return null;

            // These minimum sizes cover the fixed offsets below: index 5 is the last byte read
            // from the tag 1 record, and 22 bytes include offsets 6 to 19 of the tag 8 record.
            if (eventRecord.length < 6 || eventDetailRecord.length < 22) return null;

            int lockNumber = BinaryHelper.from3BytesToInt(
                    eventRecord[3],
                    eventRecord[4],
                    eventRecord[5]
            );

            // Only a byte 2 value of exactly 1 gives true.
            boolean isKnownLock = (BinaryHelper.from1ByteToInt(eventRecord[2]) == 1);

            long timeStamp = BinaryHelper.from4BytesToLong(
                    eventDetailRecord[6],
                    eventDetailRecord[7],
                    eventDetailRecord[8],
                    eventDetailRecord[9]
            );

            // Byte 17 holds the UID length, and the UID fills the uid_len bytes just before it,
            // aligned to offset 17. With uid_len 4 these are bytes 13 to 16. A uid_len above 17
            // gives a negative start, so copyOfRange throws and the method returns null.
            int uid_len = BinaryHelper.from1ByteToInt(eventDetailRecord[17]);

            byte[] uidBytes = Arrays.copyOfRange(
                    eventDetailRecord,
                    17 - uid_len,
                    17
            );

            // Each UID byte is written as its decimal value with no separator, so bytes 0A 05
            // become "105". parseEventLogFrame builds its UID string with fromBytesToHex instead.
            String uid = "";
            for (int uid_ = 0; uid_ < uidBytes.length; uid_++)
                uid += BinaryHelper.from1ByteToInt(uidBytes[uid_]);

            int eventCode = BinaryHelper.from1ByteToInt(eventDetailRecord[18]);

            int auxCode = BinaryHelper.from1ByteToInt(eventDetailRecord[19]);

            return new Event(
                    timeStamp,
                    uid,
                    uid_len,
                    eventCode,
                    auxCode,
                    lockNumber,
                    isKnownLock
            );
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads each tag 9 record as one door's log: a 16-byte header, whose bytes 6 to 8 give the
     * door number, followed by 16-byte entries. Each entry becomes an Event marked as a known
     * lock. Any failure discards the whole list and returns null. A frame with no tag 9 record
     * also gives null, while tag 9 records with no entries give an empty list.
     */
    ArrayList<Event> parseEventLogFrame(String frame) {
        byte[] payload;
        byte[] localBuffer;
        ArrayList<byte[]> tmp;
        ArrayList<Event> out = new ArrayList<>();

        try {
            tmp = collectRecordsByTag(frame, 9);
            if (tmp == null) return null;

            for (int _i = 0; _i < tmp.size(); _i++) {
                int doorNumber;
                localBuffer = tmp.get(_i);
                doorNumber = BinaryHelper.from3BytesToInt(
                        localBuffer[6],
                        localBuffer[7],
                        localBuffer[8]
                );

                // Offset 16 counts from the tag byte, so the 2-byte record header is part of the
                // skipped 16. A 48-byte record therefore holds two entries.
                payload = Arrays.copyOfRange(localBuffer, 16, localBuffer.length);

                while (payload.length > 0) {
                    long timeStamp = BinaryHelper.from4BytesToLong(
                            payload[0],
                            payload[1],
                            payload[2],
                            payload[3]
                    );

                    // Entry layout: timestamp at 0 to 3, UID length at 11, the UID in the bytes
                    // just before 11, event code at 12 and aux code at 13. Bytes 14 and 15 are not
                    // read.
                    int uid_len = BinaryHelper.from1ByteToInt(payload[11]);
                    String uid = BinaryHelper.fromBytesToHex(
                            Arrays.copyOfRange(
                                    payload,
                                    11 - uid_len,
                                    11
                            ));

                    int eventCode = BinaryHelper.from1ByteToInt(payload[12]);

                    int auxCode = BinaryHelper.from1ByteToInt(payload[13]);

                    out.add(new Event(
                            timeStamp,
                            uid,
                            uid_len,
                            eventCode,
                            auxCode,
                            doorNumber,
                            true
                    ));

                    // Entries are a fixed 16 bytes. A trailing piece shorter than that throws here
                    // or at an earlier index read, which returns null for the whole log.
                    payload = Arrays.copyOfRange(payload, 16, payload.length);
                }
            }

            return out;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Turns the bodies of all tag 9 records into one flat list of nested sub-records, each
     * returned whole. For example, 09 05 03 01 AA 04 00 gives 03 01 AA and 04 00. The result is
     * null when there is no tag 9 record, no sub-record or a broken chain.
     */
    ArrayList<byte[]> collectSubRecords(String frame) {
        ArrayList<byte[]> out = new ArrayList<>();
        byte[] payload;
        ArrayList<byte[]> lockRecords;

        try {
            lockRecords = collectRecordsByTag(frame, 9);
            if (lockRecords == null) return null;

            for (int _k = 0; _k < lockRecords.size(); _k++) {
                if (lockRecords.get(_k) == null) return null;

                // Skips the tag 9 header so the walk starts at the first sub-record.
                payload = Arrays.copyOfRange(
                        lockRecords.get(_k), 2, lockRecords.get(_k).length
                );

                while (payload.length > 0) {
                    out.add(Arrays.copyOfRange(
                            payload,
                            0,
                            BinaryHelper.from1ByteToInt(payload[1]) + 2
                    ));
                    payload = Arrays.copyOfRange(
                            payload,
                            BinaryHelper.from1ByteToInt(payload[1]) + 2,
                            payload.length
                    );
                }
            }
        } catch (Exception ex) {
            return null;
        }

        if (out.size() == 0) return null;

        return out;
    }

    /**
     * The command records below are concatenated in the order written, then wrapped and prefixed
     * as the final layout comment describes. The expiration command carries the current time from
     * LocalDateAndTime, while the expirationDate argument goes only into SetConfigurationFrame.
     */
    public String generateConfigFrame(
            int crossLocks,
            String destinationID,
            String password,
            int openTimeOut,
            String passwordUser,
            boolean localReleaseActive,
            boolean bluetoothActive,
            boolean passwordAccessActive,
            int passwordRetryCount,
            int passwordRetryTime,
            AutomaticOpening auto,
            boolean ledActive,
            int alertActive,
            boolean ledInStandbyActive,
            boolean automaticEventLoggingActive,
            long expirationDate,
            boolean sendRFID
    ) {
        String frame = "";

        frame += (new SetRentTimeFrame(crossLocks))
                .getDataHex();

        frame += (new SetExpirationTimeFrame(LocalDateAndTime.getCurrentTimestamp()))
                .getDataHex();

        // The configuration block is passed into SetLockNumberFrame together with the fixed value
        // 5, and only the resulting hex joins the frame.
        frame += (new SetLockNumberFrame(
                5,
                new SetConfigurationFrame(
                        password,
                        openTimeOut,
                        passwordUser,
                        localReleaseActive,
                        bluetoothActive,
                        passwordAccessActive,
                        passwordRetryCount,
                        expirationDate,
                        passwordRetryTime,
                        sendRFID
                )

        )).getDataHex();

        // This record takes its time from DeviceClock.now(), not from LocalDateAndTime as the
        // expiration record does.
        frame += (new SetOperatingModeFrame(
                DeviceClock.now()

        )).getDataHex();

        frame += (new SetLedBuzzerFrame(ledActive)).getDataHex();

        // alertActive is an int, so this call uses a different SetLedBuzzerFrame constructor from
        // the boolean ledActive call above.
        frame += (new SetLedBuzzerFrame(alertActive)).getDataHex();

        frame += (new SetAutomaticOpeningFrame(auto)).getDataHex();

        // Final layout: destination record, 01 00 00 record, wrapped payload
        frame = (
                new HexRecord(frame)
        ).getDataHex();

        // Each step puts its record in front, so the later call ends up earlier in the frame;
        // swapping these two blocks would swap the two records.
        frame = (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex() + frame;

        frame = (
                new RawStringRecord(destinationID)
        ).getDataHex() + frame;

        // The CRC is appended only after the destination record is in place, so it covers that
        // record too.
        return appendCrc16(frame);
    }

    /**
     * Builds a request frame for destinationID in the same envelope as generateConfigFrame. The
     * option records are concatenated in the order written, wrapped in a HexRecord, preceded by
     * the 01 00 00 record and the destination record, and sealed. It differs from
     * generateConfigurationRequestFrame only by the final 0x14 option.
     */
    public String generateConfigurationAndEventRequestFrame(String destinationID) {
        String frame = "";

        frame += (
                new OptionRecord((byte) 0x07)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x0D)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x17)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x15)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x12)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x11)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x16)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x19)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x14)
        ).getDataHex();

        frame = (
                new HexRecord(frame)
        ).getDataHex();

        frame = (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex() + frame;

        frame = (
                new RawStringRecord(destinationID)
        ).getDataHex() + frame;

        return appendCrc16(frame);
    }

    /**
     * Same envelope and option order as generateConfigurationAndEventRequestFrame, without the
     * trailing 0x14 option.
     */
    public String generateConfigurationRequestFrame(String destinationID) {
        String frame = "";

        frame += (
                new OptionRecord((byte) 0x07)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x0D)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x17)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x15)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x12)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x11)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x16)
        ).getDataHex();

        frame += (
                new OptionRecord((byte) 0x19)
        ).getDataHex();

        frame = (
                new HexRecord(frame)
        ).getDataHex();

        frame = (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex() + frame;

        frame = (
                new RawStringRecord(destinationID)
        ).getDataHex() + frame;

        return appendCrc16(frame);
    }

    /**
     * Same envelope as the other request frames, with a single 0x13 option inside.
     */
    public String generateEventLogRequestFrame(String destinationID) {
        String frame = "";

        frame += (
                new OptionRecord((byte) 0x13)
        ).getDataHex();

        frame = (
                new HexRecord(frame)
        ).getDataHex();

        frame = (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex() + frame;

        frame = (
                new RawStringRecord(destinationID)
        ).getDataHex() + frame;

        return appendCrc16(frame);
    }

    /**
     * Lays its records out flat, with no HexRecord wrapper: the id as a RawStringRecord, the 01 00
     * 00 record, an EmptyRecord built from 0x02, then the id again as a WrappedStringRecord,
     * followed by the trailer.
     */
    public String generateMasterFrame(String id) {
        String frame = "";

        frame += (
                new RawStringRecord(id)
        ).getDataHex();

        frame += (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex();

        frame += (
                new EmptyRecord((byte) 0x02)
        ).getDataHex();

        frame += (
                new WrappedStringRecord(id)
        ).getDataHex();

        return appendCrc16(frame);
    }

    /**
     * Builds a flat user frame: the destination record, the 01 00 00 record, an EmptyRecord built
     * from 0x01, the lock list, then up to two user code records. A null group code leaves out its
     * record, so the frame carries zero, one or two codes.
     */
    public String generateUserFrame(
            String group1Code,
            String group2Code,
            int numOfLocks,
            int[] lockNums,
            String destinationID
    ) {
        String frame = "";

        frame += (
                new RawStringRecord(destinationID)
        ).getDataHex();

        frame += (
                new ThreeByteRecord(
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x00
                )
        ).getDataHex();

        frame += (
                new EmptyRecord((byte) 0x01)
        ).getDataHex();

        // The first argument is a new zero-filled array of numOfLocks entries and the second is
        // lockNums; the lock update methods pass free locks and close times in these two places. A
        // negative numOfLocks throws NegativeArraySizeException.
        frame += (
                new IntArrayRecord(new int[numOfLocks], lockNums)
        ).getDataHex();

        // updateUserCodeIntoFrame passes the byte at index 5 of a tag 7 record back in this second
        // position, and getUserCodeFromFrame selects tag 7 records by that same byte.
        if (group1Code != null)
            frame += new WrappedStringRecord(group1Code, (byte) 0x01).getDataHex();

        if (group2Code != null)
            frame += new WrappedStringRecord(group2Code, (byte) 0x02).getDataHex();

        frame = appendCrc16(frame);

        return frame;
    }

    /**
     * Reads the body of the first tag 1 record as fixed 4-byte entries, each a prefix byte
     * followed by a 3-byte lock number. It returns, in frame order, the numbers of entries whose
     * prefix converts to 0b10000100. Any failure, including a missing record or a trailing piece
     * under 4 bytes, becomes IncorrectFrameException. A body with no such entries gives an empty
     * array.
     */
    public int[] getDedicatedLocksFromFrame(String frame) throws IncorrectFrameException {
        int[] out;
        byte[] lockRecord;
        ArrayList<Integer> tmp = new ArrayList<Integer>();

        try {
            lockRecord = findFirstRecordByTag(frame, 1);
            // The catch below replaces this with a new IncorrectFrameException, so callers see the
            // same type either way.
            if (lockRecord == null) throw new IncorrectFrameException();
            lockRecord = Arrays.copyOfRange(lockRecord, 2, lockRecord.length);

            while (lockRecord.length > 0) {
                if (BinaryHelper.from1ByteToInt(lockRecord[0]) == 0b10000100) {
                    tmp.add(BinaryHelper.from3BytesToInt(
                            lockRecord[1],
                            lockRecord[2],
                            lockRecord[3]
                    ));
                }

                lockRecord = Arrays.copyOfRange(
                        lockRecord,
                        4,
                        lockRecord.length
                );
            }

            out = new int[tmp.size()];

            for (int i = 0; i < tmp.size(); i++)
                out[i] = tmp.get(i);

            return out;
        } catch (Exception ex) {
            throw new IncorrectFrameException();
        }
    }

    /**
     * Same 4-byte entry walk as getDedicatedLocksFromFrame, keeping entries whose prefix equals
     * freeGroupPrefix shifted left by two, which is 0b00000100.
     */
    public int[] getFreeLocksFromFrame(String frame) throws IncorrectFrameException {
        int[] out;
        byte[] lockRecord;
        ArrayList<Integer> tmp = new ArrayList<Integer>();

        try {
            lockRecord = findFirstRecordByTag(frame, 1);
            if (lockRecord == null) throw new IncorrectFrameException();
            lockRecord = Arrays.copyOfRange(lockRecord, 2, lockRecord.length);

            while (lockRecord.length > 0) {
                if (BinaryHelper.from1ByteToInt(lockRecord[0]) ==
                        (freeGroupPrefix << 2)) {

                    // A stored number of 0xFFFFFF (16777215) is returned as 0, the value
                    // updateLocksOfFrame writes when it clears a slot and looks for when it adds a
                    // lock. A body of 04 00 00 0C 04 FF FF FF yields {12, 0}.
                    tmp.add(BinaryHelper.from3BytesToInt(
                            lockRecord[1],
                            lockRecord[2],
                            lockRecord[3]
                    ) == 16777215 ? 0 : BinaryHelper.from3BytesToInt(
                            lockRecord[1],
                            lockRecord[2],
                            lockRecord[3]
                    ));
                }

                lockRecord = Arrays.copyOfRange(
                        lockRecord,
                        4,
                        lockRecord.length
                );
            }

            out = new int[tmp.size()];

            for (int i = 0; i < tmp.size(); i++)
                out[i] = tmp.get(i);

            return out;
        } catch (Exception ex) {
            throw new IncorrectFrameException();
        }
    }

    /**
     * Reads bytes 3 to 6 of each tag 2 record as one 4-byte value; with several records the last
     * one wins. A missing tag 2 record or a broken chain gives IncorrectFrameException. A tag 2
     * record shorter than 7 bytes instead raises ArrayIndexOutOfBoundsException, which this method
     * does not convert.
     */
    public long getLicenseExpirationTimestamp(String frame) throws IncorrectFrameException {
        ArrayList<byte[]> records = collectRecordsByTag(frame, 2);
        if (records == null) throw new IncorrectFrameException();

        long out = 0;

        for (int _i = 0; _i < records.size(); _i++) {
            byte[] record = records.get(_i);
            if (record == null) throw new IncorrectFrameException();

            out = BinaryHelper.from4BytesToLong(record[3], record[4], record[5], record[6]);
        }

        if (out != 0) return out;

        return 0;
    }

    /**
     * Searches the tag 7 records for those whose byte 5 equals group. If several match the last
     * one wins, and if none match the result is null. From offset 12 a record holds a count byte
     * and then one byte per digit, each written as its decimal text. For example, 04 01 02 03 04
     * gives "1234", and the check passes because four characters match the count 4. A byte above 9
     * adds two or more characters, so the count no longer matches.
     */
    public String getUserCodeFromFrame(String frame, byte group) throws IncorrectFrameException {
        ArrayList<byte[]> records = collectRecordsByTag(frame, 7);
        if (records == null) throw new IncorrectFrameException();

        String out = null;

        for (int _i = 0; _i < records.size(); _i++) {
            byte[] payload = records.get(_i);
            if (payload == null) throw new IncorrectFrameException();

            if (payload[5] == group) {
                payload = Arrays.copyOfRange(payload, 12, payload.length);
                out = "";
                for (int _k = 1; _k < payload.length; _k++) {
                    out += String.valueOf(BinaryHelper.from1ByteToInt(payload[_k]));
                }

                if (out.length() != BinaryHelper.from1ByteToInt(payload[0]))
                    throw new IncorrectFrameException();
            }
        }

        if (out != null) return out;

        return null;
    }

    /**
     * Checks the 4-byte entries in the body of the first tag 1 record against the lock. A type 1
     * lock matches an entry with prefix 0b00000100 that holds its lock number, or any such entry
     * holding 0xFFFFFF while the lock status is 2. A type 2 lock matches only an entry with prefix
     * 0b10000100 and its exact number. Other lock types never match. An empty frame or a missing
     * tag 1 record gives false.
     */
    public boolean hasAccessToOcsLock(String frame, OcsLock lock) {
        if (frame.equalsIgnoreCase("")) return false;

        byte[] records = findFirstRecordByTag(frame, 1);
        if (records == null) return false;
        records = Arrays.copyOfRange(records, 2, records.length);

        // There is no try block here, so a trailing piece of fewer than 4 bytes makes an index
        // read or copyOfRange throw to the caller instead of returning false.
        while (records.length > 0) {
            if (lock.getLockType() == 1) {
                if (BinaryHelper
                        .from1ByteToInt(records[0]) == 0b00000100) {
                    if (BinaryHelper.from3BytesToInt(records[1], records[2], records[3]) ==
                            lock.getLockNumber()) {
                        return true;
                    }
                    if (BinaryHelper.from3BytesToInt(records[1], records[2], records[3]) ==
                            16777215 && lock.getLockStatus() == 2) {
                        return true;
                    }
                }
            } else if (lock.getLockType() == 2) {
                if (BinaryHelper
                        .from1ByteToInt(records[0]) == 0b10000100 &&
                        BinaryHelper.from3BytesToInt(records[1], records[2], records[3]) ==
                                lock.getLockNumber()) {
                    return true;
                }
            }

            records = Arrays.copyOfRange(records, 4, records.length);
        }

        return false;
    }

    /**
     * Rebuilds the frame record by record. Each tag 0x01 record is replaced by an IntArrayRecord
     * of newFreeLocks and newCloseTimes, after the first slot equal to itemIndex is set to 0. The
     * FE trailer is dropped, every other record is copied unchanged, and a new CRC is appended.
     * newFreeLocks is changed in place, so the caller's array shows the release even when the
     * original frame is returned.
     */
    public String releaseFreeLocksCloseTimeoutOfFrame(String currentFrame, int[] newFreeLocks, int[] newCloseTimes,
                                                      int itemIndex) {
        String newFrame = "";
        byte[] localBytes;

        localBytes = BinaryHelper.fromHexToBytes(currentFrame);

        while (localBytes.length > 0) {
            if (localBytes[0] == 0x01) {

                for (int itemsIndex = 0; itemsIndex < newFreeLocks.length; itemsIndex++) {
                    if (newFreeLocks[itemsIndex] == itemIndex) {
                        newFreeLocks[itemsIndex] = 0;
                        break;
                    }
                }

                // The old record's bytes are not read; its whole content comes from the two
                // arrays.
                newFrame += new IntArrayRecord(newFreeLocks, newCloseTimes).getDataHex();
            } else if (localBytes[0] == (byte) 0xFE) {
                // CRC trailer is dropped and recomputed below
            } else {
                newFrame += BinaryHelper.fromBytesToHex(
                        Arrays.copyOfRange(
                                localBytes,
                                0,
                                BinaryHelper.from1ByteToInt(localBytes[1]) + 2
                        )
                );
            }

            localBytes = Arrays.copyOfRange(
                    localBytes,
                    BinaryHelper.from1ByteToInt(localBytes[1]) + 2,
                    localBytes.length
            );
        }

        String tailString = appendCrc16(newFrame);

        // The rebuilt frame must be exactly as long as the input; otherwise the input is returned
        // unchanged. An input without a trailer, for example, gains 8 hex characters in the
        // rebuild and so comes back as given.
        if (tailString.length() != currentFrame.length()) {
            return currentFrame;
        }

        return tailString;
    }

    /**
     * Applies one lock event to the free lock list, using the same rebuild as
     * releaseFreeLocksCloseTimeoutOfFrame. Codes 0x10 and 0x97 clear the first slot holding the
     * event's lock number. Code 0x12 writes the number into the first 0 slot unless it is already
     * listed, and does nothing when no slot is 0. For example, {3, 0, 7} with 0x12 for lock 5
     * becomes {3, 5, 7}, and with 0x10 for lock 7 becomes {3, 0, 0}. The array changes only when a
     * tag 0x01 record is met.
     */
    public String updateLocksOfFrame(String currentFrame, int[] newFreeLocks, int[] newCloseTimes,
                                     Event ev) {
        // Dedicated locks leave the frame unchanged
        if (ev.getLockType() == 2) return currentFrame;

        // Only events 0x10, 0x12 and 0x97 change the free locks
        if (ev.getEventCode() != 0x10 && ev.getEventCode() != 0x12 && ev.getEventCode() != 0x97)
            return currentFrame;

        String finalFrame = "";
        byte[] localBytes;

        localBytes = BinaryHelper.fromHexToBytes(currentFrame);
        int itemsIndex;

        int ocsLockNumber;
        ocsLockNumber = ev.getLockNumber();

        while (localBytes.length > 0) {
            // If the frame has more than one tag 0x01 record this block runs again; the found
            // check keeps 0x12 from adding the number twice.
            if (localBytes[0] == 0x01) {

                if (ev.getEventCode() == 0x10 || ev.getEventCode() == 0x97) {
                    for (itemsIndex = 0; itemsIndex < newFreeLocks.length; itemsIndex++) {
                        if (newFreeLocks[itemsIndex] == ocsLockNumber) {
                            newFreeLocks[itemsIndex] = 0;
                            break;
                        }
                    }
                } else if (ev.getEventCode() == 0x12) {
                    boolean found = false;

                    for (itemsIndex = 0; itemsIndex < newFreeLocks.length; itemsIndex++) {
                        if (newFreeLocks[itemsIndex] == ocsLockNumber) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        for (itemsIndex = 0; itemsIndex < newFreeLocks.length; itemsIndex++) {
                            if (newFreeLocks[itemsIndex] == 0) {
                                newFreeLocks[itemsIndex] = ocsLockNumber;
                                break;
                            }
                        }
                    }
                }

                finalFrame += new IntArrayRecord(newFreeLocks, newCloseTimes).getDataHex();
            } else if (localBytes[0] == (byte) 0xFE) {
                // CRC trailer is dropped and recomputed below
            } else {
                finalFrame += BinaryHelper.fromBytesToHex(
                        Arrays.copyOfRange(
                                localBytes,
                                0,
                                BinaryHelper.from1ByteToInt(localBytes[1]) + 2
                        )
                );
            }

            localBytes = Arrays.copyOfRange(
                    localBytes,
                    BinaryHelper.from1ByteToInt(localBytes[1]) + 2,
                    localBytes.length
            );
        }

        finalFrame = appendCrc16(finalFrame);

        // Same length guard as in releaseFreeLocksCloseTimeoutOfFrame, though newFreeLocks keeps
        // its change when the input is returned.
        if (finalFrame.length() != currentFrame.length()) {
            return currentFrame;
        }

        return (finalFrame);
    }

    /**
     * Puts newUserCode into every tag 7 record except those of group 2, keeping each record's byte
     * at index 5 as the WrappedStringRecord mode. It copies all other records, drops the old
     * trailer and appends a new CRC. Unlike the lock updates there is no length check, so a code
     * of a different length changes the frame length. Any failure ends in IncorrectFrameException.
     */
    public String updateUserCodeIntoFrame(String currentFrame,
                                          String newUserCode) throws IncorrectFrameException {
        try {
            String newFrameData = "";
            byte[] localData = BinaryHelper.fromHexToBytes(currentFrame);

            while (localData.length > 0) {
                // Group 2 code records are copied unchanged
                if (localData[0] == 0x07 && localData[5] != 0x02) {
                    if (WrappedStringRecord.isValidMode(localData[5]))
                        newFrameData += new WrappedStringRecord(newUserCode, localData[5])
                                .getDataHex();
                    else {
                        // This is raised inside the try, so the catch below rethrows a new
                        // IncorrectFrameException, and no partly built frame is returned.
                        throw new IncorrectFrameException();
                    }
                } else if (localData[0] == (byte) 0xFE) {
                    // CRC trailer is dropped and recomputed below
                } else {
                    newFrameData += BinaryHelper.fromBytesToHex(
                            Arrays.copyOfRange(
                                    localData,
                                    0,
                                    BinaryHelper.from1ByteToInt(localData[1]) + 2
                            )
                    );
                }
                // Index 5 of a tag 7 record is read before its length is checked, so a record
                // shorter than 6 bytes throws during that read and is reported through the catch
                // as IncorrectFrameException.
                localData = Arrays.copyOfRange(
                        localData,
                        BinaryHelper.from1ByteToInt(localData[1]) + 2,
                        localData.length
                );
            }

            newFrameData = appendCrc16(newFrameData);

            return newFrameData;
        } catch (Exception e) {
            throw new IncorrectFrameException();
        }
    }
}
