/*
 * When a reader reaches Finalizing, posts the reader's response payloads and context to the
 * backend validation endpoint and turns the answer into a reader command. If the backend reports
 * the EMV result as approved, the command is Confirmed with the state's payload; otherwise it is
 * Fail. The call runs on a private single-thread executor, and the resulting command goes back to
 * the same reader. A non-200 status or unparseable JSON gives TechnicalError, and an IOException
 * gives NetworkError. A reversal reports the transaction as declined to
 * TransactionAnalyticsReporter, then fails it as Declined with the backend's reversal reason,
 * translated in the account's locale.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.EMV_RESULT_TRANSACTION_APPROVED
import com.torlatro.sdk.commons.network.KEY_CONVERSATION_CONTEXT
import com.torlatro.sdk.commons.network.KEY_EMV_CONVERSATION_RESULT
import com.torlatro.sdk.commons.network.KEY_READER_SERIAL_NUMBER
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOADS
import com.torlatro.sdk.commons.network.KEY_REVERSAL_REASON
import com.torlatro.sdk.commons.network.KEY_TIMEZONE_OFFSET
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.net.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Confirms an approved payment with the reader's last answer at POST transactions/{id}/validation;
 * the backend keeps it or reverses it, with its reason.
 */
internal class ReaderTransactionValidator(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfigState: State<UserConfig>,
    private val translations: Translations,
    eventsLoop: EventsLoop,
    private val transactionAnalyticsReporter: TransactionAnalyticsReporter,
    private val calendarFactory: CalendarFactory,
) : ReaderStatesObserver(eventsLoop) {

    private val logger = Log.get("ReaderTransactionValidator")
    /**
     * Validations run one at a time, so a second Finalizing state waits until the previous call
     * has finished.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onState(reader: Reader, state: ReaderState) {
        if (state is TransactionReaderStates.Finalizing) executor.execute { reader.command(validate(state)) }
    }

    private fun validate(state: TransactionReaderStates.Finalizing): TransactionCommand {
        val id = state.transaction.id
        // putOpt leaves out the conversation context when it is null. The timezone offset is the
        // GMT offset in minutes for the current time, both taken from calendarFactory.
        val request = JSONObject()
            .putOpt(KEY_CONVERSATION_CONTEXT, state.context)
            .put(KEY_READER_SERIAL_NUMBER, state.info.serial)
            .put(KEY_TIMEZONE_OFFSET, calendarFactory.gmtOffsetMinutes(calendarFactory.now()))
            .apply {
                // The reader's response payloads and the platform, SDK and last-location details
                // are added through the shared network helpers.
                putBuffer(KEY_RESPONSE_PAYLOADS, state.payloads)
                putPlatformInfo(platform.info)
                putSdkInfo(appInfo)
                putLastLocation(locationInfo.lastKnown)
            }
        return try {
            val response = networkModule.call("transactions/$id/validation", HttpMethod.POST, request)
            // A non-200 status returns before the body is read, and this return still passes
            // through the try.
            if (response.code != 200) return TransactionCommand.Fail(id, TransactionFailureReason.TechnicalError(translations))
            // A body that is not a JSON object throws JSONException, which is caught below as
            // TechnicalError.
            val json = JSONObject(response.body!!)
            val kept = json.optString(KEY_EMV_CONVERSATION_RESULT) == EMV_RESULT_TRANSACTION_APPROVED
            // Only the declined outcome is reported from here; an approval produces no analytics
            // call in this method.
            if (!kept) transactionAnalyticsReporter.onAuthorized(state.transaction, false)
            // The confirmed payload is the one from the Finalizing state, not anything in the
            // backend response.
            if (kept) TransactionCommand.Confirmed(id, state.payload)
            else TransactionCommand.Fail(id, TransactionFailureReason.Declined(translations.translate(Translations.LocaleSource.Account, json.optString(KEY_REVERSAL_REASON))))
        } catch (e: IOException) {
            // Only network failures are logged. JSON failures go straight to TechnicalError
            // without a log line.
            logger.e("Transaction $id could not be validated", e)
            TransactionCommand.Fail(id, TransactionFailureReason.NetworkError(translations))
        } catch (e: JSONException) {
            TransactionCommand.Fail(id, TransactionFailureReason.TechnicalError(translations))
        }
    }
}
