/*
 * Holds one process-wide set of SDK settings, reached through getInstance and mostly read and
 * written field by field through package-private accessors. loadTerminalConfiguration parses a
 * terminal configuration XML in one pass. It routes each Tag and Setting to the innermost open
 * Application, Config or default collection. It swaps in the new configuration, CA keys and
 * merchant accounts only after the document and its merchant accounts have both been read.
 * Delivered files are stored per category beside their versions by putFile, and getFile and
 * getFileVersions return empty results for anything never stored.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings the SDK's engine reads: the gateway it sends to, the offline queue's limits, and
 * the terminal configuration the TMS gives (card interfaces, offline rules, merchant, EMV data,
 * CA keys and files such as the PIN pad's firmware).
 */
public class ChipDnaMobileProperties {
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object.
     */
    private static final ChipDnaMobileProperties instance = new ChipDnaMobileProperties();

    /** The kinds of file the TMS delivers. */
    enum FileCategory {
        Software,
        Configuration
    }

    /**
     * Volatile, so a URL set on one thread is visible to reads of this field on another.
     */
    private volatile String gatewayUrl;
    /**
     * Stays 100 within this class, since only getQueueLimit touches it.
     */
    private int queueLimit = 100;
    /** Days a queued request may wait for the gateway. */
    private int requestExpiry = 7;

    /**
     * All three card interfaces start enabled; loadTerminalConfiguration leaves them alone, so
     * only the setters change them.
     */
    private boolean msrEnabled = true;
    private boolean contactEnabled = true;
    private boolean contactlessEnabled = true;
    /**
     * These header values are kept when the TerminalConfiguration element lacks the matching
     * attribute, because attribute() falls back to the current field.
     */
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
    /**
     * This option and the two CVM flags below have getters only, so they keep these defaults
     * within this class.
     */
    private String signatureVerificationOption = "Merchant";
    private boolean cvmCheckEnabled = true;
    private boolean signatureForNoCvm;
    /**
     * These start as empty objects so their getters return something before any load; a successful
     * loadTerminalConfiguration replaces all three together.
     */
    private ConfigSource terminalConfiguration = new ConfigSource();
    private CaPublicKeys caPublicKeys = new CaPublicKeys();
    private MerchantAccountList merchantAccountDetails = new MerchantAccountList();
    /**
     * Keyed by category, then file id; putFile writes both maps at once so each stored file has a
     * version under the same keys.
     */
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
        // Looks up by category, then id; a missing category or id yields a new zero-length array.
        // For example, asking for a Software file when only Configuration files were stored
        // returns length 0.
        Map<String, byte[]> inCategory = files.get(category);
        byte[] file = inCategory == null ? null : inCategory.get(fileId);
        return file == null ? new byte[0] : file;
    }

    /** The versions of the TMS's files of category, by file id. */
    HashMap<String, String> getFileVersions(FileCategory category) {
        // The stored map itself is returned, so a caller's changes reach the stored versions; a
        // category with no files gets a fresh empty map that is not kept.
        HashMap<String, String> versions = fileVersions.get(category);
        return versions == null ? new HashMap<>() : versions;
    }

    void putFile(FileCategory category, String fileId, String version, byte[] file) {
        // computeIfAbsent creates each category's map on first use; putting the same id again
        // overwrites both the bytes and the version.
        files.computeIfAbsent(category, c -> new HashMap<>()).put(fileId, file);
        fileVersions.computeIfAbsent(category, c -> new HashMap<>()).put(fileId, version);
    }

    /**
     * Takes the terminal configuration of a TMS update:
     * {@code <TerminalConfiguration currency=".." countryCode=".." serialNumber=".."
     * merchantNameAddress=".." language="..">} holding {@code <Tag name=".." value=".."/>} and
     * {@code <Setting name=".." value=".."/>} for every interface, {@code <Config interface="ContactEMV">}
     * with its own tags, settings and {@code <Application aid=".." partialSelection="..">} (with
     * tags), {@code <CaPublicKey rid index exponent modulus checksum/>} and the merchant accounts
     * ({@code <MerchantAccount>}, as MerchantAccountList reads them).
     */
    void loadTerminalConfiguration(String xml) throws XmlPullParserException, IOException {
        // The pull parser reads the whole document from the in-memory string, event by event.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Results are built in fresh objects so the live configuration, keys and accounts stay
        // untouched if parsing fails part-way.
        ConfigSource configSource = new ConfigSource();
        CaPublicKeys keys = new CaPublicKeys();
        // These two track the innermost open Config and Application; null means the parser is
        // outside one.
        Config config = null;
        TerminalConfigurationApplication application = null;
        boolean found = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Closing tags are handled before the START_TAG filter below. Without this, a Tag
            // after </Application> but still inside its Config would still go to that application
            // instead of the config's terminal settings.
            if (event == XmlPullParser.END_TAG && "Config".equals(parser.getName())) {
                config = null;
            } else if (event == XmlPullParser.END_TAG && "Application".equals(parser.getName())) {
                application = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Read for every start tag, though only Tag and Setting use them; an absent attribute
            // gives null.
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            switch (parser.getName()) {
                case "TerminalConfiguration":
                    found = true;
                    // Each header field is replaced only when its attribute is present. For
                    // example, without a currency attribute, a new Currency is built from the
                    // current char code.
                    currency = new Currency(attribute(parser, "currency", currency.getCharCode()));
                    countryCode = attribute(parser, "countryCode", countryCode);
                    terminalSerialNumber = attribute(parser, "serialNumber", terminalSerialNumber);
                    merchantNameAddress = attribute(parser, "merchantNameAddress", merchantNameAddress);
                    terminalLanguage = attribute(parser, "language", terminalLanguage);
                    break;
                case "Config":
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // InterfaceType constant, ending the load before anything is swapped in.
                    config = new Config(Config.InterfaceType.valueOf(parser.getAttributeValue(null, "interface")));
                    configSource.configs.add(config);
                    break;
                case "Application":
                    // parseBoolean is true only for "true" in any letter case, so a missing
                    // partialSelection gives false.
                    application = new TerminalConfigurationApplication(parser.getAttributeValue(null, "aid"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "partialSelection")));
                    config.getApplications().add(application);
                    break;
                // Goes to the open Application's tags, else to the open Config's terminal
                // settings, else to the top-level defaults. For example, a Tag directly under
                // TerminalConfiguration lands in getDefaultTerminalSettings.
                case "Tag":
                    (application != null ? application.getTags() : config != null ? config.getTerminalSettings()
                            : configSource.getDefaultTerminalSettings()).put(name, value);
                    break;
                // Settings skip the Application level: one written inside an Application still
                // goes to its enclosing Config's settings, or to the defaults outside any Config.
                case "Setting":
                    (config != null ? config.getSettings() : configSource.getDefaultSettings()).put(name, value);
                    break;
                case "CaPublicKey":
                    // All seven attributes are passed as read, so any that are absent reach
                    // CaPublicKey as null.
                    keys.add(new CaPublicKey(parser.getAttributeValue(null, "rid"), parser.getAttributeValue(null, "scheme"),
                            parser.getAttributeValue(null, "index"), parser.getAttributeValue(null, "exponent"),
                            parser.getAttributeValue(null, "modulus"), parser.getAttributeValue(null, "checksum"),
                            parser.getAttributeValue(null, "expiryDate")));
                    break;
                default:
                    break;
            }
        }
        // The header fields are assigned only when this element is met, so in this case nothing in
        // the object has changed.
        if (!found) {
            throw new XmlPullParserException("No TerminalConfiguration");
        }
        // Merchant accounts come from a second, separate parse of the same string, and a null
        // result aborts the load.
        MerchantAccountList accounts = MerchantAccountList.fromXml(xml);
        if (accounts == null) {
            throw new XmlPullParserException("Unreadable merchant accounts");
        }
        // Reached only after both checks pass; the three collections are then replaced by the
        // newly built ones.
        terminalConfiguration = configSource;
        caPublicKeys = keys;
        merchantAccountDetails = accounts;
    }

    /**
     * Returns the attribute's text, even an empty string, and falls back to otherwise only when
     * the attribute is absent.
     */
    private static String attribute(XmlPullParser parser, String name, String otherwise) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? otherwise : value;
    }
}
