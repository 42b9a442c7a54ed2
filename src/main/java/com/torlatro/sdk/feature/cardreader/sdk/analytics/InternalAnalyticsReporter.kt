/*
 * Declares the analytics events the card reader screens emit and the single entry point, report,
 * that receives them. Each event is a subclass of the sealed Event. Events without data are
 * singleton objects; the others carry the reader state, transaction, pairing data or reader model
 * they concern.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData

/**
 * What the card reader screens report of their use: pairing, the readers list, signatures and
 * the tipping settings.
 */
internal interface InternalAnalyticsReporter {
    /**
     * Takes one event per call; how each kind is recorded is up to the implementation.
     */
    fun report(event: Event)

    /**
     * Sealed, so a when over Event can cover every case without an else branch.
     */
    sealed class Event {
        // Objects for events without data: every report of one passes the same instance.
        object ClickedBuyReader : Event()
        object ClickedBuyReaderInHelpView : Event()
        object ClickedContactSupport : Event()
        // Carries all the reader states shown in the list when it was viewed.
        class ViewedReaderList(val states: List<CardReaderState>) : Event()
        class ViewedReaderDetails(val state: CardReaderState) : Event()
        class ViewedForgetPopup(val state: CardReaderState) : Event()
        class ClickedForgetReader(val state: CardReaderState) : Event()
        // Carries both the transaction and the reader it ran on.
        class ErasedSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo) : Event()
        class ClickedCancelPaymentInPinEntrance(val info: TransactionInfo) : Event()
        // Direct pairing events carry the pairing data they were shown or clicked for.
        class ViewedDirectPairPoweredOff(val directPairData: DirectPairData) : Event()
        class ViewedReaderAlreadyConnected(val directPairData: DirectPairData) : Event()
        class ClickedConnectNewReader(val directPairData: DirectPairData) : Event()
        class ClickedKeepCurrentReader(val directPairData: DirectPairData) : Event()
        // Tipping events carry the reader model; the settings ones also carry the state of the
        // toggle at that moment.
        class ViewedTippingSettings(val isTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ClickedTippingSettingsReadMore(val isTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ActivateRefundTippingToggled(val isRefundTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ViewedCustomTipScreen(val readerModel: ReaderModel) : Event()
        class ViewedPredefinedTipScreen(val readerModel: ReaderModel) : Event()
        // Describes which tip option failed validation and with which error; value may be null.
        class FailedEditTipValidation(
            val optionNumber: Int,
            val errorType: String,
            val value: Int?,
            val readerModel: ReaderModel,
        ) : Event()
        class ClickedEditTipOptions(val readerModel: ReaderModel) : Event()
        class ClickedSelectedStyle(val style: String, val readerModel: ReaderModel) : Event()
    }

}
