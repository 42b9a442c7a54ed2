package com.valrefen.poilib;

import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.HostControlData;
import com.valrefen.poilib.keys.KeyData;

import java.math.BigDecimal;

/**
 * Data of an Interac (Canadian debit) transaction that the host support and MAC calculators
 * read and fill in.
 */
public class InteracData {
    public boolean interacMode;
    public PaymentTransactionType paymentMode;
    public boolean cashBackTransaction;
    public AccountType accountType = AccountType.UNSPECIFIED;
    public byte[] encryptedPan;
    public int panLength;
    public BigDecimal finalPaymentAmount;
    public BigDecimal approvedAmount;
    public String approvalCode;
    public String interacSequenceNumber;
    public String hostControlData;
    public String hostControlDataResponse;
    public HostControlData controlData;
    public KeyData keyData;
    public AuthorizationStatus authorizationStatus;
    public boolean keysChanged;
    public boolean newKeysPending;
    /** The host response's MAC has been checked on the device. */
    public boolean verifiedResponse;

    /** The MAC the device calculated over the authorization request. */
    public String getMacBlock() {
        return keyData == null ? null : keyData.getMac();
    }
}
