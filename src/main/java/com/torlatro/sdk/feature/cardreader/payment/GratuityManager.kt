/*
 * Declares the reader states published around a gratuity request and the commands a reader is
 * given for it. It holds declarations only, with no behaviour. Every state carries the transaction
 * it belongs to. Commands refer to that transaction either by the transaction itself or by its
 * UUID, and RequestGratuity and RequestInAppGratuity carry the same limits: a maximum percentage
 * and whether cents are allowed.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.UUID

/**
 * Asks the customer for a gratuity once a transaction has started, on the reader or in the app,
 * and checks the amount given.
 */
internal interface GratuityManager : ReaderStateManager {

    /**
     * The outcome reported with a provided gratuity.
     */
    enum class GratuityStatus { Success, Canceled, Timeout, GeneralError }

    /** The reader states around a gratuity request. */
    interface State : ReaderState {
        /**
         * Every gratuity state carries the transaction it belongs to, so observers need no other
         * lookup.
         */
        val transaction: TransactionInfo

        /**
         * A gratuity error is being shown; carries the reader's info and configuration.
         */
        interface ShowingError : State {
            val info: CardReaderInfo
            val configuration: ReaderConfiguration
        }

        /** [gratuity] is the amount the customer added, in minor units. */
        interface GratuityProvided : State {
            val info: CardReaderInfo
            val status: GratuityStatus
            val requestType: GratuityRequestType
            val gratuity: Long
        }

        /**
         * The gratuity request is being canceled on the reader identified by [info].
         */
        interface CancelGratuityRequested : State {
            val info: CardReaderInfo
        }

        /**
         * The reader reported a problem with the tipping amount, as an error tag and a style tag.
         */
        interface TippingAmountErrorReceived : State {
            val error: TippingEventTagError
            val style: TippingEventTagStyle
        }
    }

    /**
     * Commands that carry a UUID name the transaction by its id; the others carry the whole
     * transaction.
     */
    sealed class Command : ReaderCommand {
        class SetGratuityValue(val transaction: TransactionInfo) : Command()

        /**
         * Unlike RequestInAppGratuity, this carries a ParametrisedCommand.Builder for the request
         * sent to the reader.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Command()

        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
        ) : Command()

        /**
         * Same fields as ShowAmountError; the two differ only by type, so a receiver tells them
         * apart with a type check.
         */
        class ShowErrorMessage(val id: UUID, val title: String, val error: GratuityValueError, val prompt: ReaderPrompt) : Command()

        class ShowAmountError(val id: UUID, val title: String, val error: GratuityValueError, val prompt: ReaderPrompt) : Command()

        /**
         * Cancel and Failed both end the request with a [TransactionFailureReason].
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Command()

        class Failed(val id: UUID, val reason: TransactionFailureReason) : Command()
    }
}
