/*
 * Stand-in for the IDTech device SDK (not served by any registry) that plays a USB PIN pad
 * (VP3350). It connects when it listens, keeps the configuration it is loaded with (terminal
 * data, AIDs, CA keys, contactless groups) and answers it back, and plays a chip card: a
 * transaction waits for a card (insertCard plays the customer), asks to go online (result 4)
 * with the card's masked PAN (tag 5A) and track 2 (tag 57), amount (9F02) and expiry (5F24), and
 * is approved (2) or declined (3) by the host's response code given to emv_completeTransaction
 * ("00" approves). Called members only.
 */
package com.idtechproducts.device;

import android.content.Context;

import com.idtechproducts.device.audiojack.tools.FirmwareUpdateTool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IDT_NEO2 {
    private static String cardPan;
    private static IDT_NEO2 waiting;

    private final OnReceiverListener listener;
    private volatile boolean connected;
    private boolean transactionPending;
    private boolean awaitingHost;
    private long amountMinor;

    public IDT_NEO2(OnReceiverListener listener, Object bleListener, Object pinListener, Object usbListener, Context context) {
        this.listener = listener;
    }

    /** The customer inserts a card into the PIN pad. */
    public static void insertCard(String pan) {
        IDT_NEO2 device;
        synchronized (IDT_NEO2.class) {
            cardPan = pan;
            device = waiting;
        }
        if (device != null) {
            new Thread(device::readChip).start();
        }
    }

    public static synchronized void removeCard() {
        cardPan = null;
    }

    /** A USB reader is taken; it connects once the SDK listens. */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type, int deviceNumber) {
        deviceType = type;
        return type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
    }

    public boolean device_isConnected() {
        return connected;
    }

    /**
     * Starts a transaction as the IDTech SDK does (amounts in major units, type 0 a sale, 32 a
     * refund, the interfaces in the TLV of tags): 0 when the reader waits for a card.
     */
    public int device_startTransaction(double amount, double amountOther, int type, int timeout, byte[] tags) {
        if (!connected || transactionPending) {
            return 1;
        }
        transactionPending = true;
        amountMinor = Math.round(amount * 100);
        boolean cardPresent;
        synchronized (IDT_NEO2.class) {
            cardPresent = cardPan != null;
            waiting = cardPresent ? null : this;
        }
        if (cardPresent) {
            new Thread(this::readChip).start();
        }
        return 0;
    }

    /** The chip's data: masked digits of the PAN as nibble C, expiry at the end of 2099. */
    private void readChip() {
        String pan;
        synchronized (IDT_NEO2.class) {
            pan = cardPan;
            waiting = null;
        }
        if (pan == null || !transactionPending) {
            return;
        }
        String maskedPan = pan.substring(0, 6) + "C".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        String track2 = pan + "D9912201" + "0".repeat(8);
        String maskedTrack2 = maskedPan + "D9912201" + "0".repeat(8);
        IDTEMVData data = new IDTEMVData(IDTEMVData.GO_ONLINE);
        data.maskedTags.put("5A", Common.getByteArray(padded(maskedPan)));
        data.maskedTags.put("57", Common.getByteArray(padded(maskedTrack2)));
        data.unencryptedTags.put("9F39", new byte[]{0x05});
        data.unencryptedTags.put("5F24", new byte[]{(byte) 0x99, 0x12, 0x31});
        data.unencryptedTags.put("5F30", new byte[]{0x02, 0x01});
        data.unencryptedTags.put("9F34", new byte[]{0x1F, 0x00, 0x02});
        data.unencryptedTags.put("9F02", Common.getByteArray(String.format("%012d", amountMinor)));
        data.encryptedTags.put("57", Common.getByteArray(padded(track2)));
        awaitingHost = true;
        listener.emvTransactionData(data);
    }

    private static String padded(String hex) {
        return hex.length() % 2 == 0 ? hex : hex + "F";
    }

    /** The host's answer: authCode is the response code (tag 8A), "00" approves. */
    public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] issuerAuthData, byte[] scripts, byte[] tlv) {
        if (!awaitingHost) {
            return 1;
        }
        awaitingHost = false;
        transactionPending = false;
        boolean approved = !commError && authCode != null && "00".equals(new String(authCode, StandardCharsets.US_ASCII));
        listener.emvTransactionData(new IDTEMVData(approved ? IDTEMVData.APPROVED : IDTEMVData.DECLINED));
        return 0;
    }

    public int device_cancelTransaction() {
        synchronized (IDT_NEO2.class) {
            if (waiting == this) {
                waiting = null;
            }
        }
        transactionPending = false;
        awaitingHost = false;
        return 0;
    }

    public void release() {
        if (connected) {
            connected = false;
            listener.deviceDisconnected();
        }
    }

    // The reader's configuration as it was last loaded: terminal data, AIDs, CA keys and the
    // contactless groups, each answered back by the retrieve calls.
    private int majorConfiguration;
    private byte[] terminalData;
    private byte[] ctlsTerminalData;
    private final Map<String, byte[]> aids = new LinkedHashMap<>();
    private final Map<String, byte[]> ctlsAids = new LinkedHashMap<>();
    private final List<byte[]> capks = new ArrayList<>();
    private final List<byte[]> ctlsCapks = new ArrayList<>();
    private final Map<Integer, byte[]> ctlsGroups = new LinkedHashMap<>();
    private ReaderInfo.DEVICE_TYPE deviceType;
    private static final int NO_DATA = 61024;

    public String config_getSDKVersion() {
        return "stand-in";
    }

    public String device_getResponseCodeString(int code) {
        return code == 0 ? "OK" : code == NO_DATA ? "No data" : String.format("Error %04X", code);
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type) {
        deviceType = type;
        return false;
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return deviceType;
    }

    public void device_setNEOGen(int generation) {
    }

    /** The USB link comes up once the reader listens. */
    public void registerListen() {
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && !connected) {
            connected = true;
            listener.deviceConnected();
        }
    }

    public void unregisterListen() {
    }

    /** No Bluetooth reader is in reach: 2, Bluetooth not supported. */
    public int device_enableBLESearch(ReaderInfo.DEVICE_TYPE type, String name, int timeout) {
        return 2;
    }

    public void device_disconnectBLE() {
    }

    public int device_getFirmwareVersion(StringBuilder version) {
        version.append("VP3350 FW v1.00.S");
        return connected ? 0 : 1;
    }

    public int config_getSerialNumber(StringBuilder serial) {
        serial.append("3350000001");
        return connected ? 0 : 1;
    }

    public int device_getDeviceTreeVersion(StringBuilder tree) {
        tree.append("PRJ_F");
        return connected ? 0 : 1;
    }

    public int emv_setTerminalMajorConfiguration(int configuration) {
        majorConfiguration = configuration;
        return 0;
    }

    public int emv_removeTerminalData(ResDataStruct response) {
        response.statusCode = terminalData == null ? NO_DATA : 0;
        terminalData = null;
        return response.statusCode;
    }

    public int emv_setTerminalData(byte[] data, ResDataStruct response) {
        terminalData = data;
        response.statusCode = 0;
        return 0;
    }

    public int ctls_setTerminalData(byte[] data, ResDataStruct response) {
        ctlsTerminalData = data;
        response.statusCode = 0;
        return 0;
    }

    public int emv_retrieveAidList(ResDataStruct response) {
        return aidList(aids, response);
    }

    public int ctls_retrieveAidList(ResDataStruct response) {
        return aidList(ctlsAids, response);
    }

    private static int aidList(Map<String, byte[]> list, ResDataStruct response) {
        response.stringArray = list.isEmpty() ? null : list.keySet().toArray(new String[0]);
        response.statusCode = list.isEmpty() ? NO_DATA : 0;
        return response.statusCode;
    }

    public int emv_setApplicationData(String aid, byte[] data, ResDataStruct response) {
        aids.put(aid, data);
        response.statusCode = 0;
        return 0;
    }

    public int emv_removeApplicationData(String aid, ResDataStruct response) {
        response.statusCode = aids.remove(aid) == null ? NO_DATA : 0;
        return response.statusCode;
    }

    /** A contactless AID is named by its tag 9F06 in the TLV data. */
    public int ctls_setApplicationData(byte[] data, ResDataStruct response) {
        String aid = tlvValue(data, "9F06");
        response.statusCode = aid == null ? 1 : 0;
        if (aid != null) {
            ctlsAids.put(aid, data);
        }
        return response.statusCode;
    }

    public int ctls_removeApplicationData(String aid, ResDataStruct response) {
        response.statusCode = ctlsAids.remove(aid) == null ? NO_DATA : 0;
        return response.statusCode;
    }

    /** A contactless group is named by its tag FFE4 (group number) in the TLV data. */
    public int ctls_setConfigurationGroup(byte[] data, ResDataStruct response) {
        String group = tlvValue(data, "FFE4");
        ctlsGroups.put(group == null ? 0 : Integer.parseInt(group, 16), data);
        response.statusCode = 0;
        return 0;
    }

    public int ctls_getConfigurationGroup(int group, ResDataStruct response) {
        response.resData = ctlsGroups.get(group);
        response.statusCode = response.resData == null ? NO_DATA : 0;
        return response.statusCode;
    }

    public int emv_retrieveCAPKList(ResDataStruct response) {
        return capkList(capks, response);
    }

    public int ctls_retrieveCAPKList(ResDataStruct response) {
        return capkList(ctlsCapks, response);
    }

    /** Six bytes a key: its RID and index. */
    private static int capkList(List<byte[]> keys, ResDataStruct response) {
        if (keys.isEmpty()) {
            response.statusCode = NO_DATA;
            return NO_DATA;
        }
        response.resData = new byte[keys.size() * 6];
        for (int i = 0; i < keys.size(); i++) {
            System.arraycopy(keys.get(i), 0, response.resData, i * 6, 6);
        }
        response.statusCode = 0;
        return 0;
    }

    public int emv_setCAPK(byte[] key, ResDataStruct response) {
        return setCapk(capks, key, response);
    }

    public int ctls_setCAPK(byte[] key, ResDataStruct response) {
        return setCapk(ctlsCapks, key, response);
    }

    private static int setCapk(List<byte[]> keys, byte[] key, ResDataStruct response) {
        removeCapk(keys, key, new ResDataStruct());
        keys.add(key);
        response.statusCode = 0;
        return 0;
    }

    public int emv_removeCAPK(byte[] ridIndex, ResDataStruct response) {
        return removeCapk(capks, ridIndex, response);
    }

    public int ctls_removeCAPK(byte[] ridIndex, ResDataStruct response) {
        return removeCapk(ctlsCapks, ridIndex, response);
    }

    private static int removeCapk(List<byte[]> keys, byte[] ridIndex, ResDataStruct response) {
        response.statusCode = NO_DATA;
        for (int i = 0; i < keys.size(); i++) {
            boolean same = true;
            for (int b = 0; b < 6; b++) {
                same &= keys.get(i)[b] == ridIndex[b];
            }
            if (same) {
                keys.remove(i);
                response.statusCode = 0;
                break;
            }
        }
        return response.statusCode;
    }

    /** The first value of a tag in BER-TLV data, in hex. */
    private static String tlvValue(byte[] data, String tag) {
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) { }
            }
            String name = Common.getHexStringFromBytes(java.util.Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (name.equalsIgnoreCase(tag)) {
                return Common.getHexStringFromBytes(java.util.Arrays.copyOfRange(data, i, i + length));
            }
            i += length;
        }
        return null;
    }

    public static void emv_allowFallback(boolean allow) {
    }

    /** An application list answer (mode 1) or a language answer (mode 8). */
    public int emv_lcdControlResponse(byte mode, byte data) {
        return 0;
    }

    public int icc_getICCReaderStatus(ICCReaderStatusStruct status) {
        synchronized (IDT_NEO2.class) {
            status.cardSeated = cardPan != null;
        }
        return 0;
    }

    public void setIDT_Device(FirmwareUpdateTool tool) {
    }

    /** The stand-in holds no firmware to replace: every image is refused. */
    public int device_updateFirmware(byte[] image, ReaderInfo.FIRMWARE_UPDATE_TYPES type) {
        return 1;
    }
}
