/*
 * Holds one card record whose name, conference name and data fields are hex strings, with data and
 * the two slot values optionally encrypted by BlockCipher under a key derived from the KeyDeriver
 * master key plus the card id. The options hex string supplies two flag bytes that gate display
 * permissions, encryption of data and several protocol features, so options must be set before
 * setData. Factory methods build default and visitor cards from constants assembled at class load,
 * and the copy constructor carries stored ciphertext across unchanged. wipe clears the sensitive
 * strings, and serialize flattens every field using decrypted values.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

import java.util.Objects;

public class Vcard {
    public static final int TYPE_CSN = 1;
    public static final int TYPE_CSN_PLUS = 2;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ONLINE = 3;
    private String cardId = "";
    private String confName = "";
    /**
     * Lazily filled by getConfNameASCII and reset to null by setConfName, so a decoded value never
     * outlives a change of confName.
     */
    private String confNameAsciiCache = null;
    private String data = "";
    private String name = "";
    private String options = "";
    private String nameAsciiCache = null;
    private String primaryValue = "";
    public int index = 1;
    private String secondaryValue = "";
    private String siteCode = "";
    /**
     * Last slot number accepted by storeValue (0, 1 or 2); stays -1 until a value is stored.
     */
    int slot = -1;
    private String uuid;
    private String originatingServer;
    private int remotesPosition;
    private int transferable = 0;
    private int cardType = 0;
    private int status;
    private String visitorInfo;

    private int state;

    public Vcard() {
    }

    /**
     * The id is part of the derived key, so changing it after data or slot values were encrypted
     * makes later decryption use a different key.
     */
    public void setId(String s) {
        cardId = s;
    }

    /**
     * Null values are ignored; anything else is encrypted with the derived key before storeValue
     * places it in slot n.
     */
    void setSlotValue(int n, String s) {
        if (s == null) return;
        storeValue(n, s, true);
    }

    /**
     * Stores the whole array as hex, unlike confNameFromBytes, which takes only the first 14
     * bytes.
     */
    void setConfNameFromBytes(byte[] b) {
        setConfName(Util.toHex(b, false));
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(int i) {
        this.cardType = i;
    }

    public void setOriginatingServer(String originatingServer) {
        this.originatingServer = originatingServer;
    }

    public void setIsTransferable(int transferable) {
        this.transferable = transferable;
    }

    public void setRemotesPosition(int pos) {
        this.remotesPosition = pos;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    void setVisitorInfo(String visitorInfo) {
        this.visitorInfo = visitorInfo;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setName(String s) {
        this.nameAsciiCache = null;
        this.name = s;
    }

    public void setConfName(String s) {
        this.confNameAsciiCache = null;
        this.confName = s;
    }

    public void setData(String s) {
        // Without options the data is dropped silently, because the flag that decides encryption
        // lives in the first options byte.
        if (this.options == null || this.options.length() == 0) return;
        // When bit 0 of the flags byte is clear the data is kept encrypted; getData reverses this
        // on read.
        if (!canDisplayVcardData()) {
            s = BlockCipher.encrypt(deriveKey(), s);
        }
        this.data = s;
    }

    public void setSiteCode(String s) {
        this.siteCode = s;
    }

    public void setOptions(String s) {
        this.options = s;
    }

    public String getConfName() {
        return this.confName;
    }

    public String getConfNameASCII() {
        if (this.confNameAsciiCache != null) {
            return this.confNameAsciiCache;
        }
        // A null or empty name returns "" without caching, so it is checked again on the next
        // call.
        if (this.confName != null && this.confName.length() > 0) {
            return this.confNameAsciiCache = ByteStrings.decodeString(this.confName);
        }
        return "";
    }

    public String getData() {
        if (this.data == null || this.data.length() == 0) {
            return this.data;
        }
        // Whether to decrypt is decided by the options current at read time, not by those in force
        // when setData ran.
        return this.canDisplayVcardData() ? this.data : BlockCipher.decrypt(this.deriveKey(), this.data);
    }

    public String getDataBytesOnly() {
        String data = this.getData();
        // Four hex characters are needed for the length header, so anything up to that length
        // yields "".
        if (data == null || data.length() <= 4) {
            return "";
        }
        try {
            // The first two bytes hold the payload length
            return data.substring(4, Util.parseHexInt(data.substring(0, 4)) * 2 + 4);
        } catch (Exception e) {
            e.printStackTrace();
            // A header that is not hex, or a count longer than the string, lands here and yields
            // "0000" instead of a partial payload.
            return "0000";
        }
    }

    public String getId() {
        return this.cardId;
    }

    public int getIndex() {
        return this.index;
    }

    public int getIsTransferable() {
        return this.transferable;
    }

    public String getName() {
        return this.name;
    }

    public String getNameASCII() {
        if (this.nameAsciiCache != null) {
            return this.nameAsciiCache;
        }
        if (this.name != null && this.name.length() > 0) {
            return this.nameAsciiCache = ByteStrings.decodeString(this.name);
        }
        return "";
    }

    public String getOptions() {
        return this.options;
    }

    public String getOriginatingServer() {
        return this.originatingServer;
    }

    public int getRemotesPosition() {
        return this.remotesPosition;
    }

    public String getSiteCode() {
        return this.siteCode;
    }

    public int getState() {
        return this.state;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimeToBegin(String timestamp) {
        // -1 signals a card without visitor info.
        if (this.visitorInfo == null || this.visitorInfo.equals("")) {
            return -1;
        }
        // Longer timestamps are cut to 23 characters and given a "+0000" offset, so both sides
        // carry the same suffix before Util compares them.
        if (timestamp.length() > 23) {
            timestamp = timestamp.substring(0, 23) + "+0000";
        }
        // The start time is the first comma-separated field of visitorInfo, extended with zero
        // milliseconds and the same offset.
        String visitorTo = this.getVisitorStartTime() + ".000+0000";
        return Util.getTimeDifferenceInMillis(timestamp, visitorTo);
    }

    public int getType() {
        return this.cardType;
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getVisitorTime() {
        String visitorInfo = this.getVisitorInfo();
        // Returns the third comma-separated field, or null when visitorInfo is null or has fewer
        // than three fields; for "a,b,c" it yields "c".
        String[] fields = visitorInfo == null ? new String[0] : visitorInfo.split(",");
        return fields.length > 2 ? fields[2] : null;
    }

    public boolean isCSN() {
        // 1 and 2 here are TYPE_CSN and TYPE_CSN_PLUS.
        return this.cardType == 1;
    }

    public boolean isCSNplus() {
        return this.cardType == 2;
    }

    public boolean isPidBCDEncoded() {
        // True when bit 7 of the first flags byte is clear, which includes the 0 returned for
        // unparseable options.
        return !Util.isBitSet(this.getFlagsByte(), 7);
    }

    public boolean isProtocol3i() {
        // Bits 0, 1 and 2 of the second flags byte back isProtocol3i, isScreenUnlockRequiredToAuth
        // and isVcardNotDeletable; options shorter than four characters give 0, so all three are
        // false.
        return Util.isBitSet(this.getSecondFlagsByte(), 0);
    }

    public boolean isScreenUnlockRequiredToAuth() {
        return Util.isBitSet(this.getSecondFlagsByte(), 1);
    }

    public boolean isTransferable() {
        return this.transferable == 1;
    }

    public boolean isVcardNotDeletable() {
        return Util.isBitSet(this.getSecondFlagsByte(), 2);
    }

    public boolean isVisitor() {
        return this.getVisitorInfo() != null && !this.getVisitorInfo().isEmpty();
    }

    /**
     * Builds a row with a Util.randomHex value of a fixed per-column size for each listed
     * DataStore column; nothing ties the random values to one another.
     */
    protected static ContentValues random() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DataStore.CONF_NAME_COLUMN, Util.randomHex(14));
        contentValues.put(DataStore.NAME_COLUMN, Util.randomHex(14));
        contentValues.put(DataStore.DATA_COLUMN, Util.randomHex(48));
        contentValues.put(DataStore.OPTIONS_COLUMN, Util.randomHex(1));
        contentValues.put(DataStore.SITE_CODE_COLUMN, Util.randomHex(2));
        contentValues.put(DataStore.STATUS_COLUMN, Util.randomHex(1));
        contentValues.put(DataStore.UUID_COLUMN, Util.randomHex(16));
        contentValues.put(DataStore.ORIGINATING_SERVER_COLUMN, Util.randomHex(16));
        contentValues.put(DataStore.FIRST_DATA_COLUMN, Util.randomHex(16));
        contentValues.put(DataStore.SECOND_DATA_COLUMN, Util.randomHex(16));
        contentValues.put(DataStore.TYPE_COLUMN, Util.randomHex(1));
        return contentValues;
    }

    private String selectData(boolean decrypted) {
        // true returns plain data via getData, false the stored form, which may still be
        // ciphertext.
        if (decrypted) {
            return this.getData();
        }
        return this.data;
    }

    String getPrimaryValue(boolean decrypted) {
        if (decrypted) {
            // true goes through decryptPrimaryValue, which runs BlockCipher on any non-empty value
            // regardless of the options flags.
            return this.decryptPrimaryValue();
        }
        return this.primaryValue;
    }

    String getSecondaryValue(boolean decrypted) {
        if (decrypted) {
            return this.decryptSecondaryValue();
        }
        return this.secondaryValue;
    }

    /**
     * First flags byte bits: 0 data shown plainly, 1 site code, 2 conf name, 3 left button 1, 4
     * right button 1, 5 left button 2, 6 right button 2, 7 read inverted by isPidBCDEncoded.
     */
    public boolean canDisplayButtonLeft1() {
        return Util.isBitSet(this.getFlagsByte(), 3);
    }

    public boolean canDisplayButtonLeft2() {
        return Util.isBitSet(this.getFlagsByte(), 5);
    }

    public boolean canDisplayButtonRight1() {
        return Util.isBitSet(this.getFlagsByte(), 4);
    }

    public boolean canDisplayButtonRight2() {
        return Util.isBitSet(this.getFlagsByte(), 6);
    }

    public boolean canDisplayConfName() {
        return Util.isBitSet(this.getFlagsByte(), 2);
    }

    public boolean canDisplaySiteCode() {
        return Util.isBitSet(this.getFlagsByte(), 1);
    }

    /**
     * Also decides whether setData encrypts and getData decrypts, so flipping bit 0 after data is
     * stored changes how it reads back.
     */
    public boolean canDisplayVcardData() {
        return Util.isBitSet(this.getFlagsByte(), 0);
    }

    String decryptPrimaryValue() {
        // Null or empty values pass through untouched, since there is nothing to decrypt.
        if (this.primaryValue != null && this.primaryValue.length() != 0) {
            return BlockCipher.decrypt(this.deriveKey(), this.primaryValue);
        }
        return this.primaryValue;
    }

    String decryptSecondaryValue() {
        if (this.secondaryValue == null || this.secondaryValue.length() == 0) {
            return this.secondaryValue;
        }
        return BlockCipher.decrypt(this.deriveKey(), this.secondaryValue);
    }

    private byte getFlagsByte() {
        try {
            // Any parse failure, including null or one-character options, gives 0, so every
            // first-byte flag reads as clear; options "81" give bits 0 and 7 set.
            return (byte) Integer.parseInt(this.options.substring(0, 2), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    private byte getSecondFlagsByte() {
        // Needs four characters because the second byte is characters 2 and 3; "8105" gives 0x05,
        // setting bits 0 and 2.
        if (this.options.length() > 3) {
            return (byte) Integer.parseInt(this.options.substring(2, 4), 16);
        }
        return 0;
    }

    private String getVisitorStartTime() {
        String visitorInfo = this.getVisitorInfo();
        if (visitorInfo != null) {
            // split keeps the whole string as field 0 when there is no comma, so a bare start time
            // also works.
            return visitorInfo.split(",")[0];
        }
        return null;
    }

    // Per-card key built from the master key and the card id
    private String deriveKey() {
        // Requires ArcBlue.instance and its appContext to be set, because every encrypt and
        // decrypt path runs through here.
        KeyDeriver keyDeriver = new KeyDeriver(ArcBlue.instance.appContext);
        // The clone is taken before clearBuffer, so the bytes hashed below do not depend on what
        // the deriver clears.
        final byte[] masterKey = keyDeriver.getKey(false).clone();
        keyDeriver.clearBuffer();
        // The key is the BlockCipher digest of the master key hex followed by the card id, so
        // cards with different ids get different keys.
        return BlockCipher.digest(Util.toHex(masterKey, false) + this.getId());
    }

    String serialize() {
        // Fields are joined with no separators and null fields become "null"; data and both slot
        // values appear in plain form.
        return this.getId() + this.getConfName() + this.getName() + this.getData() + this.getOptions() + this.getSiteCode() +
                this.decryptPrimaryValue() + this.decryptSecondaryValue() + this.getUUID() + this.getOriginatingServer() + this.getType()
                + this.getStatus() + this.getRemotesPosition() + this.getIsTransferable() + this.getVisitorInfo();
    }

    // The build* methods assemble values from the shared character table
    private static String buildDefaultConfName() {
        // Each entry is an index into Util.charTable() computed from Util.indexBase; only the
        // first 28 of the 100 slots are filled and read.
        final int[] OBF_CONF_NAME = new int[100];
        final char[] OBF_KEY = Util.charTable();
        OBF_CONF_NAME[0] = 15 * Util.indexBase(17) + 2;
        OBF_CONF_NAME[1] = 15 * Util.indexBase(135) + 1;
        OBF_CONF_NAME[2] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[3] = 8 * Util.indexBase(26) - 1;
        OBF_CONF_NAME[4] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[5] = 7 * Util.indexBase(140) + 2;
        OBF_CONF_NAME[6] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[7] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[8] = 15 * Util.indexBase(70) + 0;
        OBF_CONF_NAME[9] = 14 * Util.indexBase(15) + 2;
        OBF_CONF_NAME[10] = 15 * Util.indexBase(17) + 2;
        OBF_CONF_NAME[11] = 7 * Util.indexBase(100) + 1;
        OBF_CONF_NAME[12] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[13] = 8 * Util.indexBase(26) - 1;
        OBF_CONF_NAME[14] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[15] = 15 * Util.indexBase(70) + 0;
        OBF_CONF_NAME[16] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[17] = 16 * Util.indexBase(72) + 3;
        OBF_CONF_NAME[18] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[19] = 7 * Util.indexBase(100);
        OBF_CONF_NAME[20] = 16 * Util.indexBase(55) + 0;
        OBF_CONF_NAME[21] = 15 * Util.indexBase(51) + 3;
        OBF_CONF_NAME[22] = 15 * Util.indexBase(70) + 0;
        OBF_CONF_NAME[23] = 14 * Util.indexBase(15) + 2;
        OBF_CONF_NAME[24] = 15 * Util.indexBase(17) + 2;
        OBF_CONF_NAME[25] = 16 * Util.indexBase(72) + 3;
        OBF_CONF_NAME[26] = 15 * Util.indexBase(17) + 2;
        OBF_CONF_NAME[27] = 15 * Util.indexBase(17) + 2;
        final StringBuilder builder = new StringBuilder(100);
        // The loop bound must match the number of filled entries; unfilled slots hold 0 and would
        // append the table's first character.
        for (int i = 0; i < 28; i++) {
            builder.append(OBF_KEY[OBF_CONF_NAME[i]]);
        }
        return builder.toString();
    }

    private static String buildDataPrefix() {
        // Four characters, which createDefault places in front of the MAC checksum.
        final int[] DATA_PREFIX_INDICES = new int[100];
        final char[] OBF_KEY = Util.charTable();
        DATA_PREFIX_INDICES[0] = 14 * Util.indexBase(15) + 2;
        DATA_PREFIX_INDICES[1] = 14 * Util.indexBase(15) + 2;
        DATA_PREFIX_INDICES[2] = 14 * Util.indexBase(15) + 2;
        DATA_PREFIX_INDICES[3] = 15 * Util.indexBase(17) + 2;
        final StringBuilder dataPrefix = new StringBuilder(100);
        for (int i = 0; i < 4; i++) {
            dataPrefix.append(OBF_KEY[DATA_PREFIX_INDICES[i]]);
        }
        return dataPrefix.toString();
    }

    private static String buildDefaultName() {
        // Same 28-entry layout as buildDefaultConfName; the result is upper-cased when assigned to
        // defaultName.
        final int[] OBF_NAME = new int[100];
        final char[] OBF_KEY = Util.charTable();
        OBF_NAME[0] = 15 * Util.indexBase(51) + 3;
        OBF_NAME[1] = 15 * Util.indexBase(135) + 1;
        OBF_NAME[2] = 15 * Util.indexBase(51) + 3;
        OBF_NAME[3] = 15 * Util.indexBase(17) + 2;
        OBF_NAME[4] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[5] = 16 * Util.indexBase(72) + 3;
        OBF_NAME[6] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[7] = 15 * Util.indexBase(17) + 2;
        OBF_NAME[8] = 15 * Util.indexBase(70) + 0;
        OBF_NAME[9] = 14 * Util.indexBase(15) + 2;
        OBF_NAME[10] = 15 * Util.indexBase(17) + 2;
        OBF_NAME[11] = 7 * Util.indexBase(100) + 1;
        OBF_NAME[12] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[13] = 8 * Util.indexBase(26) - 1;
        OBF_NAME[14] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[15] = 15 * Util.indexBase(70) + 0;
        OBF_NAME[16] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[17] = 16 * Util.indexBase(72) + 3;
        OBF_NAME[18] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[19] = 7 * Util.indexBase(100);
        OBF_NAME[20] = 16 * Util.indexBase(55) + 0;
        OBF_NAME[21] = 15 * Util.indexBase(51) + 3;
        OBF_NAME[22] = 15 * Util.indexBase(70) + 0;
        OBF_NAME[23] = 14 * Util.indexBase(15) + 2;
        OBF_NAME[24] = 15 * Util.indexBase(17) + 2;
        OBF_NAME[25] = 16 * Util.indexBase(72) + 3;
        OBF_NAME[26] = 15 * Util.indexBase(17) + 2;
        OBF_NAME[27] = 15 * Util.indexBase(17) + 2;
        final StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < 28; i++) {
            builder.append(OBF_KEY[OBF_NAME[i]]);
        }
        return builder.toString();
    }

    private static String buildVisitorOptions() {
        // Two characters, so one flags byte, which createVisitor sets in place of the default
        // options.
        final int[] VISITOR_OPTIONS_INDICES = new int[100];
        final char[] OBF_KEY = Util.charTable();
        VISITOR_OPTIONS_INDICES[0] = 16 * Util.indexBase(72) + 2;
        VISITOR_OPTIONS_INDICES[1] = 14 * Util.indexBase(35) + 3;
        final StringBuilder visitorOptions = new StringBuilder(100);
        for (int i = 0; i < 2; i++) {
            visitorOptions.append(OBF_KEY[VISITOR_OPTIONS_INDICES[i]]);
        }
        return visitorOptions.toString();
    }

    private static String buildDefaultOptions() {
        // Two characters, so one flags byte, set on every card built by createDefault.
        final int[] DEFAULT_OPTIONS_INDICES = new int[100];
        final char[] OBF_KEY = Util.charTable();
        DEFAULT_OPTIONS_INDICES[0] = 14 * Util.indexBase(15) + 2;
        DEFAULT_OPTIONS_INDICES[1] = 14 * Util.indexBase(35) + 3;
        final StringBuilder defaultOptions = new StringBuilder(100);
        for (int i = 0; i < 2; i++) {
            defaultOptions.append(OBF_KEY[DEFAULT_OPTIONS_INDICES[i]]);
        }
        return defaultOptions.toString();
    }

    private static String buildDefaultSiteCode() {
        // Four characters stored as the default site code.
        final int[] INDICES = new int[100];
        final char[] OBF_KEY = Util.charTable();
        INDICES[0] = 15 * Util.indexBase(51) + 3;
        INDICES[1] = 14 * Util.indexBase(35) + 3;
        INDICES[2] = 1 * Util.indexBase(33) - 3;
        INDICES[3] = 1 * Util.indexBase(36) - 2;
        final StringBuilder SITE_CODE = new StringBuilder(100);
        for (int i = 0; i < 4; i++) {
            SITE_CODE.append(OBF_KEY[INDICES[i]]);
        }
        return SITE_CODE.toString();
    }

    /**
     * Static initializers run in textual order, so defaultConfName must stay above
     * expectedConfNameHash, which decodes it.
     */
    static final String defaultConfName = buildDefaultConfName().toUpperCase();
    /**
     * The decoded, upper-cased default conf name that matchesConfNameHash compares against.
     */
    private static final String expectedConfNameHash = ByteStrings.decodeString(Vcard.defaultConfName).toUpperCase();
    private static final String dataPrefix = buildDataPrefix();
    private static final String defaultName = buildDefaultName().toUpperCase();
    static final String defaultOptions = buildDefaultOptions();
    static final String defaultSiteCode = buildDefaultSiteCode();
    static final String visitorOptions = buildVisitorOptions();

    private static String confNameFromBytes(byte[] bytes) {
        // Only the first 14 bytes are used; any trailing bytes are ignored.
        return Util.toHex(Util.subArray(bytes, 0, 14), false);
    }

    void wipe() {
        // Only non-empty string fields are passed to Util.wipe; options, uuid, originatingServer
        // and visitorInfo are left as they are.
        if (this.cardId != null && this.cardId.length() > 0) {
            Util.wipe(this.cardId);
        }
        if (this.confName != null && this.confName.length() > 0) {
            Util.wipe(this.confName);
        }
        if (this.name != null && this.name.length() > 0) {
            Util.wipe(this.name);
        }
        if (this.data != null && this.data.length() > 0) {
            Util.wipe(this.data);
        }
        if (this.siteCode != null && this.siteCode.length() > 0) {
            Util.wipe(this.siteCode);
        }
        if (this.primaryValue != null && this.primaryValue.length() > 0) {
            Util.wipe(this.primaryValue);
        }
        if (this.secondaryValue != null && this.secondaryValue.length() > 0) {
            Util.wipe(this.secondaryValue);
        }
    }

    static boolean matchesConfNameHash(byte[] confNameBytes) {
        // True when the first 14 bytes, decoded and upper-cased the same way, equal the decoded
        // default conf name.
        return ByteStrings.decodeString(confNameFromBytes(confNameBytes)).toUpperCase().equals(expectedConfNameHash);
    }

    boolean isVisitorBefore(String visitorFrom) {
        if (this.visitorInfo != null && !this.visitorInfo.equals("")) {
            // Plain string comparison, so it orders times correctly only when both sides use the
            // same fixed-width layout.
            return visitorFrom.compareTo(Objects.requireNonNull(this.getVisitorStartTime())) < 0;
        } else return false;
    }

    static Vcard createDefault(Context context, boolean noRandomSuffix) {
        Vcard result = new Vcard();
        result.setName(defaultName);
        result.setConfName(Vcard.defaultConfName);
        result.setSiteCode(defaultSiteCode);
        result.setOptions(defaultOptions);
        // 8 * 2 = 16 random bytes, giving 32 hex characters for the secondary value.
        String secondaryValue = Util.toHex(Util.randomBytes(8 * 2), false);
        String primaryValue = Util.toHex(new EntropyCollector().generateSeed(context), false);
        // The MAC key is the cipher's key prefix plus the device identifier; unless noRandomSuffix
        // is set, randomHex(2) is appended, so the checksum varies between calls.
        String dataKey = BlockCipher.keyPrefix() + DeviceIdentity.getIdentifier(context);
        if (!noRandomSuffix) {
            dataKey = dataKey + Util.randomHex(1 * 2);
        }
        byte[] dataPayload = BlockCipher.mac(primaryValue, dataKey);
        // The first 2 * 2 = 4 MAC bytes become eight hex characters appended to the data prefix.
        String dataChecksum = Util.toHex(Util.subArray(dataPayload, 0, 2 * 2), false);
        // setData runs after setOptions, so options are non-empty and the default flags decide
        // whether data is encrypted with the key for the id current at this point.
        result.setData(Vcard.dataPrefix + dataChecksum);
        // Both slot values are stored as given, without encryption, and slot ends at 1.
        result.storeValue(0, primaryValue, false);
        result.storeValue(1, secondaryValue, false);
        result.setType(TYPE_CSN);
        return result;
    }

    /**
     * Sets uuid, originatingServer and visitorInfo to "" instead of null, state to 1 and
     * remotesPosition to 2; only online cards get TYPE_ONLINE and status 0, others keep type 0 and
     * status 0 from field defaults.
     */
    public Vcard(boolean online) {
        this.uuid = "";
        this.originatingServer = "";
        this.remotesPosition = 2;
        if (online) {
            this.cardType = TYPE_ONLINE;
            this.status = 0;
        }
        this.visitorInfo = "";
        this.state = 1;
    }

    static Vcard createVisitor(Context context) {
        // noRandomSuffix true makes the checksum depend only on the key prefix, the device
        // identifier and the fresh primary value.
        Vcard result = Vcard.createDefault(context, true);
        // Options are replaced after setData, so data stored under the default options' bit 0 is
        // read back under the visitor options' bit 0.
        result.setOptions(Vcard.visitorOptions);
        result.setType(TYPE_CSN_PLUS);
        return result;
    }

    private void storeValue(int slotNumber, String data, boolean encrypted) {
        // Encryption happens before the slot check, so an unknown slot number still derives a key
        // before the value is discarded.
        if (encrypted) {
            data = BlockCipher.encrypt(this.deriveKey(), data);
        }
        switch (slotNumber) {
            case 0: {
                this.primaryValue = data;
                break;
            }
            case 1: {
                this.secondaryValue = data;
                break;
            }
            // Slot 2 writes the same value to both fields.
            case 2: {
                this.primaryValue = data;
                this.secondaryValue = data;
                break;
            }
            default:
                // Unknown slots return before slot is updated, so slot keeps its previous value.
                return;
        }
        this.slot = slotNumber;
    }

    byte[] getDataBytes() {
        final String dataString = getData();
        if (dataString != null && dataString.length() > 0) {
            // Decodes whatever getData returns, so data kept encrypted comes back decrypted; empty
            // data yields 16 zero bytes.
            return Util.fromHex(dataString);
        } else return new byte[2 * 8];
    }

    String getVisitorInfo() {
        return visitorInfo;
    }

    public Vcard(final Vcard original, final boolean copyValues) {
        this();
        this.cardId = original.getId();
        this.confName = original.getConfName();
        this.name = original.getName();
        // The stored form is copied, possibly as ciphertext; because cardId is copied too, the
        // copy derives the same key to read it.
        this.data = original.selectData(false);
        this.options = original.getOptions();
        this.siteCode = original.getSiteCode();
        this.slot = original.slot;
        this.index = original.getIndex();
        this.cardType = original.getType();
        this.uuid = original.getUUID();
        this.originatingServer = original.getOriginatingServer();
        this.status = original.getStatus();
        this.remotesPosition = original.getRemotesPosition();
        this.transferable = original.getIsTransferable();
        this.visitorInfo = original.getVisitorInfo();
        this.state = original.getState();
        // Without copyValues both slot values keep their "" initial values, while slot is still
        // copied from the original.
        if (copyValues) {
            this.primaryValue = original.getPrimaryValue(false);
            this.secondaryValue = original.getSecondaryValue(false);
        }
    }
}
