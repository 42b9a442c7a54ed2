/*
 * Holds the state of one point-of-interaction device session, parses the device-level settings it
 * is given, and sends messages through the UppChannel it wraps. Setup calls pass in raw
 * configuration strings such as bad-read limits, language settings, AID lists, key-injection
 * reports and card-type config strings. These are parsed into flags and lists that the transaction
 * flow queries later. resetTransactionData starts each transaction: it clears counters and host
 * data and copies the enabled readers into a per-transaction set, which fallback and
 * reader-narrowing calls then shrink. Some setters depend on earlier ones: setAmexInfo must
 * precede readInjectedKeys, setDefaultLanguageIndex must precede setLanguageCount, and the debit
 * and priority AID setters must precede setExternalAidSelection.
 */
package com.valrefen.upp;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceProgressListener;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.SemanticVersion;
import com.valrefen.poilib.aidselection.AidSelectionCallback;
import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.flow.DeviceContext;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportFactory;
import com.valrefen.poilib.keys.SessionKeyManager;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.util.NumberUtils;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.barcode.UppBarcodeDeviceType;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.config.EmvAidConfig;
import com.valrefen.upp.config.UppJsonConfig;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryChimeConfig;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class UppContext implements DeviceContext {

    /**
     * Terminal IDs that isMsrScrComboReader compares with the terminal ID in the device's unit
     * data.
     */
    private static final List<String> SELF_SERVICE_POI = Arrays.asList("S2000", "S4000", "S5000", "S7000");
    /**
     * The accepted results of parsing the display-enter-card setting; setDisplayEnterCardValue
     * replaces any other parsed number with 1.
     */
    private static final List<Integer> validDispalyEnterCardValues = Arrays.asList(0, 1, 2, 3, 4, 6);
    /**
     * 60 * 1000 * 2 = 120000 milliseconds, passed to the heartbeat timer only when
     * startHeartbeatTimer is asked to time out on its own.
     */
    private static final long TWO_MINUTES = 60 * 1000 * 2;
    /**
     * isCountryCanada compares this with the stored country code by exact string equality, so "01"
     * or " 1" do not match.
     */
    private static final String CANADA_COUNTRY_CODE = "1";
    /**
     * A limit of zero means manual entry may be offered before any swipe has failed.
     * setBadReadLimits also falls back to this value when it gets a negative swipe limit.
     */
    private static final int FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY = 0;
    private static final int MAX_SUPPORTED_LANGUAGES = 3;
    /**
     * Upper bound for both the default language index and the language count; their setters
     * replace larger parsed values.
     */
    private static final int MAX_SUPPORTED_LANGUAGES_UPP7 = 30;
    private final UppChannel channel;
    private final PoiDevice device;
    /**
     * The readers configured for the device. resetTransactionData clones this set, so it must be
     * set before the first reset or the clone call fails on null.
     */
    private EnumSet<UppCardReaders> enabledReaders;
    /**
     * Per-transaction copy of enabledReaders. Fallback and the swipe-only and contactless-only
     * helpers remove entries from this copy only, so the configured set stays intact for the next
     * transaction.
     */
    private EnumSet<UppCardReaders> currentTransactionReaders;
    /**
     * Number of failed swipes before manual entry is shown; zero shows it at once.
     * setBadReadLimits keeps this value non-negative.
     */
    private int failedSwipesBeforeManualEntry = FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY;
    private int failedChipInserts;
    /**
     * setBadReadLimits replaces this only with a nonzero chip limit; a configured zero is turned
     * back into 3.
     */
    private int failedChipInsertsBeforeFallback = 3;

    private int failedSwipes;

    private List<Aid> debitAids;
    private int defaultLanguageIndex;
    private int languageCount;

    // Keys are what they say in name..
    // Master Keys Available Mask is a bitmask
    // each bit represents the availability of that master key index
    private boolean isPinKeyAvailable;
    private boolean isInteracKeysAvailable;
    private boolean isOnGuardKeyAvailable;
    private boolean isAmexKeyAvailable;
    /**
     * Rebuilt from zero on every key report. An entry KCV_Mn sets bit n, so KCV_M0 and KCV_M1
     * together give binary 11, which is 3.
     */
    private int masterKeyMask;

    private FallbackMode fallbackMode;

    /**
     * Matches two decimal numbers joined by a semicolon, such as "2;4". Only this form lets
     * setBadReadLimits set both the swipe limit and the chip limit.
     */
    private Pattern maxBadReadFilter = Pattern.compile("^\\d+;\\d+$");

    private int failedPinEntries;

    private List<Aid> priorityAids;
    private List<Aid> contactPinBypassAids;
    private List<Aid> clessPinBypassAids;

    private PoiDeviceCallbacks deviceCallbacks;
    private PoiDeviceProgressListener progressListener;


    private boolean isCardInserted;

    private boolean supportsLineItems;
    private boolean supportsUtf8Encoding;

    private LineItemHelper lineItemHelper;

    private UppMessageSentTimer timer;

    private SemanticVersion version;

    private boolean isSigCapDevice;
    private boolean isCameraInstalled;
    private boolean hasReceivedDisconnectionEvent;

    private boolean shouldCancelHeartbeat;

    private HealthCheckResponse healthCheckResponse;
    private UppBarcodeDeviceType barcodeDeviceType;
    /**
     * The constructor fills this with false for every card type, so lookups never unbox a missing
     * entry. The card config setters overwrite single entries.
     */
    private final EnumMap<PoiCardType, Boolean> confirmAmountEnabled;
    private String countryCode;
    private boolean isInteracEnabled;
    private boolean isDebitEnabled;
    private String hostSupportClass;

    private int displayEnterCardValue;
    private ApplicationType appType;
    /**
     * Only setExternalAidSelection ever switches this on, and no shown code switches it back off.
     */
    private boolean useCreditDebitAccountSelection = false;

    /**
     * resetTransactionData clears this, so an upgrade request from one transaction does not carry
     * into the next.
     */
    private boolean scaUpgradeRequested;

    public boolean isEbtCashEnabled() {
        return ebtCashEnabled;
    }

    public void setEbtCashEnabled(boolean ebtCashEnabled) {
        getLogger().d("CARD_03: " + ebtCashEnabled);
        this.ebtCashEnabled = ebtCashEnabled;
    }

    public boolean isEbtFoodEnabled() {
        return ebtFoodEnabled;
    }

    public void setEbtFoodEnabled(boolean ebtFoodEnabled) {
        getLogger().d("CARD_04: " + ebtFoodEnabled);
        this.ebtFoodEnabled = ebtFoodEnabled;
    }

    private boolean ebtCashEnabled = false;
    private boolean ebtFoodEnabled = false;

    private String amexInfo = "";
    /**
     * Each setBinServiceCodeMasks call adds to this list. useAmexPinEncryptionKey scans it for
     * masks whose card designator is 'H'.
     */
    private final List<UppContextBinServiceCodeMask> amexBinmapMasks = new ArrayList<>();
    private HostResponseData hostResponseData;
    private boolean hasInitiatedHostAuth;
    private InteracData interacData;
    private LocalStorageHelper localStorageHelper;
    private HostSupport hostSupport;
    private SessionKeyManager sessionKeyManager;
    private boolean isQuickChipEnabled;
    private boolean isLineItemTransaction;
    private boolean isOfflineAdvertisingEnabled;
    private String macSessionKey;
    private UppJsonConfig uppJsonConfig;
    private UppSupportedLanguage currentTransactionLanguage;
    private AidSelectionCallback aidSelectionCallback;
    private Map<CardBrand, MultiSensoryChimeConfig> multiSensoryConfigs;

    /**
     * The constructor arranges for the heartbeat to be cancelled at the first reset and sets every
     * confirm-amount flag to false. enabledReaders stays null until setEnabledReaders is called.
     */
    public UppContext(final UppChannel channel, final PoiDevice device) {

        this.channel = channel;
        this.device = device;
        this.shouldCancelHeartbeat = true;
        this.failedSwipesBeforeManualEntry = FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY;

        lineItemHelper = new LineItemHelper();
        confirmAmountEnabled = new EnumMap<PoiCardType, Boolean>(PoiCardType.class);
        for (PoiCardType cardType : PoiCardType.values()) {
            confirmAmountEnabled.put(cardType, false);
        }

        barcodeDeviceType = UppBarcodeDeviceType.NONE;
        displayEnterCardValue = 0;
        useCreditDebitAccountSelection = false;

        interacData = new InteracData();
    }

    /**
     * Unwraps the message's id and payload bytes and hands them to the id-and-bytes overload, so a
     * failed write raises the same exception.
     */
    public void writeMessage(final UppMessage message) throws PoiLibFailureException {
        writeMessage(message.getId(), message.getData().toArray());
    }

    /**
     * The channel reports success as a boolean. A false return becomes a PoiLibFailureException
     * with code 8004, so a lost write cannot pass unnoticed.
     */
    public void writeMessage(final UppMessageId messageId, final byte[] data) throws PoiLibFailureException {
        if (!channel.writeMessage(messageId, data)) {
            throw new PoiLibFailureException("Could not write to channel!", 8004);
        }
    }

    /**
     * Same failure rule as writeMessage, but sent through the channel call that skips logging of
     * the acknowledgement.
     */
    public void writeMessageIgnoreAckLogging(final UppMessageId messageId, final byte[] data) throws PoiLibFailureException {
        if (!channel.writeMessageIgnoreLoggingAck(messageId, data)) {
            throw new PoiLibFailureException("Could not write to channel!", 8004);
        }
    }

    /**
     * Sends a STATUS message with the empty payload. It returns the channel's success flag instead
     * of throwing.
     */
    public boolean pollDevice() {
        return channel.writeMessage(UppMessageId.STATUS, UppMessageConstants.EMPTY_PAYLOAD);
    }

    public Logger getLogger() {
        return channel.getLogger();
    }

    /**
     * True only when host data has been recorded for this transaction and that data asks for
     * reversal on failure. resetTransactionData clears the data, so the answer is false before any
     * host response arrives.
     */
    @Override
    public boolean requiresHostReversal() {
        return hostResponseData != null && hostResponseData.shouldReverseOnFailure();
    }

    /**
     * Runs three steps in order: notify the registered callbacks, stop the heartbeat timer for
     * good, then close the channel. With no callbacks registered, only the timer and channel
     * teardown runs.
     */
    @Override
    public void onDeviceRemoved() {
        if (deviceCallbacks != null) {
            deviceCallbacks.deviceRemoved(device);
        }
        shutdownHeartbeatTimer();
        channel.close();
    }

    public void setDeviceCallbacks(final PoiDeviceCallbacks deviceCallbacks) {
        this.deviceCallbacks = deviceCallbacks;
    }

    /**
     * Reads the connection type from the device properties on every call; any type other than
     * Bluetooth or IP gives false.
     */
    public boolean isIpOrBluetoothDevice() {
        final PoiDeviceConnectionType connectionType = getDevice().getProperties().getConnectionType();
        return connectionType == PoiDeviceConnectionType.BLUETOOTH ||
                connectionType == PoiDeviceConnectionType.IP;
    }

    /**
     * Blocks the calling thread for the given number of milliseconds. If interrupted, it logs,
     * restores the thread's interrupt flag so callers higher up can still see it, and returns
     * early.
     */
    public void addDelay(final int msdelay) {
        try {
            Thread.sleep(msdelay);
        } catch (InterruptedException e) {
            getLogger().w("Sleep on add delay was broken!");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Must run at the start of every transaction. It clears the counters, fallback mode, host data
     * and card-inserted flag, reports a pending device removal, and rebuilds the language and the
     * reader set.
     */
    public void resetTransactionData() throws PoiLibFailureException {
        getLogger().d("Resetting context for new transaction!");

        // Labels are reset here only on devices without line-item support and only when the
        // application type is not ARC. If this write throws, none of the resets below take place.
        if (!this.supportsLineItems && appType != ApplicationType.ARC) {
            writeMessage(FormsRequestHelper.resetAllLabels(false));
        }

        // Zeroed so that each transaction measures its bad-read and PIN limits from a fresh start.
        this.failedChipInserts = 0;
        this.failedSwipes = 0;
        this.failedPinEntries = 0;
        this.fallbackMode = FallbackMode.NoFallback;
        this.hostResponseData = null;
        hasInitiatedHostAuth = false;
        // Replaced with a new object rather than cleared, so anything holding the previous
        // transaction's data keeps it unchanged.
        interacData = new InteracData();
        this.isCardInserted = false;

        // Checked after the counters and host data are cleared, so the context is already reset
        // when the removal is raised as an exception with code 8004.
        if (this.hasReceivedDisconnectionEvent) {
            throw new PoiLibFailureException("Device was removed!", 8004);
        }

        this.hasReceivedDisconnectionEvent = false;
        // Uses the index from setDefaultLanguageIndex; setLanguageCount may have lowered that
        // index to 1.
        this.currentTransactionLanguage = UppSupportedLanguage.getLanguageByIndex(defaultLanguageIndex, this);
        // Cloned so that later removals for fallback or reader narrowing affect only this
        // transaction. This throws a NullPointerException if setEnabledReaders was never called.
        this.currentTransactionReaders = getEnabledReaders().clone();

        // keepHeartbeatTimerRunning clears shouldCancelHeartbeat to spare the timer for exactly
        // one reset. The else branch re-arms cancellation, so the next transaction cancels as
        // usual.
        if (shouldCancelHeartbeat) {
            cancelHeartbeatTimer();
        } else {
            shouldCancelHeartbeat = true; // Reset for next transaction.
        }

        // Drops any AID-selection callback left over from the previous transaction.
        this.aidSelectionCallback = null;
        this.scaUpgradeRequested = false; // Clear SCA upgrade request for new transaction
    }

    /**
     * Clears the local line items first, then sends the full label reset and the soft reset that
     * clears line items on the device. If the first write fails, the soft reset is never sent.
     */
    public void resetSupportsLineItemsDeviceData() throws PoiLibFailureException {
        this.resetLineItemsTransaction();
        writeMessage(FormsRequestHelper.resetAllLabels(true));
        writeMessage(new UppMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CLEAR_LINE_ITEM_PAYLOAD));
    }

    /**
     * Does nothing on devices without line-item support, and leaves isLineItemTransaction as it
     * is.
     */
    public void resetLineItemsTransaction() {
        if (supportsLineItems) {
            lineItemHelper.clearLineItems(true);
            isLineItemTransaction = false;
        }
    }

    public int getFailedChipInserts() {
        return failedChipInserts;
    }

    /**
     * Only counts. Comparing the count with getFailedChipInsertsBeforeFallback and choosing a
     * fallback mode is left to the caller.
     */
    public void incrementFailedChipInserts() {
        this.failedChipInserts = this.failedChipInserts + 1;
        getLogger().d("Setting failed chip inserts to: " + this.failedChipInserts);
    }

    public int getFailedSwipes() {
        return failedSwipes;
    }

    public void incrementFailedSwipes() {
        this.failedSwipes = this.failedSwipes + 1;
        getLogger().d("Setting failed swipes to: " + this.failedSwipes);
    }

    public FallbackMode getFallbackMode() {
        return fallbackMode;
    }

    /**
     * Any mode other than NoFallback narrows this transaction's readers to MSR. It must therefore
     * follow resetTransactionData, which builds the set being narrowed. A null mode throws when
     * its name is logged.
     */
    public void setFallbackMode(final FallbackMode fallbackMode) {
        this.fallbackMode = fallbackMode;
        getLogger().d("Setting fallbackMode to: " + fallbackMode.name());

        if (fallbackMode != FallbackMode.NoFallback) {
            enableSwipeOnly();
        }
    }

    public void setHostResponseData(final HostResponseData hostResponseData) {
        this.hostResponseData = hostResponseData;
    }

    public HostResponseData getHostResponseData() {
        return hostResponseData;
    }

    public boolean hasInitiatedHostAuth() {
        return hasInitiatedHostAuth;
    }

    public void setHasInitiatedHostAuth(final boolean hasInitiatedHostAuth) {
        this.hasInitiatedHostAuth = hasInitiatedHostAuth;
    }

    public void setHasReceivedDisconnectionEvent() {
        hasReceivedDisconnectionEvent = true;
    }

    public boolean isDebitEnabled() {
        return this.isDebitEnabled;
    }

    public void setDebitEnabled(boolean isDebitEnabled) {
        this.isDebitEnabled = isDebitEnabled;
    }

    /**
     * The string is read by position. A leading '1' enables debit, and the character at index 23
     * sets confirm-amount for DEBIT, so the string needs at least 24 characters or charAt throws.
     * Null leaves both settings untouched.
     */
    public void setDebitConfig(final String debitConfig) {
        if (debitConfig == null) return;
        isDebitEnabled = debitConfig.startsWith("1");
        final boolean isDebitCnfAmt = debitConfig.charAt(23) == '1';
        confirmAmountEnabled.put(PoiCardType.DEBIT, isDebitCnfAmt);
    }

    /**
     * Only the character at index 23 is used, so credit gets no enable flag here. The string needs
     * at least 24 characters.
     */
    public void setCreditConfig(final String creditConfig) {
        if (creditConfig == null) return;
        final boolean isCreditCnfAmt = creditConfig.charAt(23) == '1';
        confirmAmountEnabled.put(PoiCardType.CREDIT, isCreditCnfAmt);
    }

    /**
     * Same positional layout as setDebitConfig, applied to ebtCashEnabled and the EBT_CASH
     * confirm-amount entry. Unlike setEbtCashEnabled, it writes no log line.
     */
    public void setEbtCashConfig(final String ebtCashConfig) {
        if (ebtCashConfig == null) return;
        ebtCashEnabled = ebtCashConfig.startsWith("1");
        final boolean isCreditCnfAmt = ebtCashConfig.charAt(23) == '1';
        confirmAmountEnabled.put(PoiCardType.EBT_CASH, isCreditCnfAmt);
    }

    /**
     * Same positional layout as setDebitConfig, applied to ebtFoodEnabled and the EBT_FOOD
     * confirm-amount entry.
     */
    public void setEbtFoodConfig(final String ebtFoodConfig) {
        if (ebtFoodConfig == null) return;
        ebtFoodEnabled = ebtFoodConfig.startsWith("1");
        final boolean isCreditCnfAmt = ebtFoodConfig.charAt(23) == '1';
        confirmAmountEnabled.put(PoiCardType.EBT_FOOD, isCreditCnfAmt);
    }

    public PoiDevice getDevice() {
        return device;
    }

    /**
     * Returns the stored set itself, so a caller that modifies it changes the configured readers
     * for every later transaction.
     */
    public EnumSet<UppCardReaders> getEnabledReaders() {
        return enabledReaders;
    }

    public void setEnabledReaders(final EnumSet<UppCardReaders> enabledReaders) {
        this.enabledReaders = enabledReaders;
    }

    public EnumSet<UppCardReaders> getCurrentTransactionReaders() {
        return currentTransactionReaders;
    }

    /**
     * Ignored before the first reset, when there is no per-transaction set yet.
     */
    public void removeReaderFromCurrentTransaction(final UppCardReaders uppReader) {
        if (currentTransactionReaders != null) {
            currentTransactionReaders.remove(uppReader);
        }
    }

    /**
     * With a limit of 0, manual entry shows at once. With a limit of 2, one failed swipe gives
     * false and two give true. A display-enter-card value of 0 overrides both cases and hides
     * manual entry.
     */
    public boolean isShowManualEntry() {
        return (!isManualEntryDisabled() && (failedSwipesBeforeManualEntry == 0 || failedSwipesBeforeManualEntry > 0 &&
                failedSwipes >= failedSwipesBeforeManualEntry));
    }

    /**
     * Zero is the only display-enter-card value that disables manual entry. The constructor starts
     * at 0, so manual entry is disabled until setDisplayEnterCardValue stores another value.
     */
    public boolean isManualEntryDisabled() {
        return displayEnterCardValue == 0;
    }

    public int getDisplayEnterCardValue() {
        return displayEnterCardValue;
    }

    /*
       MSG 810
       KSN_*=*
     */
    public void readInjectedKeys(final VariableResponseMessage message) {

        // The payload is read before the id check. A message with any id other than 810 is
        // rejected with an IllegalStateException; otherwise parseKsnKeys handles its
        // newline-separated entries.
        String keyMessages = message.getDataAsString();

        if (message.getId() != 810)
            throw new IllegalStateException("Cannot call this for non-KSN key!");

        getLogger().d("Key Injection Info: " + keyMessages);

        //if any other key injection info is added, this needs updating
        parseKsnKeys(keyMessages);
    }

    /**
     * Splits on the given separator and skips blank pieces, so "A,,B" or "A,B," yields two AIDs.
     * An input with no separator gives a single-element list.
     */
    private List<Aid> parseOutAids(final String settings, final String splitter) {
        //example: 0xA000000003101001;0xA000000003101002;0xA000000003101003
        final String[] aidArr = settings.split(splitter);
        final List<Aid> aidList = new ArrayList<>();
        for (final String aid : aidArr) {
            if (!StringUtil.isNullOrWhiteSpace(aid)) {
                aidList.add(new Aid(aid));
            }
        }

        return aidList;
    }

    /**
     * Only the master key mask is reset here. The availability booleans are set to true and never
     * cleared, so keys reported in an earlier message stay available.
     */
    private void parseKsnKeys(final String ksnString) {

        this.masterKeyMask = 0;

        final String[] ksnMessages = ksnString.split("\n");
        for (final String ksnMessage : ksnMessages) {
            // Lines without an '=' sign are ignored.
            if (ksnMessage.contains("=")) {

                // String.split drops trailing empty pieces, so "KSN_0=" gives one element. A value
                // that contains a further '=' keeps only the part before that sign.
                final String[] kv = ksnMessage.split("=");

                // the value part may be missing
                handleKsnInfo(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    /**
     * Each recognised name sets one availability flag. Entries may arrive in any order because the
     * master-key test below is rechecked on every KCV_M entry.
     */
    private void handleKsnInfo(final String kvName, final String kvValue) {

        switch (kvName) {
            case "KSN_0":
            case "KSN_10":
            case "KSN_12":
            case "KSN_2":
                this.isPinKeyAvailable = true;
                getLogger().d("Pin key is available");
                break;

            case "KSN_14":
            case "KSN_4":
                this.isOnGuardKeyAvailable = true;
                getLogger().d("OnGuard key is available");
                break;

            case "KSN_11":
            case "KSN_1":
                // The AMEX flag depends on amexInfo, so setAmexInfo must run before the key
                // report. The key stays unavailable unless the first semicolon-separated field of
                // amexInfo is exactly "1".
                String[] amexData = this.amexInfo.split(";");
                if ((amexData.length > 0) && (amexData[0].equals("1"))) {
                    this.isAmexKeyAvailable = true;
                    getLogger().d("AMEX key is available");
                } else {
                    getLogger().d("AMEX key is not available due to VAR.03 configuration issue");
                }
                break;

            // Either name marks the device as able to do VAS reads. The cast requires the device
            // to be an AbstractUppDevice.
            case "VKBPK":
            case "KCV_VKBPK":
                getLogger().d("VAS key is available");
                ((AbstractUppDevice) getDevice()).updateSupportsVasReads(true);
                break;

            default:
                // The length check rejects a bare "KCV_M". The single character after the prefix
                // is taken as the index, so "KCV_M1" sets bit 1, and "KCV_M12" is also read as
                // index 1.
                if (kvName.startsWith("KCV_M") && (kvName.length() > "KCV_M".length())) {
                    getLogger().d("Master keys available: " + kvName + "=" + kvValue);
                    int masterKeyIndex = kvName.charAt(5) - '0';

                    masterKeyMask |= 1 << masterKeyIndex;

                    if (masterKeyIndex == 0) {
                        getLogger().d("PIN key is available");
                        isPinKeyAvailable = true;
                    }

                    // Interac needs master keys 0 and 1
                    if ((masterKeyMask & 3) == 3) {
                        getLogger().d("Interac key is available");
                        this.isInteracKeysAvailable = true;
                    }
                } else {
                    getLogger().d(String.format("Unknown (KSN, KCV keys){%s}:{%s}", kvName, kvValue));
                }
                break;
        }
    }

    public int getFailedSwipesBeforeManualEntry() {
        return failedSwipesBeforeManualEntry;
    }

    public int getFailedChipInsertsBeforeFallback() {
        return failedChipInsertsBeforeFallback;
    }

    public int getLanguageCount() {
        return languageCount;
    }

    /**
     * Needs three things: debit enabled through setDebitConfig or setDebitEnabled, a PIN key from
     * the key report, and a country code other than "1".
     */
    public boolean isDebitSwipeEnabled() {
        return isDebitEnabled && isPinKeyAvailable &&
                !isCountryCanada();
    }

    public List<Aid> getDebitAids() {
        return debitAids;
    }

    public List<Aid> getContactPinBypassAids() {
        return contactPinBypassAids;
    }

    public List<Aid> getClessPinBypassAids() {
        return clessPinBypassAids;
    }

    public List<Aid> getPriorityAids() {
        return priorityAids;
    }

    /**
     * Parses the display type into appType. resetTransactionData consults appType before it writes
     * label resets.
     */
    public void setApplicationType(final String displayType) {
        this.appType = ApplicationType.fromString(displayType);
        getLogger().i(String.format("Ingenico Application DisplayType: %s", appType.name()));
    }

    public ApplicationType getAppType() {
        return appType;
    }

    @Deprecated
    public boolean isRbaDevice() {
        return appType.equals(ApplicationType.RBA);
    }

    /**
     * Each null check guards the next property access. The extra device data is cast to
     * UnitDataResponse, and the result is true when its terminal ID is listed in SELF_SERVICE_POI.
     */
    public boolean isMsrScrComboReader() {
        return (device != null
                && device.getProperties() != null
                && device.getProperties().getExtraDeviceData() != null
                && SELF_SERVICE_POI.contains(((UnitDataResponse) device.getProperties().getExtraDeviceData()).getTerminalId()));
    }

    public int getFailedPinEntries() {
        return this.failedPinEntries;
    }

    public void incrementFailedPinEntries() {
        this.failedPinEntries++;
    }

    /**
     * Re-prompting is allowed while fewer than three wrong PINs have been entered: counts 0 to 2
     * give true and 3 gives false. resetTransactionData clears the counter.
     */
    public boolean shouldRepromptForInvalidPin() {
        return this.failedPinEntries < 3;
    }

    /**
     * Replaces both PIN-bypass lists even when the input is null, which leaves them empty.
     * QuickChip AIDs are collected only when the context-wide flag is on, so setQuickChipEnabled
     * must come first for them to appear in the log.
     */
    public void setAidConfigs(final List<EmvAidConfig> aidConfigs) {
        contactPinBypassAids = new ArrayList<>();
        clessPinBypassAids = new ArrayList<>();
        final List<Aid> quickchipAids = new ArrayList<>();

        if (aidConfigs != null) {
            for (final EmvAidConfig aidConfig : aidConfigs) {
                setContactPinBypassAids(aidConfig);
                setClessPinBypassAids(aidConfig);

                if (isQuickChipEnabled
                        && aidConfig.isQuickChipEnabled()) {

                    quickchipAids.add(aidConfig.getAid());
                }
            }

            handleConfigLogging(quickchipAids, aidConfigs);
        }
    }

    private void setContactPinBypassAids(final EmvAidConfig aidConfig) {
        if (aidConfig.isContactPinBypassEnabled()) {
            contactPinBypassAids.add(aidConfig.getAid());
        }
    }

    private void setClessPinBypassAids(final EmvAidConfig aidConfig) {
        if (aidConfig.isClessPinBypassEnabled()) {
            clessPinBypassAids.add(aidConfig.getAid());
        }
    }

    /**
     * Logging only. Each AID config with a non-null AID is logged with a Full or Partial refund
     * status.
     */
    private void handleConfigLogging(final List<Aid> quickchipAids, final List<EmvAidConfig> aidConfigs) {
        Logger logger = getLogger();
        if (!contactPinBypassAids.isEmpty()) {
            logger.d("Contact Pin bypass is enabled for: " + StringUtil.join(contactPinBypassAids, '\n'));
        }

        if (!clessPinBypassAids.isEmpty()) {
            logger.d("CLESS Pin bypass is enabled for: " + StringUtil.join(clessPinBypassAids, '\n'));
        }

        for (EmvAidConfig aidConfig : aidConfigs) {
            if (aidConfig.getAid() != null) {
                logger.d("EMV Refund Status: " + aidConfig.getAid() + (aidConfig.isEmvFullRefundEnabled() ? " Full" : " Partial"));
            }
        }

        // Three outcomes are logged: QuickChip off; QuickChip on with matching AIDs; or QuickChip
        // on but no AID config has it enabled.
        if (!isQuickChipEnabled) {
            logger.d("QuickChip is not enabled");
        } else if (!quickchipAids.isEmpty()) {
            logger.d("QuickChip is enabled for: " + StringUtil.join(quickchipAids, '\n'));
        } else {
            logger.d("QuickChip is enabled, but is currently not configured for any AIDs");
        }
    }

    public boolean isCardInserted() {
        return isCardInserted;
    }

    public void setCardInserted(boolean cardInserted) {
        isCardInserted = cardInserted;
    }

    public PoiDeviceCallbacks getDeviceCallbacks() {
        return deviceCallbacks;
    }

    public boolean supportsLineItems() {
        return supportsLineItems;
    }

    /**
     * The stored flag steers resetTransactionData and resetLineItemsTransaction. The same value is
     * also pushed to the device object, which must be an AbstractUppDevice.
     */
    public void setSupportsLineItems(boolean supportsLineItems) {
        this.supportsLineItems = supportsLineItems;
        ((AbstractUppDevice) getDevice()).updateSupportsLineItems(supportsLineItems);
    }

    public void setSupportsUTF8Encoding(boolean supportsUtf8Encoding) {
        this.supportsUtf8Encoding = supportsUtf8Encoding;
        ((AbstractUppDevice) getDevice()).updateSupportsUTF8Encoding(supportsUtf8Encoding);
    }

    public boolean supportsUtf8Encoding() {
        return supportsUtf8Encoding;
    }

    public boolean isLineItemTransaction() {
        return isLineItemTransaction;
    }

    public void setLineItemTransaction(boolean lineItemTransaction) {
        isLineItemTransaction = lineItemTransaction;
    }

    /**
     * Derives the signature-capture and camera flags from the response before storing the response
     * itself.
     */
    public void setHealthCheckData(final HealthCheckResponse healthCheckResponse) {
        setSigCapDevice(healthCheckResponse.isSignatureCaptureSupported());
        setCameraInstalled(healthCheckResponse.isCameraSupported());
        this.healthCheckResponse = healthCheckResponse;
    }

    public HealthCheckResponse getHealthCheckResponse() {
        return healthCheckResponse;
    }

    public void setSigCapDevice(final boolean isSigCapEnabled) {
        isSigCapDevice = isSigCapEnabled;
        ((AbstractUppDevice) getDevice()).updateSupportsSignatureCapture(this.isSigCapDevice);
    }

    public boolean isSigCapDevice() {
        return isSigCapDevice;
    }

    public void setCameraInstalled(final boolean isCameraInstalled) {
        getLogger().i(isCameraInstalled ? "This device has a camera installed." : "This device does not have a camera installed.");
        this.isCameraInstalled = isCameraInstalled;
    }

    /**
     * True only when a camera is installed and the barcode type is UPP_CAMERA_SCANNER. Because
     * both are checked here, setCameraInstalled and setBarcodeDeviceType may be called in either
     * order.
     */
    public boolean isCameraSupported() {
        return this.isCameraInstalled && (UppBarcodeDeviceType.UPP_CAMERA_SCANNER == barcodeDeviceType);
    }

    public LineItemHelper getLineItemHelper() {
        return lineItemHelper;
    }

    void setProgressListener(final PoiDeviceProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Does nothing until setProgressListener has been called.
     */
    public void updateProgress(final PoiDeviceProgressMessage progressMessage) {
        if (progressListener != null) {
            progressListener.onProgressMessage(progressMessage);
        }
    }

    /**
     * Without an attached timer, every heartbeat start, cancel and shutdown is silently skipped.
     */
    void attachTimer(final UppMessageSentTimer timer) {
        this.timer = timer;
    }

    /**
     * Spares the heartbeat from the cancel in the next resetTransactionData only, because that
     * reset sets the flag back.
     */
    public void keepHeartbeatTimerRunning() {
        this.shouldCancelHeartbeat = false;
    }

    public SemanticVersion getVersion() {
        return version;
    }

    public void setVersion(final SemanticVersion version) {
        this.version = version;
    }

    public UppBarcodeDeviceType getBarcodeDeviceType() {
        return barcodeDeviceType;
    }

    /**
     * Logs the two known types; any other type is stored without a log line. A null argument
     * throws in the switch.
     */
    public void setBarcodeDeviceType(final UppBarcodeDeviceType barcodeDeviceType) {
        switch (barcodeDeviceType) {
            case NONE:
                getLogger().i("Scanner not enabled on device");
                break;
            case UPP_CAMERA_SCANNER:
                getLogger().i("Barcode scanner is a 2D imager");
                break;
        }

        this.barcodeDeviceType = barcodeDeviceType;
    }

    /**
     * Every card type has an entry from the constructor, so the unboxing cannot fail for a
     * non-null type.
     */
    public boolean isConfirmAmountEnabled(final PoiCardType cardType) {
        return confirmAmountEnabled.get(cardType);
    }

    public void setTerminalCountry(final String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Stores only the requested setting. isInteracEnabled also needs country "1" and master keys 0
     * and 1.
     */
    public void setInteracEnabled(final boolean isInteracEnabled) {
        this.isInteracEnabled = isInteracEnabled;
        if (this.isInteracEnabled) {
            getLogger().i("Interac (Canadian debit) enabled");
        }
    }

    /**
     * For example, enabled with country "1" but with only KCV_M0 reported gives false, because bit
     * 1 of the mask is missing.
     */
    public boolean isInteracEnabled() {
        return this.isInteracEnabled &&
                isCountryCanada() &&
                this.isInteracKeysAvailable;
    }

    public boolean isCountryCanada() {
        return CANADA_COUNTRY_CODE.equals(countryCode);
    }

    public void setHostSupportClass(final String hostSupportClass) {
        this.hostSupportClass = hostSupportClass;
    }

    /**
     * "2;4" sets the swipe limit to 2 and the chip limit to 4. "3;0" sets the swipe limit to 3 and
     * replaces the chip limit of 0 with 3. A single number such as "5" changes only the swipe
     * limit, and a negative result is reset to 0. A null argument throws in the matcher.
     */
    public void setBadReadLimits(final String badReadLimits) {
        if (this.maxBadReadFilter.matcher(badReadLimits).matches()) {
            final String[] badReadLimitsArr = badReadLimits.split(";");
            this.failedSwipesBeforeManualEntry = Integer.parseInt(badReadLimitsArr[0]);
            this.failedChipInsertsBeforeFallback = Integer.parseInt(badReadLimitsArr[1]);

            if (failedChipInsertsBeforeFallback == 0) {
                getLogger().e(String.format("Invalid value configured for bad EMV read limit: %d. Defaulting to %d", failedChipInsertsBeforeFallback, 3));
                failedChipInsertsBeforeFallback = 3;
            }

        } else {
            this.failedSwipesBeforeManualEntry = NumberUtils.tryParseInt(badReadLimits, FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY);
            if (failedSwipesBeforeManualEntry < 0) {
                getLogger().e(String.format("Invalid value configured for bad swipe limit: %d. Defaulting to %d", failedSwipesBeforeManualEntry, FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY));
                failedSwipesBeforeManualEntry = FAILED_SWIPE_ATTEMPTS_BEFORE_MANUAL_ENTRY;
            }
        }
        getLogger().d("Swipe bad card read limit: " + this.failedSwipesBeforeManualEntry);
        getLogger().d("EMV bad card read limit: " + this.failedChipInsertsBeforeFallback);
    }

    /**
     * For example, "5" parses but is not in the accepted list, so the value becomes 1 and manual
     * entry stays enabled; "0" disables manual entry.
     */
    public void setDisplayEnterCardValue(final String displayEnterCard) {
        // Only 0, 1, 2, 3, 4 and 6 are supported for the displayEnterCard; anything else falls back to 1
        this.displayEnterCardValue = NumberUtils.tryParseInt(displayEnterCard, 0);

        if (!validDispalyEnterCardValues.contains(this.displayEnterCardValue)) {
            this.displayEnterCardValue = 1;
        }
    }

    /**
     * Comma is the expected separator, so "A1,A2" gives two AIDs. Input containing ';' is logged
     * as likely misconfigured but is still split on ';'. Blank input keeps the previous list.
     */
    public void setDebitAids(final String userVariable) {
        getLogger().d("USER_VARIABLE_6: " + userVariable);

        if (!StringUtil.isNullOrWhiteSpace(userVariable)) {
            String splitter = ";";

            if (userVariable.contains(splitter)) {
                getLogger().e("Attempting to parse debit AIDs with ; instead of ,. Configuration is likely wrong!");
            } else {
                splitter = ",";
            }

            debitAids = parseOutAids(userVariable, splitter);
        }
    }

    /**
     * Null keeps the previous value. The first field decides AMEX key availability in
     * handleKsnInfo, so this call must come before the key report.
     */
    public void setAmexInfo(final String userVariable) {
        getLogger().d("USER_VARIABLE_3: " + (userVariable != null ? userVariable : "not specified"));
        if (userVariable != null) {
            this.amexInfo = userVariable;
        }
    }

    /**
     * Each call appends masks without clearing earlier ones, so a second call with the same string
     * adds duplicates. Blank input adds nothing.
     */
    public void setBinServiceCodeMasks(final String userVariable) {
        getLogger().d("USER_VARIABLE_4: " + (userVariable != null ? userVariable : "not specified"));
        if ((userVariable != null) && (!userVariable.trim().isEmpty())) {
            for (String binServiceCodeMask : userVariable.trim().split(";")) {
                UppContextBinServiceCodeMask maskObject = new UppContextBinServiceCodeMask(binServiceCodeMask);
                this.amexBinmapMasks.add(maskObject);
            }
        }
    }

    /**
     * BIN "123456" with service code "201" forms "123456201", which is tested against each 'H'
     * mask in insertion order; the first match returns true. Lengths other than 6 and 3 return
     * false before any mask is tried.
     */
    public boolean useAmexPinEncryptionKey(String bin, final String serviceCode) {

        if (!isAmexKeyAvailable) {
            // AMEX key is not availabe
            return false;
        }

        if (bin.length() != 6) {
            getLogger().d("Unexpected BIN length [" + bin.length() + "]");
            return false;
        }

        if (serviceCode.length() != 3) {
            getLogger().d("Unexpected service code length [" + serviceCode.length() + "]");
            return false;
        }

        // Only masks with card designator 'H' are considered
        List<UppContextBinServiceCodeMask> enabledList = new ArrayList<>();
        for (UppContextBinServiceCodeMask mask : this.amexBinmapMasks) {
            if (mask.getCardDesignator() == 'H') {
                enabledList.add(mask);
            }
        }

        // Masks are matched against the BIN followed by the service code
        bin += serviceCode;

        for (UppContextBinServiceCodeMask mask : enabledList) {
            getLogger().d("Checking mask against: " + mask.getPattern());
            if (mask.matches(bin)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For example, "P:A1;A2" yields the AIDs after the first colon. A colon at position 0, or no
     * colon at all, leaves the previous list.
     */
    public void setPriorityAids(final String userVariable) {
        getLogger().d("USER_VARIABLE_9: " + userVariable);

        // Format is:
        // <prefix>:<aid>;<aid>;...
        if (!StringUtil.isNullOrWhiteSpace(userVariable) && (userVariable.indexOf(':') > 0)) {
            priorityAids = parseOutAids(userVariable.substring(userVariable.indexOf(':') + 1), ";");
        }
    }

    /**
     * Must follow setDebitAids and setPriorityAids. External selection with debit AIDs and no
     * priority AIDs turns on credit/debit account selection. The device flag is updated in every
     * case.
     */
    public void setExternalAidSelection(final boolean isExternalAidSelection) {
        ((AbstractUppDevice) device).updateSupportsPosAidSelection(isExternalAidSelection);

        boolean hasDebitAids = (debitAids != null && !debitAids.isEmpty());
        boolean debitLabelsAssigned = (priorityAids == null || priorityAids.isEmpty());

        // With external AID selection, debit AIDs and no priority AIDs, use credit/debit account selection.
        if (isExternalAidSelection && hasDebitAids && debitLabelsAssigned) {
            this.useCreditDebitAccountSelection = true;
            getLogger().i("Setting 'debit' selection label for AIDs: " + this.debitAids.toString());
        }
    }

    /**
     * Both "31" and "abc" end up as 1; any parsed value up to 30 is kept as given.
     */
    public void setDefaultLanguageIndex(final String languageIndex) {
        try {
            this.defaultLanguageIndex = Integer.parseInt(languageIndex);

            if (defaultLanguageIndex > MAX_SUPPORTED_LANGUAGES_UPP7) {
                getLogger().w("Default language index '" + defaultLanguageIndex + "' is greater than the maximum supported of '" + MAX_SUPPORTED_LANGUAGES_UPP7 + "'. Using '1' instead.");
                defaultLanguageIndex = 1;
            } else {
                getLogger().i("Setting default language index to " + this.defaultLanguageIndex);
            }

        } catch (NumberFormatException nfe) {
            getLogger().w("Failed to parse default language index!");
            defaultLanguageIndex = 1;
        }
    }

    public void setMultiSensoryChimeConfigs(final String userVar13) {
        getLogger().d("USER_VARIABLE_13: " + userVar13);
        multiSensoryConfigs = MultiSensoryHelper.parseConfig(userVar13, getLogger());
    }

    public Map<CardBrand, MultiSensoryChimeConfig> getMultiSensoryConfigs() {
        return multiSensoryConfigs;
    }

    /**
     * Must follow setDefaultLanguageIndex because it compares against that index. With index 3,
     * "2" resets both the index and the count to 1. "40" becomes 30. Unparseable input gives a
     * count of 1 but leaves the index alone.
     */
    public void setLanguageCount(final String languageCount) {
        try {
            this.languageCount = Integer.parseInt(languageCount);

            if (this.languageCount > MAX_SUPPORTED_LANGUAGES_UPP7) {
                getLogger().w("Language count '" + this.languageCount + "' is greater than the maximum supported of '" + MAX_SUPPORTED_LANGUAGES_UPP7 + "'. Using '" + MAX_SUPPORTED_LANGUAGES_UPP7 + "' instead.");
                this.languageCount = MAX_SUPPORTED_LANGUAGES_UPP7;
            } else if (this.languageCount < defaultLanguageIndex) {
                getLogger().w("Language count '" + this.languageCount + "' is less than the default language index of '" + defaultLanguageIndex + "'. Using '1' instead.");
                defaultLanguageIndex = 1;
                this.languageCount = 1;
            } else {
                getLogger().i("Setting language count to " + this.languageCount);
            }

        } catch (NumberFormatException nfe) {
            getLogger().w("Failed to parse number of supported languages!");
            this.languageCount = 1;
        }
    }

    /**
     * Returns ENGLISH until a reset or setCurrentTransactionLanguage supplies a language.
     */
    public UppSupportedLanguage getCurrentTransactionLanguage() {
        return currentTransactionLanguage == null ? UppSupportedLanguage.ENGLISH :
                currentTransactionLanguage;
    }

    public void setCurrentTransactionLanguage(final UppSupportedLanguage currentTransactionLanguage) {
        this.currentTransactionLanguage = currentTransactionLanguage;
    }

    public boolean isQuickChipEnabled() {
        return isQuickChipEnabled;
    }

    public void setQuickChipEnabled(final boolean enabled) {
        this.isQuickChipEnabled = enabled;
    }

    public void setOfflineAdvertisingEnabled(final boolean enabled) {
        this.isOfflineAdvertisingEnabled = enabled;
    }

    public boolean isOfflineAdvertisingEnabled() {
        return isOfflineAdvertisingEnabled;
    }

    /**
     * Needs setLocalStorageHelper to have been called first. HostSupport and SessionKeyManager are
     * each built only once, so repeated calls reuse them. An empty class name only triggers a
     * warning, but a null result from the factory raises an exception.
     */
    public void setUpInterac() throws PoiLibFailureException {
        getLogger().i("Setting up Interac");

        if (localStorageHelper == null) {
            throw new PoiLibFailureException("LocalStorageHelper is required for Interac!");
        } else if (hostSupport == null) {
            getLogger().i("Setting up HostSupportClass: " + hostSupportClass);

            if (StringUtil.isNullOrEmpty(hostSupportClass)) {
                getLogger().w("Interac is enabled, but no HostSupport is configured");
            }

            hostSupport = HostSupportFactory
                    .getHostSupportInstance(hostSupportClass, device.getProperties(), localStorageHelper, getLogger());

            if (hostSupport == null) {
                throw new PoiLibFailureException("Invalid host support class: " + hostSupportClass);
            }
        }

        if (sessionKeyManager == null) {
            sessionKeyManager = new SessionKeyManager(localStorageHelper,
                    hostSupport,
                    getDevice().getProperties().getSerialNumber2(),
                    getLogger());
        }
    }

    @Override
    public InteracData getInteracData() {
        return interacData;
    }

    public void setLocalStorageHelper(final LocalStorageHelper localStorageHelper) {
        this.localStorageHelper = localStorageHelper;
    }

    public SessionKeyManager getSessionKeyManager() {
        return sessionKeyManager;
    }

    public HostSupport getHostSupport() {
        return hostSupport;
    }

    /**
     * Stored upper-cased; a null key throws a NullPointerException.
     */
    public void setMacSessionKey(final String macSessionKey) {
        this.macSessionKey = macSessionKey.toUpperCase();
    }

    public String getMacSessionKey() {
        return macSessionKey;
    }

    public void setUppJsonConfig(final UppJsonConfig uppJsonConfig) {
        getLogger().d("Setting Upp Json Config on Context: " + uppJsonConfig.toString());
        this.uppJsonConfig = uppJsonConfig;
    }

    public UppJsonConfig getUppJsonConfig() {
        return uppJsonConfig;
    }

    /**
     * True only when setUpInterac has built both helpers, the host support has a MAC calculator,
     * and the card type is DEBIT.
     */
    public boolean isInteracAuthorize(final PaymentData paymentData) {
        return hostSupport != null &&
                hostSupport.getMacCalculator() != null &&
                sessionKeyManager != null &&
                paymentData.getCardData().cardType() == PoiCardType.DEBIT;
    }

    /**
     * Removes every reader except MSR from the per-transaction set; readers already absent are
     * ignored.
     */
    public void enableSwipeOnly() {
        for (UppCardReaders reader : UppCardReaders.values()) {
            if (reader != UppCardReaders.MSR) {
                removeReaderFromCurrentTransaction(reader);
            }
        }
    }

    /**
     * Mirror of enableSwipeOnly that keeps only the CLESS reader.
     */
    public void enableRFIDOnly() {
        for (UppCardReaders reader : UppCardReaders.values()) {
            if (reader != UppCardReaders.CLESS) {
                removeReaderFromCurrentTransaction(reader);
            }
        }
    }

    public void setAidSelectionCallback(AidSelectionCallback callback) {
        this.aidSelectionCallback = callback;
    }

    public AidSelectionCallback getAidSelectionCallback() {
        return aidSelectionCallback;
    }

    public boolean useCreditDebitAccountSelection() {
        return this.useCreditDebitAccountSelection;
    }

    public boolean isScaUpgradeRequested() {
        return scaUpgradeRequested;
    }

    public void setScaUpgradeRequested(boolean scaUpgradeRequested) {
        this.scaUpgradeRequested = scaUpgradeRequested;
    }

    public void startHeartbeatTimer() {
        startHeartbeatTimer(false);
    }

    /**
     * With shouldTimeoutAutomatically set, the timer gets TWO_MINUTES; otherwise it is started
     * with its own no-argument start.
     */
    public void startHeartbeatTimer(boolean shouldTimeoutAutomatically) {
        if (timer != null) {
            getLogger().d("Starting Heartbeat Timer");

            if (shouldTimeoutAutomatically) {
                timer.start(TWO_MINUTES);
            } else {
                timer.start();
            }
        }
    }

    /**
     * Called from resetTransactionData unless keepHeartbeatTimerRunning has spared the timer for
     * that reset.
     */
    private void cancelHeartbeatTimer() {
        if (timer != null) {
            getLogger().d("Canceling Heartbeat Timer");
            timer.cancel();
        }
    }

    /**
     * Used only by onDeviceRemoved, which closes the channel right after.
     */
    private void shutdownHeartbeatTimer() {
        if (timer != null) {
            getLogger().d("Shutdown Heartbeat Timer");
            timer.shutdown();
        }
    }
}
