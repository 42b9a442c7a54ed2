/*
 * A transaction waits until a payment configuration and at least one reader are both available,
 * then starts on the first reader it finds. It follows that reader's states until a Completed
 * state for its own id ends it. start registers observers on the settings and readers states, and
 * each update re-runs startWhenReady, which does nothing once a reader has been chosen. finish
 * sets the Approved or Failed state and removes all three observers. The fields below are used on
 * the events loop given to start, which must be called before cancel.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.UUID

/**
 * One scheduled payment: once the payment settings are loaded and a reader is connected, it starts
 * on that reader and ends with the reader's Completed state for it.
 */
internal class TransactionImpl(
    override val id: UUID,
    private val amount: Long,
    override val reference: TransactionReference,
    private val tippingConfiguration: InternalTippingConfiguration,
    private val features: Long,
    private val paymentSettingsManager: PaymentConfigurationManager,
    private val readersProvider: AvailableReadersProvider,
    private val transactionAnalyticsReporter: TransactionAnalyticsReporter,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val messageValidator: PaymentMethodValidator,
    private val cardGratuityValidator: CardGratuityValidator,
    private val translations: Translations,
) : Transaction {

    private val mutableState = MutableState.create<Transaction.State>(Transaction.State.Waiting)
    override val state: com.torlatro.sdk.commons.state.State<Transaction.State> = mutableState

    // Read and written on the transactions' events loop only.
    private var clientMetadataId: String? = null
    /**
     * Null while the settings state holds anything other than HasConfiguration. A later
     * non-configured value clears it but does not stop a transaction that has already started.
     */
    private var settings: PaymentConfigurationManager.State.HasConfiguration? = null
    private var readers: Map<String, Pair<*, Reader>> = emptyMap()
    /**
     * Set only by startWhenReady; a non-null value marks the transaction as started.
     */
    private var reader: Reader? = null
    private lateinit var eventsLoop: EventsLoop

    private val settingsObserver = StateObserver<PaymentConfigurationManager.State> { value ->
        settings = value as? PaymentConfigurationManager.State.HasConfiguration
        startWhenReady()
    }
    private val readersObserver = StateObserver<Map<String, Pair<*, Reader>>> { value ->
        readers = value
        startWhenReady()
    }
    private val readerObserver = StateObserver<ReaderState> { value ->
        if (value is TransactionReaderStates.Completed && value.transaction.id == id) {
            // A payload means approval. A Completed state with neither a payload nor a reason
            // fails with TechnicalError.
            finish(value.payload?.let(Transaction.State::Approved) ?: Transaction.State.Failed(value.reason ?: TransactionFailureReason.TechnicalError(translations)))
        }
    }

    /** Called by the transactions manager on its events loop, with the risk data id for this payment. */
    fun start(eventsLoop: EventsLoop, clientMetadataId: String?) {
        this.eventsLoop = eventsLoop
        this.clientMetadataId = clientMetadataId
        // An amount the validator rejects fails the transaction at once, before any observer is
        // registered.
        messageValidator.validate(amount)?.let { return finish(Transaction.State.Failed(it)) }
        paymentSettingsManager.state.addObserver(settingsObserver, eventsLoop)
        @Suppress("UNCHECKED_CAST")
        readersProvider.readers.addObserver(readersObserver as StateObserver<Map<String, Pair<CardReaderInfo, Reader>>>, eventsLoop)
    }

    private fun startWhenReady() {
        if (reader != null) return
        val configuration = settings?.configuration ?: return
        // With several readers, the first entry in the map's iteration order is used.
        val reader = readers.values.firstOrNull()?.second ?: return
        this.reader = reader
        // Tipping is requested when the style is nonzero or the features bitmask has the tipping
        // bit set. For example, style 0 with that bit set still requests a gratuity.
        val tipping = tippingConfiguration.tippingStyle != 0 || features and TransactionsManager.FEATURE_TIPPING != 0L
        mutableState.update { Transaction.State.Running }
        // The reader's states are observed before the Start command is sent.
        reader.state.addObserver(readerObserver, eventsLoop)
        reader.command(
            TransactionCommand.Start(
                TransactionInfo(
                    id, amount, if (tipping) GratuityInfo.Requested else GratuityInfo.NotRequested,
                    configuration, reference, features, clientMetadataId,
                )
            )
        )
    }

    override fun cancel() = eventsLoop.post {
        val reason = TransactionFailureReason.CanceledByUser(translations)
        // Before a reader has been chosen, cancel fails the transaction directly. After that it
        // only asks the reader to cancel, and the transaction ends when the reader reports
        // Completed.
        reader?.command(TransactionCommand.Cancel(id, reason)) ?: finish(Transaction.State.Failed(reason))
    }

    /** No screen of this SDK takes a direct-pair link yet (nothing handles CardReaderAction.DirectPair), so the transaction keeps waiting. */
    override fun action(action: Transaction.Action) = Unit

    private fun finish(result: Transaction.State) {
        // The lambda leaves an Approved or Failed state unchanged, so a result is never replaced.
        // Cleanup is skipped whenever update returns false.
        if (!mutableState.update { current -> if (current is Transaction.State.Approved || current is Transaction.State.Failed) current else result }) return
        paymentSettingsManager.state.removeObserver(settingsObserver)
        @Suppress("UNCHECKED_CAST")
        readersProvider.readers.removeObserver(readersObserver as StateObserver<Map<String, Pair<CardReaderInfo, Reader>>>)
        // The reader is null if the transaction failed before starting, so only the observers that
        // were actually added are removed.
        reader?.state?.removeObserver(readerObserver)
    }
}
