// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

import java.util.List;

public class TransactionResponse {
    private final GlobalStatus globalStatus;
    private final List<Integer> extendedResultList;
    private final String merchantTransactionId;
    private final String adviceId;
    private final long amount;

    public TransactionResponse(GlobalStatus globalStatus, List<Integer> extendedResultList, String merchantTransactionId, String adviceId, long amount) {
        this.globalStatus = globalStatus;
        this.extendedResultList = extendedResultList;
        this.merchantTransactionId = merchantTransactionId;
        this.adviceId = adviceId;
        this.amount = amount;
    }

    public GlobalStatus getGlobalStatus() { return globalStatus; }
    public List<Integer> getExtendedResultList() { return extendedResultList; }
    public String getMerchantTransactionId() { return merchantTransactionId; }
    public String getAdviceId() { return adviceId; }
    public long getAmount() { return amount; }
    public String getInitialDebitTransactionId() { return adviceId; }
    public String getCustomerTicket() { return null; }
    public String getMerchantTicket() { return null; }
    public String getMaskedPan() { return null; }
    public String getScheme() { return null; }
}
