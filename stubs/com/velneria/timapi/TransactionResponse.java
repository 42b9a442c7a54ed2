// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

public class TransactionResponse {
    private final TransactionType transactionType;
    private final TransactionInformation transactionInformation;
    private final CardData cardData;
    private final PrintData printData;

    TransactionResponse(TransactionType transactionType, TransactionInformation transactionInformation, CardData cardData, PrintData printData) {
        this.transactionType = transactionType;
        this.transactionInformation = transactionInformation;
        this.cardData = cardData;
        this.printData = printData;
    }

    public TransactionType getTransactionType() { return transactionType; }
    public TransactionInformation getTransactionInformation() { return transactionInformation; }
    public CardData getCardData() { return cardData; }
    public PrintData getPrintData() { return printData; }
}
