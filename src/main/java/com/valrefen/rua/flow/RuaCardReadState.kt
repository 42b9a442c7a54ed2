/*
 * Runs the card-read step of a payment: it starts a read on the reader, sorts each device reply by
 * response type and then by command, and picks the next state. A single `status` field gates every
 * handler, so a reply is acted on only in the status that expects it. For example, swipe data is
 * parsed only in STARTING_TRANSACTION, and a stop reply is used only in STOPPING_SWIPE. Contact
 * and contactless EMV replies are passed on to the EMV states. A swipe is handled here: it may go
 * through a POS continuation, a credit/debit keypress and a PIN prompt, and then a stop command
 * whose reply leads to host authorization or to raw card data.
 */
package com.valrefen.rua.flow

import com.valrefen.binmap.BinMap
import com.valrefen.poilib.BasicRawCardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.chip.Aid
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.cloneWithTagMap
import com.valrefen.rua.log
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.card.RuaPinData
import com.valrefen.rua.card.isValidBlock
import com.valrefen.rua.card.isValidKSN
import com.valrefen.rua.card.RuaRawCardData
import com.valrefen.rua.data.DisplayControlScreens
import com.roam.roamreaderunifiedapi.KeyPadControl
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.LanguageCode
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ResponseType
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier

import java.util.EnumMap

internal class RuaCardReadState(context: RuaContext) : RuaAbstractState(context) {

    /**
     * Parsed swipe data. It is replaced with a DEBIT copy carrying PIN data after a valid PIN
     * entry, or with a GIFT_CARD copy built from unencrypted tracks.
     */
    private var cardData: RuaCardData? = null
    /**
     * Set only on the raw-read or unencrypted paths. Whether it is non-null when the stop reply
     * arrives decides between handleRawCardData and host authorization.
     */
    private var rawCardData: RawCardData? = null
    private var paymentData: PaymentData? = null
    /**
     * Error reply held while the reader waits for card removal; the removal reply gives it the
     * first chance to throw.
     */
    private var storedMessage: RuaMessage? = null
    /**
     * True when the request was CARD_READ rather than PAYMENT, so swipe results go back as raw
     * card data instead of starting a payment.
     */
    private var isRawCardRead: Boolean = false

    /**
     * Null whenever no payment options have been stored; CardHelper.isGiftCard receives that null
     * as is.
     */
    private val binMap: BinMap?
        get() {
            return context.paymentOpts?.binMap
        }

    /**
     * Read outside the class but changed only here, and logged after every POS or device message.
     */
    var status: Status = Status.INACTIVE
        private set

    enum class Status {
        INACTIVE,
        STARTING_TRANSACTION,
        WAITING_FOR_POS_CONTINUATION,
        STOPPING_SWIPE,
        PROMPTING_FOR_PIN,
        CANCELING,
        REMOVING_CARD,
        CREDIT_DEBIT_SELECTION_DISPLAY,
        WAITING_CREDIT_DEBIT_SELECTION
    }

    /**
     * CANCEL moves to CANCELING only when the inherited cancel handling returns true. Other
     * message types fall through to the base class.
     */
    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.PAYMENT, PosRequestMessageType.CARD_READ -> handlePayment(posMessage)
            PosRequestMessageType.CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            PosRequestMessageType.CANCEL -> if (handleCancelEvent()) {
                status = Status.CANCELING
            }
            else -> super.handlePosMessage(posMessage)
        }
        logStatus(status.name)
    }

    /**
     * Error replies are handled first. A known response type takes precedence over the command, so
     * the command switch only sees replies without a data-bearing response type.
     */
    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        if (deviceMessage.isError()) {
            handleErrorMessage(deviceMessage)
        } else {
            when (deviceMessage.responseType()) {
                ResponseType.LIST_OF_AIDS -> handleAidList(deviceMessage)
                ResponseType.CONTACT_AMOUNT_DOL -> handleEmvContactData(deviceMessage)
                ResponseType.MAGNETIC_CARD_DATA -> handleMsrData(deviceMessage)
                ResponseType.CONTACTLESS_ONLINE_DOL, ResponseType.CONTACTLESS_RESPONSE_DOL -> handleEmvClessData(deviceMessage)

                else -> when (deviceMessage.command()) {
                    Command.EMVTransactionStop -> handleTransactionStop(deviceMessage)
                    Command.KeyPadControl -> handlePinEntry(deviceMessage)
                    Command.DisplayText -> handleDisplayText()
                    Command.CaptureKeyPress -> handleCreditDebitSelection(deviceMessage)
                    Command.WaitForCardRemoval -> handleTransactionEndAfterCardRemoval()
                    else -> handleUnknownMessageEvent(deviceMessage)
                }
            }
        }
        logStatus(status.name)
    }

    @Throws(PoiLibFailureException::class)
    private fun handlePayment(posMessage: PosRequestMessage) {
        // Ignored unless INACTIVE, so a second payment or card-read request during a read does not
        // restart the reader.
        if (status == Status.INACTIVE) {
            isRawCardRead = posMessage.type == PosRequestMessageType.CARD_READ
            val paymentOpts = posMessage.data as PaymentOptions?
            context.paymentOpts = paymentOpts

            sendPaymentRequest(context.paymentOpts)
            status = Status.STARTING_TRANSACTION
        }
    }

    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        // Outside WAITING_FOR_POS_CONTINUATION the message is dropped without effect.
        if (status == Status.WAITING_FOR_POS_CONTINUATION) {
            val modifiedPaymentData = posMessage.data as ModifiedPaymentData?
            when (modifiedPaymentData?.deviceBehavior) {
                // POS takes over the unencrypted data: a POS_FLOW completion is emitted and the
                // flow returns to the online state.
                DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA -> {
                    handlePosFlow()
                    status = Status.INACTIVE
                    return
                }
                // Leaves the state unchanged and sends nothing to the device, so the flow waits
                // for another continuation.
                DeviceBehavior.FORCE_POS_TO_CONTINUE -> {
                    status = Status.WAITING_FOR_POS_CONTINUATION
                    return
                }
                else -> { /* Continue as normal */ }
            }

            // This is the payment data that continueToHostAuth later forwards; a valid PIN entry
            // rebuilds it with PIN data.
            paymentData = providePaymentData(modifiedPaymentData, cardData)

            // Without a credit/debit prompt the stop goes out at once, and its reply decides the
            // next step.
            if (!promptCreditDebit()) {
                sendStop()
            }
        }
    }

    /**
     * For an inserted card, removal means a decline (3134). Otherwise it is treated as a bad
     * contactless read and the card read is requested again; the `!!` throws if no options were
     * stored.
     */
    private fun handleCardRemoved() {
        if (context.isCardInserted) {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
            throw PoiLibFailureException("Card Removed Prematurely", 3134)
        } else {
            context.updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ)
            sendPaymentRequest(context.paymentOpts!!)
            status = Status.STARTING_TRANSACTION
        }
    }

    /**
     * The POS callback, when registered, chooses from the reader's AID list; a null choice becomes
     * an empty string. Without a callback the context's priority list picks. An AID missing from
     * the list is only logged and is still sent for final selection.
     */
    private fun handleAidList(deviceMessage: RuaMessage) {
        val applicationIdentifiers = deviceMessage.get(Parameter.ListOfApplicationIdentifiers) as List<ApplicationIdentifier>
        val aid: String

        val aidSelectionCallback = context.aidSelectionCallback
        if (aidSelectionCallback != null) {
            logger.i("Calling back to POS for AID selection")
            aid = aidSelectionCallback.getAidSelection(
                    applicationIdentifiers.map {
                        Aid(it.aid, it.applicationLabel)
                    }
            )?.aid ?: ""
        } else {
            logger.i("AID selected from AID priority list")
            aid = context.selectAid(applicationIdentifiers.map { it.aid })
        }

        logger.i("Selected AID: $aid")

        if (aid !in applicationIdentifiers.map { it.aid }) {
            logger.e("Invalid AID for current transaction!")
        }

        context.transactionManager.sendCommand(createSelectAidMap(aid), context.ruaMessageResponseHandler)
    }

    /**
     * Contact EMV data is accepted while starting, and also while canceling, since the cancel
     * arrived after the card was read. Any other status throws 3130.
     */
    private fun handleEmvContactData(deviceMessage: RuaMessage) {
        when (status) {
            Status.STARTING_TRANSACTION -> { }
            Status.CANCELING ->
                logger.w("Unable to cancel transaction since we got request too late. Starting EMV flow.")
            else ->
                throw PoiLibFailureException("Unable to handle CONTACT_AMOUNT_DOL in ${status.name}", 3130)
        }

        // The reply is forwarded so that the contact EMV state begins by processing this same
        // message.
        context.hasInitiatedTransaction = true
        passDeviceMessageToStartOfNextState(deviceMessage)
        setNextState(RuaEmvContactState(context))
        status = Status.INACTIVE
    }

    /**
     * Unlike the contact case, contactless data is accepted in any status.
     */
    private fun handleEmvClessData(deviceMessage: RuaMessage) {
        context.hasInitiatedTransaction = true
        passDeviceMessageToStartOfNextState(deviceMessage)
        setNextState(RuaEmvClessState(context))
        status = Status.INACTIVE
    }

    /**
     * A raw read builds RuaRawCardData from the encrypted tracks and sends a stop. A payment emits
     * PaymentStartedEvent and waits for the POS to continue. A swipe arriving in any other status
     * is treated as unknown.
     */
    private fun handleMsrData(deviceMessage: RuaMessage) {
        try {
            if (status == Status.STARTING_TRANSACTION) {
                cardData = RuaCardData(
                        context, deviceMessage, context.paymentOpts?.binMap, context.paymentOpts?.forceCardType)
                if (isRawCardRead) {
                    rawCardData = RuaRawCardData(
                            cardData!!.encryptedTrack1() as String?,
                            cardData!!.encryptedTrack2()!!,
                            null,
                            cardData!!.encryptionMode(),
                            cardData!!.entryMode(),
                            cardData!!.expiryDate(),
                            deviceMessage.get(Parameter.KSN).toString(),
                            tracke = cardData!!.encryptedTrackCombined() as String?,
                            track1e = cardData!!.encryptedTrack1() as String?,
                            track2e = cardData!!.encryptedTrack2()
                    )
                    sendStop()
                } else {
                    setEvent(PaymentStartedEvent(cardData))
                    status = Status.WAITING_FOR_POS_CONTINUATION
                }
            } else {
                handleUnknownMessageEvent(deviceMessage)
            }
        } catch (e: Exception) {
            if (!handleUnencryptedCardReadData(deviceMessage)) {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                throw PoiLibFailureException("Failed to parse magnetic stripe data!", 3127, e)
            }
        }
    }

    /**
     * Reply to the stop command sent by sendStop. A stop reply in any other status is treated as
     * unknown.
     */
    private fun handleTransactionStop(deviceMessage: RuaMessage) {
        if (status == Status.STOPPING_SWIPE) {
            if (rawCardData != null) {
                handleRawCardData()
            } else {
                continueToHostAuth()
            }
        } else {
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * Returns false for gift cards, or when the reader lacks PIN or display support. On true, the
     * display update's DisplayText reply continues the selection in handleDisplayText.
     */
    private fun promptCreditDebit(): Boolean {
        if (cardData?.cardType() != PoiCardType.GIFT_CARD
                && context.canSupportPin()
                && context.canSupportDisplay()) {

            context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION)
            context.updateDisplay(DisplayControlScreens.CREDIT_DEBIT_PROMPT)

            status = Status.CREDIT_DEBIT_SELECTION_DISPLAY
            return true
        }
        return false
    }

    /**
     * Key capture starts only after the credit/debit screen is shown. A DisplayText reply in any
     * other status is ignored.
     */
    private fun handleDisplayText() {
        if (status == Status.CREDIT_DEBIT_SELECTION_DISPLAY) {
            context.keyPadControl!!.captureKeyPress(30000, context.ruaMessageResponseHandler)
            status = Status.WAITING_CREDIT_DEBIT_SELECTION
        }
    }

    /**
     * Enter, when PIN is supported, leads to the PIN prompt, and Cancel ends the flow as a user
     * cancel. Any other key, or a missing value, sends the stop and continues without a PIN.
     */
    private fun handleCreditDebitSelection(deviceMessage: RuaMessage) {
        val keyCaptured: String? = deviceMessage.get(Parameter.CaptureKeyPress) as String?
        if ("Enter Key".equals(keyCaptured, true) && context.canSupportPin()) {
            promptForPin()
        } else if ("Cancel Key".equals(keyCaptured, true)) {
            userCancel()
        } else {
            sendStop()
        }
    }

    /**
     * When PIN is unsupported, nothing is sent and the status is left unchanged.
     */
    private fun promptForPin() {
        if (context.canSupportPin()) {
            context.keyPadControl!!.promptPinTDESBlockWithOnGuardEncryptedPAN(
                    LanguageCode.ENGLISH, "00", "00010001",
                    null, true, 12800, KeyPadControl.PinByPassOption.PinByPassOptionNotAllowed,
                    context.ruaMessageResponseHandler)
            status = Status.PROMPTING_FOR_PIN
        }
    }

    /**
     * The PIN block and KSN must both pass their validity checks. Otherwise the card data stays as
     * it was, and the stop is sent either way.
     */
    private fun handlePinEntry(deviceMessage: RuaMessage) {
        val encryptedIsoPinBlock: String? = deviceMessage.get(Parameter.EncryptedIsoPinBlock) as String?
        val ksn: String? = deviceMessage.get(Parameter.KSN) as String?

        val pinData: RuaPinData? = if (encryptedIsoPinBlock.isValidBlock() && ksn.isValidKSN()) {
            RuaPinData(encryptedIsoPinBlock!!, ksn!!)
        } else {
            null
        }

        if (pinData != null) {
            // The card is re-typed as DEBIT. paymentData is non-null here because the PIN prompt
            // is reached only after handleContinuePayment set it.
            cardData = RuaCardData(cardData!!, PoiCardType.DEBIT, pinData)
            paymentData = paymentData!!.cloneWithTagMap(
                    context.chipTags.posTags,
                    cardData!!,
                    cardData!!.pinData)
        }
        sendStop()
    }

    /**
     * Called when the stop reply finds raw data. A raw read completes with CARD_DATA and returns
     * to online. If unencrypted data may be returned, the POS gets basic raw data and a
     * continuation is awaited. A gift-card BIN only replaces cardData, while the status stays
     * STOPPING_SWIPE. Anything else throws.
     */
    private fun handleRawCardData() {
        if (isRawCardRead) {
            setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.CARD_DATA, rawCardData))
            setNextState(RuaOnlineState(context))
            status = Status.INACTIVE
            context.updateProgress(PoiDeviceProgressMessage.IDLE)
        } else if (context.paymentOpts != null && context.paymentOpts!!.canReturnUnencryptedData()) {
            val basicRawCardData = BasicRawCardData("ingenico", "swiped", rawCardData,
                    context.paymentOpts?.forceCardType)
            setEvent(PaymentStartedEvent(basicRawCardData))
            status = Status.WAITING_FOR_POS_CONTINUATION
        } else if (CardHelper.isGiftCard(binMap, rawCardData?.track2Data)) {
            cardData = RuaCardData(rawCardData!!, PoiCardType.GIFT_CARD)
        } else {
            throw PoiLibFailureException("Unexpected raw card data!")
        }
    }

    /**
     * The CONTINUE_PAYMENT message carries paymentData into the host authorization state as its
     * first input.
     */
    private fun continueToHostAuth() {
        passPosRequestMessageToNextState(
                PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, paymentData))
        setNextState(RuaHostAuthState(context, null))
        status = Status.INACTIVE
    }

    /**
     * Its EMVTransactionStop reply is handled only because the status is set to STOPPING_SWIPE
     * here.
     */
    private fun sendStop() {
        val inputMap = RuaParameterHelper.createTransactionStopInputMap()
        context.transactionManager.sendCommand(inputMap, context.ruaMessageResponseHandler)
        status = Status.STOPPING_SWIPE
    }

    /**
     * Fallback when encrypted parsing fails. Missing parameters become the text "null" through
     * Kotlin's toString on null, and the entry mode defaults to "swiped". A true result means the
     * read was handled; false tells the caller to decline.
     */
    private fun handleUnencryptedCardReadData(deviceMessage: RuaMessage): Boolean {
        val entryMode = RuaCardData.getEntryMode(
                deviceMessage) ?: "swiped"
        val rawCardData = RuaRawCardData(
                deviceMessage.get(Parameter.Track1Data).toString(),
                deviceMessage.get(Parameter.Track2Data).toString(),
                deviceMessage.get(Parameter.PAN).toString(),
                null,
                entryMode,
                deviceMessage.get(Parameter.ApplicationExpirationDate).toString(),
                deviceMessage.get(Parameter.KSN).toString())

        // For a raw read, or when unencrypted data is allowed, the data is stored so that the stop
        // reply routes to handleRawCardData.
        if (isRawCardRead ||
                ((context.paymentOpts != null) &&
                context.paymentOpts!!.canReturnUnencryptedData())) {
            this.rawCardData = rawCardData
            sendStop()
            return true
        } else {
            // A gift-card BIN starts the payment with unencrypted data. Otherwise a stop is sent
            // before returning false, so the device is stopped even though the caller then throws.
            return if (CardHelper.isGiftCard(binMap, rawCardData.track2Data)) {
                cardData = RuaCardData(rawCardData, PoiCardType.GIFT_CARD)
                setEvent(PaymentStartedEvent(cardData))

                status = Status.WAITING_FOR_POS_CONTINUATION
                true
            } else {
                sendStop()
                false
            }
        }
    }

    /**
     * Final AID selection command map; an empty AID from a null POS choice is sent unchanged.
     */
    private fun createSelectAidMap(aid: String): EnumMap<Parameter, Any> {
        val parameters = EnumMap<Parameter, Any>(Parameter::class.java)
        parameters[Parameter.Command] = Command.EMVFinalApplicationSelection
        parameters[Parameter.ApplicationIdentifier] = aid
        return parameters
    }

    /**
     * Reached when the reader reports the card was taken out after a pended error. The stored
     * error is given the first chance to throw; otherwise the result is a decline with 3130.
     */
    private fun handleTransactionEndAfterCardRemoval() {
        storedMessage?.throwExceptionIfError(context, this)
        context.updateProgress(PoiDeviceProgressMessage.DECLINED)
        throw PoiLibFailureException("Got unexpected card removal", 3130)
    }

    /**
     * The input map is built from the context and the options passed in. A failure surfaces as
     * PoiLibFailureException to handlePayment or handleCardRemoved.
     */
    @Throws(PoiLibFailureException::class)
    private fun sendPaymentRequest(paymentOpts: PaymentOptions?) {
        val inputMap = RuaParameterHelper.createCardReadInputMap(context, paymentOpts)
        context.transactionManager.sendCommand(inputMap, context.ruaMessageResponseHandler)
    }

    /**
     * Completes the request as a POS_FLOW result and sets progress back to IDLE.
     */
    private fun handlePosFlow() {
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POS_FLOW, PosFlowPoiEvent()))
        setNextState(RuaOnlineState(context))
        context.updateProgress(PoiDeviceProgressMessage.IDLE)
    }

    /**
     * Order matters. Card removal is checked first, then timeout. Any other error with a card
     * inserted waits for removal, unless the device itself was removed. PIN bypass and PIN abort
     * are reached only when no card is inserted or the device was removed.
     */
    private fun handleErrorMessage(deviceMessage: RuaMessage) {
        when {
            deviceMessage.isCardRemovedResponse -> handleCardRemoved()
            // A timeout with a card inserted waits for removal first. Otherwise the read is
            // declined with 3128, and the online state waits for the declined prompt to finish
            // showing.
            deviceMessage.isTimeoutExpired -> {
                if (context.isCardInserted) {
                    pendMessageForCardRemoval(deviceMessage)
                } else {
                    context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                    val errorDisplayPromise = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
                    setEvent(ErrorPoiEvent("Timeout has expired", 3128))
                    setNextState(RuaOnlineState(context, delayInitForPrompt = errorDisplayPromise))

                    status = Status.INACTIVE
                }
            }
            context.isCardInserted && !deviceMessage.isDeviceRemovedResponse -> pendMessageForCardRemoval(deviceMessage)
            // Bypass sends the stop without PIN data, so cardData keeps its original type.
            deviceMessage.command() == Command.KeyPadControl && deviceMessage.errorCode() == ErrorCode.PIN_BY_PASS -> {
                logger.i("Pin bypass, continue as credit")
                sendStop()
            }
            deviceMessage.command() == Command.KeyPadControl && deviceMessage.errorCode() == ErrorCode.PIN_ENTRY_ABORTED -> userCancel()
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * The error is kept in storedMessage until the WaitForCardRemoval reply arrives.
     */
    private fun pendMessageForCardRemoval(deviceMessage: RuaMessage) {
        storedMessage = deviceMessage
        waitForCardRemoval()
        status = Status.REMOVING_CARD
    }

    /**
     * Ends the read with error 3133. The online state delays its start until the cancelling prompt
     * has been shown.
     */
    private fun userCancel() {
        context.updateProgress(PoiDeviceProgressMessage.CANCELLED)
        val errorDisplayPromise = context.updateDisplay(DisplayControlScreens.CANCELLING_PROMPT)
        setEvent(ErrorPoiEvent("UserCancel", 3133))
        setNextState(RuaOnlineState(context, delayInitForPrompt = errorDisplayPromise))

        status = Status.INACTIVE
    }
}
