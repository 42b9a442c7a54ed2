/*
 * Runs the gratuity (tip) step of card reader transactions, one handler per registered reader.
 * GratuityManagerImpl keeps a tag-keyed map of ReaderStateObserver instances. register creates a
 * handler and subscribes it to the reader's state stream on the events loop; forget unsubscribes
 * it and drops it. Each handler turns reader states into reader commands. When a transaction
 * starts it either passes the transaction through, asks for in-app tipping, or builds a
 * reader-side gratuity command. It maps gratuity results and validation outcomes to set, error or
 * fail commands. After an error is shown it asks for the gratuity again three seconds later, under
 * a retry task tag that is cancelled when the transaction completes or the handler unregisters.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NAMED_COMMAND_CAPTURE_GRATUITY
import com.torlatro.sdk.commons.network.NAMED_COMMAND_CAPTURE_GRATUITY_V2
import com.torlatro.sdk.commons.network.NAMED_COMMAND_INIT_GRATUITY_V3
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo.Requested
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.Command
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.GratuityStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.TransactionStarted
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityCurrencyExponent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

import java.util.concurrent.TimeUnit

internal class GratuityManagerImpl(
    private val gratuityValidator: CardGratuityValidator,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {
    /**
     * Keyed by the caller's tag and guarded by synchronized(this) in both forget and register; at
     * most one handler exists per tag.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The map removal happens under the lock, but unregister runs after the lock is released; an
     * unknown tag gives null, so nothing happens.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError before any handler is built. The new handler is put in
     * the map inside the lock, while its state subscription starts only after the lock is
     * released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, gratuityValidator, eventsLoop, translations).also { observers[tag] = it }
        }.register()
    }

    /**
     * Per-reader handler that reacts to that reader's state changes by sending commands back to
     * the same reader.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val gratuityValidator: CardGratuityValidator,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {
        /**
         * Scopes scheduled retries to this reader, so cancelling one reader's task leaves others
         * untouched; tag "A" gives "GRATUITY_MANAGER_A".
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        /**
         * The when is a statement without else, so reader states not listed here are ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                when (readerState) {
                    is TransactionStarted -> onTransactionStarted(readerState)
                    is State.ShowingError -> onShowingError(readerState)
                    is State.GratuityProvided -> onGratuityProvided(readerState)
                    is State.CancelGratuityRequested -> onCancelGratuityRequested(readerState)
                    is Completed -> onTransactionCompleted()
                    is State.TippingAmountErrorReceived -> onTippingAmountErrorReceived(readerState)
                }
            }
        }

        /**
         * GratuityCanceledByReader is used only when the transaction asked for a gratuity and the
         * reader uses in-app tipping; every other cancel is reported as CanceledByUser.
         */
        private fun onCancelGratuityRequested(readerState: State.CancelGratuityRequested) {
            val reason = if (readerState.transaction.gratuity is Requested && readerState.info.capabilities.useInAppTipping) {
                TransactionFailureReason.GratuityCanceledByReader(translations)
            } else {
                TransactionFailureReason.CanceledByUser(translations)
            }

            reader.command(
                Command.CancelGratuity(
                    readerState.transaction.id,
                    reason
                )
            )
        }

        /**
         * Status checks run in order (Timeout, GeneralError, Canceled); only a status that is none
         * of these reaches validation.
         */
        private fun onGratuityProvided(readerState: State.GratuityProvided) {
            if (readerState.status == GratuityStatus.Timeout) {
                return reader.command(
                    Command.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.GratuityTimeout(translations)
                    )
                )
            }

            if (readerState.status == GratuityStatus.GeneralError) {
                return reader.command(
                    Command.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.GratuityError(translations)
                    )
                )
            }

            // On cancel, Extra and Percent requests keep the amount and set a zero gratuity so the
            // payment continues, while a Total request fails the transaction.
            if (readerState.status == GratuityStatus.Canceled) {
                when (readerState.requestType) {
                    is GratuityRequestType.Extra -> {
                        return reader.command(
                            Command.SetGratuityValue(
                                readerState.transaction.mutate(
                                    readerState.transaction.amount,
                                    GratuityInfo.Value(0)
                                )
                            )
                        )
                    }

                    is GratuityRequestType.Total -> {
                        return reader.command(
                            Command.Failed(
                                readerState.transaction.id,
                                TransactionFailureReason.GratuityCanceledByReader(translations)
                            )
                        )
                    }

                    is GratuityRequestType.Percent -> {
                        return reader.command(
                            Command.SetGratuityValue(
                                readerState.transaction.mutate(
                                    readerState.transaction.amount,
                                    GratuityInfo.Value(0)
                                )
                            )
                        )
                    }
                }
                // Reached only when requestType is none of the three listed types; in that case no
                // command is sent.
                return
            }

            // The validator compares the provided gratuity against the transaction and reader
            // model; toReaderCommand turns its result into exactly one command.
            gratuityValidator.validateGratuity(
                readerState.transaction,
                readerState.gratuity,
                readerState.info.model
            ).let { result ->
                reader.command(result.toReaderCommand(readerState.requestType, translations))
            }
        }

        /**
         * Cancelling first keeps at most one retry pending for this reader. The retry reuses the
         * info, configuration and transaction carried by the error state.
         */
        private fun onShowingError(readerState: State.ShowingError) {
            eventsLoop.cancel(messageTaskTag)
            eventsLoop.schedule(messageTaskTag, 3L, TimeUnit.SECONDS) {
                requestGratuity(readerState.info, readerState.configuration, readerState.transaction)
            }
        }

        /**
         * Both error kinds show an amount error for the transaction; Unknown errors are ignored
         * and send nothing.
         */
        private fun onTippingAmountErrorReceived(state: State.TippingAmountErrorReceived) {
            when (val error = state.error) {
                is TippingEventTagError.TooLow -> {
                    val title = translations.translate(LocaleSource.Account, R.string.gratuity_under_limit_title)
                    reader.command(Command.ShowAmountError(state.transaction.id, title, GratuityValueError.TooLow(translations, state.transaction.amount), ReaderPrompt.AmountTooLow))
                }
                is TippingEventTagError.TooHigh -> {
                    val title = translations.translate(LocaleSource.Account, R.string.gratuity_over_limit_title)

                    // Picks the message body by tipping style; a style outside the three listed
                    // throws AssertionError.
                    val body = when (state.style) {
                        is TippingEventTagStyle.Total -> R.string.gratuity_total_over_limit_body
                        is TippingEventTagStyle.Extra -> R.string.gratuity_extra_over_limit_body
                        is TippingEventTagStyle.Percent -> R.string.gratuity_percent_over_limit_body
                        else -> throw AssertionError("Gratuity request type expected")
                    }

                    reader.command(
                        Command.ShowAmountError(
                            state.transaction.id,
                            title,
                            GratuityValueError.TooHigh(translations, body, state.transaction.amount),
                            ReaderPrompt.AmountTooHigh
                        )
                    )
                }
                is TippingEventTagError.Unknown -> Unit
            }
        }

        /**
         * Stops any pending retry so gratuity is not requested again after the transaction has
         * finished.
         */
        private fun onTransactionCompleted() {
            eventsLoop.cancel(messageTaskTag)
        }

        /**
         * Decision order: no gratuity requested means pass the transaction through unchanged. An
         * enabled config for this model on a reader that uses in-app tipping means in-app tipping.
         * A reader without gratuity support passes through. Otherwise a reader-side request is
         * built.
         */
        private fun onTransactionStarted(readerState: TransactionReaderStates.TransactionStarted) {
            if (readerState.transaction.gratuity !is Requested) {
                return reader.command(Command.SetGratuityValue(readerState.transaction))
            }

            // Takes the first config whose readerModel matches this reader; the list may hold null
            // entries, which the safe call tolerates.
            val gratuityConfiguration = readerState.transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == readerState.info.model }

            if (readerState.info.capabilities.useInAppTipping && gratuityConfiguration != null && gratuityConfiguration.isEnabled) {
                return reader.command(Command.RequestInAppGratuity(readerState.transaction, gratuityConfiguration.settingStyle, gratuityConfiguration.maxPercentage, gratuityConfiguration.settingStyle.allowCents))
            }

            if (!readerState.info.capabilities.hasGratuitySupport) {
                return reader.command(Command.SetGratuityValue(readerState.transaction))
            }

            requestGratuity(readerState.info, readerState.configuration, readerState.transaction)
        }

        /**
         * Also called by the three-second retry. A missing config or apiStyle marks the gratuity
         * NotRequested instead of failing, so the payment goes on without a tip.
         */
        private fun requestGratuity(readerInfo: CardReaderInfo, configuration: ReaderConfiguration, transaction: TransactionInfo) {
            val gratuityConfig = transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == readerInfo.model }
            val gratuityRequestType = gratuityConfig?.apiStyle

            if (gratuityConfig == null || gratuityRequestType == null) {
                return reader.command(
                    Command.SetGratuityValue(
                        transaction.mutate(transaction.amount, GratuityInfo.NotRequested)
                    )
                )
            }

            // DatecsV3 readers use only the V3 init command. Other models try V2 and fall back to
            // the legacy command. A null builder ends here without RequestGratuity; the V3 and
            // legacy builders have already sent Failed when their command is missing.
            val command = when (readerInfo.model) {
                ReaderModel.DatecsV3 -> buildInitGratuityV3Command(configuration, transaction, gratuityConfig) ?: return
                else -> buildGratuityCommandV2(configuration, transaction, gratuityConfig) ?: buildGratuityCommand(configuration, transaction) ?: return
            }

            return reader.command(
                Command.RequestGratuity(
                    transaction,
                    gratuityRequestType,
                    gratuityConfig.maxPercentage,
                    gratuityRequestType.allowCents,
                    command
                )
            )
        }

        private fun buildGratuityCommand(configuration: ReaderConfiguration, transaction: TransactionInfo): ParametrisedCommand.Builder? {
            // All three builders send this same 180 as the TIMEOUT parameter.
            val copTimeout = 180

            // Uses the first command of the named entry; an entry with an empty command list
            // counts as absent.
            val cleanCmd = configuration.namedCommands[NAMED_COMMAND_CAPTURE_GRATUITY]?.takeUnless { it.commands.isEmpty() }?.let { it.commands.first() }

            if (cleanCmd == null) {
                // Sends Failed for the transaction, then returns null through let so the caller
                // stops.
                return reader.command(
                    Command.Failed(
                        transaction.id,
                        TransactionFailureReason.NoCaptureGratuityCommand(translations)
                    )
                ).let { null }
            }

            return cleanCmd.builder().apply {
                param("TIMEOUT", copTimeout)
                param("AMOUNT", NumericSequence.of(transaction.amount))
            }
        }

        /**
         * Unlike the other builders, a missing V2 command returns null without failing, which lets
         * requestGratuity fall back to buildGratuityCommand.
         */
        private fun buildGratuityCommandV2(configuration: ReaderConfiguration, transaction: TransactionInfo, gratuityConfig: PaymentConfiguration.Gratuity): ParametrisedCommand.Builder? {
            val copTimeout = 180
            val cleanCmd = configuration.namedCommands[NAMED_COMMAND_CAPTURE_GRATUITY_V2]?.takeUnless { it.commands.isEmpty() }?.let { it.commands.first() }
            val gratuityType = gratuityConfig.apiStyle ?: return null

            return cleanCmd?.builder()?.apply {
                param("TIMEOUT", copTimeout)
                param("AMOUNT", NumericSequence.of(transaction.amount))
                param("GRATUITY_TYPE", gratuityType.hexCode)
                // The exponent code follows the style's allowCents flag, so the reader knows
                // whether the tip may include cents.
                param("CURRENCY_EXPONENT", if (gratuityType.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode)
            }
        }

        private fun buildInitGratuityV3Command(readerConfig: ReaderConfiguration, txInfo: TransactionInfo, gratuityConfig: PaymentConfiguration.Gratuity): ParametrisedCommand.Builder? {
            val copTimeout = 180
            val cleanCmd = readerConfig.namedCommands[NAMED_COMMAND_INIT_GRATUITY_V3]?.takeUnless { it.commands.isEmpty() }?.let { it.commands.first() }

            // A missing V3 init command fails the transaction, because DatecsV3 has no fallback
            // builder.
            if (cleanCmd == null) {
                reader.command(
                    Command.Failed(
                        txInfo.id,
                        TransactionFailureReason.NoInitGratuityV3Command(translations)
                    )
                )
                return null
            }

            val gratuityType = gratuityConfig.apiStyle ?: return null

            return cleanCmd.builder().apply {
                param("GRATUITY_TYPE", gratuityType.hexCode)
                param("AMOUNT", NumericSequence.of(txInfo.amount))
                param("TIMEOUT", copTimeout)
                param("MAX_PERCENTAGE", gratuityConfig.maxPercentage)
                param("CURRENCY_EXPONENT", if (gratuityType.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode)

                // Options are read only when the configured apiStyle is itself a Percent style;
                // any other style gives null here.
                val percentOptions = (gratuityType as? GratuityRequestType.Percent)?.options

                if (percentOptions.isNullOrEmpty()) {
                    // Fall back to the first available percent style; missing options are sent as -1
                    val options = gratuityConfig.availableStyles.filterIsInstance<GratuityRequestType.Percent>().firstOrNull()?.options

                    // Each option is clamped to 1..100 and a missing slot becomes -1; fallback
                    // options [5, 150] give 5, 100 and -1.
                    param("OPTION_1", options?.getOrNull(0)?.coerceIn(1, 100) ?: -1)
                    param("OPTION_2", options?.getOrNull(1)?.coerceIn(1, 100) ?: -1)
                    param("OPTION_3", options?.getOrNull(2)?.coerceIn(1, 100) ?: -1)
                } else {
                    // Here missing slots default to 1 instead of -1; configured options [0, 15]
                    // give 1 (0 clamped), 15 and 1.
                    param("OPTION_1", percentOptions.getOrNull(0)?.coerceIn(1, 100) ?: 1)
                    param("OPTION_2", percentOptions.getOrNull(1)?.coerceIn(1, 100) ?: 1)
                    param("OPTION_3", percentOptions.getOrNull(2)?.coerceIn(1, 100) ?: 1)
                }
            }
        }

        /**
         * Valid and Skipped both apply the validator's new transaction. TooLow and TooHigh show an
         * error message tied to the old transaction id. Error fails the transaction with a
         * gratuity error.
         */
        private fun CardGratuityValidator.Result.toReaderCommand(gratuityRequestType: GratuityRequestType, translations: Translations): Command = when (this) {
            is CardGratuityValidator.Result.Valid -> {
                Command.SetGratuityValue(new)
            }
            is CardGratuityValidator.Result.Skipped -> {
                Command.SetGratuityValue(new)
            }
            is CardGratuityValidator.Result.TooLow -> {
                val title = translations.translate(LocaleSource.Account, R.string.gratuity_under_limit_title)
                Command.ShowErrorMessage(old.id, title, GratuityValueError.TooLow(translations, gratuity), ReaderPrompt.AmountTooLow)
            }
            is CardGratuityValidator.Result.TooHigh -> {
                val title = translations.translate(LocaleSource.Account, R.string.gratuity_over_limit_title)

                // A request type outside the three listed throws AssertionError.
                val body = when (gratuityRequestType) {
                    is GratuityRequestType.Total -> R.string.gratuity_total_over_limit_body
                    is GratuityRequestType.Extra -> R.string.gratuity_extra_over_limit_body
                    is GratuityRequestType.Percent -> R.string.gratuity_percent_over_limit_body
                    else -> throw AssertionError("Gratuity request type expected")
                }

                // The shown total is base amount plus gratuity: old.amount 1000 with gratuity 300
                // reports 1300, while TooLow above reports the gratuity alone.
                Command.ShowErrorMessage(old.id, title, GratuityValueError.TooHigh(translations, body, old.amount + gratuity), ReaderPrompt.AmountTooHigh)
            }
            is CardGratuityValidator.Result.Error -> {
                Command.Failed(old.id, TransactionFailureReason.GratuityError(translations))
            }
        }

        /**
         * Passing eventsLoop means state callbacks, and therefore every command sent from them,
         * run on that loop.
         */
        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Removes the state observer and also cancels any pending retry, so a forgotten reader
         * gets no late gratuity request.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(messageTaskTag)
        }
    }
}
