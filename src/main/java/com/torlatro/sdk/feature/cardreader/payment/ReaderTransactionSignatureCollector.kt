/*
 * Uploads the customer's signature when a reader reports SignatureProvided and answers that same
 * reader with the outcome. The blocking network call runs on a private single-thread executor,
 * away from the observer's thread. send builds the JSON body, posts it and maps the result to a
 * command, which onState hands back to the reader. A 200 response becomes SignatureAccepted, and
 * any other status or an IOException becomes a Fail command for that transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.KEY_SIGNATURE_POINTS
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.net.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/** Sends the customer's signature to POST transactions/{id}/signature as SIGNATURE_POINTS [[x, y], ...]. */
internal class ReaderTransactionSignatureCollector(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop) {

    /**
     * With one thread, uploads run one at a time in the order the states arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onState(reader: Reader, state: ReaderState) {
        if (state is TransactionReaderStates.SignatureProvided) executor.execute { reader.command(send(state)) }
    }

    private fun send(state: TransactionReaderStates.SignatureProvided): TransactionCommand {
        val id = state.transaction.id
        // Each point becomes a two-element array, so the points (3, 7) and (4, 9) give
        // [[3,7],[4,9]].
        val points = JSONArray(state.points.map { (x, y) -> JSONArray().put(x).put(y) })
        val request = JSONObject().put(KEY_SIGNATURE_POINTS, points).apply {
            putPlatformInfo(platform.info)
            putSdkInfo(appInfo)
            putLastLocation(locationInfo.lastKnown)
        }
        val accepted = try {
            // Only the status code decides the outcome; the response body is not read.
            networkModule.call("transactions/$id/signature", HttpMethod.POST, request).code == 200
        } catch (e: IOException) {
            // Returning from inside the catch skips the accepted check, so a network failure is
            // reported as NetworkError and not as SignatureNotAccepted.
            return TransactionCommand.Fail(id, TransactionFailureReason.NetworkError(translations))
        }
        return if (accepted) TransactionCommand.SignatureAccepted(id) else TransactionCommand.Fail(id, TransactionFailureReason.SignatureNotAccepted(translations))
    }
}
