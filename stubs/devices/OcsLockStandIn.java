// Device stand-in (not the real hardware): an OCS locker lock under Robolectric. It advertises as
// a lock does ("OCS_L", manufacturer data of company 0x09EE with its versions, lock number, type,
// status and battery), serves its session password in two halves encrypted with the radio link's
// key (the setting EncryptUtils reads, taken when the lock is made), and answers what the phone writes, over the same chunking
// and link encryption: the handshake challenge comes back reversed, and each frame gets the event frame it
// calls for, computed from the frame and the lock's state. Told to reboot to flash, it comes back
// as an OTA loader ("OCS_OTA", its address with the last byte one higher), takes the firmware
// files, and returns as the lock, advertising the versions of the files it received.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;
import com.garlalin.ocssmartlibrary.utils.OcsBleConfiguration;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OcsLockStandIn extends BlePeripheralStandIn {
    public static final int EVENT_OPENED = 0x10;
    public static final int EVENT_CLOSED = 0x12;
    public static final int EVENT_REFUSED = 0x20;

    private static final int FREE_ENTRY = 0x04;
    private static final int DEDICATED_ENTRY = 0x84;
    private static final int ANY_FREE_LOCK = 0xFFFFFF;
    private static final SecureRandom RANDOM = new SecureRandom();

    private int lockNumber;
    private boolean dedicated;
    private boolean closed;
    private int battery = 80;
    private String masterCode;
    private String userCode = "";
    private final byte[] stackVersion = {1, 4, 0};
    private final byte[] appVersion = {1, 2, 3};
    private final String lockMac;
    private boolean otaMode;
    private int uploadProcess;
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private final List<Integer> uploadedProcesses = new ArrayList<>();

    private final byte[] linkKey;
    private byte[] sessionPassword;
    private boolean handShakeDone;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGattCharacteristic rx;

    public OcsLockStandIn(String mac, int lockNumber, boolean dedicated, boolean closed, String masterCode) {
        super(mac);
        this.lockMac = mac;
        this.lockNumber = lockNumber;
        this.dedicated = dedicated;
        this.closed = closed;
        this.masterCode = masterCode;
        this.linkKey = EncryptUtils.hexStringToByteArray(System.getProperty(EncryptUtils.LINK_KEY_SETTING, ""));
    }

    public int getLockNumber() {
        return lockNumber;
    }

    public boolean isDedicated() {
        return dedicated;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getMasterCode() {
        return masterCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public byte[] getAppVersion() {
        return appVersion.clone();
    }

    public byte[] getStackVersion() {
        return stackVersion.clone();
    }

    /** The firmware processes whose files this lock received, in order. */
    public List<Integer> getUploadedProcesses() {
        return uploadedProcesses;
    }

    @Override
    protected String name() {
        return otaMode ? "OCS_OTA" : "OCS_L";
    }

    @Override
    protected byte[] advertisement() {
        byte[] name = name().getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        byte[] data = {(byte) 0xEE, 0x09, stackVersion[0], stackVersion[1], stackVersion[2],
                appVersion[0], appVersion[1], appVersion[2],
                (byte) (lockNumber >> 16), (byte) (lockNumber >> 8), (byte) lockNumber,
                (byte) (dedicated ? 2 : 1), (byte) (closed ? 1 : 2), (byte) battery, 0};
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService ota = new BluetoothGattService(STM32OTASupport.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(writable(STM32OTASupport.REBOOT_CHARACTERISTIC, this::onReboot));
        if (otaMode) {
            ota.addCharacteristic(writable(STM32OTASupport.UPLOAD_CHARACTERISTIC, this::onUpload));
            return Collections.singletonList(ota);
        }
        return Arrays.asList(lockService(), ota);
    }

    /** Reboot to flash (command 1): the lock comes back as its OTA loader. */
    private void onReboot(byte[] command) {
        if (!otaMode && command.length > 0 && command[0] == 1) {
            handler.post(() -> {
                otaMode = true;
                setMac(STM32OTASupport.getOtaMacForNode(lockMac));
            });
        }
    }

    /** A packet of a firmware file; after the last file the loader boots the lock again. */
    private void onUpload(byte[] packet) {
        if (packet.length == 0) {
            return;
        }
        if (packet[0] == FwUpgradeService.PACKET_START) {
            uploadProcess = packet[1];
            uploaded.reset();
        } else if (packet[0] == FwUpgradeService.PACKET_DATA) {
            uploaded.write(packet, 1, packet.length - 1);
        } else if (packet[0] == FwUpgradeService.PACKET_END && packet.length >= 4) {
            boolean stack = uploadProcess == 1 || uploadProcess == 10;
            System.arraycopy(packet, 1, stack ? stackVersion : appVersion, 0, 3);
            uploadedProcesses.add(uploadProcess);
            if (uploadProcess != 9) {
                handler.postDelayed(() -> {
                    otaMode = false;
                    setMac(lockMac);
                }, 1000);
            }
        }
    }

    private BluetoothGattService lockService() {
        EncryptUtils crypto = EncryptUtils.getInstance();
        BluetoothGattService service = new BluetoothGattService(OcsBleConfiguration.OCS_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writable(OcsBleConfiguration.CHAR_TX, this::onChunk));
        rx = readable(OcsBleConfiguration.CHAR_RX, new byte[0]);
        service.addCharacteristic(rx);
        byte[] high = crypto.encrypt(Arrays.copyOfRange(sessionPassword, 0, 16), linkKey);
        byte[] low = crypto.encrypt(Arrays.copyOfRange(sessionPassword, 16, 32), linkKey);
        service.addCharacteristic(readable(OcsBleConfiguration.CHAR_PASS_HIGH, high == null ? new byte[16] : high));
        service.addCharacteristic(readable(OcsBleConfiguration.CHAR_PASS_LOW, low == null ? new byte[16] : low));
        return service;
    }

    /** Each connection is a new session with a new password. */
    @Override
    protected void onConnected() {
        sessionPassword = new byte[32];
        RANDOM.nextBytes(sessionPassword);
        handShakeDone = false;
        received.reset();
    }

    /** One 18-byte chunk from the phone: last flag, valid length, one encrypted block. */
    private void onChunk(byte[] chunk) {
        if (chunk.length != 18) {
            return;
        }
        byte[] block = EncryptUtils.getInstance().decrypt(Arrays.copyOfRange(chunk, 2, 18), sessionPassword);
        if (block == null) {
            return;
        }
        boolean last = chunk[0] == 1;
        received.write(block, 0, last ? Math.min(chunk[1], 16) : 16);
        if (!last) {
            return;
        }
        byte[] pdu = received.toByteArray();
        received.reset();
        if (!handShakeDone) {
            handShakeDone = true;
            send(reversed(pdu));
        } else {
            send(answer(BinaryHelper.fromBytesToHex(pdu)));
        }
    }

    private void send(byte[] pdu) {
        EncryptUtils crypto = EncryptUtils.getInstance();
        int offset = 0;
        do {
            boolean last = offset + 16 >= pdu.length;
            byte[] chunk = new byte[18];
            chunk[0] = (byte) (last ? 1 : 0);
            chunk[1] = (byte) (last ? pdu.length - offset : 16);
            System.arraycopy(crypto.encrypt(Arrays.copyOfRange(pdu, offset, offset + 16), sessionPassword), 0, chunk, 2, 16);
            notifyPhone(rx, chunk);
            offset += 16;
        } while (offset < pdu.length);
    }

    /** The lock's reply to a frame. */
    private byte[] answer(String frameHex) {
        List<byte[]> records = records(BinaryHelper.fromHexToBytes(frameHex));
        if (records == null || !crcMatches(frameHex)) {
            return event(EVENT_REFUSED, "");
        }
        byte[] destination = record(records, 0x00);
        byte[] inner = record(records, 0x09);
        List<byte[]> subRecords = inner == null ? null : records(Arrays.copyOfRange(inner, 2, inner.length));
        if (subRecords != null && record(subRecords, 0x64) != null) {
            return masterCode.equals(digits(destination)) ? configurationReply(subRecords) : event(EVENT_REFUSED, "");
        }
        if (subRecords != null && record(subRecords, 0x05) != null) {
            return configure(destination, subRecords);
        }
        byte[] locks = record(records, 0x01);
        if (locks == null) {
            return master(destination);
        }
        return use(locks, records);
    }

    /** A user frame: the lock toggles for a licence that grants it and holds its code. */
    private byte[] use(byte[] locks, List<byte[]> records) {
        boolean granted = false;
        for (int i = 2; i + 3 < locks.length; i += 4) {
            int entry = locks[i] & 0xFF;
            int number = BinaryHelper.from3BytesToInt(locks[i + 1], locks[i + 2], locks[i + 3]);
            if (dedicated) {
                granted |= entry == DEDICATED_ENTRY && number == lockNumber;
            } else {
                granted |= entry == FREE_ENTRY && (number == lockNumber || (number == ANY_FREE_LOCK && !closed));
            }
        }
        String code = userCodeOf(records, dedicated ? 2 : 1);
        if (!granted || code == null || (closed || dedicated) && !code.equals(userCode)) {
            return event(EVENT_REFUSED, code == null ? "" : code);
        }
        closed = !closed;
        if (!dedicated) {
            userCode = closed ? code : "";
        }
        readvertise();
        return event(closed ? EVENT_CLOSED : EVENT_OPENED, code);
    }

    /** A master frame: the master code opens the lock and frees a free one. */
    private byte[] master(byte[] destination) {
        if (!masterCode.equals(digits(destination))) {
            return event(EVENT_REFUSED, "");
        }
        closed = false;
        if (!dedicated) {
            userCode = "";
        }
        readvertise();
        return event(EVENT_OPENED, masterCode);
    }

    /**
     * A configuration frame under the master code: lock number (rent-time record 0x05), then in
     * the configuration record the new master code and the user code, all F for a free lock.
     */
    private byte[] configure(byte[] destination, List<byte[]> subRecords) {
        byte[] number = record(subRecords, 0x05);
        byte[] lockRecord = record(subRecords, 0x01);
        if (!masterCode.equals(digits(destination)) || number == null || lockRecord == null || lockRecord.length < 13) {
            return event(EVENT_REFUSED, "");
        }
        byte[] configuration = Arrays.copyOfRange(lockRecord, 11, lockRecord.length);
        int master = 2 + 2;
        int codeLengthAt = master + 6 + 2 + 4 + 2;
        if (configuration.length <= codeLengthAt) {
            return event(EVENT_REFUSED, "");
        }
        int codeLength = (configuration[codeLengthAt] & 0xFF) >> 4;
        byte[] code = Arrays.copyOfRange(configuration, codeLengthAt + 1, codeLengthAt + 1 + codeLength);
        lockNumber = BinaryHelper.from3BytesToInt(number[10], number[11], number[12]);
        masterCode = digits(Arrays.copyOfRange(configuration, master - 2, master + 6));
        dedicated = !Arrays.equals(code, BinaryHelper.getFFBytes(codeLength));
        userCode = dedicated ? digits(concat(new byte[2], code)) : "";
        closed = false;
        readvertise();
        return event(EVENT_OPENED, userCode);
    }

    /** The reply to a read-configuration request: time, codes and type, battery, versions. */
    private byte[] configurationReply(List<byte[]> request) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] timestamp = BinaryHelper.fromIntTo4Bytes(LocalDateAndTime.getCurrentTimestamp());
        body.write(status(7, timestamp), 0, 15);
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        codes.write(0);
        codes.write(0);
        codes.write(BinaryHelper.getBytesFromCodeString(masterCode), 0, 6);
        codes.write(new byte[8], 0, 8);
        codes.write(0x41);
        byte[] code = dedicated ? BinaryHelper.getBytesFromCodeString(userCode) : BinaryHelper.getFFBytes(4);
        codes.write(code, 0, 4);
        codes.write(BinaryHelper.getByteFromBits(false, false, false, false, false, !dedicated, false, false));
        codes.write(0);
        codes.write(new byte[6], 0, 6);
        byte[] codesRecord = status(22, codes.toByteArray());
        body.write(codesRecord, 0, codesRecord.length);
        body.write(status(23, new byte[]{(byte) battery}), 0, 12);
        byte[] versions = status(25, concat(appVersion, new byte[]{1, 0, 0, 1, 0, 0}));
        body.write(versions, 0, versions.length);
        byte[] inner = body.toByteArray();
        return withCrc(concat(new byte[]{0x09, (byte) inner.length}, inner));
    }

    /** One status sub-record: type, length, header with the lock number, option, data. */
    private byte[] status(int option, byte[] data) {
        byte[] header = {0x64, (byte) (9 + data.length), 0x02, 0x00,
                (byte) (lockNumber >> 16), (byte) (lockNumber >> 8), (byte) lockNumber, 0, 0, 0, (byte) option};
        return concat(header, data);
    }

    /** An event frame as Parser reads it: tag 1 (known flag, lock number) and tag 8 (detail). */
    private byte[] event(int eventCode, String code) {
        byte[] lock = {0x01, 0x04, (byte) (dedicated ? 1 : 0),
                (byte) (lockNumber >> 16), (byte) (lockNumber >> 8), (byte) lockNumber};
        byte[] detail = new byte[22];
        detail[0] = 0x08;
        detail[1] = 20;
        System.arraycopy(BinaryHelper.fromIntTo4Bytes(LocalDateAndTime.getCurrentTimestamp()), 0, detail, 6, 4);
        byte[] uid = BinaryHelper.getBytesFromCodeString(code.length() > 4 ? code.substring(0, 4) : code);
        System.arraycopy(uid, 0, detail, 17 - uid.length, uid.length);
        detail[17] = (byte) uid.length;
        detail[18] = (byte) eventCode;
        detail[19] = (byte) battery;
        return withCrc(concat(lock, detail));
    }

    /** The code of the user records (tag 7) in the given mode, as digits. */
    private static String userCodeOf(List<byte[]> records, int mode) {
        for (byte[] record : records) {
            if ((record[0] & 0xFF) == 0x07 && record.length > 12 && record[5] == mode) {
                return digits(Arrays.copyOfRange(record, 11, record.length));
            }
        }
        return null;
    }

    /** Digits of a code record body after its two leading bytes. */
    private static String digits(byte[] record) {
        if (record == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < record.length; i++) {
            builder.append(Character.forDigit(record[i] & 0x0F, 16));
        }
        return builder.toString().toUpperCase();
    }

    private static byte[] record(List<byte[]> records, int tag) {
        for (byte[] record : records) {
            if ((record[0] & 0xFF) == tag) {
                return record;
            }
        }
        return null;
    }

    /** Tag-length-value records, or null when one runs past the end. */
    private static List<byte[]> records(byte[] bytes) {
        List<byte[]> out = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            if (offset + 2 > bytes.length) {
                return null;
            }
            int end = offset + 2 + (bytes[offset + 1] & 0xFF);
            if (end > bytes.length) {
                return null;
            }
            out.add(Arrays.copyOfRange(bytes, offset, end));
            offset = end;
        }
        return out;
    }

    private static boolean crcMatches(String frameHex) {
        byte[] bytes = BinaryHelper.fromHexToBytes(frameHex);
        if (bytes.length < 4) {
            return false;
        }
        int crc = crc16(Arrays.copyOf(bytes, bytes.length - 2));
        return crc == BinaryHelper.from2BytesToInt(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    private static byte[] withCrc(byte[] body) {
        byte[] framed = concat(body, new byte[]{(byte) 0xFE, 0x02});
        return concat(framed, BinaryHelper.fromIntTo2Bytes(crc16(framed)));
    }

    private static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
