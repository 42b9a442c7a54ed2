/*
 * Holds the fixed values the BBPOS reader code works with: model names, hex tag strings for
 * firmware files, configuration and EMV data, numeric command and status codes, dictionary keys,
 * display prompt texts, letter bitmaps and two-byte prefixes. Most enums pair each constant with
 * one value that a getter returns unchanged, while several carry nothing but their name and
 * declaration order. Three configuration tag enums can also build a set of their tags and one
 * string of all their tags joined together. The class caches both forms in static fields, which
 * are filled the first time the class is loaded. No field is reassigned after that, though the
 * cached HashSets stay mutable.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Package-private, so only code in this package can reach these constants; every member is static
 * and needs no instance.
 */
class BBPOSConsts {

    /**
     * Each model string equals its constant name, so getModelName() and name() give the same text
     * today; only getModelName() stays fixed if a constant is renamed.
     */
    static enum BBPOSModel {
        CHB20("CHB20"),
        CHB22("CHB22"),
        CHB29("CHB29");
        BBPOSModel(String modelName) {
            this.modelName = modelName;
        }

        public String getModelName() {
            return modelName;
        }

        private final String modelName;

    }

    /**
     * Tags are lowercase hex text of three bytes each (six characters, such as df863e), and
     * getTag() returns them as stored with no conversion to bytes.
     */
    static enum BBPOSFirmwareFileTLV {
        LinearAddress("df863e"),
        ModelPrefix("df8629"),
        Blocks("df861d"),
        DataType("df861e");
        BBPOSFirmwareFileTLV(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        private final String tag;

    }

    /**
     * Modes are bit flags: MSR is bit 0, ICC bit 1 and NFC bit 2, and each combined constant is
     * the OR of its parts, e.g. MSR_NFC = 0x01 | 0x04 = 0x05 and MSR_ICC_NFC = 0x01 | 0x02 | 0x04
     * = 0x07, so (mode & 0x02) != 0 tests for ICC in any of them.
     */
    static enum BBPOSCardMode {
        MSR(0x01),
        ICC(0x02),
        NFC(0x04),
        MSR_ICC(0x03),
        MSR_NFC(0x05),
        ICC_NFC(0x06),
        MSR_ICC_NFC(0x07);
        BBPOSCardMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        private final int mode;

    }

    /**
     * ConfigIndexZero, ConfigIndexTwo and ConfigIndexThree hold the numbers in their names; the
     * suffixed variants further down repeat those values.
     */
    static final int ConfigIndexZero = 0;
    static final int ConfigIndexTwo = 2;
    static final int ConfigIndexThree = 3;

    /**
     * These status bytes have the same values as BBPOSCardStatus codes: 0xF9 KEY_ERROR, 0xFA
     * HOST_INPUT_DATA_INVALID, 0xFC MAGHEAD_ERROR, 0xFE BAD_SWIPE and 0xFF NOT_ICC_CARD_INSERTED,
     * so a status byte can be checked against either set.
     */
    static final int ConfigStatusF9 = 0xF9;
    static final int ConfigStatusFa = 0xFA;
    static final int ConfigStatusFc = 0xFC;
    static final int ConfigStatusFe = 0xFE;
    static final int ConfigStatusFf = 0xFF;

    /**
     * ConfigFlagOne and ConfigFlagOneAlt both hold 0x01; they are separate constants, so changing
     * one leaves the other unchanged.
     */
    static final int ConfigFlagOne = 0x01;
    static final int ConfigFlagOneAlt = 0x01;
    /**
     * Each ConfigLengthN holds the number in its name, and the list is not sorted; suffixed names
     * such as ConfigLength16Beta, ConfigLength16Alt, ConfigLength22Alt and ConfigLength8Alt repeat
     * a value already defined under another name.
     */
    static final int ConfigLength4 = 4;
    static final int ConfigLength49 = 49;
    static final int ConfigLength5 = 5;
    static final int ConfigLength6 = 6;
    static final int ConfigLength8 = 8;
    /**
     * ConfigIndexTwoB and ConfigIndexTwoAlt hold 2, and ConfigIndexThreeB and ConfigIndexThreeAlt
     * hold 3, the same values as ConfigIndexTwo and ConfigIndexThree above.
     */
    static final int ConfigIndexTwoB = 2;
    static final int ConfigIndexTwoAlt = 2;
    static final int ConfigIndexThreeB = 3;
    static final int ConfigIndexThreeAlt = 3;
    static final int ConfigLength37 = 37;
    static final int ConfigLength46 = 46;
    static final int ConfigLength13 = 13;
    static final int ConfigLength44 = 44;
    static final int ConfigLength24 = 24;
    static final int ConfigLength10 = 10;
    static final int ConfigLength11 = 11;
    static final int ConfigLength16 = 16;
    static final int ConfigLength31 = 31;
    static final int ConfigLength32 = 32;
    static final int ConfigLength17 = 17;
    static final int ConfigLength33 = 33;
    static final int ConfigLength36 = 36;
    static final int ConfigLength47 = 47;
    static final int ConfigLength22 = 22;
    static final int ConfigLength23 = 23;
    static final int ConfigLength25 = 25;
    static final int ConfigLength9 = 9;
    static final int ConfigLength26 = 26;
    static final int ConfigLength7 = 7;
    static final int ConfigLength12 = 12;
    static final int ConfigLength41 = 41;
    static final int ConfigLength27 = 27;
    static final int ConfigLength20 = 20;
    static final int ConfigLength40 = 40;
    static final int ConfigLength42 = 42;
    static final int ConfigLength16Beta = 16;
    static final int ConfigLength35 = 35;
    static final int ConfigLength45 = 45;
    static final int ConfigLength51 = 51;
    static final int ConfigLength48 = 48;
    static final int ConfigLength18 = 18;
    static final int ConfigLength39 = 39;
    static final int ConfigLength21 = 21;
    static final int ConfigLength43 = 43;
    static final int ConfigLength34 = 34;
    static final int ConfigLength22Alt = 22;
    static final int ConfigLength50 = 50;
    static final int ConfigLength19 = 19;
    static final int ConfigLength38 = 38;
    static final int ConfigLength8Alt = 8;
    static final int ConfigLength20Alt = 20;
    static final int ConfigLength18Alt = 18;
    static final int ConfigLength6Alt = 6;
    static final int ConfigLength4Alt = 4;
    static final int ConfigLength24Alt = 24;
    static final int ConfigLength15 = 15;
    static final int ConfigLength52 = 52;
    static final int ConfigLength16Alt = 16;
    static final int ConfigLength14 = 14;

    /**
     * Tags are lowercase hex text: two characters for one-byte tags such as db, four for two-byte
     * tags such as df05, and six for three-byte tags such as df8228.
     */
    static final String ConfigTagDf05 = "df05";
    static final String ConfigTagDf07 = "df07";
    static final String ConfigTagDb = "db";
    static final String ConfigTagDa = "da";
    static final String ConfigTagD7 = "d7";
    static final String ConfigTagD6 = "d6";
    static final String ConfigTagD8 = "d8";
    static final String ConfigTagD3 = "d3";
    static final String ConfigTagD5 = "d5";
    static final String ConfigTagDf06 = "df06";
    static final String ConfigTagDf3f = "df3f";
    static final String ConfigTagDf3a = "df3a";
    static final String ConfigTagDf5e = "df5e";
    static final String ConfigTagDf12 = "df12";
    static final String ConfigTagDf8228 = "df8228";
    static final String ConfigTagDf8239 = "df8239";
    static final String ConfigTagDf826e = "df826e";
    static final String ConfigTagDf834f = "df834f";
    static final String ConfigTagDf8237 = "df8237";
    static final String ConfigTagDf5d = "df5d";
    static final String ConfigTagDf40 = "df40";
    static final String ConfigTagDf8227 = "df8227";

    /**
     * The first four tags are the two-digit hex forms of BBPOSCardStatus error codes (fc for 0xFC,
     * fa for 0xFA, f9 for 0xF9, 04 for 0x04); the remaining constants are data tags of two or
     * three bytes.
     */
    static enum BBPOSTag {
        MAGHEAD_ERROR("fc"),
        HOST_INPUT_DATA_INVALID("fa"),
        KEY_ERROR("f9"),
        UNKNOWN_ERROR("04"),
        AppIndex("df837c"),
        CAPKeyIndex("9f22"),
        CAPKeyLocation("df824a"),
        RID("df824b"),
        CAPKeyExponent("df824d"),
        CAPKeySize("df8250"),
        CAPKeyModulus("df824e"),
        CAPKeyChecksum("df824f"),
        TerminalCapabilities("9F33"),
        TransactionCategoryCode("9F53");
        BBPOSTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        private final String tag;

    }

    /**
     * Codes 0x00 to 0x04 and 0xF9 to 0xFF are all single bytes, and the error codes repeat both
     * the ConfigStatus constants and the BBPOSTag error tags, so one byte value can stand for the
     * same case in all three places.
     */
    static enum BBPOSCardStatus {
        NO_CARD(0x00),
        INSERTED_CARD(0x01),
        SWIPED_CARD(0x02),
        TAPPED_CARD(0x03),
        NOT_ICC_CARD_INSERTED(0xFF),
        BAD_SWIPE(0xFE),
        MAGHEAD_ERROR(0xFC),
        HOST_INPUT_DATA_INVALID(0xFA),
        KEY_ERROR(0xF9),
        UNKNOWN_ERROR(0x04);
        BBPOSCardStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private final int code;
    }

    /**
     * As with the models, each key string equals its constant name, so the key stays the same only
     * as long as the string is kept when a constant is renamed.
     */
    static enum BBPOSDictKey {
        Amount("Amount"),
        Gratuity("Gratuity"),
        CurrencyCode("CurrencyCode"),
        CurrencyExponent("CurrencyExponent"),
        TransactionType("TransactionType"),
        AmountStatus("AmountStatus"),
        Result("Result"),
        Selection("Selection"),
        EncryptedKey("EncryptedKey"),
        RandomNumber("RandomNumber"),
        PinBlock("PinBlock"),
        PinKSN("PinKSN"),
        ErrorMessage("ErrorMessage"),
        DataToServerType("DataToServerType"),
        OnlineData("OnlineData"),
        BatchData("BatchData"),
        ReversalData("ReversalData"),
        EMVData("EMVData"),
        TransactionEnd("TransactionEnd");
        BBPOSDictKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        private final String key;

    }

    /**
     * Codes are 16-bit values, apart from CommandInitSession and CommandInitBluetooth, which fit
     * in one byte. They are not unique: 0x820B belongs to ResponseApplicationList and
     * ResponseReturnApplicationList, 0x0011 to ResponseCancelProcess and
     * ResponseRequestEnableMSRPin, 0x0102 to three constants, and 0x0226, 0x0006, 0x0208, 0x0204
     * and 0x0136 to two each. So a received code alone does not pick out one constant.
     */
    static enum BBPOSCommandType {
        CommandInitSession(0x55),
        CommandInitBluetooth(0xAA),
        CommandRequestDeviceInfo(0x8000),
        CommandRequestCAPKList(0x8280),
        CommandDisplayMessageReply(0x4903),
        CommandGetDeviceInfo(0x0000),
        CommandStartEMV(0x8200),
        CommandRequestEnableAccountSelectMode(0x8130),
        CommandRequestEnableMSRPinEntryMode(0x8104),
        CommandDisplayPromptOnDevice(0x8134),
        CommandRequestEnableAmountEntryMode(0x8202),
        CommandSetAmount(0x8206),
        CommandCancelProcess(0x8010),
        CommandReturnAccountSelectResult(0x0132),
        CommandDeviceReturnDisplayPromptResult(0x0136),
        CommandReturnFinalConfirmResult(0x822A),
        CommandRequestEMVSetting(0x8270),
        CommandRequestEMVReportList(0x8288),
        CommandRequestEMVReport(0x828A),
        CommandRequestSetEMVSetting(0x8272),
        CommandReturnSetEMVSetting(0x0273),
        CommandRequestSetCAPK(0x8286),
        CommandReturnOnlineProcessResult(0x8218),
        CommandReturnEMVCardData(0x0230),
        CommandRequestReceiptContent(0x010A),
        CommandReceiptPrintResult(0x010C),
        CommandEndPrintResult(0x0118),
        CommandSelectApplicationResult(0x820C),
        ResponseDisplayClear(0x8007),
        ResponseDisplayMessage(0x8009),
        ResponseCheckCardResult(0x8103),
        ResponseRequestDateTime(0x8111),
        ResponseRequestAmount(0x8241),
        ResponseApplicationList(0x820B),
        ResponseRequestDataToServer(0x8249),
        ResponseTransactionResult(0x8227),
        ResponseRequestFinalConfirm(0x8229),
        ResponseDeviceReturnAmount(0x8205),
        ResponseRequestCard(0x823F),
        ResponseReturnAccountSelectResult(0x8133),
        ResponseReturnDisplayPromptResult(0x8137),
        ResponseReturnAmountConfirm(0x8209),
        CommandTransactionResult(0x0226),
        ResponseRequestStartEMV(0x0201),
        ResponseRequestPin(0x8213),
        ResponseRequestReceiptContent(0x810B),
        ResponseReceiptPrintResult(0x810D),
        ResponseEndPrintResult(0x8119),
        ResponseReturnApplicationList(0x820B),
        UnsolicitedResponseRequestCard(0x023E),
        CommandDisplayClearReply(0x0006),
        CommandRequestDisplayMessage(0x0008),
        CommandCheckCardResultReply(0x0102),
        CommandRequestAmount(0x0240),
        CommandTransactionResultReply(0x0226),
        CommandDeviceReturnAmountConfirm(0x0208),
        ResponseReturnMSRPin(0x8107),
        CommandDeviceReturnAmount(0x0204),
        CommandReturnMSRPin(0x0106),
        CommandRequestDataToServer(0x0248),
        CommandRequestFinalConfirm(0x0228),
        CommandRequestPin(0x0212),
        UnsolicitedReturnApplicationList(0x020A),
        UnsolicitedPowerButtonPressed(0x030A),
        UnsolicitedPowerDown(0x030E),
        UnsolicitedPowerDown2(0x0310),
        UnsolicitedEnterStandby(0x8315),
        ResponseInitSessionCommand(0xEE01),
        ResponseRequestDeviceInfo(0x0001),
        ResponseInitBluetoothCommand(0x5001),
        ResponseRequestEnableCheckCardMode(0x0101),
        ResponseSetAmount(0x0207),
        ResponseReturnFinalConfirmResult(0x022B),
        ResponseCancelProcess(0x0011),
        ResponseRequestEnableMSRPin(0x0011),
        ResponseReturnOnlineProcessResult(0x0219),
        ResponseEnableAccountSelectMode(0x0131),
        ResponseDisplayPromptOnDevice(0x0135),
        ResponseEnableAmountEntryMode(0x0203),
        ResponseReturnEMVCardData(0x8231),
        ResponseRequestPrintReceipt(0x0109),
        ResponseReturnReceiptContent(0x0117),
        CommandRequestEMVCardData(0x822E),
        CommandRequestEnableCheckCardMode(0x8100),
        CommandRequestDisplayClear(0x0006),
        CommandReturnCheckCardResult(0x0102),
        CommandRequestCard(0x0102),
        CommandRequestDateTime(0x0110),
        CommandReturnAmountConfirm(0x0208),
        CommandReturnAmount(0x0204),
        CommandReturnEMVReportList(0x0289),
        CommandReturnCAPKey(0x0287),
        CommandReturnOTACommand(0x0301),
        CommandReturnDisplayPromptResult(0x0136),
        CommandReturnCAPKListResponse(0x0281),
        CommandReturnEMVSettingResponse(0x0271),
        CommandRequestPrintReceipt(0x8108),
        CommandReturnReceiptContent(0x8116),
        CommandReturnPowerButtonPressed(0x830B),
        CommandReturnPowerDown(0x830F),
        CommandReturnPowerDown2(0x8311),
        OTACommandID(0x8300),

        /**
         * The semicolon ends the constant list after the trailing comma, which Java allows, so new
         * codes can be added above it without touching the previous line.
         */
        ;
        BBPOSCommandType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private final int code;

    }

    /**
     * Each result text equals its constant name, so getText() gives "Success" or "Failed" as
     * written.
     */
    static enum BBPOSResult {
        Success("Success"),
        Failed("Failed"),
        ;
        BBPOSResult(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        private final String text;

    }

    /**
     * Constants are named A to Z, one per letter, each paired with a hex string that getBitmap()
     * returns as text without converting it to bytes.
     */
    static enum CurrencyBitmaps {
        A("0000E03F1002080204020402FC3F0000"),
        B("0000FC3F8420842084208420781F0000"),
        C("0000F00F081004200420042008100000"),
        D("0000FC3F0420042004200420F81F0000"),
        E("0000FC3F842084208420842004200000"),
        F("0000FC3F840084008400840004000000"),
        G("0000F81F0420042004220422081e0000"),
        H("0000FC3F8000800080008000FC3F0000"),
        I("0000042004200420FC3F042004200000"),
        J("000000180420042004200420FC1F0000"),
        K("0000FC3F800160011002080404380000"),
        L("0000FC3F002000200020002000200000"),
        M("0000FC3F0800100010000800FC3F0000"),
        N("0000FC3F2000400080000001FC3F0000"),
        O("0000F81F0420042004200420F81F0000"),
        P("0000FC3F840084008400840078000000"),
        Q("0000F81F0410041004100410F82F0000"),
        R("0000FC3F0401040104030405F8380000"),
        S("000078108420842084208420081F0000"),
        T("0000040004000400FC3F040004000000"),
        U("0000FC3F0020002000200020FC3F0000"),
        V("0000FC0F0010002000200010FC0F0000"),
        W("0000FC3F0020003C00200020FC1F0000"),
        X("00003C3C40028000000140023C3C0000"),
        Y("00003C0040008000803F40003C000000"),
        Z("0000043C04220421842044203C200000"),
        ;
        CurrencyBitmaps(String bitmap) {
            this.bitmap = bitmap;
        }

        public String getBitmap() {
            return bitmap;
        }

        private final String bitmap;

    }

    /**
     * The values 0, 1 and 2 match the declaration order, but they come from the field, so
     * reordering the constants would not change what getValue() returns.
     */
    static enum BBPOSDisplayType {
        Normal(0),
        Selection(1),
        Parallel(2),
        ;
        BBPOSDisplayType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;

    }

    /**
     * Like the other enums here that have no field, these constants carry only their name and
     * their position, so ordinal() changes if they are reordered.
     */
    static enum BBPOSTransactionProcessType {
        OnlineVoid,
        VoiceReferral,
        Offline,
        DeferredAuth,
        OnlineConf,
        DelayOnline,
        MerchantTerminate,
        ;

    }

    static enum BBPOSPromptStatus {
        Confirmed,
        Cancel,
        Timeout,
        InvalidInput,
        ;
    }

    /**
     * Leading and inner spaces are part of each text, so trimming or reformatting a literal
     * changes what the prompt string contains.
     */
    static enum BBPOSPrompt {
        /**
         * The two literals join at compile time into one string: 16 spaces, "CHECKING", 8 spaces,
         * then "CONFIGURATION", the same form the next constants write as a single literal.
         */
        CheckingConfiguration("                CHECKING        "
                + "CONFIGURATION"),
        UpdatingConfiguration("                UPDATING        CONFIGURATION"),
        ConfigureComplete("                CONFIGURE       COMPLETE"),
        ConfigureFailed("                CONFIGURE       FAILED"),
        Terminated("                TERMINATED     "),
        Cancellation("                CANCELLATION"),
        /**
         * AmountConfirm and AvailableOfflineSpendingAmountText end in a colon and a space and
         * carry no amount of their own.
         */
        AmountConfirm("CONFIRM AMOUNT: "),
        Processing("                PROCESSING.."),
        AddGratuity("                ADD GRATUITY?"),
        ResultApproved("                APPROVED        "),
        ResultDeclined("                DECLINED        "),
        ResultPartialApproval("                PARTIAL APPROVAL "),
        AvailableOfflineSpendingAmountText("BAL: "),
        ;
        BBPOSPrompt(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        private final String text;

    }

    static enum BBPOSTransactionResult {
        Approved,
        Terminated,
        Declined,
        Timeout,
        CAPKFail,
        ICCPowerupFail,
        ICCCardBlock,
        ICCCommFail,
        CardNotSupported,
        MissingMandatoryData,
        NoEmvApps,
        InvalidIccData,
        ConditionNotSatisfied,
        AppBlock,
        NotAccepted,
        MSRCardSwiped,
        IccUnexpectedRemove,
        ApplicationSelectionTerminated,
        Unknown,
        ;
    }

    /**
     * Each name string equals its constant name, including CardData and Result, so getName()
     * returns the same text as name().
     */
    static enum BBPOSCardData {
        EncryptionMethod("EncryptionMethod"),
        MaskedPAN("MaskedPAN"),
        ExpiryDate("ExpiryDate"),
        CardholderName("CardholderName"),
        ServiceCode("ServiceCode"),
        KSN("KSN"),
        Track1("Track1"),
        Track2("Track2"),
        CardStatus("CardStatus"),
        CardData("CardData"),
        Result("Result");
        BBPOSCardData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private final String name;

    }

    /**
     * getInterval() returns 2000 for ReferToDevice and ApplicationNotSupported and 0 for
     * SwitchInterface and TryCardAgain.
     */
    static enum BBPOSInterfaceInterval {
        ReferToDevice(2000),
        ApplicationNotSupported(2000),
        SwitchInterface(0),
        TryCardAgain(0),
        ;

        BBPOSInterfaceInterval(int interval) {
            this.interval = interval;
        }

        public int getInterval() {
            return interval;
        }

        private final int interval;

    }

    static enum BBPOSPinEntryStatus {
        Success,
        Cancel,
        Timeout,
        KeyError,
        ByPass,
        PinWrongLength,
        PinIncorrect,
        InvalidInput,
        UnknownError,
        ;
    }

    static enum BBPOSPacketType {
        Normal,
        Retry,
        Encrypted,
        None,
        ;
    }

    /**
     * FirmwareName is a prefix of FirmwareConfigName, so a startsWith test against FirmwareName
     * also matches the config name; an exact comparison tells them apart.
     */
    static final String FirmwareConfigName = "BBPOSSoftware_FirmwareConfig";
    static final String FirmwareName = "BBPOSSoftware_Firmware";

    // Tag sets and concatenated hex tag strings of each configuration tag group
    static final Set<String> appTagSet = BBPOSConfigAppTag.tagSet();
    /**
     * Each nested enum is initialised on first access, so these fields can use enums declared
     * further down the file.
     */
    static final Set<String> globalTagSet = BBPOSGlobalConfigTag.tagSet();
    static final Set<String> maestroTagSet = BBPOSMastercardMaestroGlobalConfigTag.tagSet();
    static final String appTagString = BBPOSConfigAppTag.concatTags();
    static final String globalTagString = BBPOSGlobalConfigTag.concatTags();
    static final String maestroTagString = BBPOSMastercardMaestroGlobalConfigTag.concatTags();

    /**
     * Application-level configuration tags as lowercase hex of two or three bytes; the order of
     * the constants sets the order of the tags in concatTags().
     */
    static enum BBPOSConfigAppTag {
        AID("9f06"),
        TerminalFloorLimit("9f1b"),
        ContactlessActionCodeDefault("df20"),
        ContactlessActionCodeDenial("df21"),
        ContactlessActionCodeOnline("df22"),
        ContactlessFloorLimit("df23"),
        ContactlessTXNLimit("df24"),
        ContactlessTXNLimitOnDeviceCVM("df25"),
        ContactlessCVMRequiredLimit("df26"),
        ContactlessTerminalTransactionQualifiers("9f66"),
        ContactlessKernelConfiguration("df1b"),
        ContactlessTerminalRiskManagement("9f1d"),
        TACDefault("df8120"),
        TACDenial("df8121"),
        TACOnline("df8122"),
        ApplicationVersionNumber("9f09"),
        ZeroAmountAllowedFlag("df32");
        BBPOSConfigAppTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        private final String tag;

        /**
         * Builds a new HashSet from every constant's tag on each call; the set has no order, and
         * the static field keeps the one built at class load.
         */
        public static Set<String> tagSet() {
            Set<String> list = new HashSet<String>();
            // values() returns a fresh array each time, so the loop sees all constants in
            // declaration order.
            for (BBPOSConfigAppTag entry : Arrays.asList(values())) {
                list.add(entry.getTag());
            }
            return list;
        }

        /**
         * Appends every tag in declaration order with no separator, so tag boundaries can only be
         * found by matching against the known tags; the result starts "9f069f1bdf20" and ends
         * "9f09df32".
         */
        public static String concatTags() {
            StringBuilder builder = new StringBuilder();
            for (BBPOSConfigAppTag entry : Arrays.asList(values())) {
                builder.append(entry.getTag());
            }
            return builder.toString();
        }

    }

    /**
     * Terminal-wide configuration tags, all two bytes (four hex characters) long.
     */
    static enum BBPOSGlobalConfigTag {
        ContactlessCardDataInputCapability("df17"),
        TerminalCountryCode("9f1a"),
        TerminalCurrencyCode("5f2a"),
        TerminalCurrencyExponent("5f36"),
        TerminalMerchantNameAndLocation("9f4e"),
        TerminalMerchantIdentifier("9f16"),
        SecurityCapability("df1f"),
        TerminalIdentification("9f1c");
        BBPOSGlobalConfigTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        private final String tag;

        public static Set<String> tagSet() {
            Set<String> list = new HashSet<String>();
            for (BBPOSGlobalConfigTag entry : Arrays.asList(values())) {
                list.add(entry.getTag());
            }
            return list;
        }

        /**
         * Joins the tags in declaration order with no separator, giving
         * "df179f1a5f2a5f369f4e9f16df1f9f1c" for the eight constants here.
         */
        public static String concatTags() {
            StringBuilder builder = new StringBuilder();
            for (BBPOSGlobalConfigTag entry : Arrays.asList(values())) {
                builder.append(entry.getTag());
            }
            return builder.toString();
        }

    }

    /**
     * Four two-byte tags, kept apart from the global tag group in their own set and string.
     */
    static enum BBPOSMastercardMaestroGlobalConfigTag {
        ContactlessMChipCVMCapability("df18"),
        ContactlessMChipNoCVMCapability("df19"),
        ContactlessMStripeCVMCapability("df1e"),
        ContactlessMStripeNoCVMCapability("df2c");
        BBPOSMastercardMaestroGlobalConfigTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        private final String tag;

        public static Set<String> tagSet() {
            Set<String> list = new HashSet<String>();
            for (BBPOSMastercardMaestroGlobalConfigTag entry : Arrays.asList(values())) {
                list.add(entry.getTag());
            }
            return list;
        }

        /**
         * Joins the four tags in declaration order, giving "df18df19df1edf2c".
         */
        public static String concatTags() {
            StringBuilder builder = new StringBuilder();
            for (BBPOSMastercardMaestroGlobalConfigTag entry : Arrays.asList(values())) {
                builder.append(entry.getTag());
            }
            return builder.toString();
        }

    }

    /**
     * Every prefix starts with 0x8C. Its second byte is written in decimal as 80, which is 0x50
     * and within byte range, so it needs no cast. Bytes above 0x7F need the (byte) cast because
     * Java bytes are signed, e.g. (byte)0x8C is -116.
     */
    static final byte[] prefix8C50 = new byte[] { (byte) 0x8C, 80 };
    static final byte[] prefix8CBE = new byte[] { (byte) 0x8C, (byte) 0xBE };
    static final byte[] prefix8CBA = new byte[] { (byte) 0x8C, (byte) 0xBA };
    static final byte[] prefix8CBC = new byte[] { (byte) 0x8C, (byte) 0xBC };
    static final byte[] prefix8C82 = new byte[] { (byte) 0x8C, (byte) 0x82 };
    static final byte[] prefix8C84 = new byte[] { (byte) 0x8C, (byte) 0x84 };
    static final byte[] prefix8C86 = new byte[] { (byte) 0x8C, (byte) 0x86 };

}
