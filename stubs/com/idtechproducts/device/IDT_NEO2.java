/*
 * Stand-in for the IDTech device SDK (not served by any registry) that plays a USB PIN pad. A
 * transaction waits for a card (insertCard plays the customer), asks to go online with the card's
 * masked PAN (tag 5A) and amount (tag 9F02), and is approved or declined by the host's response
 * code given to emv_completeTransaction ("00" approves). Called members only.
 */
package com.idtechproducts.device;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class IDT_NEO2 {
    private static String cardPan;

    private final OnReceiverListener listener;
    private boolean connected;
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
            device.readCard();
        }
    }

    public static synchronized void removeCard() {
        cardPan = null;
    }

    private static IDT_NEO2 waiting;

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type, int deviceNumber) {
        connected = type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
        if (connected) {
            listener.deviceConnected();
        }
        return connected;
    }

    public boolean device_isConnected() {
        return connected;
    }

    /** Returns 0 when the reader started waiting for a card. */
    public int device_startTransaction(double amount, double amountOther, int type, int timeout, byte[] tags, boolean forceOnline) {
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
            readCard();
        }
        return 0;
    }

    private void readCard() {
        String pan;
        synchronized (IDT_NEO2.class) {
            pan = cardPan;
            waiting = null;
        }
        IDTEMVData data = new IDTEMVData(IDTEMVData.GO_ONLINE);
        String masked = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        data.maskedTags.put("5A", masked.getBytes(StandardCharsets.US_ASCII));
        data.unencryptedTags.put("9F02", String.format("%012d", amountMinor).getBytes(StandardCharsets.US_ASCII));
        awaitingHost = true;
        listener.emvTransactionData(data);
    }

    /** The host's answer: authCode is the response code, "00" approves. */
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
        boolean wasPending = transactionPending;
        transactionPending = false;
        awaitingHost = false;
        if (wasPending) {
            listener.emvTransactionData(new IDTEMVData(IDTEMVData.CANCELLED));
        }
        return 0;
    }

    public void release() {
        if (connected) {
            connected = false;
            listener.deviceDisconnected();
        }
    }
}
