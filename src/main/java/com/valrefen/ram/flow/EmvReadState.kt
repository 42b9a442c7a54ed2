/*
 * Runs one card payment from the point-of-sale request, through the card reader's EMV exchange, to
 * a final result. A PAYMENT request starts a transaction on the reader. Reader replies are parsed
 * into tags and card data, a KSN is fetched, an authorization request goes to the POS, and for
 * chip and contactless reads the host response is passed back to the card. Two entry points
 * interleave, handlePosMessage for POS requests and handleDeviceMessage for reader replies, and
 * both read and change the shared status field, which decides which replies are acted on. The
 * final outcome is held in nextEvent and released only after done() has stopped the reader or
 * cleared the display and the matching reply has arrived.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.CardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FormFactorHelper
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamAmount
import com.valrefen.ram.RamConstants
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamProgress
import com.valrefen.ram.RamStatus
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamCardDataConverter
import com.valrefen.ram.card.RamPinData
import com.valrefen.ram.card.RamTagHelper
import com.valrefen.ram.fromByte
import com.valrefen.ram.toByteArray

import java.math.BigDecimal

/**
 * Subclasses can override the open hooks displayedText, approvedOffline, gotAuthorization and
 * handleResultAndExit. The card converter is a constructor parameter, so other parsing of reader
 * data can be passed in.
 */
@Suppress("TooManyFunctions")
open class EmvReadState(
    context: RamContext,
    posRequestMessage: PosRequestMessage,
    private val paymentOptions: PaymentOptions,
    private val cardDataConverter: RamCardData.Converter = RamCardDataConverter,
) : AbstractReaderActiveState(context, posRequestMessage) {
    /**
     * Set from the first usable reader reply (amount DOL, swipe, contactless or manual entry).
     * CONTINUE_PAYMENT, continuePayment and the result methods read it, so reaching them earlier
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var card: RamCardData
    /**
     * Pending final result. While it is non-null, CANCEL is refused. handleStop, the Display.Clear
     * branch and handleDisplayText emit it.
     */
    private var nextEvent: PoiEvent? = null
    /**
     * Built on CONTINUE_PAYMENT and carried into every ErrorPoiEvent and FinalPaymentResult. It
     * stays null if the flow fails before that request.
     */
    private var paymentData: PaymentData? = null
    /**
     * Starts at the requested total and is replaced by any amount the POS sends with
     * CONTINUE_PAYMENT. Both the reader continuation and the auth request use it.
     */
    protected var paymentAmount: BigDecimal = paymentOptions.totalAmount
    /**
     * Collects tags parsed from reader replies before a card exists. startAuthRequest reads the
     * PIN tags from here, and restartTransactionWithSCA clears it so a restarted read begins
     * empty.
     */
    private val tagHolder = ChipTagHolder(RamConstants.blacklistedTags)
    /**
     * The three flags are sent as the CardReadType of every StartTransaction. Only
     * enableContactless changes, and only during an SCA restart.
     */
    private var enableMagStripe = true
    private var enableContactless = true
    private var enableContactChip = true
    /**
     * Extra tags sent with every StartTransaction. They are not cleared on restart, so the
     * 0xDFFF0A marker stays and a second SCA restart is refused.
     */
    private val customTransactionTags = ChipTagHolder(RamConstants.blacklistedTags)

    /**
     * Gates which POS requests and reader replies are acted on. Handlers that don't match the
     * current value fall through to an informational event.
     */
    protected var status =
        Status.INACTIVE
    /**
     * Requests from the POS. Each branch checks status or context flags first, so requests that
     * come in the wrong phase are ignored or logged rather than acted on.
     */
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)

        when (posMessage.type) {
            PosRequestMessageType.PAYMENT -> {
                // A PAYMENT is only honoured before a transaction starts or during an SCA restart.
                // A duplicate PAYMENT while the reader runs is dropped without any event.
                if (status == Status.INACTIVE || status == Status.RESTART_TRANSACTION) {
                    status =
                        Status.RUNNING_EMV

                    // Marking the reader active makes done() send Emv.Stop instead of
                    // Display.Clear until a reply turns the reader off.
                    context.readerActive =
                        true
                    context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.WAITING_FOR_CARD))

                    val cardReadType = RamMessage.CardReadType(enableMagStripe, enableContactless, enableContactChip)

                    // The second amount is always zero here. The custom tags carry the SCA marker
                    // once a restart has happened.
                    context.writeMessage(
                        RamMessage.Emv.StartTransaction(
                            cardReadType,
                            paymentOptions.totalAmount,
                            BigDecimal.ZERO,
                            context.currency,
                            paymentOptions.transactionType,
                            context.configData,
                            customTransactionTags.posTags.values.toTypedArray(),
                        ),
                    )
                }
            }
            PosRequestMessageType.CONTINUE_PAYMENT -> {
                // A null payload is allowed: the amount then falls back to the requested total and
                // the payment continues.
                val modifiedPaymentData: ModifiedPaymentData? = posMessage.data as ModifiedPaymentData?
                paymentData =
                    providePaymentData(
                        modifiedPaymentData,
                        this.card,
                    )
                // Example: total 10.00 with a modified amount of 12.50 gives 12.50. With no
                // modified data it gives 10.00.
                paymentAmount = modifiedPaymentData?.amount ?: paymentOptions.totalAmount

                // When the POS chooses not to continue, the flow ends with a POS_FLOW result. It
                // returns before any amount prompt or reader command.
                if (modifiedPaymentData != null && !modifiedPaymentData.shouldContinuePayment()) {
                    nextEvent =
                        RequestCompletePoiEvent(
                            RequestCompletePoiEvent.ResultType.POS_FLOW,
                            PosFlowPoiEvent(),
                        )
                    done()
                    return
                }

                // When confirmation is enabled, the reader's key reply goes through
                // amountConfirmation, and only Enter reaches continuePayment.
                if (context.config.confirmAmount) {
                    context.writeMessage(
                        RamMessage.UiCommands.AmountConfirmation(
                            context.config.defaultLanguage,
                            RamAmount(paymentAmount, context.currency),
                        ),
                    )
                } else {
                    continuePayment(paymentAmount)
                }
            }
            PosRequestMessageType.AUTHORIZATION -> {
                // Outside WAITING_FOR_AUTH_RESPONSE the host response is ignored. A request
                // without data throws at the !! below.
                if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
                    val hostResponseData = posMessage.data as HostResponseData?
                    context.updateProgress(
                        RamProgress(
                            progressMessage = PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED,
                        ),
                    )
                    // Stored on the context because handleResultAndExit, emvTransactionComplete
                    // and the final result read it from there, not from this message.
                    context.hostResponseData = hostResponseData
                    context.waitingForHostAuth = false
                    gotAuthorization(hostResponseData!!)
                }
            }
            PosRequestMessageType.CANCEL -> {
                // The order of checks matters. Host waits and pending results cannot be cancelled.
                // Phases where the reader is not waiting for input fail at once. Otherwise the
                // reader is asked to abandon its wait.
                if (context.waitingForHostAuth) {
                    context.logger.w("Unable to cancel transaction in progress (waiting for host).")
                } else if (nextEvent != null) {
                    context.logger.w("Unable to cancel transaction in progress (result pending).")
                } else if (status != Status.RUNNING_EMV && status != Status.MANUAL_ENTRY) {
                    context.logger.d("Attempting to cancel transaction in progress.")
                    error(POS_ABORT, 3137)
                } else {
                    context.logger.d("Attempting to cancel transaction in progress.")
                    // The reader echoes CancelWait, and handleDeviceMessage turns that echo into
                    // the POS abort error.
                    context.writeMessage(RamMessage.CancelWait)
                }
            }
            PosRequestMessageType.DEVICE_REMOVED -> {
                handleDeviceRemovedEvent()
            }
            else -> {
                // Unsupported request types leave the status and the reader untouched.
                setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
            }
        }
    }

    /**
     * Reader replies. Error statuses are handled first. Each typed handler returns false when the
     * status doesn't fit, which drops through to the informational event at the end.
     */
    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)

        // Any RamError status is consumed here, so the typed branches below only see successful
        // replies.
        if (handleRamError(deviceMessage)) {
            return
        }

        if (deviceMessage is RamMessage.Emv.StartTransaction) {
            if (handleStartTransaction(deviceMessage)) {
                return
            }
        } else if (deviceMessage is RamMessage.UiCommands.AmountConfirmation) {
            amountConfirmation(deviceMessage)
            return
        } else if (deviceMessage is RamMessage.Emv.ContinueTransaction) {
            if (handleContinueTransaction(deviceMessage)) {
                return
            }
        } else if (deviceMessage is RamMessage.ManualCardRead) {
            // Manual entry builds the card from the typed data and the collected tags. The
            // authorising text it shows then leads through displayedText to the KSN request.
            card =
                cardDataConverter.cardFromManualData(
                    deviceMessage.deviceResponse,
                    tagHolder,
                )

            displayAuthorising()
            return
        } else if (deviceMessage is RamMessage.DisplayText) {
            if (handleDisplayText()) {
                return
            }
        } else if (deviceMessage is RamMessage.GetKsn) {
            if (handleGetKsn(deviceMessage)) {
                return
            }
        } else if (deviceMessage is RamMessage.Emv.CompleteTransaction) {
            if (handleCompleteTransaction(deviceMessage)) {
                return
            }
        } else if (deviceMessage is RamMessage.Display.Clear) {
            // The Clear reply follows a done() that ran while the reader was inactive. Its meaning
            // depends on the status that done() left behind.
            when (status) {
                // Completed flows emit the stored result and hand over to OnlineState.
                Status.EMV_COMPLETE -> {
                    setEvent(nextEvent)
                    setNextState(OnlineState(context))
                    return
                }
                // Errors first show their result text. The DisplayText reply in DISPLAY_RESULT
                // then emits the event.
                Status.ERROR_STOP -> {
                    displayResult()
                    return
                }
                else -> {
                    context.logger.i("Cleared display.")
                }
            }
        } else if (deviceMessage is RamMessage.Emv.Stop) {
            // Reply to the Stop that done() sends while the reader is active.
            handleStop()
            return
        } else if (deviceMessage is RamMessage.Emv.StopWithMessage) {
            // The reader has already stopped, so the flow is marked complete and the approval
            // outcome is evaluated directly.
            context.readerActive = false

            status = Status.EMV_COMPLETE

            handleResultAndExit()
            return
        } else if (deviceMessage is RamMessage.CancelWait) {
            // Echo of the CancelWait sent on a POS cancel.
            error(POS_ABORT, 3137)
            return
        } else {
            super.handleDeviceMessage(deviceMessage)
            return
        }

        // Reached only when a typed handler returned false because the status did not match.
        setEvent(
            InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"),
        )
    }

    /**
     * Returns true when the reply carried an error and was handled. This tells handleDeviceMessage
     * to stop there.
     */
    private fun handleRamError(deviceMessage: RamMessage): Boolean {
        val messageStatus = deviceMessage.messageStatus
        if (messageStatus !is RamStatus.RamError) {
            return false
        }
        when (messageStatus) {
            RamStatus.RamError.PoiCanceled -> {
                // A cardholder cancel during the card read can switch to manual entry. The reader
                // is marked inactive, so a later done() clears the display instead of sending
                // Stop.
                if (context.config.cancelPromptsForManualEntry && status == Status.RUNNING_EMV) {
                    context.readerActive = false

                    status =
                        Status.MANUAL_ENTRY

                    context.writeMessage(RamMessage.ManualCardRead(context.config.disableCVVforManualEntry))
                } else {
                    cardCanceled()
                }
            }
            // Unlike the cancel case, a bad read switches to manual entry whatever the status, and
            // it leaves readerActive unchanged.
            RamStatus.RamError.BadCardRead -> {
                if (context.config.badReadsPromptForManualEntry) {
                    status =
                        Status.MANUAL_ENTRY

                    context.writeMessage(
                        RamMessage.ManualCardRead(context.config.disableCVVforManualEntry),
                    )
                } else {
                    cardCanceled()
                }
            }
            RamStatus.RamError.PosCanceled -> {
                error(POS_ABORT, 3137)
            }
            RamStatus.RamError.CardRemoved -> {
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.CARD_REMOVED))
                error("Card removed prematurely", 3134)
            }
            else -> {
                if (deviceMessage is RamMessage.Emv.Stop && messageStatus is RamStatus.RamError.CommandNotValid) {
                    // A stop that is rejected still finishes the flow when a result is pending.
                    context.readerActive = false
                    // With the reader now inactive, done() sends Display.Clear, and the Clear
                    // reply resolves the pending event according to status.
                    if (nextEvent != null) {
                        done()
                        return true
                    }
                }
                // Any other reader error becomes an error result with that error's own message and
                // code.
                error(messageStatus)
            }
        }
        return true
    }

    /**
     * The first byte of a non-empty reply selects the outcome in emvTransactionStarted. An empty
     * reply ends the flow with an error.
     */
    private fun handleStartTransaction(deviceMessage: RamMessage): Boolean {
        if (status != Status.RUNNING_EMV) {
            return false
        }
        val response = deviceMessage.deviceResponse
        if (response.size() == 0) {
            error(NO_EMV_RESPONSE)
        } else {
            emvTransactionStarted(response)
        }
        return true
    }

    /**
     * Same gating as handleStartTransaction, but for the reply to ContinueTransaction.
     */
    private fun handleContinueTransaction(deviceMessage: RamMessage): Boolean {
        if (status != Status.RUNNING_EMV) {
            return false
        }
        val response = deviceMessage.deviceResponse
        if (response.size() == 0) {
            error(NO_EMV_RESPONSE)
        } else {
            emvTransactionContinued(response)
        }
        return true
    }

    /**
     * DISPLAY_TEXT means the authorising text is on screen. DISPLAY_RESULT means the final text is
     * shown and the flow can finish.
     */
    private fun handleDisplayText(): Boolean {
        when (status) {
            Status.DISPLAY_TEXT -> {
                displayedText()
            }
            Status.DISPLAY_RESULT -> {
                // Keeps the result text on screen for the delay before the flow moves on.
                context.delay(3000)
                status =
                    Status.EMV_COMPLETE
                // With no stored result, the approval outcome is still undecided, so it is
                // evaluated now. Otherwise the stored result is emitted and the reader is stopped
                // or the display cleared.
                if (nextEvent == null) {
                    handleResultAndExit()
                } else {
                    setEvent(nextEvent)
                    done()
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Accepted only right after getKsn. The KSN is stored on the card, so the card must already be
     * set.
     */
    private fun handleGetKsn(deviceMessage: RamMessage): Boolean {
        if (status != Status.GET_KSN) {
            return false
        }
        val response = deviceMessage.deviceResponse
        if (response.size() == 0) {
            error(NO_EMV_RESPONSE)
        } else {
            try {
                this.card.setKsn(response, context.logger)
                setEvent(PaymentStartedEvent(this.card))
            } catch (ex: Exception) {
                // Any exception from setKsn becomes an error result with its message, or a
                // fallback text, and the default code.
                error(ex.message ?: "An unknown error occurred.", exception = ex)
            }
        }
        return true
    }

    private fun handleCompleteTransaction(deviceMessage: RamMessage): Boolean {
        if (status != Status.RUNNING_EMV) {
            return false
        }
        val response = deviceMessage.deviceResponse
        if (response.size() == 0) {
            error(NO_EMV_RESPONSE)
        } else {
            emvTransactionComplete(response)
        }
        return true
    }

    /**
     * readerActive is cleared first, so a PAYMENT re-entered for a restart sets it again from a
     * known value.
     */
    private fun handleStop() {
        context.readerActive = false
        if (status == Status.RESTART_TRANSACTION) {
            // RESTART_TRANSACTION passes the PAYMENT gate, so this starts a new reader transaction
            // with the original options and the updated flags and tags.
            handlePosMessage(PosRequestMessage(PosRequestMessageType.PAYMENT, paymentOptions))
        } else {
            setEvent(nextEvent)
            context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.IDLE))
            setNextState(OnlineState(context))
        }
    }

    /**
     * Returns null after error() has already recorded the failure, so callers just return. The
     * reader is marked inactive before parsing, so that error's done() clears the display instead
     * of stopping the reader.
     */
    private fun getSwipeData(response: ImmutableByteBuffer): RamCardData? {
        var data: RamCardData? = null

        try {
            context.readerActive = false
            data = cardDataConverter.cardFromMsrData(response)
        } catch (ex: Exception) {
            error("Swipe returned invalid data.", 3127, ex)
        }
        return data
    }

    /**
     * The first byte of the reply is the key the cardholder pressed. Only Enter continues, and
     * every other key cancels.
     */
    private fun amountConfirmation(deviceMessage: RamMessage) {
        val promptResponse =
            deviceMessage.deviceResponse.get(0).toInt()

        when (promptResponse) {
            27 -> { // Esc
                cardCanceled()
            }
            127 -> { // Backspace
                cardCanceled()
            }
            13 -> { // Enter
                continuePayment(paymentAmount)
            }
            else -> {
                context.logger.d("Got user input: ${Hex.encode(deviceMessage.deviceResponse.toArray())}")
                cardCanceled()
            }
        }
    }

    /**
     * Priority-list order wins over the card's order. Example: priority [A, B] with card AIDs [B,
     * A] gives A. If nothing matches, the result is null.
     */
    private fun getPreferredAid(cardAids: List<String>): String? {
        val aidPriorityList = context.config.aidPriorityList
        for (aid in aidPriorityList) {
            if (cardAids.contains(aid)) {
                return aid
            }
        }
        return null
    }

    /**
     * GET_KSN makes handleGetKsn accept exactly the next GetKsn reply.
     */
    protected fun getKsn() {
        status = Status.GET_KSN

        context.writeMessage(RamMessage.GetKsn)
    }

    /**
     * Called when the authorising text has been shown. By default it moves on to the KSN request.
     */
    protected open fun displayedText() {
        getKsn()
    }

    /**
     * Both branches end the flow with an error. Only the code and message differ, chosen by the
     * first byte of tag 0xDF31 on the card.
     */
    protected open fun approvedOffline() {
        // 0xDF31: terminal decision after GenAC; set means the card approved offline
        if (Boolean.fromByte(card.tagHolder.get(0xdf31).value[0])) {
            error("Offline approvals are not supported by this driver", 3130)
        } else {
            error("Transaction was declined", 3126)
        }
    }

    /**
     * Only contact chip reads go back to the reader to continue EMV with the selected AID. Swipe,
     * manual and contactless online reads go straight to the host request.
     */
    private fun continuePayment(paymentAmount: BigDecimal) {
        if (card.entryMode() == "icc") {
            status = Status.RUNNING_EMV

            // 0x9F06: application identifier
            val selectedApplication =
                card.tagHolder.get(0x9f06).textValue
            try {
                // A missing 0x9F06 makes the !! throw inside the try, so it ends as the 3135 error
                // and not a crash.
                context.writeMessage(RamMessage.Emv.ContinueTransaction(paymentAmount, context.currency, selectedApplication!!, context.configData))
            } catch (ex: Exception) {
                error("Could not continue processing EMV transaction.", 3135, ex)
            }
        } else {
            startAuthRequest(paymentAmount)
        }
    }

    /**
     * Builds the data sent back in final and error results. The amount follows the same fallback
     * as CONTINUE_PAYMENT, and the SCA flag is copied from the context.
     */
    private fun providePaymentData(
        modifiedPaymentData: ModifiedPaymentData?,
        cardData: RamCardData?,
    ): PaymentData {
        val amount: BigDecimal = modifiedPaymentData?.amount ?: paymentOptions.totalAmount
        return PaymentData(
            cardData as CardData?,
            cardData?.tagHolder?.getPosTags(),
            amount,
            BigDecimal.ZERO,
            context.fallbackMode,
            paymentOptions.transactionType,
            null,
        ).apply {
            isScaUpgrade = context.scaUpgradeRequested
        }
    }

    /**
     * The reader's DisplayText reply in DISPLAY_TEXT calls displayedText, which continues the
     * flow.
     */
    protected fun displayAuthorising() {
        status = Status.DISPLAY_TEXT
        context.writeMessage(RamMessage.DisplayText(context.config.language.authorising()))
    }

    protected fun startAuthRequest(paymentAmount: BigDecimal) {
        // PIN data is only sent when both 0xDF4F and 0xDF4E are present
        val firstPinTag = tagHolder.get(0xdf4f)
        // The second tag is looked up only when the first exists, and PIN data needs both.
        val secondPinTag = if (firstPinTag != null) tagHolder.get(0xdf4e) else null
        val ramPinData =
            if (firstPinTag != null && secondPinTag != null) {
                RamPinData(firstPinTag.textValue, secondPinTag.textValue)
            } else {
                null
            }
        // Status is set before the event is raised, so an AUTHORIZATION that arrives in response
        // is accepted.
        status = Status.WAITING_FOR_AUTH_RESPONSE
        context.updateProgress(
            RamProgress(progressMessage = PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED),
        )
        val parameters =
            hostAuthentication(card, paymentAmount, paymentOptions, ramPinData)
        setEvent(AuthRequestEvent(parameters))
    }

    /**
     * Chip and contactless reads pass the host response to the card for a final decision. Other
     * entry modes have no card step and show the result directly.
     */
    protected open fun gotAuthorization(hostResponseData: HostResponseData) {
        when (card.entryMode()) {
            "icc", "rfid", "ricc" -> {
                completeTransaction(hostResponseData)
            }
            else -> {
                displayResult()
            }
        }
    }

    /**
     * Host decline ends the flow as an error that carries the host response. On host approval, the
     * card's own decision from isChipDecline can still turn the result into a decline.
     */
    protected open fun handleResultAndExit() {
        if (!context.isApproved) {
            context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.DECLINED))

            nextEvent = ErrorPoiEvent(context.hostResponseData, null)
            status = Status.ERROR_STOP
            done()
        } else {
            // The host approved and the card did not decline, so the transaction is approved.
            if (!isChipDecline(card.tagHolder)) {
                handleApproved()
            } else if (card.entryMode() == "icc") {
                // For inserted chips, a host communication failure leaves the decision to the
                // offline approval rule. A rule that needs chip approval declines; otherwise the
                // card's decline is overridden and the transaction is approved.
                if (context.hostResponseData!!.status.isFromCommFail) {
                    val offlineApprovalRule = context.hostResponseData!!.offlineApprovalRule ?: OfflineApprovalRule.NONE
                    context.logger.d("OfflineApprovalRule: $offlineApprovalRule")
                    if (offlineApprovalRule.requiresChipApproval()) {
                        context.updateProgress(
                            RamProgress(
                                progressMessage = PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                            ),
                        )
                        error(RamStatus.RamError.ChipDecline)
                    } else {
                        handleApproved()
                    }
                } else {
                    context.updateProgress(
                        RamProgress(
                            progressMessage = PoiDeviceProgressMessage.DECLINED_REMOVE_CARD,
                        ),
                    )
                    error(RamStatus.RamError.ChipDecline)
                }
            } else if (card.entryMode() == "ricc") {
                // For this contactless mode, a communication failure first tries an SCA restart.
                // Returning leaves the restart to the reader's Stop reply.
                if (context.hostResponseData!!.status.isFromCommFail &&
                    attemptRestartWithSCA()
                ) {
                    return
                }
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.DECLINED))
                error(RamStatus.RamError.ChipDecline)
            } else {
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.DECLINED))
                error(RamStatus.RamError.ChipDecline)
            }
        }
    }

    /**
     * Only inserted chips get the remove-card prompt.
     */
    private fun handleApproved() {
        if (card.entryMode() == "icc") {
            context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.APPROVED_REMOVE_CARD))
        } else {
            context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.APPROVED))
        }
        requestCompletePoiEvent()
    }

    /**
     * RUNNING_EMV lets handleCompleteTransaction accept the reader's reply to this command.
     */
    private fun completeTransaction(hostResponseData: HostResponseData) {
        status = Status.RUNNING_EMV
        context.writeMessage(RamMessage.Emv.CompleteTransaction(hostResponseData))
    }

    /**
     * Tag 0xDF31 takes precedence: 1 means not declined, 0 means declined. Without it, the top two
     * bits of 0x9F27 decide: 0x41 masks to 0x40 and is not a decline, 0x00 is a decline, and 0x80
     * masks to 0x80 and throws. With neither tag present, the card is not treated as declining.
     */
    private fun isChipDecline(tagHolder: ChipTagHolder): Boolean {
        // 0xDF31: terminal decision after GenAC
        val terminalDecisionAfterGenAC = tagHolder[0xdf31]
        if (terminalDecisionAfterGenAC != null) {
            return when (terminalDecisionAfterGenAC.value[0].toInt()) {
                1 -> false
                0 -> true
                else -> throw PoiLibFailureException("Unexpected TerminalDecisionAfterGenAC '${terminalDecisionAfterGenAC.textValue}'", 3121)
            }
        } else {
            // 0x9F27: cryptogram information data
            val cryptogramInformationData = tagHolder[0x9f27]
            if (cryptogramInformationData != null) {
                return when (cryptogramInformationData.value[0].toInt() and 0xc0) {
                    0x40 -> false
                    0 -> true
                    else -> throw PoiLibFailureException("Unexpected CryptogramInformationData '${cryptogramInformationData.textValue}'", 3121)
                }
            }
        }
        return false
    }

    /**
     * The text is chosen before the status changes. The DisplayText reply in DISPLAY_RESULT then
     * finishes the flow.
     */
    protected fun displayResult() {
        val resultText: String = getTransactionResult()
        status = Status.DISPLAY_RESULT
        context.writeMessage(RamMessage.DisplayText(resultText))
    }

    /**
     * 3133 and 3137 are the codes this class uses for cardholder cancel and POS abort, so both
     * show the cancelled text. Any other error code shows the generic error text.
     */
    protected fun getTransactionResult(): String {
        return if (nextEvent is ErrorPoiEvent) {
            val errorCode = (nextEvent as ErrorPoiEvent).errorCode
            if (errorCode == 3133 || errorCode == 3137) {
                context.config.language.canceled()
            } else {
                context.config.language.error()
            }
        } else {
            if (context.isApproved) {
                context.config.language.approved()
            } else {
                context.config.language.notAuthorised()
            }
        }
    }

    private fun cardCanceled() {
        error("User cancelled", 3133)
    }

    /**
     * The final result bundles the payment data with the stored host response. done() then stops
     * the reader or clears the display before it is emitted.
     */
    protected fun requestCompletePoiEvent() {
        nextEvent =
            RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                FinalPaymentResult(paymentData, context.hostResponseData, context.interacData, null),
            )
        done()
    }

    private fun error(ramError: RamStatus.RamError) {
        error(ramError.message, ramError.errorCode)
    }

    /**
     * The default reversal flag is read from the context at call time. Each call replaces any
     * pending result, so the last error recorded wins.
     */
    private fun error(
        errorMessage: String,
        errorCode: Int = 3135,
        exception: Exception? = null,
        requiresHostReversal: Boolean = context.requiresHostReversal(),
    ) {
        nextEvent =
            ErrorPoiEvent(errorMessage, errorCode, exception, requiresHostReversal, paymentData, null, null)
        status = Status.ERROR_STOP
        done()
    }

    /**
     * readerActive is cleared before Stop is sent, so a second call sends Display.Clear instead.
     * Stop's reply goes to handleStop, and Clear's reply goes to the Display.Clear branch.
     */
    private fun done() {
        if (context.readerActive) {
            context.readerActive = false
            context.writeMessage(RamMessage.Emv.Stop)
        } else {
            context.writeMessage(RamMessage.Display.Clear)
        }
    }

    /**
     * The first byte of the reply is the reader's outcome. 0 means an inserted chip that needs the
     * amount, 2 a swipe, 3 a contactless final decision, and 4 a contactless read that needs
     * online authorization.
     */
    private fun emvTransactionStarted(response: ImmutableByteBuffer) {
        when (response[0].toInt()) {
            0 -> {
                context.logger.i("Amount DOL returned")
                // The tags go into the shared holder, and the card is built from it, so
                // card.tagHolder carries them.
                RamTagHelper.getTags(tagHolder, response, RamTagHelper.amountDolTags, context.logger)

                card = cardDataConverter.cardFromTagData(tagHolder, "icc")
                getKsn()
            }
            1 -> {
                context.logger.i("List of AIDs returned")
                // Any unsupported first byte also ends in an error.
                val preferredAid = getPreferredAid(emptyList())
                if (preferredAid != null) {
                    context.writeMessage(RamMessage.Emv.FinalApplicationSelection(preferredAid))
                } else {
                    error("Device returned 0 AIDs to choose during final AID selection.")
                }
            }
            2 -> {
                context.logger.i("Magnetic Card Data returned")
                context.updateProgress(
                    RamProgress(progressMessage = PoiDeviceProgressMessage.SWIPE_DETECTED),
                )
                // A failed parse has already recorded an error, so the method returns without
                // showing the authorising text.
                card = getSwipeData(response) ?: return
                context.readerActive = false
                displayAuthorising()
            }
            3 -> {
                context.logger.i("Contactless transaction approved offline or declined")
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.TAP_DETECTED))
                RamTagHelper.getTags(
                    tagHolder,
                    response,
                    RamTagHelper.contactlessResponseDolTags,
                    context.logger,
                )
                card = cardDataConverter.clessCardFromTagData(tagHolder)
                // Reached only with a contactless final decision, so the flow ends here through
                // one of approvedOffline's errors.
                approvedOffline()
            }
            4 -> {
                context.logger.i("Contactless transaction requires online authorisation")
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.TAP_DETECTED))
                RamTagHelper.getTags(
                    tagHolder,
                    response,
                    RamTagHelper.contactlessOnlineDolTags,
                    context.logger,
                )
                card = cardDataConverter.clessCardFromTagData(tagHolder)
                getKsn()
            }

            else -> error("emvTransactionStarted message not supported")
        }
    }

    /**
     * Parses into the card's own tag holder, so isChipDecline and the 0x9F06 lookup see these
     * tags.
     */
    private fun emvTransactionContinued(response: ImmutableByteBuffer) {
        when (response[0].toInt()) {
            0 -> {
                context.logger.i("Approved offline or declined")
                RamTagHelper.getTags(
                    card.tagHolder,
                    response,
                    RamTagHelper.responseDolTags,
                    context.logger,
                )
                approvedOffline()
            }
            1 -> {
                context.logger.i("Card requests online approval")
                RamTagHelper.getTags(
                    card.tagHolder,
                    response,
                    RamTagHelper.onlineDolTags,
                    context.logger,
                )

                // Online approval goes to the host using the amount stored at CONTINUE_PAYMENT.
                startAuthRequest(paymentAmount)
            }
            2 -> {
                context.logger.i("Card requests online approval")
                // A swipe can still come back at this stage. It replaces the chip card and follows
                // the swipe path.
                card = getSwipeData(response) ?: return
                displayAuthorising()
            }
            else -> error("EmvTransactionContinued message not supported")
        }
    }

    /**
     * Reply to CompleteTransaction after the host response. It either starts an SCA restart or
     * parses the card's final tags and evaluates the result.
     */
    private fun emvTransactionComplete(response: ImmutableByteBuffer) {
        // Checked before parsing the response. An online "try contact" decline on a contactless
        // read first tries an SCA restart; if none happens, the response is handled as usual.
        if (context.hostResponseData?.status == AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT &&
            (card.entryMode() == "ricc" || card.entryMode() == "rfid") &&
            attemptRestartWithSCA()
        ) {
            return
        }
        // 0 is the contact chip reply and 1 is the contactless reply. Each is parsed with its own
        // tag list.
        when (response[0].toInt()) {
            0 -> {
                context.logger.i("Approved offline or declined")
                RamTagHelper.getTags(
                    card.tagHolder,
                    response,
                    RamTagHelper.responseDolTags,
                    context.logger,
                )
                handleResultAndExit()
            }
            1 -> {
                context.logger.i("Contactless transaction complete")
                RamTagHelper.getTags(
                    card.tagHolder,
                    response,
                    RamTagHelper.contactlessResponseDolTags,
                    context.logger,
                )
                handleResultAndExit()
            }
            else -> error("emvTransactionComplete message not supported")
        }
    }

    /**
     * Returns true only when a restart was started. It returns false when the marker tag already
     * exists or when no restart path fits.
     */
    private fun attemptRestartWithSCA(): Boolean {
        // 0xDFFF0A marks that an SCA upgrade was already requested
        if (customTransactionTags.get(0xdfff0a) != null) {
            context.logger.d("Declining Transaction, SCA Already attempted.")
            return false
        } else {
            val cardBin = card.bin()
            val cardBrand = CardHelper.getCardBrand(paymentOptions.binMap, cardBin)
            val deviceTerminalCapabilities = FormFactorHelper.getFormFactorCapabilities(tagHolder, cardBrand, false)

            // 0x9F33: terminal capabilities
            val thirdByteTerminalType = card.tagHolder[0x9f33]
            // Bit 0x40 of the second value byte of 0x9F33 is read as online PIN support. A missing
            // tag counts as no support.
            val supportsOnlinePIN =
                thirdByteTerminalType != null && (thirdByteTerminalType.value[1].toInt() and 64) == 64

            context.logger.d(
                "[SCA Details] Brand: $cardBrand Supports Online PIN: $supportsOnlinePIN, " +
                    "Supports Insert: ${deviceTerminalCapabilities.supportsInsert}, " +
                    "Is Consumer Device: ${deviceTerminalCapabilities.isConsumerDevice}, " +
                    "Supports CVM: ${deviceTerminalCapabilities.supportsConsumerDeviceCVM}, " +
                    "9f33: ${thirdByteTerminalType?.textValue}",
            )

            // Without online PIN, a device that takes inserted cards restarts contact only.
            // Example: supportsOnlinePIN false and supportsInsert true gives contactless disabled.
            if (!supportsOnlinePIN && deviceTerminalCapabilities.supportsInsert) {
                context.logger.i("Restarting Transaction in Contact Mode.")
                restartTransactionWithSCA(enableContactless = false, isMobileDevice = false)
            } else if (supportsOnlinePIN && !deviceTerminalCapabilities.isConsumerDevice) {
                context.logger.i("Restarting Transaction with Contactless Enabled.")
                restartTransactionWithSCA(enableContactless = true, isMobileDevice = false)
            } else if (supportsOnlinePIN || deviceTerminalCapabilities.supportsConsumerDeviceCVM) {
                context.logger.i("Restarting Transaction with Contactless Enabled for Consumer Devices.")
                restartTransactionWithSCA(
                    enableContactless = true,
                    isMobileDevice = deviceTerminalCapabilities.isConsumerDevice,
                )
            } else {
                context.logger.i("${deviceTerminalCapabilities.formFactor.name} does not support insert. Ending transaction.")
                return false
            }
            return true
        }
    }

    /**
     * Sets the SCA flag, the reader flags and the marker, then calls done(). When the reader is
     * active, its Stop reply reaches handleStop, and RESTART_TRANSACTION makes that re-enter
     * PAYMENT.
     */
    private fun restartTransactionWithSCA(
        enableContactless: Boolean,
        isMobileDevice: Boolean,
    ) {
        context.scaUpgradeRequested = true
        this.enableContactless = enableContactless
        status = Status.RESTART_TRANSACTION

        // The marker's one-byte value is 1 for a consumer device and 0 otherwise. It is sent with
        // the next StartTransaction.
        customTransactionTags.put(
            0xdfff0a,
            ChipTag.createAsciiFromHex(
                0xdfff0a,
                ImmutableByteBuffer.create((if (isMobileDevice) 1 else 0).toByteArray(1)),
            ),
        )
        // Drops tags from the previous read so they cannot mix with the restarted one.
        tagHolder.clear()
        done()
    }

    companion object {
        private const val NO_EMV_RESPONSE = "No EMV response!"
        private const val POS_ABORT = "POS Abort"
    }

    /**
     * Phases of the flow. The device handlers check these values to decide whether a reply belongs
     * to the current step.
     */
    protected enum class Status {
        INACTIVE,
        WAITING_FOR_AUTH_RESPONSE,
        RUNNING_EMV,
        MANUAL_ENTRY,
        GET_KSN,
        EMV_COMPLETE,
        ERROR_STOP,
        DISPLAY_TEXT,
        RESTART_TRANSACTION,
        DISPLAY_RESULT
    }
}
