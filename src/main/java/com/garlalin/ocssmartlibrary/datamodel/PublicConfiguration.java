/*
 * Decodes a lock's configuration report, received as an encoded frame string, into a snapshot that
 * can also be re-exported as encrypted JSON. The static factory getPublicConfiguration asks Parser
 * for the subrecords and seeds status and battery percentage from the OcsLock. It then walks the
 * subrecords, dispatching on the byte at offset 10 to private setters. The keys subrecord sets
 * configDecrypted only when its master code matches the one in the ExtendedLicense; until then
 * almost every public getter returns a sentinel (-1, empty string, false or null).
 * fromPublicConfigToEncryptedJSON reads the fields directly, turns them into Spanish labels and
 * hands the JSON text to EncryptManager.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.license.EncryptManager;
import com.garlalin.ocssmartlibrary.license.ExtendedLicense;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PublicConfiguration {
    private int lockNumber;
    private int lockType;
    /**
     * Taken from OcsLock.getLockStatus(), not from the frame; the JSON export maps 2 to Abierta
     * and 1 to Cerrada.
     */
    private int lockStatus;
    /**
     * Raw byte from the battery subrecord (type 23), separate from lockBatteryPercent, which comes
     * from OcsLock.getBattLevel().
     */
    private int lockBatteryLevel;
    private int lockBatteryPercent;
    private LockVersions lockVersions;
    private String masterCode;
    private String userCode;
    /**
     * 4, 5 or 6, decoded from byte 27 of the keys subrecord; it fixes how many bytes the user code
     * takes and shifts every later field in that subrecord.
     */
    private int userCodeLength;
    /**
     * Seconds since the epoch from the device-time subrecord; getLockDate and the JSON export
     * multiply by 1000 to get milliseconds.
     */
    private long lockDateTimestamp;
    private int cyclesSinceManufactured;
    private int cyclesSinceLastBatteryChange;
    /**
     * Stays null unless an operating-mode subrecord in mode A arrives.
     */
    private AutomaticOpening automaticOpening;
    private boolean buzzerOn;
    /**
     * LED mode code: 0 on 2 s, 1 on 900 ms, 2 on, 3 off. With no LED subrecord, or an unmatched
     * pattern, it stays 0 and therefore reads as the 2-second mode.
     */
    private int led;
    private long lockExpirationTimestamp;
    private boolean keypadBlock;
    private boolean freezeKeyboard;
    private int rentTime;
    private boolean automaticClosing;
    /**
     * Set from the event subrecord (type 19) and, unlike the other values, readable without the
     * decryption gate.
     */
    private long lastLockEventTime;
    /**
     * Gate for the public getters, set only in the keys subrecord (type 22). If a frame has no
     * such subrecord, every gated getter stays on its sentinel.
     */
    private boolean configDecrypted = false;

    /*
    CONSTRUCTOR
     */
    private PublicConfiguration() {

    }

    /*
    SETTERS
     */
    private void setLockNumber(int lockNumber) {
        this.lockNumber = lockNumber;
    }

    private void setLockType(int lockType) {
        this.lockType = lockType;
    }

    private void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    private void setLockBatteryLevel(int lockBatteryLevel) {
        this.lockBatteryLevel = lockBatteryLevel;
    }

    private void setLockVersions(LockVersions lockVersions) {
        this.lockVersions = lockVersions;
    }

    private void setMasterCode(String masterCode) {
        this.masterCode = masterCode;
    }

    private void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    private void setLockDateTimestamp(long lockDateTimestamp) {
        this.lockDateTimestamp = lockDateTimestamp;
    }

    private void setCyclesSinceManufactured(int cyclesSinceManufactured) {
        this.cyclesSinceManufactured = cyclesSinceManufactured;
    }

    private void setCyclesSinceLastBatteryChange(int cyclesSinceLastBatteryChange) {
        this.cyclesSinceLastBatteryChange = cyclesSinceLastBatteryChange;
    }

    private void setAutomaticOpening(AutomaticOpening automaticOpening) {
        this.automaticOpening = automaticOpening;
    }

    private void setBuzzerOn(boolean buzzerOn) {
        this.buzzerOn = buzzerOn;
    }

    private void setLed(int led) {
        this.led = led;
    }

    private void setLockExpirationTimestamp(long lockExpirationTimestamp) {
        this.lockExpirationTimestamp = lockExpirationTimestamp;
    }

    private void setKeypadBlock(boolean keypadBlock) {
        this.keypadBlock = keypadBlock;
    }

    private void setRentTime(int rentTime) {
        this.rentTime = rentTime;
    }

    private void setAutomaticClosing(boolean automaticClosing) {
        this.automaticClosing = automaticClosing;
    }

    private void setFreezeKeyboard(boolean freezeKeyboard) {
        this.freezeKeyboard = freezeKeyboard;
    }

    private void setUserCodeLength(int userCodeLength) {
        this.userCodeLength = userCodeLength;
    }

    private void setLastLockEventTime(long lastLockEventTime) {
        this.lastLockEventTime = lastLockEventTime;
    }

    private void setConfigDecrypted(boolean configDecrypted) {
        this.configDecrypted = configDecrypted;
    }

    private void setLockBatteryPercent(int lockBatteryPercent) {
        this.lockBatteryPercent = lockBatteryPercent;
    }

    /*
    PUBLIC METHODS
     */
    //SIMPLE -----------------------------------------------------------------------------------------------------------
    public int getLockNumber() {
        // Every gated getter follows this shape: the stored value once configDecrypted is true,
        // otherwise a fixed sentinel.
        if (configDecrypted) {
            return lockNumber;
        } else {
            return -1;
        }
    }

    public int getLockStatus() {
        if (configDecrypted) {
            return lockStatus;
        } else {
            return -1;
        }
    }

    public String getMasterCode() {
        if (configDecrypted) {
            return masterCode;
        } else {
            return "";
        }
    }

    public String getUserCode() {
        if (configDecrypted) {
            return userCode;
        } else {
            return "";
        }
    }

    public int getLockType() {
        if (configDecrypted) {
            return lockType;
        } else {
            return -1;
        }
    }

    public int getLockBatteryLevel() {
        if (configDecrypted) {
            return lockBatteryLevel;
        } else {
            return -1;
        }
    }

    public long getLastLockEventTime() {
        // Not gated, so the event time is returned even when the master code did not match.
        return lastLockEventTime;
    }

    public int getLed() {
        if (configDecrypted) {
            return led;
        } else {
            return -1;
        }
    }

    public long getLockExpirationTimestamp() {
        if (configDecrypted) {
            return lockExpirationTimestamp;
        } else {
            return -1;
        }
    }

    public boolean isBuzzerOn() {
        if (configDecrypted) {
            return buzzerOn;
        } else {
            return false;
        }
    }

    public int getCyclesSinceLastBatteryChange() {
        if (configDecrypted) {
            return cyclesSinceLastBatteryChange;
        } else {
            return -1;
        }
    }

    public boolean hasFreezeKeyboard() {
        if (configDecrypted) {
            return freezeKeyboard;
        } else {
            return false;
        }
    }

    public boolean hasKeypadBlock() {
        if (configDecrypted) {
            return keypadBlock;
        } else {
            return false;
        }
    }

    public boolean isConfigDecrypted() {
        // Lets callers tell a real sentinel-looking value from a locked snapshot before trusting
        // the other getters.
        return configDecrypted;
    }

    public long getLockDateTimestamp() {
        if (configDecrypted) {
            return lockDateTimestamp;
        } else {
            return -1;
        }
    }

    public int getLockBatteryPercent() {
        if (configDecrypted) {
            return lockBatteryPercent;
        } else {
            return -1;
        }
    }

    public Date getLockExpirationTimeDate() {
        if (configDecrypted) {
            // Seconds to milliseconds: 1,700,000,000 becomes 1,700,000,000,000 ms. A decrypted
            // snapshot with no expiration (0) yields the epoch, not null.
            return new Date(lockExpirationTimestamp * 1000);
        } else {
            return null;
        }
    }

    public int getCyclesSinceManufactured() {
        if (configDecrypted) {
            return cyclesSinceManufactured;
        } else {
            return -1;
        }
    }

    public int getUserCodeLength() {
        if (configDecrypted) {
            return userCodeLength;
        } else {
            return -1;
        }
    }

    public boolean hasAutomaticClosing() {
        if (configDecrypted) {
            return automaticClosing;
        } else {
            return false;
        }
    }

    public int getRentTime() {
        if (configDecrypted) {
            return rentTime;
        } else {
            return -1;
        }
    }

    public LockVersions getLockVersions() {
        if (configDecrypted) {
            return lockVersions;
        } else {
            return null;
        }
    }

    public AutomaticOpening getAutomaticOpening() {
        if (configDecrypted) {
            return automaticOpening;
        } else {
            return null;
        }
    }

    public Date getLockDate() {
        if (configDecrypted) {
            // Same scaling as the expiration date; a frame without a device-time subrecord yields
            // the epoch once decrypted.
            return new Date(lockDateTimestamp * 1000);
        } else {
            return null;
        }
    }

    /**
     * @param ocsHelper    Implementation of the library where this BLE lock is going to be handled.
     * @param encodedFrame String that contains an encoded frame.
     * @return Instance of PublicConfiguration containing decoded payload requested by the declared OcsLock.
     * @throws IncorrectFrameException If it was unable to create the instance
     * @throws IncorrectFrameException If the frame template is not respected
     * @throws IncorrectFrameException If the content of the encoded frame contains invalid chars
     */
    public static PublicConfiguration getPublicConfiguration(OcsLock ocsHelper, String encodedFrame, ExtendedLicense extendedLicense) throws IncorrectFrameException {
        // A null lock or frame is rejected up front. extendedLicense is only touched inside the
        // try when a keys subrecord is present; a null there ends up as IncorrectFrameException
        // through the catch.
        if (ocsHelper == null || encodedFrame == null) {
            throw new IncorrectFrameException();
        }

        // Parser turns the encoded text into raw subrecord byte arrays; null is treated as an
        // unparsable frame.
        ArrayList<byte[]> subrecords = Parser.getParser().collectSubRecords(encodedFrame);
        if (subrecords == null) {
            throw new IncorrectFrameException();
        }

        PublicConfiguration publicConfiguration = new PublicConfiguration();
        try {
            // Status and battery percentage come from the live OcsLock object, not from the frame
            // bytes.
            publicConfiguration.setLockStatus(ocsHelper.getLockStatus());
            publicConfiguration.setLockBatteryPercent(ocsHelper.getBattLevel());

            // The lock number is read from bytes 4 to 6 of the first subrecord only. An empty list
            // makes get(0) throw, which the catch reports as IncorrectFrameException.
            byte[] tempLockNumber = subrecords.get(0);
            publicConfiguration.setLockNumber(BinaryHelper.from3BytesToInt(tempLockNumber[4], tempLockNumber[5], tempLockNumber[6]));

            for (int i = 0; i < subrecords.size(); i++) {
                byte[] subrecord = subrecords.get(i);
                // Byte 10 is the subrecord type, and most payloads start at byte 11. Unknown types
                // are skipped. A later subrecord of the same type overwrites the values of an
                // earlier one.
                switch (subrecord[10]) {
                    case 7:
                        //DEVICE TIME
                        publicConfiguration.setLockDateTimestamp(BinaryHelper.from4BytesToLong(subrecord[11], subrecord[12], subrecord[13], subrecord[14]));
                        break;
                    case 13:
                        //DEVICE OPERATING MODE
                        boolean[] configAutOpening = BinaryHelper.getBooleanBitMapFromByte(subrecord[11]);
                        byte firstByte = BinaryHelper.getByteFromBits(false, false, false, false, false, configAutOpening[0], configAutOpening[1], configAutOpening[2]);
                        if (firstByte == 1) {
                            //MODO A
                            int pos = BinaryHelper.from1ByteToInt(BinaryHelper.getByteFromBits(false, false, false, configAutOpening[3], configAutOpening[4], configAutOpening[5], configAutOpening[6], configAutOpening[7]));
                            boolean[] configMin = BinaryHelper.getBooleanBitMapFromByte(subrecord[12]);
                            int min = BinaryHelper.from1ByteToInt(BinaryHelper.getByteFromBits(configMin[0], configMin[1], configMin[2], configMin[3], configMin[4], configMin[5], configMin[6], configMin[7]));
                            boolean[] configDays = BinaryHelper.getBooleanBitMapFromByte(subrecord[21]);
                            publicConfiguration.setAutomaticOpening(new AutomaticOpening(pos, min, configDays[1], configDays[2], configDays[3], configDays[4], configDays[5], configDays[6], configDays[7]));
                        }
                        break;
                    case 19:
                        //EVENTOS
                        int eventLockNumber = BinaryHelper.from3BytesToInt(subrecord[4], subrecord[5], subrecord[6]);

                        // The event payload begins at byte 14, and its first four bytes are the
                        // event timestamp.
                        byte[] eventArray = Arrays.copyOfRange(subrecord, 14, subrecord.length);
                        long timestampEvent = BinaryHelper.from4BytesToLong(eventArray[0], eventArray[1], eventArray[2], eventArray[3]);

                        int userCodeLength = BinaryHelper.from1ByteToInt(eventArray[11]);
                        String userCodeEvent;

                        byte[] userCodeCrypted = Arrays.copyOfRange(eventArray, 11 - userCodeLength, 11);
                        userCodeEvent = BinaryHelper.fromBytesToHex(userCodeCrypted);

                        int lastEventID = BinaryHelper.from1ByteToInt(eventArray[11]);
                        int parameterID = BinaryHelper.from1ByteToInt(eventArray[12]);
                        int batteryLevelID = BinaryHelper.from1ByteToInt(eventArray[13]);
                        // Of the built Event only getTimestamp() is kept; its other fields are
                        // dropped with the object.
                        Event event = new Event(timestampEvent, userCodeEvent, lastEventID, parameterID, batteryLevelID, eventLockNumber, true);

                        publicConfiguration.setLastLockEventTime(event.getTimestamp());

                        break;
                    case 17:
                        //ENCENDIDO DE LED
                        byte[] ledFrame = Arrays.copyOfRange(subrecord, 11, 15);
                        if (Arrays.equals(ledFrame, Led.LED_OFF_VALUE)) {
                            publicConfiguration.setLed(3);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_900_MILLIS_VALUE)) {
                            publicConfiguration.setLed(1);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_2_SECONDS_VALUE)) {
                            publicConfiguration.setLed(0);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_VALUE)) {
                            publicConfiguration.setLed(2);
                        }
                        break;
                    case 18:
                        //ENCENDIDO DEL BUZZER
                        byte[] buzzerFrame = Arrays.copyOfRange(subrecord, 11, 15);
                        if (Arrays.equals(buzzerFrame, Buzzer.BUZZER_ON_VALUE)) {
                            publicConfiguration.setBuzzerOn(true);
                        } else if (Arrays.equals(buzzerFrame, Buzzer.BUZZER_OFF_VALUE)) {
                            publicConfiguration.setBuzzerOn(false);
                        }
                        break;
                    case 21:
                        //VALORES EN EL TIEMPO
                        publicConfiguration.setCyclesSinceManufactured(BinaryHelper.from3BytesToInt(subrecord[11], subrecord[12], subrecord[13]));
                        publicConfiguration.setCyclesSinceLastBatteryChange(BinaryHelper.from3BytesToInt(subrecord[14], subrecord[15], subrecord[16]));
                        break;
                    case 22:
                        //CLAVES
                        //Chequeamos que los caracteres sean enteros
                        if (!(BinaryHelper.from1ByteToInt(subrecord[13]) < 10 && BinaryHelper.from1ByteToInt(subrecord[14]) < 10 && BinaryHelper.from1ByteToInt(subrecord[15]) < 10 && BinaryHelper.from1ByteToInt(subrecord[16]) < 10 && BinaryHelper.from1ByteToInt(subrecord[17]) < 10 && BinaryHelper.from1ByteToInt(subrecord[18]) < 10)) {
                            throw new IncorrectFrameException();
                        }
                        // Each byte is concatenated as its decimal number, so bytes 1,2,3,4,5,6
                        // give "123456".
                        String mastercode = subrecord[13] + "" + subrecord[14] + "" + subrecord[15] + "" + subrecord[16] + "" + subrecord[17] + "" + subrecord[18];
                        publicConfiguration.setMasterCode(mastercode);
                        //Chequeamos que sea la misma mastercode capturada en la licencia
                        publicConfiguration.setConfigDecrypted(mastercode.equals(extendedLicense.getMasterCode()));

                        int userCodeLen;
                        // Byte 27 encodes the user code length: 65 gives 4, 81 gives 5, 97 gives
                        // 6, and anything else rejects the frame. It matches
                        // SetConfigurationFrame, which writes the hex of the length followed by
                        // "1" ("41" is 65).
                        switch (subrecord[27]) {
                            case 65:
                                userCodeLen = 4;
                                break;
                            case 81:
                                userCodeLen = 5;
                                break;
                            case 97:
                                userCodeLen = 6;
                                break;

                            default:
                                throw new IncorrectFrameException();

                        }

                        publicConfiguration.setUserCodeLength(userCodeLen);

                        // The user code takes userCodeLen bytes from byte 28, so later offsets
                        // move with it. With length 4 the flag byte is 32, byte 33 is not read,
                        // expiration is 34 to 37 and rent time 38 to 39.
                        byte[] userCodeArr = Arrays.copyOfRange(subrecord, 28, 28 + userCodeLen);
                        String usercode;
                        // Four 0xFF bytes (-1 as signed bytes) mean no user code and give an empty
                        // string; only the first four bytes are tested, even for 5- or 6-byte
                        // codes.
                        if (userCodeArr[0] == -1 && userCodeArr[1] == -1 && userCodeArr[2] == -1 && userCodeArr[3] == -1) {
                            usercode = "";
                        } else if (BinaryHelper.from1ByteToInt(userCodeArr[0]) < 10) {
                            StringBuilder builder = new StringBuilder();
                            for (byte b : userCodeArr) {
                                builder.append(BinaryHelper.from1ByteToInt(b));
                            }
                            usercode = builder.toString();
                        } else {
                            //Se convierte el arreglo de bytes en formato hexadecimal
                            usercode = BinaryHelper.fromBytesToHex(userCodeArr);
                        }

                        publicConfiguration.setUserCode(usercode);
                        // In the flag byte after the user code, bitmap entries 4 to 7 give keypad
                        // block, lock type (set means 1, clear means 2), automatic closing and
                        // frozen keyboard.
                        boolean[] configBoolean = BinaryHelper.getBooleanBitMapFromByte(subrecord[28 + userCodeLen]);
                        publicConfiguration.setKeypadBlock(configBoolean[4]);
                        if (configBoolean[5]) {
                            publicConfiguration.setLockType(1);
                        } else {
                            publicConfiguration.setLockType(2);
                        }
                        publicConfiguration.setAutomaticClosing(configBoolean[6]);
                        publicConfiguration.setFreezeKeyboard(configBoolean[7]);

                        publicConfiguration.setLockExpirationTimestamp(BinaryHelper.from4BytesToLong(subrecord[28 + userCodeLen + 2], subrecord[28 + userCodeLen + 3], subrecord[28 + userCodeLen + 4], subrecord[28 + userCodeLen + 5]));

                        publicConfiguration.setRentTime(BinaryHelper.from2BytesToInt(subrecord[28 + userCodeLen + 6], subrecord[28 + userCodeLen + 7]));
                        break;
                    case 23:
                        //NIVEL DE BATERÍA
                        publicConfiguration.setLockBatteryLevel(BinaryHelper.from1ByteToInt(subrecord[11]));
                        break;
                    case 25:
                        //VERSIONES DE SOFTWARE
                        LockVersions lockVerionsSubRec = new LockVersions(Arrays.copyOfRange(subrecord, 11, subrecord.length));
                        publicConfiguration.setLockVersions(lockVerionsSubRec);
                        break;

                }
            }
        } catch (Exception e) {
            // Any failure while decoding becomes an IncorrectFrameException without the original
            // cause. This covers short subrecords, bad indexes, a null license and the
            // IncorrectFrameExceptions thrown above.
            throw new IncorrectFrameException();
        }
        return publicConfiguration;
    }

    /**
     * @return {@literal byte[]} that contains a encrypted JSON Object with Lock params.
     * @throws EncryptionException If can't be encrypted.
     */
    public byte[] fromPublicConfigToEncryptedJSON() throws EncryptionException {

        try {
            // Reads the fields directly, so values are exported even when configDecrypted is
            // false.
            JSONObject json = new JSONObject();

            // Missing versions or codes become empty strings, so no JSON value is null.
            String lockFirmwareVersion = lockVersions == null ? "" : lockVersions.getFwVersion();
            String lockHardwareVersion = lockVersions == null ? "" : lockVersions.getHwVersion();
            String lockBootVersion = lockVersions == null ? "" : lockVersions.getBootVersion();
            String masterCode = this.masterCode == null ? "" : this.masterCode;
            String userCode = this.userCode == null ? "" : this.userCode;
            // Numeric codes become Spanish labels, and any unrecognised code becomes an empty
            // string.
            String lockType = this.lockType == 1 ? "Libre" : this.lockType == 2 ? "Dedicada" : "";
            String lockStatus = this.lockStatus == 2 ? "Abierta" : this.lockStatus == 1 ? "Cerrada" : "";
            String ledOn = "";
            // A never-set led (0) is exported as "Encendido cada 2 seg".
            if (this.led == 3) {
                ledOn = "Apagado";
            } else if (this.led == 2) {
                ledOn = "Encendido";
            } else if (this.led == 1) {
                ledOn = "Encendido cada 900 ms";
            } else if (this.led == 0) {
                ledOn = "Encendido cada 2 seg";
            }

            String automaticOpening = "";
            if (this.automaticOpening != null) {
                // Appends each enabled day in Monday-to-Sunday order after the formatted time;
                // with no schedule the value is "No".
                automaticOpening = "A las " + this.automaticOpening.getTimeFormatted() + " los";
                if (this.automaticOpening.isMon()) {
                    automaticOpening += " Lun.";
                }
                if (this.automaticOpening.isTue()) {
                    automaticOpening += " Mar.";
                }
                if (this.automaticOpening.isWed()) {
                    automaticOpening += " Mie.";
                }
                if (this.automaticOpening.isThu()) {
                    automaticOpening += " Jue.";
                }
                if (this.automaticOpening.isFri()) {
                    automaticOpening += " Vie.";
                }
                if (this.automaticOpening.isSat()) {
                    automaticOpening += " Sab.";
                }
                if (this.automaticOpening.isSun()) {
                    automaticOpening += " Dom.";
                }
            } else {
                automaticOpening = "No";
            }

            String buzzer = "";
            if (this.buzzerOn) {
                buzzer = "Si";
            } else {
                buzzer = "No";
            }

            String keypadBlock = this.keypadBlock ? "Si" : "No";
            String freezeKeyboard = this.freezeKeyboard ? "Si" : "No";
            String automaticClosing = this.automaticClosing ? "Si" : "No";
            // Short date and time in the default locale but fixed to UTC, so the text does not
            // depend on the device's time zone. Timestamps are seconds scaled to milliseconds.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lockDate = df.format(new Date(this.lockDateTimestamp * 1000));
            String lockExpirationDateTime = "";
            // An expiration of zero or less is exported as "No". lockDate has no such check, so a
            // 0 timestamp formats as the epoch.
            if (this.lockExpirationTimestamp > 0) {
                lockExpirationDateTime = df.format(new Date(this.lockExpirationTimestamp * 1000));
            } else {
                lockExpirationDateTime = "No";
            }

            // Each key is added once, so accumulate acts like put here.
            json.accumulate("lockNumber", this.lockNumber);
            json.accumulate("lockType", lockType);
            json.accumulate("lockStatus", lockStatus);
            json.accumulate("lockBatteryLevel", this.lockBatteryLevel);
            json.accumulate("lockFwVersion", lockFirmwareVersion);
            json.accumulate("lockHwVersion", lockHardwareVersion);
            json.accumulate("lockBootVersion", lockBootVersion);
            json.accumulate("masterCode", masterCode);
            json.accumulate("userCode", userCode);
            json.accumulate("userCodeLength", this.userCodeLength);
            json.accumulate("lockDate", lockDate);
            json.accumulate("cyclesSinceManufactured", this.cyclesSinceManufactured);
            json.accumulate("cyclesSinceLastBatteryChange", this.cyclesSinceLastBatteryChange);
            json.accumulate("buzzer", buzzer);
            json.accumulate("automaticOpening", automaticOpening);
            json.accumulate("led", ledOn);
            json.accumulate("dedicatedExpirationTime", lockExpirationDateTime);
            json.accumulate("keypadBlock", keypadBlock);
            json.accumulate("rentTime", this.rentTime);
            json.accumulate("automaticClosing", automaticClosing);
            json.accumulate("freeze_keyboard", freezeKeyboard);
            String jsonString = json.toString();
            // The JSON text is encrypted to bytes. Any failure while building or encrypting is
            // reported as EncryptionException.
            return EncryptManager.encryptToBytes(jsonString);

        } catch (Exception e) {
            throw new EncryptionException();
        }

    }
}
