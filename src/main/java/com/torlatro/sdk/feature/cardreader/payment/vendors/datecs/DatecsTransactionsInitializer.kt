/*
 * On ReadyToInitialize, builds the reader's init command and gives it back as an Initialize or a
 * Failed command. The merchant config arrives through an observer on the events loop and is kept
 * in a volatile field, so the currency is added only once a config has been seen. The named
 * command is picked by whether a positive gratuity is set, falling back to the plain init command.
 * Its parameters are filled from the transaction and the calendar factory's current time.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NAMED_COMMAND_INIT_TRANSACTION
import com.torlatro.sdk.commons.network.NAMED_COMMAND_INIT_TRANSACTION_GRATUITY
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.CalendarFactory
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Calendar
import java.util.UUID

/**
 * Starts taking the card once a transaction's gratuity is settled: fills the reader's
 * INIT_TRANSACTION command (INIT_TRANSACTION_GRATUITY with a gratuity) from its configuration with
 * the amount, the gratuity, the merchant's currency and the local date and time.
 */
internal class DatecsTransactionsInitializer(
    private val networkModule: NetworkModule,
    private val calendarFactory: CalendarFactory,
    private val translations: Translations,
    eventsLoop: EventsLoop,
    userConfigState: State<UserConfig>,
) : ReaderStatesObserver(eventsLoop) {

    @Volatile
    private var user: UserConfig? = null


    init {
        // Until the first value arrives, user is null and the CURRENCY parameter is skipped.
        userConfigState.addObserver(StateObserver { value: UserConfig? -> user = value }, eventsLoop)
    }

    sealed class Command : ReaderCommand {
        class Initialize(val id: UUID, val command: ByteArray) : Command()

        class Failed(val id: UUID, val reason: TransactionFailureReason) : Command()
    }

    override fun onState(reader: Reader, state: ReaderState) {
        if (state is TransactionReaderStates.ReadyToInitialize) reader.command(initialize(state))
    }

    private fun initialize(state: TransactionReaderStates.ReadyToInitialize): Command {
        val transaction = state.transaction
        // Any GratuityInfo other than a Value counts as a gratuity of 0.
        val gratuity = (transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0
        val name = if (gratuity > 0) NAMED_COMMAND_INIT_TRANSACTION_GRATUITY else NAMED_COMMAND_INIT_TRANSACTION
        // If the gratuity command is missing from the configuration, the plain one is used, so a
        // gratuity can still go out with INIT_TRANSACTION. Only when neither command exists does
        // the transaction fail.
        val command = (state.configuration.namedCommands[name] ?: state.configuration.namedCommands[NAMED_COMMAND_INIT_TRANSACTION])
            ?.commands?.firstOrNull()
            ?: return Command.Failed(transaction.id, TransactionFailureReason.NoInitTransactionCommand(translations))
        val now = calendarFactory.now()
        return Command.Initialize(transaction.id, command.builder().apply {
            // AMOUNT is the total: an amount of 1000 with a gratuity of 150 is sent as 1150, while
            // GRATUITY carries 150 alone.
            param("AMOUNT", NumericSequence.of(transaction.amount + gratuity))
            param("GRATUITY", NumericSequence.of(gratuity))
            param("DATE", NumericSequence.of(now.digits(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)))
            // Time folds the same way; for example, 09:05:03 gives 90503.
            param("TIME", NumericSequence.of(now.digits(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)))
            // The currency code becomes its ISO 4217 numeric code, for example EUR becomes 978.
            user?.userInfo?.currencyId?.let { param("CURRENCY", NumericSequence.of(java.util.Currency.getInstance(it.code).numericCode.toLong())) }
        }.build())
    }

    /** Two digits a field, e.g. 2026-12-15 as 261215; months count from 1. */
    private fun Calendar.digits(vararg fields: Int): Long = fields.fold(0L) { total, field ->
        total * 100 + (get(field) + if (field == Calendar.MONTH) 1 else 0) % 100
    }
}
