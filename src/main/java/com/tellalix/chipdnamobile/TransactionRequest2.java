package com.tellalix.chipdnamobile;

import com.tellalix.BillingInformation;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.TerminalCapabilities;
import com.tellalix.TransactionLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defines a payment request transaction
 */
class TransactionRequest2 {
    /**
     * Every field is set once in the constructor and has no setter. Lists and maps are kept by
     * reference, so later changes by the caller show through the getters.
     */
    private TransactionTypeEnum transactionType;
    /**
     * The amount is kept as the text supplied, with no numeric check here.
     */
    private String amount;
    private ChipDnaMobileAmountTypeEnum amountType;
    /**
     * The currency is held as a plain string, not as a Currency value.
     */
    private String currency;
    private String reference;
    private String description;
    private String customerReference;
    private String receiptNumber;
    private String operatorId;
    private PinPad.InterfaceType interfaceType;
    private List<ICCTag> iccTags;
    private List<ExtendedProperty> extendedProperties;
    private HashMap<String, String> headers;
    private boolean forceOnline;
    private String reportingKey;
    private boolean manualEntry;
    private BillingInformation billingInformation;
    private PurchaseLevel2Data level2Data;
    private ArrayList<TransactionLink> transactionLinks;
    private TerminalCapabilities terminalCapabilities;
    private CredentialOnFile credentialOnFile;
    private String externalId;
    private String externalReference;

    /**
     * Constructor for the class
     *
     * @param type Transaction type
     * @param amount The amount involved in the transaction
     * @param amountType Type of amount
     * @param currency The currency of the transaction
     * @param reference A reference for the transaction
     * @param description Description of the transaction
     * @param customerReference A reference for the customer
     * @param receiptNumber A receipt number for the transaction
     * @param operatorId The ID for the operator of the transaction
     * @param interfaceType The PIN pad interface type
     * @param processorTags List of ICC tags
     * @param extendedProperties List of extended properties for the transaction
     * @param transactionLinks List of transaction links
     */
    public TransactionRequest2(TransactionTypeEnum type, String amount, ChipDnaMobileAmountTypeEnum amountType,
                               String currency, String reference, String description, String customerReference, String receiptNumber,
                               String operatorId, PinPad.InterfaceType interfaceType, List<ICCTag> processorTags,
                               List<ExtendedProperty> extendedProperties, HashMap<String, String> headers,
                               boolean forceOnline, String reportingKey, boolean manualEntry,
                               BillingInformation billingInformation, PurchaseLevel2Data level2Data,
                               TerminalCapabilities terminalCapabilities, ArrayList<TransactionLink> transactionLinks,
                               CredentialOnFile credentialOnFile, String externalId, String externalReference) {
        // Arguments are stored as given with no checks, and null is accepted for every object
        // field. The signature takes terminalCapabilities before transactionLinks, unlike the
        // field order, so positional callers must follow the signature.
        this.transactionType = type;
        this.amount = amount;
        this.amountType = amountType;
        this.currency = currency;
        this.reference = reference;
        this.description = description;
        this.customerReference = customerReference;
        this.receiptNumber = receiptNumber;
        this.operatorId = operatorId;
        this.interfaceType = interfaceType;
        // The processorTags argument is what getIccTags returns.
        this.iccTags = processorTags;
        this.extendedProperties = extendedProperties;
        this.headers = headers;
        this.forceOnline = forceOnline;
        this.reportingKey = reportingKey;
        this.manualEntry = manualEntry;
        this.billingInformation = billingInformation;
        this.level2Data = level2Data;
        this.transactionLinks = transactionLinks;
        this.terminalCapabilities = terminalCapabilities;
        this.credentialOnFile = credentialOnFile;
        this.externalId = externalId;
        this.externalReference = externalReference;
    }

    /**
     * @return Transaction type
     * */
    public TransactionTypeEnum getTransactionType() {
        return transactionType;
    }

    /**
     * @return Transaction amount
     * */
    public String getAmount() {
        return amount;
    }

    /**
     * @return Transaction amount type
     * */
    public ChipDnaMobileAmountTypeEnum getAmountType() {
        return amountType;
    }

    /**
     * @return Transaction currency
     * */
    public String getCurrency(){
        return currency;
    }

    /**
     * @return Transaction reference
     * */
    public String getReference() {
        return reference;
    }

    /**
     * @return Transaction description
     * */
    public String getDescription() {
        return description;
    }

    /**
     * @return Customer reference
     * */
    public String getCustomerReference() {
        return customerReference;
    }

    /**
     * @return Receipt number
     * */
    public String getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * @return Operator ID
     * */
    public String getOperatorId() {
        return operatorId;
    }

    /**
     * @return Interface type of the PIN pad
     * */
    public PinPad.InterfaceType getInterfaceType() {
        return interfaceType;
    }

    /**
     * @return ICC tags
     * */
    public List<ICCTag> getIccTags() {
        return iccTags;
    }

    /**
     * Returns the list passed to the constructor. It may be null.
     */
    public List<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    /**
     * @return Extra headers
     * */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return Whether the transaction is forced online
     * */
    public boolean isForceOnline() {
        return forceOnline;
    }

    /**
     * @return Reporting key
     * */
    public String getReportingKey() {
        return reportingKey;
    }

    /**
     * @return Whether the request was manually entered
     * */
    public boolean isManualEntry() {
        return manualEntry;
    }

    /**
     * @return billing information associated with the transaction
     * */
    public BillingInformation getBillingInformation() {
        return billingInformation;
    }

    /**
     * @return Level two data for the transaction
     * */
    public PurchaseLevel2Data getLevel2Data() {
        return level2Data;
    }

    /**
     * @return Terminal capabilities
     * */
    public TerminalCapabilities getTerminalCapabilities() {
        return terminalCapabilities;
    }

    /**
     * Returns the list passed to the constructor. It may be null.
     */
    public ArrayList<TransactionLink> getTransactionLinks() {
        return transactionLinks;
    }

    /**
     * @return Credential on file data for the transaction
     * */
    public CredentialOnFile getCredentialOnFile() {
        return credentialOnFile;
    }

    /**
     * @return External ID associated with the transaction
     * */
    public String getExternalId() {
        return externalId;
    }

    /**
     * @return External reference associated with the transaction
     * */
    public String getExternalReference() {
        return externalReference;
    }
}
