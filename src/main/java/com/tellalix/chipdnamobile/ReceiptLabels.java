/*
 * Fixed label text printed beside receipt fields: merchant and amount lines, card and reference
 * details, then abbreviated EMV data labels.
 */
package com.tellalix.chipdnamobile;

class ReceiptLabels {
    /**
     * Each value is the exact printed text, so casing differs between labels: description is upper
     * case while most others are title case.
     */
    static final String merchant = "Merchant";
    static final String mode = "Mode";
    static final String balance = "Balance";
    static final String authCode = "Auth Code";
    static final String terminalId = "TID";
    static final String gratuity = "Gratuity";
    static final String total = "Total";
    static final String partialAmountAuthorised = "Partial Amount Authorised";
    static final String description = "DESCRIPTION";

    static final String card = "Card";
    static final String panSequenceNumber = "PAN Seq No";
    static final String batchNumber = "Batch No";
    static final String expiryDate = "Expiry Date";
    static final String reference = "Ref";
    static final String itemNumber = "Item No";

    /**
     * These labels are printed as abbreviations; each field name gives the full term, for example
     * applicationTransactionCounter prints as ATC and applicationId as AID.
     */
    static final String tvr = "TVR";
    static final String tacOnline = "TAC Online";
    static final String tacDenial = "TAC Denial";
    static final String tacDefault = "TAC Default";
    static final String validationCode = "VAL CODE";
    static final String applicationId = "AID";
    static final String transactionStatusInformation = "TSI";
    static final String transactionReference = "TRN REF";
    static final String authorisationResponseCode = "ARC";
    static final String applicationCryptogram = "AC";
    static final String applicationTransactionCounter = "ATC";
    static final String issuerApplicationData = "IAD";
}
