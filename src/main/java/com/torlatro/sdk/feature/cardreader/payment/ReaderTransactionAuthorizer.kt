/*
 * Carries the EMV conversation between reader and backend. When a reader publishes a
 * ReaderResponded state, the reader's answer is posted on a single background thread, and the
 * resulting command is sent back to the same reader. The request method builds the body, and
 * answer turns the backend's reply into IssueReaderCommands, Approved or Declined. Along the way
 * it updates the contactless block for the reader's serial and, once the conversation ends,
 * reports approval or decline to analytics. Transport and parse failures become a Declined command
 * with no reader commands.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.EMV_RESULT_TRANSACTION_APPROVED
import com.torlatro.sdk.commons.network.EMV_STATE_COMMUNICATION_FINISHED
import com.torlatro.sdk.commons.network.EMV_STATE_ISSUE_READER_COMMAND
import com.torlatro.sdk.commons.network.EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED
import com.torlatro.sdk.commons.network.EMV_STATE_RESPONSE_FROM_READER
import com.torlatro.sdk.commons.network.KEY_APPLICATION_IDENTIFIER
import com.torlatro.sdk.commons.network.KEY_APPLICATION_NAME
import com.torlatro.sdk.commons.network.KEY_AUTHORIZATION_CODE
import com.torlatro.sdk.commons.network.KEY_CARDHOLDER_VERIFICATION_METHOD
import com.torlatro.sdk.commons.network.KEY_CARD_HASH
import com.torlatro.sdk.commons.network.KEY_CARD_ISSUING_BANK
import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_ENTRY_MODE
import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_UUID
import com.torlatro.sdk.commons.network.KEY_CARD_TYPE
import com.torlatro.sdk.commons.network.KEY_COMMANDS
import com.torlatro.sdk.commons.network.KEY_CONTACTLESS_TOO_MANY_CONSECUTIVE_TX
import com.torlatro.sdk.commons.network.KEY_CONVERSATION_CONTEXT
import com.torlatro.sdk.commons.network.KEY_EMV_CONVERSATION_RESULT
import com.torlatro.sdk.commons.network.KEY_EMV_PROTOCOL_STATE
import com.torlatro.sdk.commons.network.KEY_ERROR_MESSAGE_BODY_TEXT_KEY
import com.torlatro.sdk.commons.network.KEY_INSTALLMENT_AMOUNT
import com.torlatro.sdk.commons.network.KEY_MASKED_PAN
import com.torlatro.sdk.commons.network.KEY_MX_CARD_TYPE
import com.torlatro.sdk.commons.network.KEY_MX_FIID
import com.torlatro.sdk.commons.network.KEY_MX_PAYMENT_METHOD
import com.torlatro.sdk.commons.network.KEY_NR_OF_INSTALLMENTS
import com.torlatro.sdk.commons.network.KEY_PAYMENT_AMOUNT
import com.torlatro.sdk.commons.network.KEY_READER_SERIAL_NUMBER
import com.torlatro.sdk.commons.network.KEY_REFERENCES
import com.torlatro.sdk.commons.network.KEY_REFERENCES_GRATUTITY_AMOUNT
import com.torlatro.sdk.commons.network.KEY_REFERENCES_LOCAL_TRANSACTION_UUID
import com.torlatro.sdk.commons.network.KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID
import com.torlatro.sdk.commons.network.KEY_REFERENCE_NUMBER
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOAD
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOADS
import com.torlatro.sdk.commons.network.KEY_TIMEZONE_OFFSET
import com.torlatro.sdk.commons.network.KEY_TSI
import com.torlatro.sdk.commons.network.KEY_TVR
import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.parseByteArrayString
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.net.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Carries a transaction's EMV conversation between the reader and the backend: each answer of the
 * reader goes to POST transactions/{id}/emv, and the backend answers either more commands for the
 * reader, or the end of the conversation, approved or declined.
 */
internal class ReaderTransactionAuthorizer(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    eventsLoop: EventsLoop,
    private val userConfigState: State<UserConfig>,
    private val transactionAnalyticsReporter: TransactionAnalyticsReporter,
    private val fastContactlessManager: FastContactlessManager,
    private val calendarFactory: CalendarFactory,
) : ReaderStatesObserver(eventsLoop) {

    private val logger = Log.get("ReaderTransactionAuthorizer")
    /**
     * One thread runs the network calls off the events loop, one at a time in submission order, so
     * responses from several readers are authorized in sequence.
     */
    private val executor = Executors.newSingleThreadExecutor()

    sealed class Command : ReaderCommand {
        /** The reader runs [commands] and answers within the backend's [context]. */
        class IssueReaderCommands(val id: UUID, val commands: List<ByteArray>, val context: String?) : Command()

        /** The conversation ended; the reader runs the last [commands] and the payment is approved. */
        class Approved(val id: UUID, val payload: Transaction.ResultPayload, val commands: List<ByteArray>) : Command()

        // [commands] are still run by the reader; declines made locally for transport or parse
        // errors carry an empty list.
        class Declined(val id: UUID, val reason: TransactionFailureReason, val commands: List<ByteArray>) : Command()
    }

    override fun onState(reader: Reader, state: ReaderState) {
        // Only ReaderResponded triggers a backend call, and the command goes to the reader that
        // published the state.
        if (state is TransactionReaderStates.ReaderResponded) executor.execute { reader.command(authorize(state)) }
    }

    /**
     * Every outcome is a Command. An IOException is logged and becomes a NetworkError decline, and
     * a JSONException, including one thrown inside answer, becomes a TechnicalError decline.
     */
    private fun authorize(state: TransactionReaderStates.ReaderResponded): Command {
        val transaction = state.transaction
        return try {
            val response = networkModule.call("transactions/${transaction.id}/emv", HttpMethod.POST, request(state))
            // Any status other than exactly 200, including other 2xx codes, is declined as a
            // technical error without reading the body.
            if (response.code != 200) return Command.Declined(transaction.id, TransactionFailureReason.TechnicalError(translations), emptyList())
            answer(state, JSONObject(response.body!!))
        } catch (e: IOException) {
            logger.e("Transaction ${transaction.id} could not reach the backend", e)
            Command.Declined(transaction.id, TransactionFailureReason.NetworkError(translations), emptyList())
        } catch (e: JSONException) {
            Command.Declined(transaction.id, TransactionFailureReason.TechnicalError(translations), emptyList())
        }
    }

    private fun request(state: TransactionReaderStates.ReaderResponded): JSONObject {
        val transaction = state.transaction
        // Only a given gratuity counts. NotRequested and Requested give null, and putOpt then
        // leaves the gratuity key out of the references.
        val gratuity = (transaction.gratuity as? GratuityInfo.Value)?.amount
        val references = JSONObject().also { transaction.reference.packToObject(it) }
            .put(KEY_REFERENCES_LOCAL_TRANSACTION_UUID, transaction.id.toString())
            .putOpt(KEY_REFERENCES_GRATUTITY_AMOUNT, gratuity)
            .putOpt(KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID, transaction.clientMetadataId)
        // The amount sent includes the gratuity: an amount of 1000 with GratuityInfo.Value(150) is
        // sent as 1150, and without a given gratuity as 1000.
        return JSONObject()
            .put(KEY_EMV_PROTOCOL_STATE, EMV_STATE_RESPONSE_FROM_READER)
            .putOpt(KEY_CONVERSATION_CONTEXT, state.context)
            .put(KEY_READER_SERIAL_NUMBER, state.info.serial)
            .put(KEY_PAYMENT_AMOUNT, transaction.amount + (gratuity ?: 0))
            .putOpt(KEY_CARD_PAYMENT_ENTRY_MODE, state.entryMode?.code)
            .put(KEY_TIMEZONE_OFFSET, calendarFactory.gmtOffsetMinutes(calendarFactory.now()))
            .put(KEY_REFERENCES, references)
            .apply {
                // The reader's raw payloads and the platform, SDK and last-location details are
                // added by the shared network helpers.
                putBuffer(KEY_RESPONSE_PAYLOADS, state.payloads)
                putPlatformInfo(platform.info)
                putSdkInfo(appInfo)
                putLastLocation(locationInfo.lastKnown)
            }
    }

    private fun answer(state: TransactionReaderStates.ReaderResponded, json: JSONObject): Command {
        val transaction = state.transaction
        // This runs on every parsed reply, including ones that continue the conversation. A reply
        // without the flag reads as false and so lifts any block on this reader's serial.
        fastContactlessManager.onTooManyConsecutiveContactless(state.info.serial, json.optBoolean(KEY_CONTACTLESS_TOO_MANY_CONSECUTIVE_TX))
        // Each entry is parsed with parseByteArrayString; a missing array gives an empty list, not
        // an error.
        val commands = json.optJSONArray(KEY_COMMANDS)?.let { array -> (0 until array.length()).map { parseByteArrayString(array.getString(it)) } }.orEmpty()
        // A missing protocol state makes getString throw JSONException, which authorize turns into
        // a TechnicalError decline.
        return when (json.getString(KEY_EMV_PROTOCOL_STATE)) {
            // optString gives an empty string for a missing context; it is mapped to null so the
            // next request omits the key through putOpt.
            EMV_STATE_ISSUE_READER_COMMAND -> Command.IssueReaderCommands(transaction.id, commands, json.optString(KEY_CONVERSATION_CONTEXT).ifEmpty { null })
            // Both finishing states are handled alike; any commands in the reply are passed on for
            // the reader to run.
            EMV_STATE_COMMUNICATION_FINISHED, EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED -> {
                // Only the exact approved result counts; a missing or different result is a
                // decline.
                val approved = json.optString(KEY_EMV_CONVERSATION_RESULT) == EMV_RESULT_TRANSACTION_APPROVED
                // Analytics hear the outcome before the command is built, for approvals and
                // declines alike.
                transactionAnalyticsReporter.onAuthorized(transaction, approved)
                if (approved) {
                    // A missing response payload makes getJSONObject throw, and authorize turns
                    // that into a TechnicalError decline.
                    Command.Approved(transaction.id, json.getJSONObject(KEY_RESPONSE_PAYLOAD).toPayload(transaction), commands)
                } else {
                    // The backend's text is used as a translation key. When it is missing or
                    // empty, the decline falls back to a generic technical error.
                    val text = json.optJSONObject(KEY_RESPONSE_PAYLOAD)?.optString(KEY_ERROR_MESSAGE_BODY_TEXT_KEY).orEmpty()
                    Command.Declined(
                        transaction.id,
                        if (text.isEmpty()) TransactionFailureReason.TechnicalError(translations)
                        else TransactionFailureReason.Declined(translations.translate(Translations.LocaleSource.Account, text)),
                        commands,
                    )
                }
            }
            else -> Command.Declined(transaction.id, TransactionFailureReason.TechnicalError(translations), emptyList())
        }
    }

    /**
     * Maps an absent or empty string to null, so payload fields are null rather than empty.
     */
    private fun JSONObject.text(key: String) = optString(key).ifEmpty { null }

    /**
     * [amount] is the transaction amount without the gratuity, which is kept apart in
     * gratuityAmount, unlike the summed amount sent in the request. optLong and optInt give 0 for
     * missing instalment fields, while the payment method code stays null unless its key is
     * present.
     */
    private fun JSONObject.toPayload(transaction: TransactionInfo) = TransactionResultPayloadImpl(
        amount = transaction.amount,
        gratuityAmount = (transaction.gratuity as? GratuityInfo.Value)?.amount,
        cardType = text(KEY_CARD_TYPE),
        tsi = text(KEY_TSI),
        cardPaymentEntryMode = text(KEY_CARD_PAYMENT_ENTRY_MODE),
        cardholderVerificationMethod = text(KEY_CARDHOLDER_VERIFICATION_METHOD),
        tvr = text(KEY_TVR),
        cardIssuingBank = text(KEY_CARD_ISSUING_BANK),
        maskedPan = text(KEY_MASKED_PAN),
        applicationName = text(KEY_APPLICATION_NAME),
        applicationIdentifier = text(KEY_APPLICATION_IDENTIFIER),
        authorizationCode = text(KEY_AUTHORIZATION_CODE),
        installmentAmount = optLong(KEY_INSTALLMENT_AMOUNT),
        nrOfInstallments = optInt(KEY_NR_OF_INSTALLMENTS),
        mxFiid = text(KEY_MX_FIID),
        mxCardType = text(KEY_MX_CARD_TYPE),
        mxPaymentMethodCode = if (has(KEY_MX_PAYMENT_METHOD)) optInt(KEY_MX_PAYMENT_METHOD) else null,
        panHash = text(KEY_CARD_HASH),
        reference = transaction.reference,
        referenceNumber = text(KEY_REFERENCE_NUMBER),
        transactionId = text(KEY_CARD_PAYMENT_UUID),
    )
}
