/*
 * Builds the EMV configuration for a Roam reader from two XML files, one for contact and one for
 * contactless, kept in the app's private files directory. Each file is seeded from a bundled raw
 * resource when it cannot be read. initializeConfiguration empties the collected sets, then runs
 * the contact step before the contactless step. That order matters because each contactless AID
 * merges the contact general settings and the matching contact AID settings held in
 * emvContactData. The results are the application identifier sets, the shared public-key set and
 * the fixed Parameter lists that say which data objects the reader reports.
 */
package com.valrefen.rua.data

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.EmvClessData
import com.valrefen.poilib.chip.EmvConfigHelper
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.EmvContactData
import com.valrefen.poilib.chip.Pair
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.rua.R
import com.valrefen.rua.RuaContext
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier
import com.roam.roamreaderunifiedapi.data.PublicKey
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * One shared serializer instance serves both the contact and the contactless parsing.
 */
internal val serializer = EmvConfigSerializer.getInstance()
internal const val PROMPT_DISPLAY_TIME = 5000

private const val confDirName = "Rua"
private const val emvConfFilename = "emvcontact.xml"
private const val emvclConfFilename = "emvcless.xml"

private const val DEFAULT_PRIORITY_INDEX = "00"
private const val DEFAULT_TERMINAL_CAPABILITIES_CLESS = "000000"
private const val DEFAULT_APPLICATION_VERSION_NUMBER_2 = "0000"
private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_PREFERRED = "03"
private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_DEFAULT = "01"

/**
 * Registered application provider IDs that isJcb, isCUP and isMaestro test by prefix to pick
 * scheme-specific contactless TLV tags.
 */
private const val RID_JCB = "A000000065"
private const val RID_UNIONPAY = "A000000333"
private const val RID_MAESTRO = "A000000004"

// Concatenates the values of every dynamic reader limit set into a single TLV
private fun TerminalBaseConfig.generateDRLTLV(): String {
    val stringBuilder = StringBuilder()

    // With no dynamic reader limit sets the result is an empty string, so nothing is appended to
    // the AID's TLV data.
    if (dynamicReaderLimits.isEmpty()) {
        return ""
    } else {
        for (drl in dynamicReaderLimits) {
            // Spaces are removed from each value, and a missing value gets a fixed default. A set
            // holding only 9F92810D = "00 00 00 01 00 00" yields "FF" + "000000010000" +
            // "000000000000" + "000000000000", which is 38 hex characters.
            val appCap = drl[0x9F918217]?.replace(" ", "") ?: "FF"
            val tfl = drl[0x9F92810D]?.replace(" ", "") ?: "000000000000"
            val trl = drl[0x9F92810E]?.replace(" ", "") ?: "000000000000"
            val cvml = drl[0x9F92810F]?.replace(" ", "") ?: "000000000000"
            stringBuilder.append(appCap + tfl + trl + cvml)
        }
    }
    // All sets are concatenated in list order under a single DF8242 TLV rather than one TLV per
    // set.
    return EmvConfigHelper.formTagLengthValueString(0xDF8242L, stringBuilder.toString())
}

internal fun String.isJcb() = startsWith(RID_JCB)

internal fun String.isCUP() = startsWith(RID_UNIONPAY)

internal fun String.isMaestro() = startsWith(RID_MAESTRO)

/**
 * Strips spaces, parses the remainder as a decimal Int and formats it as 8 uppercase hex digits.
 * For example, "10 000" gives 10000, which becomes "00002710", and null gives "FFFFFFFF". Text
 * that is not a decimal number throws NumberFormatException.
 */
internal fun String?.toHexOrDefault() = String.format("%08X", this?.replace(" ", "")?.toInt() ?: 0xFFFFFFFFL)

internal class DeviceConfiguration(
    private val context: RuaContext
) {

    // Each of these is set only by its configure step. clearConfiguration does not reset them, so
    // a value from an earlier run stays when that interface is not configured or its embedded file
    // fails to parse.
    var emvContactData: EmvContactData? = null
    var emvClessData: EmvClessData? = null

    // Contact Configuration
    // EMV_CONTACT_AMOUNT_DATA_OBJS
    val amountDataObjectListContact = listOf(
        Parameter.AmountAuthorizedNumeric, Parameter.ApplicationExpirationDate, Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier, Parameter.ApplicationInterchangeProfile, Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName, Parameter.PAN, Parameter.PANSequenceNumber, Parameter.ApplicationUsageControl,
        Parameter.CardHolderName, Parameter.DedicatedFileName, Parameter.InterfaceDeviceSerialNumber,
        Parameter.IssuerCodeTableIndex, Parameter.IssuerCountryCode, Parameter.LanguagePreference,
        Parameter.ServiceCode, Parameter.TerminalCountryCode, Parameter.TerminalFloorLimit,
        Parameter.TerminalVerificationResults, Parameter.Track2EquivalentData, Parameter.ApplicationCurrencyCode,
        Parameter.ApplicationCurrencyExponent, Parameter.TransactionStatusInformation,
        Parameter.ApplicationPriorityIndicator, Parameter.ApplicationEffectiveDate, Parameter.ApplicationTransactionCounter,
        Parameter.OnGuardKSN
    )

    // EMV_CONTACT_ONLINE_DATA_OBJS
    val onlineDataObjectListContact = listOf(
        Parameter.AdditionalTerminalCapabilities, Parameter.AmountAuthorizedNumeric, Parameter.AmountOtherNumeric,
        Parameter.ApplicationCryptogram, Parameter.ApplicationExpirationDate, Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier, Parameter.ApplicationInterchangeProfile, Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName, Parameter.PAN, Parameter.PANSequenceNumber,
        Parameter.ApplicationTransactionCounter, Parameter.TerminalApplicationVersionNumber, Parameter.CardHolderName,
        Parameter.CardholderNameExtended, Parameter.CardholderVerificationMethodResult,
        Parameter.CryptogramInformationData, Parameter.DedicatedFileName, Parameter.InterfaceDeviceSerialNumber,
        Parameter.IssuerApplicationData, Parameter.IssuerCodeTableIndex, Parameter.POSEntryMode,
        Parameter.ServiceCode, Parameter.TerminalCapabilities, Parameter.TerminalCountryCode,
        Parameter.TerminalFloorLimit, Parameter.TerminalType, Parameter.TerminalVerificationResults,
        Parameter.Track2EquivalentData, Parameter.TransactionCurrencyCode, Parameter.TransactionCurrencyExponent,
        Parameter.TransactionDate, Parameter.TransactionSequenceCounter, Parameter.ApplicationUsageControl,
        Parameter.TransactionStatusInformation, Parameter.TransactionTime, Parameter.TransactionType,
        Parameter.UnpredictableNumber, Parameter.ApplicationEffectiveDate, Parameter.OnlinePINSMID,
        Parameter.OnlinePINBlock, Parameter.OnGuardKSN, Parameter.TransactionCategoryCode
    )

    // EMV_CONTACT_RESPONSE_DATA_OBJS
    val responseDataObjectListContact = listOf(
        Parameter.PAN, Parameter.AdditionalTerminalCapabilities, Parameter.AmountAuthorizedNumeric,
        Parameter.AmountOtherNumeric, Parameter.ApplicationCryptogram, Parameter.ApplicationIdentifier,
        Parameter.TerminalApplicationIdentifier, Parameter.ApplicationInterchangeProfile, Parameter.ApplicationLabel,
        Parameter.ApplicationPreferredName, Parameter.PANSequenceNumber, Parameter.ApplicationTransactionCounter,
        Parameter.ApplicationUsageControl, Parameter.ApplicationVersionNumber, Parameter.TerminalApplicationVersionNumber,
        Parameter.AuthorizationResponseCode, Parameter.CardholderVerificationMethodList,
        Parameter.CardholderVerificationMethodResult, Parameter.CryptogramInformationData, Parameter.DedicatedFileName,
        Parameter.InterfaceDeviceSerialNumber, Parameter.IssuerActionCodeDefault, Parameter.IssuerActionCodeDenial,
        Parameter.IssuerActionCodeOnline, Parameter.IssuerApplicationData, Parameter.IssuerCodeTableIndex,
        Parameter.IssuerCountryCode, Parameter.POSEntryMode, Parameter.TerminalCapabilities,
        Parameter.TerminalCountryCode, Parameter.TerminalFloorLimit, Parameter.TerminalType,
        Parameter.TerminalVerificationResults, Parameter.Track2EquivalentData, Parameter.TransactionCurrencyCode,
        Parameter.TransactionDate, Parameter.TransactionSequenceCounter, Parameter.TransactionStatusInformation,
        Parameter.TransactionTime, Parameter.TransactionType, Parameter.UnpredictableNumber,
        Parameter.TerminalDecisionafterGenerateAC, Parameter.CVMOUTresult, Parameter.IssuerScriptResults,
        Parameter.ApplicationExpirationDate, Parameter.ApplicationEffectiveDate, Parameter.OnGuardKSN
    )

    // Wave/CL Configuration
    // EMV_CLESS_ONLINE_DATA_OBJS
    // combination of the contactless-only parameters and onlineDataObjectListContact
    val onlineDataObjectListCless = mutableListOf<Parameter>(
        Parameter.ContactlessInformationOut,
        Parameter.Track2DataMasterCard,
        Parameter.FormFactorIndicator,
        Parameter.VisaContactlessOfflineAvailableSpendingAmount,
        Parameter.CustomerExclusiveData,
        Parameter.CardTransactionQualifiers).also { it.addAll(onlineDataObjectListContact) }

    // EMV_CLESS_RESPONSE_DATA_OBJS
    // combination of the contactless-only parameters and responseDataObjectListContact
    val responseDataObjectListCless = mutableListOf<Parameter>(
        Parameter.ContactlessInformationOut,
        Parameter.Track2DataMasterCard,
        Parameter.VisaContactlessOfflineAvailableSpendingAmount,
        Parameter.CardTransactionQualifiers).also { it.addAll(responseDataObjectListContact) }

    // applicationIds
    val applicationIdsContact = HashSet<ApplicationIdentifier>()
    // These sets are filled during initializeConfiguration and emptied at its start. Contact and
    // contactless keys share the single publicKeys set.
    val applicationIdsCless = HashSet<ApplicationIdentifier>()
    val publicKeys = HashSet<PublicKey>()

    // Built with every default and never reassigned here, because all of its fields are vals.
    val clessTransactionOptions = ContactlessTransactionOptions()

    // Base tag pairs handed to getTagLengthValueString for every contactless AID. Several first
    // tags map onto the same DF03, DF04 or DF05 second tag. Scheme-specific pairs are added per
    // AID on a copy of this list.
    private val contactlessTLVTags = listOf(
        Pair(0x9F40L, 0x9F40L),
        Pair(0x9F812BL, 0xDF07L),
        Pair(0x9F8127L, 0xDF08L),
        Pair(0x9F8126L, 0xDF09L),
        Pair(0x9F8128L, 0xDF03L),
        Pair(0x9F8129L, 0xDF04L),
        Pair(0x9F812AL, 0xDF05L),
        Pair(0x9F918709L, 0xDF03L),
        Pair(0x9F91870AL, 0xDF04L),
        Pair(0x9F91870BL, 0xDF05L),
        Pair(0x9F1DL, 0x9F1DL),
        Pair(0x9F6DL, 0x9F6DL),
        Pair(0x9F6EL, 0x9F6EL),
        Pair(0x9F35L, 0x9F35L),
        Pair(0x9F918525L, 0xDF8401L),
        Pair(0x9F918526L, 0xDF8402L),
        Pair(0x9F918527L, 0xDF8403L),
        Pair(0x9F918528L, 0xDF8404L),
        Pair(0x9F91851DL, 0xDF8405L),
        Pair(0x9F918565L, 0xDF8406L),
        Pair(0x9F918561L, 0xDF8407L),
        Pair(0x9F918502L, 0xDF54L))


    // Clears the sets first so a repeated call does not mix old and new AIDs or keys. If the
    // contact step throws, the contactless step does not run. The configure steps use this context
    // parameter for their flags and logging, while getConfigDir and the selection-flag lookup use
    // the constructor's context.
    @Throws(PoiLibFailureException::class, IOException::class)
    fun initializeConfiguration(applicationContext: Context, context: RuaContext) {
        clearConfiguration()

        configureContact(applicationContext, context)
        configureCless(applicationContext, context)
    }

    @Throws(PoiLibFailureException::class, IOException::class)
    private fun configureContact(applicationContext: Context, context: RuaContext) {
        // When contact is not configured, nothing is read, and emvContactData keeps whatever it
        // held before.
        if (context.isContactConfigured()) {
            val confFile = File(getConfigDir(applicationContext), "emvcontact.xml")

            var isDefaultApplied = false
            // An unreadable file is overwritten with the bundled default, and isDefaultApplied
            // records that the parse below is reading that default.
            if (!confFile.canRead()) {
                openConfigStream(applicationContext, R.raw.emvcontact).use { confStream ->
                    FileOutputStream(confFile).use { outStream ->
                        confStream.copyTo(outStream)
                    }
                }
                isDefaultApplied = true
            }

            // parse the configuration
            try {
                // The use block closes the input stream whether or not deserialisation succeeds.
                emvContactData = confFile.inputStream().use { deserializeContactConfig(it) }
            } catch (e: Exception) {
                // A failure on the freshly written embedded config is not rethrown
                if (!isDefaultApplied) {
                    // If we were using custom config, then assume the saved xml is bad and try to remove it
                    context.logger.e("Error parsing custom contact config, defaulting back to embedded config.")

                    if (!confFile.delete())
                        context.logger.e("Unable to delete config file '${confFile.path}'")

                    // The bad custom file has already been deleted, so the next
                    // initializeConfiguration call finds no readable file and reseeds it from the
                    // bundled resource.
                    throw e
                }
            }

            // Key and AID building errors are only logged. Entries added before the failure stay
            // in the sets.
            try {
                addContactPublicKeys()
                addContactApplicationIds()
            }
            catch (e: Exception) {
                context.logger.e("Error: ${e.message}", e)
            }
        }
    }

    @Throws(PoiLibFailureException::class, IOException::class)
    private fun configureCless(applicationContext: Context, context: RuaContext) {
        // Mirrors configureContact for the contactless file, so the same reseeding, deletion and
        // rethrow rules apply here.
        if (context.isContactlessConfigured()) {
            val confFile = File(getConfigDir(applicationContext), "emvcless.xml")

            var isDefaultApplied = false
            if (!confFile.canRead()) {
                openConfigStream(applicationContext, R.raw.emvcless).use { confStream ->
                    FileOutputStream(confFile).use { outStream ->
                        confStream.copyTo(outStream)
                    }
                }
                isDefaultApplied = true
            }

            // parse the configuration
            try {
                // A parse failure on the freshly seeded default is swallowed, and the AID and key
                // building below then works from the previous emvClessData.
                emvClessData = confFile.inputStream().use { deserializeClessConfig(it) }
            } catch (e: Exception) {
                // A failure on the freshly written embedded config is not rethrown
                if (!isDefaultApplied) {
                    // If we were using custom config, then assume the saved xml is bad and try to remove it
                    context.logger.e("Error parsing custom cless config, defaulting back to embedded config.")

                    if (!confFile.delete())
                        context.logger.e("Unable to delete config file '${confFile.path}'")

                    throw e
                }
            }

            try {
                addClessPublicKeys()
                // This call reads emvContactData, so contactless AIDs depend on the contact step
                // having already run.
                addClessApplicationIds(context.logger)
            }
            catch (e: Exception) {
                context.logger.e("Error: ${e.message}", e)
            }
        }
    }

    // Only the three sets are emptied; the parsed contact and contactless data are left as they
    // are.
    private fun clearConfiguration() {
        applicationIdsContact.clear()
        applicationIdsCless.clear()
        publicKeys.clear()
    }

    // Any serializer exception is rewrapped as PoiLibFailureException, which the configure steps
    // handle the same way as any other parse failure.
    private fun deserializeClessConfig(configStream: InputStream): EmvClessData {
        return try {
            serializer.deserialize(EmvClessData::class.java, configStream)
        } catch (e: Exception) {
            throw PoiLibFailureException("Cannot deserialize emv contact-less configuration", e)
        }
    }

    private fun deserializeContactConfig(configStream: InputStream): EmvContactData {
        return try {
            serializer.deserialize(EmvContactData::class.java, configStream)
        } catch (e: Exception) {
            throw PoiLibFailureException("Cannot deserialize emv contact configuration", e)
        }
    }

    private fun openConfigStream(applicationContext: Context, resourceId: Int): InputStream {
        return applicationContext.resources.openRawResource(resourceId)
    }

    private fun addClessPublicKeys() {
        // The RID comes from the AID in tag 9F06, and a missing index in 9F22 becomes an empty
        // string. The three key fields come from contactless-specific tags here, whereas the
        // contact side uses EmvConfigHelper's tag constants.
        if (emvClessData != null) {
            emvClessData!!.terminalCpaKeyConfigs.forEach { config ->
                val cfgMap = config.map
                publicKeys.add(
                    PublicKey(
                        EmvConfigHelper.getRegisteredAppProviderIdFromAid(cfgMap[0x9F06L]),
                        cfgMap[0x9F22L] ?: "",
                        cfgMap[0x9F918704L],
                        cfgMap[0x9F918703L],
                        cfgMap[0x9F918702L]
                    )
                )
            }
        }
    }

    private fun addContactPublicKeys() {
        // Contact keys are added to the same set as contactless keys.
        if (emvContactData != null) {
            emvContactData!!.terminalCpaKeyConfigs.forEach { config ->
                val cfgMap = config.map
                publicKeys.add(
                    PublicKey(
                        EmvConfigHelper.getRegisteredAppProviderIdFromAid(cfgMap[0x9F06L]),
                        cfgMap[0x9F22L] ?: "",
                        cfgMap[EmvConfigHelper.ContactPublicKeyTagId],
                        cfgMap[EmvConfigHelper.ContactPublicKeyExponentTagId],
                        cfgMap[EmvConfigHelper.ContactPublicKeyChecksumTagId]
                    )
                )
            }
        }
    }

    // For each contactless AID, builds one map by layering settings so that later layers overwrite
    // earlier ones. The order is contact general, then the contact AID whose 9F06 equals this AID,
    // then contactless general, then this contactless AID. For example, if 9F33 is "E0 F8 C8" in
    // contact general and "E0 68 C8" in the contactless AID, the contactless value is used.
    private fun addClessApplicationIds(logger: Logger) {
        emvClessData?.let {
            it.terminalAidConfigs.forEach { aidConfig ->
                val cfgBaseMap = aidConfig[0x9F06L]
                // Spaces are stripped from the AID before it is used to look up the contact AID,
                // to split out the RID and PIX, and to choose the selection flag.
                val cfgKey = cfgBaseMap.replace(" ", "")
                val cfgMap = aidConfig.map

                // Create a config to merge with the terminal general config. Includes specific config values for this aid
                var specificConfigMap : Map<Long, String>? = null
                emvContactData?.let { contactData ->
                    contactData.terminalAidConfigs?.let { aids ->
                        aids.find { item -> item[0x9F06L] == cfgKey }?.let {
                            specificConfigMap = it.map
                        }
                    }
                }

                // Take the general config from each of the contact and contactless configs, and the
                // associated specific config from each, and place them in a map in the order we will apply them.
                val applicationCfgMap = mutableMapOf<Long, String>()         // Base - defaults
                emvContactData?.let {
                    it.terminalGeneralConfig?.let {terminalGeneralConfig ->
                        applicationCfgMap.putAll(terminalGeneralConfig.map)
                    }
                }
                specificConfigMap?.let {specificConfig ->
                    applicationCfgMap.putAll(specificConfig)
                }
                // This non-null assertion holds because the enclosing emvClessData?.let only runs
                // when the data is present.
                applicationCfgMap.putAll(emvClessData!!.terminalGeneralConfig.map)
                applicationCfgMap.putAll(cfgMap)

                // Get parameters from the merged config for the application
                val terminalApplicationVersion = applicationCfgMap[0x9F09L]?.replace(" ", "") ?: ""
                val registeredAppProviderId    = EmvConfigHelper.getRegisteredAppProviderIdFromAid(cfgKey).replace(" ", "")
                // A blank or missing PIX is replaced with "2010", and a blank terminal application
                // version is replaced with "0000".
                val proprietaryAppIdExtension  = if(EmvConfigHelper.getProprietaryAppIdExtensionFromAid(cfgKey).isNullOrBlank()) "2010" else EmvConfigHelper.getProprietaryAppIdExtensionFromAid(cfgKey)
                val terminalAppVersion         = if(terminalApplicationVersion.isNullOrBlank()) "0000" else terminalApplicationVersion
                // Each limit is read from the merged map as a decimal string and turned into 8 hex
                // digits, and an absent limit becomes "FFFFFFFF".
                val tttv1Floorlimit            = applicationCfgMap[0x9F92810FL].toHexOrDefault()
                val tttv1CvmRequiredLimit      = applicationCfgMap[0x9F92810EL].toHexOrDefault()
                val tttv1TermTransactionLimit  = applicationCfgMap[0x9F92810DL].toHexOrDefault()
                // Terminal capabilities default to "000000" when the merged map has no 9F33 value.
                val outgoingTermCapabilityByte = applicationCfgMap[0x9F33L]?.replace(" ", "") ?: "000000"
                val appSelectionFlag           = clessApplicationIdsGetAppSelectionFlag(cfgKey)

                // Returns the scheme-filtered TLVs from the merged map followed by this AID's
                // dynamic reader limit TLV.
                var tlvTagData = clessApplicationIdsGetTlvTagData(registeredAppProviderId, aidConfig, emvClessData!!, applicationCfgMap)

                applicationIdsCless.add(
                    ApplicationIdentifier(
                        registeredAppProviderId,
                        proprietaryAppIdExtension,
                        terminalAppVersion,
                        terminalAppVersion,
                        "00",
                        appSelectionFlag,
                        tttv1Floorlimit,
                        tttv1CvmRequiredLimit,
                        tttv1TermTransactionLimit,
                        outgoingTermCapabilityByte,
                        tlvTagData //contactlessTLVTags, CombinedTagValue
                    )
                )
                // Logs the derived values for each AID at debug level, which is useful when
                // checking the merge order against the XML.
                logger.d("applicationIdsCless AID: ${cfgKey}\n" +
                         "pix: ${proprietaryAppIdExtension}\n" +
                         "terminalApplicationVersion: $terminalAppVersion\n" +
                         "floorLimit: $tttv1Floorlimit\n" +
                         "cvmRequiredLimit: $tttv1CvmRequiredLimit\n" +
                         "txnLimit: $tttv1TermTransactionLimit\n" +
                         "termCaps: $outgoingTermCapabilityByte\n" +
                         "tlvData: $tlvTagData"
                )
            }
        }
    }

    // Function used to get the application selection flag.
    private fun clessApplicationIdsGetAppSelectionFlag(applicationId: String) : String {
        // "03" marks the preferred application and "01" marks all others. For example,
        // PREFER_DEBIT gives "03" for an AID that isDebit reports as debit and "01" for a credit
        // AID. DEFAULT always gives "01". Because the when is an expression over the enum, a new
        // flag value needs its own branch here.
        return when (context.ruaDevice.config.contactlessPriorityFlag) {
            // DEFAULT              = ignore card holder preference, use the defaults (kernel will choose
            //                        within the "class" of contactless debit/credit applications based on terminal
            //                        priority, don't try to give preference to debit application over credit)
            // PREFER_DEBIT  = Ignore the kernel priority entirely and give the debit application priority
            // PREFER_CREDIT = Ignore the kernel priority entirely and give the credit application priority
            ContactlessPriorityFlag.DEFAULT -> "01"
            ContactlessPriorityFlag.PREFER_DEBIT -> {
                when (context.isDebit(applicationId)) {
                    true  -> "03"
                    false -> "01"        // A_FORCED_PRIORITY = 1 (apply force, non-priority)
                }
            }
            ContactlessPriorityFlag.PREFER_CREDIT ->
            {
                when (!context.isDebit(applicationId)) {
                    true  -> "03"
                    false -> "01"        // A_FORCED_PRIORITY = 1 (apply force, non-priority)
                }
            }
        }
    }

    // Determine the relevant additional TLV tags in EmvClessData (cless.cfg),
    // write them to an ArrayList, and generate a TagLengthValue String.
    private fun clessApplicationIdsGetTlvTagData(rid: String,
                                         aidConfig: TerminalBaseConfig,
                                         emvClessData: EmvClessData,
                                         configs: Map<Long, String>): String {
        // The base list is copied so that scheme-specific additions for one AID do not leak into
        // the shared contactlessTLVTags or into other AIDs.
        val tlvTagData = mutableListOf<Pair>()
                            .apply { addAll(contactlessTLVTags) }

        // At most one scheme branch applies, chosen by RID prefix, and any other RID keeps only
        // the base pairs.
        if (rid.isJcb()) { // JCB TLV Tags
            tlvTagData.apply {
                add(Pair(0xDF8420L, 0xDF8420L))
                add(Pair(0xDF8421L, 0xDF8421L))
                add(Pair(0xDF8422L, 0xDF8422L))
                add(Pair(0xDF8423L, 0xDF8423L))
                add(Pair(0x9F01L, 0x9F01L))
                add(Pair(0x9F4EL, 0x9F4EL))
            }
        } else if (rid.isCUP()) { // Unionpay TLV Tags
            tlvTagData.add(Pair(0x9F66L, 0x9F66L))
        } else if (rid.isMaestro()) { // Maestro TLV Tags
            tlvTagData.add(Pair(0x9F918522L, 0xDF811BL))
        }
        var combinedTlvData = emvClessData.getTagLengthValueString(configs, tlvTagData)
        // When the AID has no dynamic reader limit sets, generateDRLTLV returns "" and the result
        // is the tag TLV alone.
        return combinedTlvData + aidConfig.generateDRLTLV()
    }

    private fun addContactApplicationIds() {
        emvContactData?.let {
            emvContactData!!.terminalAidConfigs.forEach { aidConfig ->
                val cfgMap = aidConfig.map

                // A missing or blank 9F09 becomes "0000", and the same value is passed in both
                // version positions.
                val terminalAppVersion = (cfgMap[0x9F09L] ?: "").ifBlank { "0000" }
                // The RID and PIX are split from the AID as stored, without the space stripping
                // applied on the contactless side. The final argument, from 9F841D, is passed as
                // found and may be null.
                val registeredAppProviderId = EmvConfigHelper.getRegisteredAppProviderIdFromAid(cfgMap[0x9F06L])
                val proprietaryAppIdExtension = EmvConfigHelper.getProprietaryAppIdExtensionFromAid(cfgMap[0x9F06L])

                applicationIdsContact.add(
                        ApplicationIdentifier(
                                registeredAppProviderId,
                                proprietaryAppIdExtension,
                                terminalAppVersion,
                                terminalAppVersion,
                                "00",
                                cfgMap[0x9F841DL]
                        )
                )
            }
        }
    }

    // PIN entry and display support are both reported only for the MOBY8500 device type.
    fun canSupportPin(): Boolean {
        return context.ruaDevice.device.deviceType == DeviceType.MOBY8500
    }

    fun canSupportDisplay(): Boolean {
        return context.ruaDevice.device.deviceType == DeviceType.MOBY8500
    }

    // Creates the "Rua" directory under filesDir on first use. A failed mkdir is only logged, so a
    // later FileOutputStream into it fails with an IOException.
    fun getConfigDir(applicationContext: Context): File {
        val confDir = File(applicationContext.filesDir, "Rua")
        if (!confDir.exists()) {
            if (!confDir.mkdir()) {
                context.logger.e("Unable to make directory confDir '${confDir.path}'")
            }
        }
        return confDir
    }

    // Every option has a default and all of them are read-only, so changing behaviour means
    // constructing the options with other values.
    class ContactlessTransactionOptions (
        val isCvmSupported: Boolean = true,
        val isAmexSupported: Boolean = true,
        val enableCryptogram17: Boolean = true,
        val enableOnlineCryptogram: Boolean = true,
        val enableOnline: Boolean = true,
        val enableMagStripe: Boolean = false,
        val enableMagChip: Boolean = true,
        val enableQVSDC: Boolean = true,
        val enableMSD: Boolean = false,
        val isDPASEmvSupported: Boolean = true,
        val isDPASMsrSupported: Boolean = false,
        val disableDiscoverIssuerScript: Boolean = false,
        val contactlessOutcomeDisplayTime: Int = 0
    )
}
