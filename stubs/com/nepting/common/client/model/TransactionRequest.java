// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

public class TransactionRequest {
    private final TransactionType transactionType;
    private final long amount;
    private final Currency currency;
    private final boolean forceOnline;
    private final String merchantTransactionId;
    private String adviceId;
    private String privateData;
    private boolean enrolCard;

    public TransactionRequest(TransactionType transactionType, long amount, Currency currency, boolean forceOnline, String merchantTransactionId) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.forceOnline = forceOnline;
        this.merchantTransactionId = merchantTransactionId;
    }

    public TransactionType getTransactionType() { return transactionType; }
    public long getAmount() { return amount; }
    public String getMerchantTransactionId() { return merchantTransactionId; }
    public String getAdviceId() { return adviceId; }
    public void setAdviceId(String adviceId) { this.adviceId = adviceId; }
    public void setPrivateData(String privateData) { this.privateData = privateData; }
    public void setEnrolCard(boolean enrolCard) { this.enrolCard = enrolCard; }
}
