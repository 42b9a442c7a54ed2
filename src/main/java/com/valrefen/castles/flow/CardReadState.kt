/*
 * Runs the card-read phase of a transaction on a Castles reader, taking POS requests (payment, raw
 * card read, continue payment, DCC rates, authorization, cancel) and reader messages and deciding
 * what happens next. Contact and contactless cards are handed to the EMV read states together with
 * the triggering message. Swipes are read here: a GotCardData result either goes back as raw card
 * data, is reported through PaymentStartedEvent, or leads on to cashback, DCC or authorization.
 * The read card, PIN data, raw-read flag and manual-entry flags are fields shared between the POS
 * and device handlers, and the bad-swipe count lives on the context. Errors and cancels usually
 * emit an error event, cancel the reader transaction and move to OnlineState.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.comm.ManualEntryManager
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CastlesMessage.CastlesError
import com.valrefen.castles.comm.CastlesMessage.CastlesError.NoActivityHandle
import com.valrefen.castles.comm.CastlesMessage.ContactCard
import com.valrefen.castles.comm.CastlesMessage.ContactlessCard
import com.valrefen.castles.comm.CastlesMessage.EmvSeePhone
import com.valrefen.castles.comm.CastlesMessage.FallForward
import com.valrefen.castles.comm.CastlesMessage.GotCardData
import com.valrefen.castles.comm.CastlesMessage.GotPinData
import com.valrefen.castles.comm.CastlesMessage.ManualEntry
import com.valrefen.castles.comm.CastlesMessage.MsrCard
import com.valrefen.castles.comm.CastlesMessage.NoCard
import com.valrefen.castles.comm.CastlesMessage.ReadErrorCLess
import com.valrefen.castles.comm.CastlesMessage.ReadErrorCLessFatal
import com.valrefen.castles.comm.CastlesMessage.ReadErrorMsr
import com.valrefen.castles.comm.CastlesMessage.ReceivedCardSelection
import com.valrefen.castles.comm.CastlesMessage.StartNewCardRead
import com.valrefen.castles.comm.CastlesMessage.UserCanceled
import com.valrefen.castles.comm.CastlesMessage.CashbackAmount
import com.valrefen.castles.comm.transaction.CardReadInitiator
import com.valrefen.castles.comm.transaction.MsrCardReader
import com.valrefen.castles.comm.transaction.TransactionInitializer
import com.valrefen.castles.printFormat
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceProgressMessage.BAD_CONTACTLESS_READ
import com.valrefen.poilib.PoiDeviceProgressMessage.CANCELLED
import com.valrefen.poilib.PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED
import com.valrefen.poilib.PoiDeviceProgressMessage.SEE_PHONE_WAITING_FOR_CARD
import com.valrefen.poilib.PoiDeviceProgressMessage.SWIPE_DETECTED
import com.valrefen.poilib.PoiDeviceProgressMessage.SWIPE_ERROR_BAD_SWIPE_THRESHOLD_EXCEEDED
import com.valrefen.poilib.PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN
import com.valrefen.poilib.PoiDeviceProgressMessage.WAITING_FOR_CARD
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.PosRequestMessageType.AUTHORIZATION
import com.valrefen.poilib.PosRequestMessageType.CANCEL
import com.valrefen.poilib.PosRequestMessageType.CARD_READ
import com.valrefen.poilib.PosRequestMessageType.CONTINUE_PAYMENT
import com.valrefen.poilib.PosRequestMessageType.DCC_RATES_RESPONSE
import com.valrefen.poilib.PosRequestMessageType.PAYMENT
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType.CARD_DATA
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType.POS_FLOW

/**
 * Collaborators come in as constructor parameters so the secondary constructors can wire them from
 * context.channel. cardReadOptions stays null unless the raw-read constructor is used, and in that
 * case handleRawCardRead defaults to a swipe read.
 */
internal class CardReadState(
    context: CastlesContext,
    private val paymentOptions: PaymentOptions,
    private val isActivitySet: () -> Boolean,
    private val cardReadInitiator: CardReadInitiator,
    private val msrCardReader: MsrCardReader,
    private val transactionInitializer: TransactionInitializer,
    private val manualEntryManager: ManualEntryManager,
    private val cancelPinEntry: () -> Unit,
    private val cardReadOptions: CardReadOptions? = null
) : AbstractCastlesState(context) {

    /**
     * Payment constructor: cardReadOptions keeps its null default.
     */
    constructor(
        context: CastlesContext,
        paymentOptions: PaymentOptions
    ) : this(
        context,
        paymentOptions,
        context.channel::isActivitySet,
        context.channel.cardReadInitiator,
        context.channel.msrCardReader,
        context.channel.transactionInitializer,
        context.channel.manualEntryManager,
        context.channel::cancelPinEntry
    )

    /**
     * Raw card read constructor: the payment options are a default build from
     * PaymentOptionsBuilder, so amounts and flags carry the builder's defaults.
     */
    constructor(
        context: CastlesContext,
        cardReadOptions: CardReadOptions
    ) : this(
        context,
        PaymentOptions.PaymentOptionsBuilder().build(),
        context.channel::isActivitySet,
        context.channel.cardReadInitiator,
        context.channel.msrCardReader,
        context.channel.transactionInitializer,
        context.channel.manualEntryManager,
        context.channel::cancelPinEntry,
        cardReadOptions
    )

    /**
     * Set only by GotCardData and null until then, so the later startAuthRequest calls may receive
     * null.
     */
    private var card: CastlesCardData? = null
    /**
     * Filled by GotPinData; it stays null for reads where no PIN message arrives and is passed as
     * is to authorization.
     */
    private var pinData: CastlesPinData? = null
    /**
     * Set true only in handleRawCardRead and cleared at the start of every POS message, so any
     * later POS request ends raw-read handling. It decides whether GotCardData returns raw data
     * and which readers a swipe retry enables.
     */
    private var isRawCardRead: Boolean = false
    /**
     * Once true, NoCard messages are ignored, which stops re-arming the reader; nothing in this
     * class sets it back to false.
     */
    private var isManualEntryShowing = false
    /**
     * Set by a ManualEntry device message; the next NoCard then cancels the reader and shows
     * manual entry instead of polling again.
     */
    private var switchToManualEntryRequested = false

    init {
        // Seeds the shared payment data from the options alone, before any modified data or card
        // exists.
        updatePaymentData(paymentOptions, null, null)
    }

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        // Cleared before dispatch so that only a CARD_READ request, which sets it again, runs as a
        // raw read.
        isRawCardRead = false

        when (posMessage.type) {
            CARD_READ -> handleRawCardRead()
            PAYMENT -> handlePayment()
            DCC_RATES_RESPONSE -> handleDccRates(posMessage)
            CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            AUTHORIZATION -> handleAuthorization(posMessage)
            CANCEL -> handleCancel()
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: ${posMessage.type}"))
        }
    }

    /**
     * Cancels the reader transaction before the base class builds the error state, so a read in
     * progress does not continue.
     */
    override fun getErrorState(): DeviceState<CastlesMessage> {
        logger.i("getErrorState called, attempting to cancel transaction")
        cardReadInitiator.cancelTransaction()
        return super.getErrorState()
    }

    /**
     * The DCC selection may be null. Only an explicit CANCELLED status aborts, and it uses the
     * same 3133 code as a user cancel.
     */
    private fun handleDccRates(posMessage: PosRequestMessage) {
        val data = posMessage.data as DccSelectionData?

        if (data?.status == DccSelectionStatus.CANCELLED) {
            exitWithError("UserCancel at DCC selection", 3133)
            return
        }

        // This uses the amount the payment was continued with and the cashback from
        // paymentOptions. A null selection still proceeds to authorization.
        startAuthRequest(
            card,
            pinData,
            paymentOptions.transactionType,
            paymentData?.transactionAmount ?: paymentOptions.totalAmount,
            paymentOptions.cashbackAmount,
            data
        )
    }

    /**
     * A raw read returns card data without payment. Any exception, including the one thrown for
     * RFID, is caught below and reported as error 3130 with a move to OnlineState.
     */
    private fun handleRawCardRead() {
        try {
            context.updateProgress(WAITING_FOR_CARD)
            isRawCardRead = true

            // With no options the elvis default makes this a swipe-only read.
            when (cardReadOptions?.forcedReader ?: CardReadOptions.ForcedReaderMode.SWIPE) {
                CardReadOptions.ForcedReaderMode.SWIPE -> cardReadInitiator.tryToReadCard(EnabledReaders.SWIPE)
                CardReadOptions.ForcedReaderMode.MANUAL_ENTRY -> manualEntryManager.showManualEntry(paymentOptions, isRawCardRead)
                CardReadOptions.ForcedReaderMode.RFID -> throw PoiLibFailureException("RFID raw card reads not supported")
            }
        } catch (e: Exception) {
            setEvent(ErrorPoiEvent("Could not get card data!", 3130, e))
            cardReadInitiator.cancelTransaction()
            setNextState(OnlineState(context))
        }
    }

    private fun handlePayment() {
        // Without an activity handle, only an error event is emitted: no state change and no
        // reader call, so the state stays the same.
        if (!isActivitySet()) {
            setEvent(ErrorPoiEvent(
                NoActivityHandle.message,
                NoActivityHandle.errorCode
            ))
            return
        }
        try {
            // Let the POS know we're ready.
            context.updateProgress(WAITING_FOR_CARD)

            // Runs before any reader is armed, so the reader has the base amount, cashback and
            // type before a card is presented.
            transactionInitializer.initTransaction(
                baseAmount = paymentOptions.totalAmount,
                otherAmount = paymentOptions.cashbackAmount,
                transactionType = paymentOptions.transactionType
            )

            if (paymentOptions.isForceManualEntry) {
                manualEntryManager.showManualEntry(paymentOptions, isRawCardRead)
            } else {
                // Force-swipe restricts the reader to the stripe; otherwise every reader is
                // enabled and contact or contactless taps are routed out in handleDeviceMessage.
                val enabledReaders = if (paymentOptions.isForceSwipe)
                    EnabledReaders.SWIPE
                else
                    EnabledReaders.ALL

                cardReadInitiator.tryToReadCard(enabledReaders)
            }
        } catch (e: Exception) {
            setEvent(ErrorPoiEvent("Could not get card data!", 3130, e))
            cardReadInitiator.cancelTransaction()
            setNextState(OnlineState(context))
        }
    }

    /**
     * Data may be null, as on the gift-card path. Checks run in a fixed order: POS behavior,
     * cashback prompt, DCC, Interac, then authorization. The first check that applies ends the
     * method.
     */
    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        val data = posMessage.data as ModifiedPaymentData?

        when (data?.deviceBehavior) {
            // The device does nothing and leaves the next step to the POS.
            DeviceBehavior.FORCE_POS_TO_CONTINUE -> return

            // The POS will handle the transaction - it should already have all the information it needs.
            DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA -> {
                updatePaymentData(paymentOptions, data, card)
                setEvent(RequestCompletePoiEvent(
                    POS_FLOW,
                    PosFlowPoiEvent()
                ))
                setNextState(OnlineState(context))
                return
            }

            else -> { /* ignored */
            }
        }

        // Payment data is updated before the branches below read paymentData.
        updatePaymentData(paymentOptions, data, card)

        // The prompt runs only when no cashback amount is set yet and cashback was requested.
        // Example: isAttemptCashback true with a CREDIT card skips the prompt and falls through to
        // the DCC check.
        if (!paymentOptions.getHasCashBackAmount() && paymentOptions.isAttemptCashback) {
            // Castles only supports cashback on swiped DEBIT transactions.
            if (card?.cardType() == PoiCardType.DEBIT) {
                // Do cashback flow
                setNextState(CashbackPromptState(context, this))

                // Restart this flow with the new PaymentOptions
                passPosRequestMessageToNextState(PosRequestMessage(PAYMENT, paymentOptions))
                // The PAYMENT request is replayed to CashbackPromptState, which gets this state as
                // a parameter.
                return
            }
        }

        // Authorization waits; the rates come back as DCC_RATES_RESPONSE and are handled in
        // handleDccRates.
        if (paymentOptions.isAttemptDcc) {
            goToDccState(paymentData, card)
            setEvent(InformationalPoiEvent("Waiting for DCC rates response"))
            return
        }

        // Interac swipes are rejected by routing through the UserCanceled handler, which ends with
        // error 3133.
        if (context.supportsInterac && card?.isInterac == true) {
            logger.i("Interac transactions are not allowed for swipe.")
            handleDeviceMessage(UserCanceled)
            return
        }

        // An amount in the modified data overrides the original total, and cashback still comes
        // from paymentOptions.
        val amount = data?.amount ?: paymentOptions.totalAmount

        startAuthRequest(card, pinData, paymentOptions.transactionType, amount, paymentOptions.cashbackAmount)
    }

    /**
     * Once host authorization has started, a cancel is only logged and the state does not change.
     * Otherwise manual entry, the reader and PIN entry are torn down. The code is 3133 if the
     * context marks a user cancel, else 3137 with the given message or "POS cancel".
     */
    private fun handleCancel(message: String? = null) {
        if (context.hasInitiatedHostAuth) {
            setEvent(InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"))
        } else {
            manualEntryManager.cancel()
            cardReadInitiator.cancelTransaction()
            cancelPinEntry()

            context.updateProgress(CANCELLED)

            setEvent(if (context.userCancel) ErrorPoiEvent("UserCancel", 3133) else ErrorPoiEvent(
                "${message ?: "POS cancel"}", 3137)
            )

            setNextState(OnlineState(context))
        }
    }

    /**
     * Dispatches reader events. Most branches either re-arm the reader or leave for another state.
     */
    override fun handleDeviceMessage(deviceMessage: CastlesMessage) {
        // NoCard messages are not logged
        if (deviceMessage !is NoCard) {
            logDeviceMessage(deviceMessage)
        }

        when (deviceMessage) {
            is ContactCard -> {
                // The message is queued before the state switch so the EMV state starts from the
                // card event that triggered it.
                passDeviceMessageToStartOfNextState(deviceMessage)
                setNextState(EmvContactReadState(context, paymentOptions))
            }

            is ContactlessCard -> {
                passDeviceMessageToStartOfNextState(deviceMessage)
                setNextState(EmvClessReadState(context, paymentOptions))
            }

            is MsrCard -> {
                // The current fallback mode and raw-read flag decide how the stripe read is done.
                context.updateProgress(SWIPE_DETECTED)
                msrCardReader.tryToReadMsrCard(context.fallbackMode, paymentOptions, isRawCardRead)
            }

            is NoCard -> handleNoCard(deviceMessage)

            is GotPinData -> pinData = deviceMessage.pinData

            is GotCardData -> {
                // Stored before the checks below so later handlers such as cashback and
                // continue-payment see this card.
                card = deviceMessage.cardData

                // A preset cashback needs a debit card. A null card also fails this check, because
                // a null card type is not DEBIT, so the read is cancelled with code 3137 unless
                // the context marks a user cancel.
                if (paymentOptions.getHasCashBackAmount() && card?.cardType() != PoiCardType.DEBIT) {
                    handleCancel("Cashback only supported on debit")
                    return
                }

                // A raw read ends here with the card data and a move to OnlineState, skipping the
                // chip and encryption checks.
                if (isRawCardRead) {
                    val data = CastlesCardData.toRawCardData(card)
                    setEvent(RequestCompletePoiEvent(
                        CARD_DATA,
                        data
                    ))
                    setNextState(OnlineState(context))
                    return
                }

                // A chip service code with fallback disabled means the swipe is refused and the
                // reader is re-armed with default readers for an insert.
                if (card?.hasChipServiceCode() == true && FallbackMode.NoFallback == context.fallbackMode) {
                    context.updateProgress(CHIP_CARD_MUST_BE_INSERTED)
                    cardReadInitiator.tryToReadCard()
                } else if (card?.isEncrypted == true) {
                    // An encrypted swipe is reported to the POS, which is expected to answer with
                    // CONTINUE_PAYMENT.
                    setEvent(PaymentStartedEvent(card as BasicCardData))
                } else {
                    handleUnencryptedCardRead()
                }
            }

            is StartNewCardRead -> cardReadInitiator.tryToReadCard(deviceMessage.enabledReaders)

            is UserCanceled -> {
                // Progress is set to CANCELLED before the error exit, the same progress value
                // handleCancel uses.
                context.updateProgress(CANCELLED)
                exitWithError("User canceled", 3133)
            }

            is ReadErrorMsr -> handleReadErrorMsr(deviceMessage)

            is ReadErrorCLess -> {
                // A recoverable contactless error only informs the POS and re-arms the reader, so
                // the customer can tap or insert again.
                setEvent(InformationalPoiEvent("${deviceMessage.message}: ${printFormat(deviceMessage.errorCode)}"))
                context.updateProgress(BAD_CONTACTLESS_READ)
                cardReadInitiator.tryToReadCard()
            }

            is ReadErrorCLessFatal -> {
                context.updateProgress(BAD_CONTACTLESS_READ)
                // A fatal contactless error raises code 3127 and moves to OnlineState.
                error("Can't read card", 3127)
                setNextState(OnlineState(context))
            }

            is FallForward -> {
                // The card asked for a chip read, so the reader is re-armed with the readers named
                // in the message.
                context.updateProgress(CHIP_CARD_MUST_BE_INSERTED)
                cardReadInitiator.tryToReadCard(deviceMessage.enabledReaders)
            }

            is EmvSeePhone -> {
                // The reader is re-armed so the customer can present the card again after checking
                // the phone.
                context.updateProgress(SEE_PHONE_WAITING_FOR_CARD)
                cardReadInitiator.tryToReadCard()
            }

            is ManualEntry -> switchToManualEntryRequested = true

            is ReceivedCardSelection -> msrCardReader.completeReading(deviceMessage.completeReadData)

            is CashbackAmount -> handleCashbackAmount(deviceMessage)

            is CastlesError -> {
                // A general reader error is passed to the POS as is and ends the read.
                setEvent(ErrorPoiEvent(deviceMessage.message, deviceMessage.errorCode))
                cardReadInitiator.cancelTransaction()
                setNextState(OnlineState(context))
            }

            else -> setEvent(InformationalPoiEvent("Message not supported at this time: $deviceMessage"))
        }
    }

    /**
     * Gift cards continue through handleContinuePayment with null data. A null deviceBehavior
     * reaches the else branch, and the amount falls back to totalAmount. Other cards count as a
     * bad swipe.
     */
    private fun handleUnencryptedCardRead() {
        // Return unencrypted info to the POS if allowed; otherwise gift cards continue the payment
        // and other cards are treated as a bad swipe.
        val isGiftCard = card?.cardType() == PoiCardType.GIFT_CARD

        if (paymentOptions.canReturnUnencryptedData()) {
            setEvent(PaymentStartedEvent(card as BasicCardData))
        } else if (isGiftCard) {
            handleContinuePayment(PosRequestMessage(
                PosRequestMessageType.CONTINUE_PAYMENT,
                null
            ))
        } else {
            // No message is given, so this counts as a bad swipe without an informational event.
            handleReadErrorMsr()
        }
    }

    /**
     * NoCard means the reader finished without a card. This handler keeps polling by re-arming
     * with the same readers until manual entry takes over.
     */
    private fun handleNoCard(deviceMessage: NoCard) {
        if (isManualEntryShowing) {
            return
        }
        if (!switchToManualEntryRequested) {
            cardReadInitiator.tryToReadCard(deviceMessage.enabledReaders)
        } else {
            // The reader transaction is cancelled before manual entry is shown, and the flag set
            // next silences any further NoCard messages.
            cardReadInitiator.cancelTransaction()
            isManualEntryShowing = true
            manualEntryManager.showManualEntry(paymentOptions, isRawCardRead)
        }
    }

    /**
     * Shared by reader errors and rejected unencrypted swipes. The event and warning appear only
     * when a message is passed.
     */
    private fun handleReadErrorMsr(deviceMessage: ReadErrorMsr? = null) {
        if (deviceMessage != null) {
            setEvent(InformationalPoiEvent("${deviceMessage.message}: ${printFormat(deviceMessage.errorCode)}"))

            logger.w("ReadErrorMsr: ${deviceMessage.message}: ${printFormat(deviceMessage.errorCode)}")
        }

        // The count lives on the context, so it builds up across retries in this state. Reaching
        // the limit switches to manual entry instead of another swipe.
        context.badSwipeQty++
        if (context.maxSwipeAttemptsReached) {
            context.updateProgress(SWIPE_ERROR_BAD_SWIPE_THRESHOLD_EXCEEDED)
            cardReadInitiator.cancelTransaction()
            isManualEntryShowing = true
            manualEntryManager.showManualEntry(paymentOptions, isRawCardRead)
        } else {
            context.updateProgress(SWIPE_ERROR_TRY_AGAIN)
            // The retry is swipe-only for raw reads, forced swipe or Technical fallback; otherwise
            // all readers are re-enabled.
            cardReadInitiator.tryToReadCard(if (isRawCardRead || paymentOptions.isForceSwipe || context.fallbackMode == FallbackMode.Technical) {
                EnabledReaders.SWIPE
            } else {
                EnabledReaders.ALL
            })
        }
    }

    /**
     * The entered cashback must not exceed the maximum. Because compareTo ignores scale, 40.0
     * against a max of 40.00 passes, while 50.00 cancels with code 3137 unless the context marks a
     * user cancel.
     */
    private fun handleCashbackAmount(deviceMessage: CastlesMessage.CashbackAmount) {
        if (deviceMessage.amount.compareTo(paymentOptions.maxCashbackAmount) > 0) {
            handleCancel("Cashback amount ${deviceMessage.amount.toPlainString()} is greater than max cashback amount ${paymentOptions.maxCashbackAmount.toPlainString()}")
            return
        }

        val cashbackAmount = deviceMessage.amount
        // The authorized amount includes cashback. Example: a base of 20.00 with 10.00 cashback
        // sends 30.00 as the amount and 10.00 as the cashback.
        val totalAmount = (paymentData?.transactionAmount ?: paymentOptions.totalAmount).add(cashbackAmount)

        // There is no DCC if the user requested cashback
        startAuthRequest(card, pinData, paymentOptions.transactionType, totalAmount, cashbackAmount)
    }
}
