/*
 * Records a finished transaction as sixteen final fields set once by the constructor, plus five
 * plain fields that can be filled in afterwards. Merchant reference, approval code, customer
 * reference and both cardholder names stay null until their setters run or the fields are assigned
 * directly.
 */
package com.tellalix.chipdnamobile;

/**
 * A finished transaction as the SDK reports and keeps it.
 */
class TransactionRecord {
    final TransactionResultEnum result;
    final TransactionStateEnum state;
    final String transactionReference;
    final TransactionTypeEnum type;
    final String authorisationCode;
    final String userReference;
    final String cardSchemeName;
    /** In minor units. */
    final String amount;
    final String gatewayReference;
    final String receiptData;
    final String responseMessage;
    final DetailsConverter details;
    final String cardHash;
    final String customerVaultId;
    final Currency currency;
    final String expiryDate;
    /**
     * From here the fields are neither final nor private, so code in this package can also assign
     * them without going through the setters below.
     */
    String merchantReference;
    String approvalCode;
    String customerReference;
    String cardholderFirstName;
    String cardholderLastName;

    /**
     * Each argument is stored as given with no checks, so any field may hold null.
     */
    TransactionRecord(TransactionResultEnum result, TransactionStateEnum state, String transactionReference, TransactionTypeEnum type,
                      String authorisationCode, String userReference, String cardSchemeName, String amount, String gatewayReference,
                      String receiptData, String responseMessage, DetailsConverter details, String cardHash, String customerVaultId,
                      Currency currency, String expiryDate) {
        this.result = result;
        this.state = state;
        this.transactionReference = transactionReference;
        this.type = type;
        this.authorisationCode = authorisationCode;
        this.userReference = userReference;
        this.cardSchemeName = cardSchemeName;
        this.amount = amount;
        this.gatewayReference = gatewayReference;
        this.receiptData = receiptData;
        this.responseMessage = responseMessage;
        this.details = details;
        this.cardHash = cardHash;
        this.customerVaultId = customerVaultId;
        this.currency = currency;
        this.expiryDate = expiryDate;
    }

    void setMerchantReference(String merchantReference) { this.merchantReference = merchantReference; }

    void setApprovalCode(String approvalCode) { this.approvalCode = approvalCode; }

    void setCustomerReference(String customerReference) { this.customerReference = customerReference; }

    /**
     * Both names are always written together, so passing null for one of them clears that name
     * even if it was set earlier.
     */
    void setCardholderName(String firstName, String lastName) {
        this.cardholderFirstName = firstName;
        this.cardholderLastName = lastName;
    }
}
