package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the SDK's engine reads: the gateway it sends to, the offline queue's limits, and
 * the terminal configuration the TMS gives (card interfaces, offline rules, merchant, EMV data,
 * CA keys and files such as the PIN pad's firmware).
 */
public class ChipDnaMobileProperties {
    private static final ChipDnaMobileProperties instance = new ChipDnaMobileProperties();

    /** The kinds of file the TMS delivers. */
    enum FileCategory {
        Software,
        Configuration
    }

    private volatile String gatewayUrl;
    private int queueLimit = 100;
    /** Days a queued request may wait for the gateway. */
    private int requestExpiry = 7;

    private boolean msrEnabled = true;
    private boolean contactEnabled = true;
    private boolean contactlessEnabled = true;
    private Currency currency = new Currency("GBP");
    private String countryCode = "826";
    private String terminalSerialNumber = "";
    private String merchantNameAddress = "";
    private String terminalLanguage = "en";
    private boolean signatureCaptureEnabled;
    private boolean offlineAllowed;
    private boolean floorLimitEnabled;
    /** In minor units. */
    private long floorLimit;
    private boolean forcedAcceptanceEnabled;
    private boolean deferredAuthorisationEnabled;
    private boolean partialApprovalEnabled;
    private boolean partialApprovalAutoAccepted;
    private String signatureVerificationOption = "Merchant";
    private boolean cvmCheckEnabled = true;
    private boolean signatureForNoCvm;
    private ConfigSource terminalConfiguration = new ConfigSource();
    private CaPublicKeys caPublicKeys = new CaPublicKeys();
    private MerchantAccountList merchantAccountDetails = new MerchantAccountList();
    private final Map<FileCategory, Map<String, byte[]>> files = new HashMap<>();
    private final Map<FileCategory, HashMap<String, String>> fileVersions = new HashMap<>();

    static ChipDnaMobileProperties getInstance() {
        return instance;
    }

    String getGatewayUrl() { return gatewayUrl; }

    void setGatewayUrl(String gatewayUrl) { this.gatewayUrl = gatewayUrl; }

    int getQueueLimit() { return queueLimit; }

    int getRequestExpiry() { return requestExpiry; }

    boolean isMsrEnabled() { return msrEnabled; }
    void setMsrEnabled(boolean msrEnabled) { this.msrEnabled = msrEnabled; }
    boolean isContactEnabled() { return contactEnabled; }
    void setContactEnabled(boolean contactEnabled) { this.contactEnabled = contactEnabled; }
    boolean isContactlessEnabled() { return contactlessEnabled; }
    void setContactlessEnabled(boolean contactlessEnabled) { this.contactlessEnabled = contactlessEnabled; }
    Currency getCurrency() { return currency; }
    void setCurrency(Currency currency) { this.currency = currency; }
    /** ISO 3166 numeric. */
    String getCountryCode() { return countryCode; }
    void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    String getTerminalSerialNumber() { return terminalSerialNumber; }
    void setTerminalSerialNumber(String terminalSerialNumber) { this.terminalSerialNumber = terminalSerialNumber; }
    String getMerchantNameAddress() { return merchantNameAddress; }
    void setMerchantNameAddress(String merchantNameAddress) { this.merchantNameAddress = merchantNameAddress; }
    String getTerminalLanguage() { return terminalLanguage; }
    void setTerminalLanguage(String terminalLanguage) { this.terminalLanguage = terminalLanguage; }
    boolean isSignatureCaptureEnabled() { return signatureCaptureEnabled; }
    void setSignatureCaptureEnabled(boolean signatureCaptureEnabled) { this.signatureCaptureEnabled = signatureCaptureEnabled; }
    boolean isOfflineAllowed() { return offlineAllowed; }
    void setOfflineAllowed(boolean offlineAllowed) { this.offlineAllowed = offlineAllowed; }
    boolean isFloorLimitEnabled() { return floorLimitEnabled; }
    void setFloorLimitEnabled(boolean floorLimitEnabled) { this.floorLimitEnabled = floorLimitEnabled; }
    long getFloorLimit() { return floorLimit; }
    void setFloorLimit(long floorLimit) { this.floorLimit = floorLimit; }
    boolean isForcedAcceptanceEnabled() { return forcedAcceptanceEnabled; }
    void setForcedAcceptanceEnabled(boolean forcedAcceptanceEnabled) { this.forcedAcceptanceEnabled = forcedAcceptanceEnabled; }
    boolean isDeferredAuthorisationEnabled() { return deferredAuthorisationEnabled; }
    void setDeferredAuthorisationEnabled(boolean deferredAuthorisationEnabled) { this.deferredAuthorisationEnabled = deferredAuthorisationEnabled; }
    boolean isPartialApprovalEnabled() { return partialApprovalEnabled; }
    void setPartialApprovalEnabled(boolean partialApprovalEnabled) { this.partialApprovalEnabled = partialApprovalEnabled; }
    boolean isPartialApprovalAutoAccepted() { return partialApprovalAutoAccepted; }
    void setPartialApprovalAutoAccepted(boolean partialApprovalAutoAccepted) { this.partialApprovalAutoAccepted = partialApprovalAutoAccepted; }
    String getSignatureVerificationOption() { return signatureVerificationOption; }
    boolean isCvmCheckEnabled() { return cvmCheckEnabled; }
    boolean isSignatureForNoCvm() { return signatureForNoCvm; }
    ConfigSource getTerminalConfiguration() { return terminalConfiguration; }
    void setTerminalConfiguration(ConfigSource terminalConfiguration) { this.terminalConfiguration = terminalConfiguration; }
    CaPublicKeys getCaPublicKeys() { return caPublicKeys; }
    void setCaPublicKeys(CaPublicKeys caPublicKeys) { this.caPublicKeys = caPublicKeys; }
    MerchantAccountList getMerchantAccountDetails() { return merchantAccountDetails; }
    void setMerchantAccountDetails(MerchantAccountList merchantAccountDetails) { this.merchantAccountDetails = merchantAccountDetails; }

    /** A file the TMS delivered, or an empty one. */
    byte[] getFile(String fileId, FileCategory category, String version) {
        Map<String, byte[]> inCategory = files.get(category);
        byte[] file = inCategory == null ? null : inCategory.get(fileId);
        return file == null ? new byte[0] : file;
    }

    /** The versions of the TMS's files of category, by file id. */
    HashMap<String, String> getFileVersions(FileCategory category) {
        HashMap<String, String> versions = fileVersions.get(category);
        return versions == null ? new HashMap<>() : versions;
    }

    void putFile(FileCategory category, String fileId, String version, byte[] file) {
        files.computeIfAbsent(category, c -> new HashMap<>()).put(fileId, file);
        fileVersions.computeIfAbsent(category, c -> new HashMap<>()).put(fileId, version);
    }
}
