/*
 * Runs the contact chip part of a payment as a state that reacts to POS requests through
 * handlePosMessage and to device messages through handleDeviceMessage. Card data arrives first. A
 * POS continue request then leads to DCC, to a cashback prompt, or straight to continuing the
 * kernel transaction. The continued transaction starts an authorization request, and the host
 * response is written back into the chip. Most final outcomes (approval, decline, cancel, chip
 * errors) are stored in pendingCardRemovedEvent and only emitted once a CardRemoved message
 * arrives, with cardRemovedStatus choosing what happens next. Mutable fields such as card,
 * pinData, dccSelectionData and userCashbackAmount carry data from one message to a later one, so
 * the order in which messages arrive matters.
 */
package com.valrefen.castles.flow

import CTOS.CtEMV
import CTOS.CtEMVCL
import CTOS.emv.EMVDataGetExPara
import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.card.TagHelper
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.NonNullAnyShim
import com.valrefen.castles.comm.transaction.AccountSelectorDialog
import com.valrefen.castles.comm.transaction.ChipWriter
import com.valrefen.castles.comm.transaction.ContactCardReader
import com.valrefen.castles.libraries.PinUi
import com.valrefen.castles.printTags
import com.valrefen.castles.tlvParse
import com.valrefen.poilib.CardData
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives a contact (chip) EMV read through authorization and waits for the card to be removed
 * before reporting the outcome.
 */
class EmvContactReadState(
    context: CastlesContext,
    private val paymentOptions: PaymentOptions,
    private val contactCardReader: ContactCardReader,
    private val chipWriter: ChipWriter,
    private val emv: CtEMV,
    private val emvcl: CtEMVCL,
    private val emvGetData: (EMVDataGetExPara, List<TagHelper.CtChipTag>) -> Int,
    private val pinUi: PinUi,
    private val isCardInserted: () -> Boolean,
    private val waitForCardRemovalNonBlocking: (CoroutineScope) -> Unit,
    private val hasReceivedContactCardData: NonNullAnyShim<Boolean>,
    coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.io),
    private val mainCoroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.main),
    private val accountSelectorDialog: AccountSelectorDialog?
) : AbstractCastlesState(context) {

    companion object {
        // CVM code written into the first byte of the CVM results for credit refunds
        const val NO_CVM: Byte = 95
    }

    /**
     * Takes every dependency from context.channel and builds fresh io and main scopes, so callers
     * only supply the context and the options. The primary constructor keeps each of these
     * injectable instead.
     */
    constructor(
        context: CastlesContext,
        paymentOptions: PaymentOptions
    ) : this(
        context,
        paymentOptions,
        contactCardReader = context.channel.contactCardReader,
        chipWriter = context.channel.chipWriter,
        emv = context.channel.emv,
        emvcl = context.channel.emvcl,
        emvGetData = context.channel::emvGetData,
        pinUi = context.channel.pinUi,
        isCardInserted = context.channel::isCardInserted,
        waitForCardRemovalNonBlocking = context.channel::waitForCardRemovalNonBlocking,
        hasReceivedContactCardData = context.channel.hasReceivedContactCardData,
        coroutineDispatchers = CastlesCoroutineDispatchers,
        coroutineScope = CoroutineScope(CastlesCoroutineDispatchers.io),
        mainCoroutineScope = CoroutineScope(CastlesCoroutineDispatchers.main),
        accountSelectorDialog = context.channel.accountSelectorDialog
    )

    /**
     * Records why the state is waiting for the card to be removed. handleCardRemoved picks the
     * next step from it. While it is NONE, a CardRemoved message does nothing. Once it is anything
     * else, handleGotContinuedTransaction stops starting authorization.
     */
    enum class CardRemovedStatus {
        NONE,
        WAITING_REMOVE_CARD_END_OF_TRANSACTION,
        WAITING_REMOVE_CARD_BRAND_NOT_PRESENT,
        WAITING_REMOVE_CARD_BAD_INSERT
    }

    /**
     * Starts as the options total and is replaced by the POS-modified amount in
     * handleContinuePayment. User cashback is not stored here; it is added only when amounts are
     * sent.
     */
    private var paymentAmount: BigDecimal = paymentOptions.totalAmount
    private var card: CastlesCardData? = null
    private var dccSelectionData: DccSelectionData? = null
    /**
     * Set only when the card was still inserted at the end of the transaction. The final progress
     * message is then shown after removal rather than immediately.
     */
    private var pendingProgressMessage: PoiDeviceProgressMessage? = null
    /**
     * The outcome event held back until the card is removed, so the POS learns the result only
     * after the card is out.
     */
    private var pendingCardRemovedEvent: PoiEvent? = null
    private var cardRemovedStatus = CardRemovedStatus.NONE
    /**
     * Holds the value returned by continueTransaction and is passed on to
     * writeHostResponseIntoChip. It stays true if continueTransaction was never reached or threw.
     */
    private var callTxnCompletion = true
    private var pinData: CastlesPinData? = null
    /**
     * Stays null until a CashbackAmount message passes the maximum check. While it is null,
     * authorization uses paymentOptions.cashbackAmount and adds nothing to the amount.
     */
    private var userCashbackAmount: BigDecimal? = null

    init {
        // Fills the shared paymentData from the options with no modification and no card yet, so
        // it exists before any message is handled.
        updatePaymentData(paymentOptions, null, null)
    }

    /**
     * Message types not listed here only produce an informational event; the state and its fields
     * are left unchanged.
     */
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        when (posMessage.type) {
            PosRequestMessageType.CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            PosRequestMessageType.AUTHORIZATION -> handleAuthorization(posMessage)
            PosRequestMessageType.CANCEL -> handleCancel()
            PosRequestMessageType.DCC_RATES_RESPONSE -> handleDccRates(posMessage)

            else -> setEvent(InformationalPoiEvent("Message not supported at this time: ${posMessage.type}"))
        }
    }

    private fun handleDccRates(posMessage: PosRequestMessage) {
        // A null payload gives a null status, which is not CANCELLED, so the transaction continues
        // without DCC rates.
        dccSelectionData = (posMessage.data as DccSelectionData?)
        if (dccSelectionData?.status == DccSelectionStatus.CANCELLED) {
            exitWithError("UserCancel at DCC selection", 3133)
        } else {
            // Continues with the options cashback amount, not userCashbackAmount. The rates just
            // stored in dccSelectionData are picked up inside castlesEmvContinue.
            castlesEmvContinue(paymentAmount, paymentOptions.cashbackAmount)
        }
    }

    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        val modifiedPaymentData = posMessage.data as ModifiedPaymentData?

        if (modifiedPaymentData?.deviceBehavior == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
            // The message is ignored entirely: neither the payment data nor the amount is updated.
            return
        }

        updatePaymentData(paymentOptions, modifiedPaymentData, card)
        // For example, an options total of 20.00 with a modified amount of 18.00 gives 18.00. A
        // missing modification, or a null modified amount, falls back to the total.
        paymentAmount = modifiedPaymentData?.amount ?: paymentOptions.totalAmount

        // When the POS handles the unencrypted data itself, the kernel is never continued. The POS
        // flow is reported and the state moves straight to OnlineState.
        if (modifiedPaymentData?.deviceBehavior == DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA) {
            setEvent(
                RequestCompletePoiEvent(
                    RequestCompletePoiEvent.ResultType.POS_FLOW,
                    PosFlowPoiEvent()
                )
            )
            setNextState(OnlineState(context))
            return
        }

        if (paymentOptions.isAttemptDcc) {
            // The kernel continue is not called here. handleDccRates performs it when a
            // DCC_RATES_RESPONSE arrives.
            goToDccState(paymentData, card)
            setEvent(InformationalPoiEvent("Waiting for DCC rates response"))
        } else if (
            paymentOptions.getHasCashBackAmount().not() &&
            paymentOptions.isAttemptCashback &&
            isEligibleForCashback(card, paymentOptions)
        ) {
            // Prompt for cashback amount...
            setNextState(CashbackPromptState(context, this))
            // ...and hand the payment request on to that state
            this.passPosRequestMessageToNextState(
                PosRequestMessage(PosRequestMessageType.PAYMENT, paymentOptions)
            )
        } else {
            // Reached when there is no DCC and either cashback was already supplied, cashback is
            // not attempted, or the card is not eligible for it.
            castlesEmvContinue(paymentAmount, paymentOptions.cashbackAmount)
        }
    }

    /**
     * Continues the contact EMV transaction with the given amounts and any selected DCC rates.
     */
    private fun castlesEmvContinue(baseAmount: BigDecimal, otherAmount: BigDecimal?) {
        try {
            // The kernel reports here whether the transaction completion step should later be
            // called. That flag is passed on when the host response is written into the chip.
            callTxnCompletion = contactCardReader.continueTransaction(baseAmount, otherAmount, paymentOptions.transactionType, dccSelectionData?.rates)
        } catch (e: Exception) {
            // A failure to continue is treated as a decline. The error waits for card removal like
            // every other end of transaction.
            pendingCardRemovedEvent = createError(
                "Could not continue processing EMV transaction.",
                3135,
                e
            )
            handleIfCardInsertedEndOfTransaction(
                PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                PoiDeviceProgressMessage.DECLINED
            )
        }
    }

    override fun handleAuthorization(posMessage: PosRequestMessage) {
        // The response is stored on context before the chip write, so the decline and approval
        // events built later can include it.
        val hostMessageData = posMessage.data as HostResponseData?
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
        context.hostResponseData = hostMessageData
        // If no card data has arrived yet, only the progress message and the stored response
        // change.
        card?.let {
            chipWriter.writeHostResponseIntoChip(
                it,
                hostMessageData!!,
                paymentOptions.transactionType,
                callTxnCompletion
            )
        }
    }

    private fun handleCancel(callbackErrorMessage: String = "POS cancel", errorCode: Int = 3137) {
        // Once host authorization has been started, a cancel from any source is ignored, including
        // user cancels and the cashback rejections routed through this method.
        if (context.hasInitiatedHostAuth) {
            setEvent(InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"))
            return
        }

        pendingCardRemovedEvent =
            if (context.userCancel) {
                createError("UserCancel", 3133)
            } else {
                createError(callbackErrorMessage, errorCode)
            }

        // Stop both the contact and the contactless flow
        contactCardReader.cancel()
        // Cancels the contactless flow as well as the contact one, then waits for card removal
        // like any other end of transaction.
        emvcl.cancelTransaction()

        handleIfCardInsertedEndOfTransaction(
            PoiDeviceProgressMessage.CANCELLED_REMOVE_CARD,
            PoiDeviceProgressMessage.CANCELLED
        )
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage) {
        logDeviceMessage(deviceMessage)
        when (deviceMessage) {
            is CastlesMessage.ContactCard -> {
                context.updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED)
                // An inserted card starts the chip read. The results come back as later device
                // messages such as GotCardData or RequiresAidSelection.
                contactCardReader.tryToReadContactCard(paymentOptions.transactionType)
            }
            is CastlesMessage.GotPinData -> pinData = deviceMessage.pinData
            is CastlesMessage.GotContinuedTransaction -> handleGotContinuedTransaction(deviceMessage)
            is CastlesMessage.GotCardData -> handleGotCardData(deviceMessage)
            is CastlesMessage.EmvComplete -> handleEmvComplete()
            is CastlesMessage.HostDecline -> {
                // Builds the payment data from the card data carried in the message with a zero
                // amount, not from the shared paymentData.
                pendingCardRemovedEvent = ErrorPoiEvent(
                    context.hostResponseData,
                    null,
                    PaymentData(
                        deviceMessage.cardData as CardData,
                        BigDecimal.ZERO,
                        paymentOptions.transactionType
                    )
                )
                handleIfCardInsertedEndOfTransaction(
                    PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                    PoiDeviceProgressMessage.DECLINED
                )
            }
            is CastlesMessage.EmvBadWrite -> {
                // Unlike a host decline, this uses the current shared paymentData.
                pendingCardRemovedEvent = createError(
                    "Chip Decline",
                    3126,
                    paymentData = paymentData
                )
                handleIfCardInsertedEndOfTransaction(
                    PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                    PoiDeviceProgressMessage.DECLINED
                )
            }
            is CastlesMessage.EmvEarlyRemoval -> {
                // The card is already out, so the error is reported at once and the state moves on
                // without waiting for removal.
                error(
                    "Card Removed Prematurely",
                    3134,
                    paymentData = paymentData
                )
                setNextState(OnlineState(context))
            }
            is CastlesMessage.EmvBadInsert -> handleEmvBadInsert()
            is CastlesMessage.BrandNotPresent -> handleBrandNotPresent()
            is CastlesMessage.EmvCardBlocked -> {
                pendingCardRemovedEvent = createError("Card blocked", 3125)
                handleIfCardInsertedEndOfTransaction(
                    PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                    PoiDeviceProgressMessage.DECLINED
                )
            }
            is CastlesMessage.UserCanceled ->
                handleCancel("User canceled", 3133)
            is CastlesMessage.CardRemoved -> handleCardRemoved()
            is CastlesMessage.RequiresAidSelection -> {
                context.updateProgress(PoiDeviceProgressMessage.AID_SELECTION)
                contactCardReader.waitForAidSelectionNonBlocking(
                    deviceMessage.aidSelectionData.candidateList,
                    deviceMessage.aidSelectionData.transactionType
                )
            }
            is CastlesMessage.ReceivedAidSelection -> {
                contactCardReader.completeAidSelectionLoop(
                    deviceMessage.aidSelectionData.candidateList,
                    deviceMessage.aidSelectionData.selectedIndex,
                    deviceMessage.aidSelectionData.transactionType
                )
            }
            is CastlesMessage.CashbackAmount -> handleCashbackAmount(deviceMessage)
            is CastlesMessage.CastlesError -> {
                // This error is emitted immediately, unlike the other failures. Any event already
                // held in pendingCardRemovedEvent is still emitted when the card is removed.
                setEvent(ErrorPoiEvent(deviceMessage.message, deviceMessage.errorCode))
                // Cancel both the contact and the contactless portion of the flow
                contactCardReader.cancel()
                emvcl.cancelTransaction()
                handleIfCardInsertedEndOfTransaction(
                    PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                    PoiDeviceProgressMessage.DECLINED
                )
            }
            is CastlesMessage.RequiresAccountSelection -> {
                // The dialog runs on the main scope. Its result is fed back in as a device
                // message, so it re-enters this method as ReceivedAccountSelection or
                // UserCanceled.
                mainCoroutineScope.launch {
                    val accountType = accountSelectorDialog?.chooseAccount()
                    // A null result, whether the user dismissed the dialog or no dialog exists, is
                    // treated as a user cancel.
                    if (accountType == null) {
                        logger.d("User rejected Interac Account Selection, cancelling transaction.")
                        deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                    } else {
                        logger.d("User selected Interac Account type: $accountType")
                        deviceMsgListener.messageReceived(CastlesMessage.ReceivedAccountSelection(accountType))
                    }
                }
            }
            is CastlesMessage.ReceivedAccountSelection -> {
                // Uses the same amounts as handleGotContinuedTransaction, plus the chosen account
                // type. For example, 10.00 with 5.00 user cashback sends 15.00 and 5.00.
                startAuthRequest(
                    card,
                    pinData,
                    paymentOptions.transactionType,
                    paymentAmount.plus(userCashbackAmount ?: BigDecimal.ZERO),
                    userCashbackAmount ?: paymentOptions.cashbackAmount,
                    dccSelectionData,
                    context.scaUpgradeRequested,
                    deviceMessage.accountType
                )
            }

            else -> setEvent(InformationalPoiEvent("Message not supported at this time: $deviceMessage"))
        }
    }

    /**
     * Verify if card is still inserted. If yes, wait for its removal.
     * If not, report the card as removed right away.
     */
    private fun handleIfCardInsertedEndOfTransaction(
        cardInsertedMessage: PoiDeviceProgressMessage,
        cardRemovedMessage: PoiDeviceProgressMessage
    ) {
        // The status is set before the check, so that the CardRemoved message sent right away in
        // the else branch is handled as an end of transaction.
        cardRemovedStatus = CardRemovedStatus.WAITING_REMOVE_CARD_END_OF_TRANSACTION

        if (isCardInserted()) {
            // Shows the remove-card variant now and keeps the final message to show once the card
            // is out.
            context.updateProgress(cardInsertedMessage)
            // Card not removed
            pendingProgressMessage = cardRemovedMessage
            waitForCardRemovalNonBlocking(coroutineScope)
        } else {
            // The final message is shown now because the card is already out.
            // pendingProgressMessage is left unchanged in this branch.
            context.updateProgress(cardRemovedMessage)
            // Card already removed
            deviceMsgListener.messageReceived(CastlesMessage.CardRemoved)
        }
    }

    private fun handleGotContinuedTransaction(deviceMessage: CastlesMessage.GotContinuedTransaction) {
        // A continued transaction that arrives after a decline, cancel or bad insert must not
        // start authorization.
        if (cardRemovedStatus != CardRemovedStatus.NONE) {
            // A card removal is already pending
            return
        }

        // Kernel tags from the continued transaction are added to the card before authorization,
        // so the request sees them. With no card, both calls are skipped.
        card?.tagHolder?.tlvParse(deviceMessage.tlvBuf, deviceMessage.tlvLen, logger)
        card?.tagHolder?.printTags(logger)

        startAuthRequest(
            card,
            pinData,
            paymentOptions.transactionType,
            paymentAmount.plus(userCashbackAmount ?: BigDecimal.ZERO),
            userCashbackAmount ?: paymentOptions.cashbackAmount,
            dccSelectionData,
            context.scaUpgradeRequested
        )
    }

    private fun handleGotCardData(deviceMessage: CastlesMessage.GotCardData) {
        // Marks through the shared shim that contact card data has been received.
        hasReceivedContactCardData.invoke(true)
        card = deviceMessage.cardData
        // Cashback supplied up front on a card that is not eligible for it cancels the payment
        // with the default cancel code.
        if (paymentOptions.getHasCashBackAmount() && isEligibleForCashback(card, paymentOptions).not()) {
            // A cashback amount was given for a card that is not eligible for it
            handleCancel("Cashback not supported")
        } else {
            setEvent(PaymentStartedEvent(card))
        }
    }

    private fun handleEmvComplete() {
        // If we are REFUND
        if (PaymentTransactionType.REFUND == paymentOptions.transactionType) {
            // And the card is not a DEBIT card
            if (PoiCardType.DEBIT != card?.cardType()) {
                updateCreditRefundCvm()
            }
        }
        // The approval bundles paymentData with the host response and the Interac data held on
        // context. It is sent only after the card is removed.
        pendingCardRemovedEvent = RequestCompletePoiEvent(
            RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
            FinalPaymentResult(paymentData, context.hostResponseData, context.interacData, null)
        )
        handleIfCardInsertedEndOfTransaction(
            PoiDeviceProgressMessage.APPROVED_REMOVE_CARD,
            PoiDeviceProgressMessage.APPROVED
        )
    }

    /**
     * Change to NO_CVM cvm code for credit refunds
     *
     * The CVM results of tag 9F34 are copied with NO_CVM as first byte and stored under tag 0xFFFF01
     */
    private fun updateCreditRefundCvm() {
        // If paymentData or tag 9F34 is missing, nothing is added. Because the value is copied,
        // the original 9F34 bytes stay unchanged and only the first byte of the copy is replaced.
        paymentData?.tagMap?.get(0x9F34)?.let { tag ->
            val newValue = tag.value.copyOf()
            newValue[0] = NO_CVM
            paymentData?.tagMap?.put(
                0xFFFF01,
                ChipTag.createAsciiFromHex(0xFFFF01, ImmutableByteBuffer.create(newValue))
            )
        }
    }

    private fun handleEmvBadInsert() {
        // The count lives on context, so it carries over through the CardReadState loops that bad
        // inserts cause.
        context.badInsertQty += 1
        if (context.maxReinsertAttemptsReached) {
            // Once the reinsert limit is reached, technical fallback is set here. On removal,
            // handleCardRemoved then restricts the next read.
            context.fallbackMode = FallbackMode.Technical
        }

        try {
            context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED)
            cardRemovedStatus = CardRemovedStatus.WAITING_REMOVE_CARD_BAD_INSERT
            // The outcome is handled in handleCardRemoved once the card is out. No pending event
            // is set, so nothing is reported to the POS for a bad insert.
            waitForCardRemovalNonBlocking(coroutineScope)
        } catch (e: Exception) {
            error("Could not get card data!", 3130, e)
        }
    }

    private fun handleBrandNotPresent() {
        try {
            context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED)
            // Waits for removal, after which handleCardRemoved restarts the read as a swipe with
            // brand-not-present fallback.
            cardRemovedStatus = CardRemovedStatus.WAITING_REMOVE_CARD_BRAND_NOT_PRESENT
            waitForCardRemovalNonBlocking(coroutineScope)
        } catch (e: Exception) {
            error("Could not get card data!", 3130, e)
        }
    }

    private fun handleCardRemoved() {
        // Each waiting status moves to a different next state. The message that restarts a card
        // read is queued before the state switch so the next state receives it first.
        when (cardRemovedStatus) {
            CardRemovedStatus.WAITING_REMOVE_CARD_END_OF_TRANSACTION -> {
                pendingProgressMessage?.let { context.updateProgress(it) }
                pendingCardRemovedEvent?.let { setEvent(it) }
                // The held outcome is emitted only if one was set. The state moves to OnlineState
                // either way.
                setNextState(OnlineState(context))
            }
            CardRemovedStatus.WAITING_REMOVE_CARD_BRAND_NOT_PRESENT -> {
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD)
                context.fallbackMode = FallbackMode.BrandNotPresent
                passDeviceMessageToStartOfNextState(CastlesMessage.StartNewCardRead(EnabledReaders.SWIPE))
                setNextState(CardReadState(context, paymentOptions))
            }
            CardRemovedStatus.WAITING_REMOVE_CARD_BAD_INSERT -> {
                // At the limit, only the third reader flag is enabled and a swipe is requested.
                // Below the limit, all three flags are on and a chip reinsert is requested.
                val maxReachedReintertAttempt = context.maxReinsertAttemptsReached
                context.updateProgress(
                    if (maxReachedReintertAttempt)
                        PoiDeviceProgressMessage.SWIPE_MAG_CARD
                    else
                        PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED
                )
                passDeviceMessageToStartOfNextState(
                    CastlesMessage.StartNewCardRead(
                        EnabledReaders(
                            maxReachedReintertAttempt.not(),
                            maxReachedReintertAttempt.not(),
                            true
                        )
                    )
                )
                setNextState(CardReadState(context, paymentOptions))
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun handleCashbackAmount(deviceMessage: CastlesMessage.CashbackAmount) {
        // Only an amount strictly above the maximum cancels. For example, with a maximum of 40.00,
        // an entry of 40.00 is accepted and 40.01 cancels with the default cancel code.
        if (deviceMessage.amount > paymentOptions.maxCashbackAmount) {
            handleCancel("Cashback amount ${deviceMessage.amount.toPlainString()} is greater than max cashback amount ${paymentOptions.maxCashbackAmount.toPlainString()}")
        } else {
            // Kept for the authorization request, which adds it to paymentAmount and sends it as
            // the cashback amount.
            userCashbackAmount = deviceMessage.amount
            // The base amount sent to the kernel includes the cashback, with the cashback repeated
            // as the other amount. For example, a payment amount of 10.00 with 5.00 cashback
            // continues with 15.00 and 5.00.
            castlesEmvContinue(
                paymentAmount.plus(userCashbackAmount ?: BigDecimal.ZERO),
                userCashbackAmount
            )
        }
    }
}
