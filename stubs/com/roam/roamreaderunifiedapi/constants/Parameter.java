// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

/** Keys of the reader's request and response maps; the EMV data objects carry their EMV tag (0 = none). */
public enum Parameter {
    Command(0), ResponseCode(0), ResponseType(0), ErrorCode(0), ErrorDetails(0),
    CardType(0), EMVTLVData(0), KSN(0), OnGuardKSN(0), P2Field(0), ReaderVersionInfo(0),
    BatteryLevel(0), IsDeviceCharging(0), CaptureKeyPress(0), EncryptedIsoPinBlock(0),
    ListOfApplicationIdentifiers(0), Track1Data(0), Track2Data(0), ExtraProgressMessageFlag(0),
    AlternateMessageForRemoveCardPrompt(0), AuthorizationResponseCodeList(0), DefaultValueForDDOL(0),
    OverallContactlessTransactionLimit(0), QpsFlag(0), QpsLimit(0), CTQFlag(0), ForceOnlinePIN(0),
    GenerateACControl(0), PinByPassCFG(0), OnlinePINBlockFormat(0), OnlinePINKeyLocator(0),
    OnlinePINBlock(0), OnlinePINSMID(0), ResultofOnlineProcess(0), TerminalDecisionafterGenerateAC(0),
    CVMOUTresult(0), ContactlessInformationOut(0), IssuerScriptResults(0), ThresholdValue(0),
    TargetPercentage(0), Maximumtargetpercentage(0), TerminalActionCodeDefault(0),
    TerminalActionCodeDenial(0), TerminalActionCodeOnline(0), TerminalCapabilities(0x9F33),
    AdditionalTerminalCapabilities(0x9F40), AmountAuthorizedBinary(0x81), AmountAuthorizedNumeric(0x9F02),
    AmountOtherBinary(0x9F04), AmountOtherNumeric(0x9F03), ApplicationCryptogram(0x9F26),
    ApplicationCurrencyCode(0x9F42), ApplicationCurrencyExponent(0x9F44), ApplicationEffectiveDate(0x5F25),
    ApplicationExpirationDate(0x5F24), ApplicationIdentifier(0x4F), TerminalApplicationIdentifier(0x9F06),
    ApplicationInterchangeProfile(0x82), ApplicationLabel(0x50), ApplicationPreferredName(0x9F12),
    ApplicationPriorityIndicator(0x87), ApplicationTransactionCounter(0x9F36), ApplicationUsageControl(0x9F07),
    ApplicationVersionNumber(0x9F08), TerminalApplicationVersionNumber(0x9F09), AuthorizationCode(0x89),
    AuthorizationResponseCode(0x8A), CardHolderName(0x5F20), CardholderNameExtended(0x9F0B),
    CardholderVerificationMethodList(0x8E), CardholderVerificationMethodResult(0x9F34),
    CryptogramInformationData(0x9F27), DedicatedFileName(0x84), InterfaceDeviceSerialNumber(0x9F1E),
    IssuerActionCodeDefault(0x9F0D), IssuerActionCodeDenial(0x9F0E), IssuerActionCodeOnline(0x9F0F),
    IssuerApplicationData(0x9F10), IssuerAuthenticationData(0x91), IssuerCodeTableIndex(0x9F11),
    IssuerCountryCode(0x5F28), IssuerIdentificationNumber(0x42), IssuerScript1(0x71), IssuerScript2(0x72),
    LanguagePreference(0x5F2D), MerchantCategoryCode(0x9F15), PAN(0x5A), PANSequenceNumber(0x5F34),
    POSEntryMode(0x9F39), ServiceCode(0x5F30), TerminalCountryCode(0x9F1A), TerminalFloorLimit(0x9F1B),
    TerminalIdentification(0x9F1C), TerminalType(0x9F35), TerminalVerificationResults(0x95),
    Track2EquivalentData(0x57), TransactionCurrencyCode(0x5F2A), TransactionCurrencyExponent(0x5F36),
    TransactionDate(0x9A), TransactionSequenceCounter(0x9F41), TransactionStatusInformation(0x9B),
    TransactionTime(0x9F21), TransactionType(0x9C), UnpredictableNumber(0x9F37), TransactionCategoryCode(0x9F53),
    FormFactorIndicator(0x9F6E), CardTransactionQualifiers(0x9F6C), CustomerExclusiveData(0x9F7C),
    VisaContactlessOfflineAvailableSpendingAmount(0x9F5D), Track2DataMasterCard(0x9F6B);

    private final int tag;

    Parameter(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }
}
