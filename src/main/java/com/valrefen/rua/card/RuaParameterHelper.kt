/*
 * Builds the parameter maps handed to the card reader API for each stage of a card transaction:
 * starting a card read, submitting terminal risk data once the card's application is known,
 * completing after the host answers, and stopping. Each public builder fills a fresh EnumMap keyed
 * by Parameter, always with a Parameter.Command entry, and the private helpers write into that
 * same map. Start requests merge the contact and contactless general configs into one lookup table
 * and fall back to fixed default strings for missing keys. The submit step instead throws when the
 * matching application config lacks a required key.
 */
package com.valrefen.rua.card

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.util.Hex
import com.valrefen.rua.BIG_DECIMAL_ONE_HUNDRED
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaTransactionType
import com.valrefen.rua.data.DeviceConfiguration
import com.valrefen.rua.data.toHexOrDefault
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.Parameter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.LinkedHashMap
import java.util.Locale

internal class RuaParameterHelper {

    companion object {
        /**
         * Both formatters are shared by the EMV and swipe start builders, so the date and time
         * fields of every start request use the same patterns.
         */
        private val timeFormat = SimpleDateFormat("HHmmss", Locale.US)
        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)

        /**
         * Picks the start request shape. A null opts or isForceSwipe always yields a swipe
         * request. Otherwise contact or contactless configuration yields an EMV request, and
         * swipe-only configuration yields a swipe request. With none of these it throws.
         */
        internal fun createCardReadInputMap(context: RuaContext, opts: PaymentOptions?): EnumMap<Parameter, Any> {
            val output = EnumMap<Parameter, Any>(Parameter::class.java)

            if (opts != null && !opts.isForceSwipe) {
                when {
                    context.isContactConfigured() || context.isContactlessConfigured() -> {
                        createEmvStartTransactionRequest(output, context, opts)
                    }
                    context.isSwipeConfigured() -> createSwipeRequest(output, context.deviceConfig)
                    else -> throw PoiLibFailureException("Invalid Configuration")
                }
            } else {
                createSwipeRequest(output, context.deviceConfig)
            }
            return output
        }

        /**
         * The alternate remove-card message is added only when hexText is non-null, so the default
         * call sends just the stop command.
         */
        internal fun createTransactionStopInputMap(hexText: String? = null): EnumMap<Parameter, Any> {
            val output = EnumMap<Parameter, Any>(Parameter::class.java)
            output[Parameter.Command] = Command.EMVTransactionStop
            hexText?.let {
                output[Parameter.AlternateMessageForRemoveCardPrompt] = hexText
            }

            return output
        }

        /**
         * Maps the host outcome to the response code and online-result values, then overlays any
         * issuer chip data.
         */
        internal fun createCompleteTransactionInputMap(hostResponseData: HostResponseData):
                EnumMap<Parameter, Any> {
            val output = EnumMap<Parameter, Any>(Parameter::class.java)
            output[Parameter.Command] = Command.EMVCompleteTransaction
            // The approval code's string bytes are hex-encoded, so a two-character code becomes
            // four hex digits.
            hostResponseData.approvalCode?.let {
                output[Parameter.AuthorizationCode] = Hex.encode(it.toByteArray())
            }
            // A missing rule is treated as NONE, so the early offline branch below is taken only
            // when a rule is present and requires chip approval.
            val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE

            // This branch returns early, so the isApproved check below never sees an offline
            // approval that requires chip approval. It sends the same pair as the final else
            // branch.
            if (hostResponseData.status == AuthorizationStatus.OFFLINE_APPROVAL
                && offlineApprovalRule.requiresChipApproval()
            ) {
                output[Parameter.AuthorizationResponseCode] = "3035"
                output[Parameter.ResultofOnlineProcess] = "01"
                handleChipData(output, hostResponseData)
                return output
            }

            if (hostResponseData.status.isApproved()) {
                output[Parameter.AuthorizationResponseCode] = "3030"
                output[Parameter.ResultofOnlineProcess] = "01"
            } else if (hostResponseData.status.isFromCommFail() ||
                hostResponseData.status == AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT) {
                output[Parameter.AuthorizationResponseCode] = "5A33"
                output[Parameter.ResultofOnlineProcess] = "02"
            } else {
                output[Parameter.AuthorizationResponseCode] = "3035"
                output[Parameter.ResultofOnlineProcess] = "01"
            }
            // Runs after the response code is set, so a 0x8A entry in the host chip data replaces
            // the code chosen above.
            handleChipData(output, hostResponseData)
            return output
        }

        /**
         * Copies selected host chip data items into the map as hex strings. Unknown ids are
         * ignored, a repeated id keeps its last value, and null chipData adds nothing.
         */
        private fun handleChipData(
            output: EnumMap<Parameter, Any>,
            hostResponseData: HostResponseData
        ) {
            hostResponseData.chipData?.forEach {
                when (it.id) {
                    0x42 -> output[Parameter.IssuerIdentificationNumber] = Hex.encode(it.value)
                    0x8A -> output[Parameter.AuthorizationResponseCode] = Hex.encode(it.value)
                    0x91 -> output[Parameter.IssuerAuthenticationData] = Hex.encode(it.value)
                    0x71 -> output[Parameter.IssuerScript1] = Hex.encode(it.value)
                    0x72 -> output[Parameter.IssuerScript2] = Hex.encode(it.value)
                }
            }
        }

        private fun createEmvStartTransactionRequest(
            output: EnumMap<Parameter, Any>,
            context: RuaContext,
            opts: PaymentOptions
        ) {
            // forceContact disables contactless here even when it is configured. If contact is not
            // configured as well, both flags end up false and P2Field becomes "03" below.
            val contactEnabled = context.isContactConfigured()
            val contactlessEnabled = context.isContactlessConfigured() && !context.forceContact

            // Contactless values are added after contact values, so on a duplicate key the
            // contactless value wins. A disabled interface contributes no values, and its keys
            // fall back to the defaults below.
            val config = LinkedHashMap<Long, String>()
            if (contactEnabled) {
                context.deviceConfig.emvContactData?.terminalGeneralConfig?.map?.let {
                    config.putAll(it)
                }
            }
            if (contactlessEnabled) {
                context.deviceConfig.emvClessData?.terminalGeneralConfig?.map?.let {
                    config.putAll(it)
                }
            }

            output[Parameter.Command] = Command.EMVStartTransaction
            // put Transaction Currency Code
            output[Parameter.TransactionCurrencyCode] = config[0x5F2A] ?: "0840"

            // put Amount Authorised
            val amtCents = opts.totalAmount.multiply(BIG_DECIMAL_ONE_HUNDRED).toInt()
            // The amount is scaled and truncated to an integer by toInt, then written twice. With
            // a multiplier of 100, 12.34 becomes 1234 cents, giving "000004D2" in binary form and
            // "000000001234" in numeric form.
            output[Parameter.AmountAuthorizedBinary] = String.format("%08X", amtCents)
            output[Parameter.AmountAuthorizedNumeric] = String.format("%012d", amtCents)

            output[Parameter.AmountOtherNumeric] = "000000000000"
            output[Parameter.AmountOtherBinary] = "00000000"

            output[Parameter.TransactionCurrencyExponent] = config[0x5F36] ?: "02"

            // One Date feeds both the date and time fields so they describe the same instant, even
            // across midnight.
            val txnDate = Date()
            output[Parameter.TransactionDate] = dateFormat.format(txnDate)
            output[Parameter.TerminalCountryCode] = config[0x9F1A] ?: "0840"
            output[Parameter.TerminalIdentification] = config[0x9F1C] ?: "0000000000000000"
            output[Parameter.TransactionTime] = timeFormat.format(txnDate)
            output[Parameter.TerminalCapabilities] = config[0x9F33] ?: "E028C8"
            output[Parameter.AdditionalTerminalCapabilities] = config[0x9F40] ?: "6000008001"
            output[Parameter.ExtraProgressMessageFlag] = "01"
            output[Parameter.TerminalType] = config[0x9F35] ?: "22"
            output[Parameter.POSEntryMode] = config[0x9F39] ?: "81"
            output[Parameter.AuthorizationResponseCodeList] = "59315A3159325A3259335A333030303530313034"
            output[Parameter.DefaultValueForDDOL] = "9F3704"
            output[Parameter.MerchantCategoryCode] = "0000"
            output[Parameter.OverallContactlessTransactionLimit] = config[0xDF65].toHexOrDefault()

            // find ApplicationId related config for Qps Flag and Qps Limit
            val qpsAidConfig = context.deviceConfig.emvClessData?.terminalAidConfigs
                ?.firstOrNull { aidCfg -> aidCfg[0x9F06] == "A0000003330101" }
            // The matching config is searched only in the contactless data, whether or not
            // contactless is enabled for this transaction. If no entry matches, none of these four
            // parameters is set.
            if (qpsAidConfig != null) {
                output[Parameter.QpsFlag] = "00"
                output[Parameter.QpsLimit] = qpsAidConfig.map[0x9F92810E].toHexOrDefault()
                output[Parameter.CTQFlag] = "01"
                output[Parameter.ForceOnlinePIN] = "03"
            }

            // P2Field is left unset when both contact and contactless are enabled
            when {
                contactlessEnabled && contactEnabled -> {}
                contactlessEnabled -> {
                    output[Parameter.P2Field] = "01"
                }
                contactEnabled -> {
                    output[Parameter.P2Field] = "02"
                }
                else -> {
                    output[Parameter.P2Field] = "03"
                }
            }

            // UNDEFINED and ACCOUNT_VERIFY are sent as a sale. Only REFUND adds GenerateACControl,
            // and every other type aborts the build with an exception.
            when (opts.transactionType) {
                PaymentTransactionType.UNDEFINED,
                PaymentTransactionType.SALE,
                PaymentTransactionType.ACCOUNT_VERIFY -> {
                    output[Parameter.TransactionType] = RuaTransactionType.SALE.type
                }
                PaymentTransactionType.REFUND -> {
                    output[Parameter.TransactionType] = RuaTransactionType.REFUND.type
                    output[Parameter.GenerateACControl] = "02"
                }
                else -> {
                    throw PoiLibFailureException("Invalid transaction type: '${opts.transactionType!!.name}'")
                }
            }

            // The PIN fields are added only when the context reports PIN support. The submit step
            // repeats the block format and key locator under the same condition.
            if (context.canSupportPin()) {
                output[Parameter.PinByPassCFG] = "00"
                output[Parameter.OnlinePINBlockFormat] = "00"
                output[Parameter.OnlinePINKeyLocator] = "00010001"
            }
        }

        /**
         * Swipe start request: merges both general configs regardless of which interfaces are
         * configured, always sets P2Field "03" and a sale type, and sends no amount fields.
         */
        private fun createSwipeRequest(
            output: EnumMap<Parameter, Any>,
            deviceConfig: DeviceConfiguration
        ) {
            val config = LinkedHashMap<Long, String>()
            deviceConfig.emvContactData?.terminalGeneralConfig?.map?.let {
                config.putAll(it)
            }
            deviceConfig.emvClessData?.terminalGeneralConfig?.map?.let {
                config.putAll(it)
            }

            output[Parameter.Command] = Command.EMVStartTransaction
            output[Parameter.P2Field] = "03"
            output[Parameter.TransactionCurrencyCode] = config[0x5F2A] ?: "0840"

            output[Parameter.TransactionType] = RuaTransactionType.SALE.type
            val txnDate = Date()
            output[Parameter.TransactionDate] = dateFormat.format(txnDate)
            output[Parameter.TerminalCountryCode] = config[0x9F1A] ?: "0840"
            output[Parameter.TerminalIdentification] = config[0x9F1C] ?: "0000000000000000"
            output[Parameter.TransactionTime] = timeFormat.format(txnDate)
            output[Parameter.TerminalCapabilities] = config[0x9F33] ?: "E028C8"
            output[Parameter.AdditionalTerminalCapabilities] = config[0x9F40] ?: "6000008001"
            output[Parameter.ExtraProgressMessageFlag] = "01"
            output[Parameter.TerminalType] = config[0x9F35] ?: "22"
            output[Parameter.POSEntryMode] = config[0x9F39] ?: "81"
            output[Parameter.AuthorizationResponseCodeList] = "59315A3159325A3259335A333030303530313034"
            output[Parameter.DefaultValueForDDOL] = "9F3704"
            output[Parameter.MerchantCategoryCode] = "0000"
        }

        /**
         * Called after the card's application id is known. Any missing config value makes this
         * throw instead of returning a partial map.
         */
        internal fun createSubmitEmvTransactionDataInputMap(context: RuaContext, cardData: RuaCardData): EnumMap<Parameter, Any> {
            val submitEmvTransactionData = EnumMap<Parameter, Any>(Parameter::class.java)
            submitEmvTransactionDataInputMap(submitEmvTransactionData, context, cardData)

            return submitEmvTransactionData
        }

        private fun submitEmvTransactionDataInputMap(
            output: EnumMap<Parameter, Any>,
            context: RuaContext,
            cardData: RuaCardData
        ) {
            // Throws before any parameter is written if no application config matches the card.
            val tid = getContactApplicationIdConfig(context, cardData)
            output[Parameter.Command] = Command.EMVTransactionData
            putParameter(output, Parameter.TerminalFloorLimit, tid, 0x9f1b)
            putParameter(output, Parameter.ThresholdValue, tid, 0x9f812B)
            putParameter(output, Parameter.TargetPercentage, tid, 0x9f8127)
            putParameter(output, Parameter.Maximumtargetpercentage, tid, 0x9f8126)
            putParameter(output, Parameter.TerminalActionCodeDefault, tid, 0x9F8128)
            putParameter(output, Parameter.TerminalActionCodeDenial, tid, 0x9F8129)
            putParameter(output, Parameter.TerminalActionCodeOnline, tid, 0x9F812A)

            if (context.canSupportPin()) {
                output[Parameter.OnlinePINBlockFormat] = "00"
                output[Parameter.OnlinePINKeyLocator] = "00010001"
            }
        }

        /**
         * Despite the name, contact configs are searched first and then contactless ones. The
         * first config whose 0x9F06 value is a prefix of the card's id wins. For example, a
         * configured "A000000003" matches a card id of "A0000000031010".
         */
        private fun getContactApplicationIdConfig(
            context: RuaContext,
            cardData: RuaCardData
        ): TerminalBaseConfig {
            context.deviceConfig.emvContactData?.terminalAidConfigs?.forEach{
                if (cardData.applicationId.startsWith(it[0x9F06])) return it
            }
            context.deviceConfig.emvClessData?.terminalAidConfigs?.forEach{
                if (cardData.applicationId.startsWith(it[0x9F06])) return it
            }

            throw PoiLibFailureException(
                "Value for application Identifier '${cardData.applicationId}' not found in configuration."
            )
        }

        /**
         * Copies one required value from the config. A missing key throws with the key in
         * uppercase hex, so 0x9f1b is reported as "0x9F1B".
         */
        private fun putParameter(output: EnumMap<Parameter, Any>, parameter: Parameter, config: TerminalBaseConfig, configKey: Long) {
            val value = config[configKey]
            if (value != null) {
                output[parameter] = value
                return
            }
            throw PoiLibFailureException(
                "Value for key '0x${String.format("%X", configKey)}' not found in configuration"
            )
        }
    }
}
