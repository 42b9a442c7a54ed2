/*
 * Base class for the Castles payment flow states, holding the helpers they share. A subclass
 * starts authorization with startAuthRequest, or fills in data with updatePaymentData; either one
 * stores paymentData on this instance. handleAuthorization later reads it when the host replies.
 * The helpers work through setEvent, setNextState and passPosRequestMessageToNextState on
 * DeviceState and through the shared CastlesContext. That context carries host response, Interac
 * data, progress and flags across states. Each path ends in OnlineState, whether on approval,
 * decline, explicit exit or as the error state.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesConfig
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.cashback.CashbackHelper
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.DccRatesLookupEvent
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.host.AccountType
import java.math.BigDecimal

abstract class AbstractCastlesState(protected val context: CastlesContext) : DeviceState<CastlesMessage>() {

    override fun getErrorState(): DeviceState<CastlesMessage> {
        return OnlineState(context)
    }

    protected val deviceMsgListener: CastlesMessageReceivedListener
        get() = context.channel.deviceMsgListener

    protected val logger: Logger
        get() = context.logger

    /**
     * Only this class assigns it, so it stays null until startAuthRequest or updatePaymentData
     * runs on this same state instance.
     */
    protected var paymentData: PaymentData? = null
        private set

    @Throws(PoiLibFailureException::class)
    abstract override fun handlePosMessage(posMessage: PosRequestMessage)

    protected fun logPosMessage(posMessage: PosRequestMessage) {
        logger.d("${javaClass.simpleName} PosMessage received: ${posMessage.type}")
    }

    protected fun logDeviceMessage(deviceMessage: Any?) {
        logger.d("${javaClass.simpleName} DeviceMessage received: ${deviceMessage?.javaClass?.simpleName}")
    }

    @Throws(PoiLibFailureException::class)
    protected open fun handleAuthorization(posMessage: PosRequestMessage) {

        // The POS message data must be a HostResponseData, or this cast throws ClassCastException.
        val hostData = posMessage.data as HostResponseData

        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
        // Stored in the context before the event is built, because FinalPaymentResult reads
        // context.hostResponseData rather than the local value.
        hostData.apply {
            context.hostResponseData = this
        }

        val event: PoiEvent

        // Only ONLINE_APPROVAL and OFFLINE_APPROVAL count as approved; every other status gives a
        // declined ErrorPoiEvent.
        if (hostData.status == AuthorizationStatus.ONLINE_APPROVAL ||
            hostData.status == AuthorizationStatus.OFFLINE_APPROVAL
        ) {
            context.updateProgress(PoiDeviceProgressMessage.APPROVED)
            event = RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                FinalPaymentResult(paymentData, context.hostResponseData, context.interacData, null)
            )
        } else {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            event = ErrorPoiEvent(
                hostData,
                null,
                paymentData
            )
        }

        setEvent(event)
        setNextState(OnlineState(context))
    }

    protected fun startAuthRequest(
        card: CastlesCardData?,
        pinData: CastlesPinData?,
        transactionType: PaymentTransactionType,
        finalAmount: BigDecimal,
        finalCashbackAmount: BigDecimal? = null,
        dccSelectionData: DccSelectionData? = null,
        scaUpgrade: Boolean = false,
        accountType: AccountType? = null
    ) {

        // For an Interac debit card with Interac supported but no account type, the code asks the
        // device listener for account selection. It then returns with no event, paymentData or
        // progress change. Only a call with a non-null accountType gets past this for such cards.
        if (card?.isInterac() == true && card?.cardType() == PoiCardType.DEBIT &&
            context.supportsInterac && accountType == null
        ) {
            logger.d("account type is null, handling account selection for interac")
            deviceMsgListener.messageReceived(CastlesMessage.RequiresAccountSelection())
            return
        }

        // The card type is updated before PaymentData is built, so whether a PIN block exists is
        // reflected in the data sent.
        context.hasInitiatedHostAuth = true
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED)
        card?.updateCardType(
            hasPinBlock = pinData != null,
            supportsInterac = context.supportsInterac
        )

        paymentData = PaymentData(
            card,
            card?.tagHolder?.posTags,
            finalAmount,
            finalCashbackAmount,
            context.fallbackMode,
            transactionType,
            pinData
        )

        // Same card test as above, now with a known account type. It fills the shared
        // context.interacData from the freshly built paymentData and attaches that same object to
        // it.
        if (card?.isInterac() == true &&
            card?.cardType() == PoiCardType.DEBIT &&
            context.supportsInterac
        ) {
            logger.d("setting data for interac auth, account type is $accountType")

            paymentData?.also { nonNullPaymentData ->
                context.interacData.apply {
                    this.accountType = accountType
                    this.interacMode = true
                    this.finalPaymentAmount = paymentData?.transactionAmount
                    this.paymentMode = paymentData?.paymentTransactionType
                }.also {
                    nonNullPaymentData.interacData = it
                }
            }
        }

        dccSelectionData?.addToPaymentDataIfNeeded(paymentData)

        // Sets the flag and emits AuthRequestEvent; no next state is chosen here, so the current
        // state stays active until the host response arrives.
        paymentData?.isScaUpgrade = scaUpgrade

        setEvent(
            AuthRequestEvent(
                paymentData
            )
        )
    }

    protected val PaymentOptions.hasCashBackAmount: Boolean
        get() = (this.cashbackAmount ?: BigDecimal.ZERO) > BigDecimal.ZERO

    protected fun isEligibleForCashback(card: CastlesCardData?, paymentOptions: PaymentOptions): Boolean {
        return CashbackHelper.isEligibleForCashback(
            context.device as PoiDevice,
            card?.tagHolder?.posTags,
            paymentOptions,
            CastlesConfig.forceCashBack,
            context.cashbackConfig,
            logger
        )
    }

    /**
     * Populates the payment data from the payment options and card data.
     */
    protected fun updatePaymentData(
        paymentOptions: PaymentOptions,
        modifiedPaymentData: ModifiedPaymentData?,
        cardData: CastlesCardData?
    ) {
        // The amount falls back from the modified amount to the total amount and then to zero. For
        // example, with no modified data and a total of 10.00 the amount is 10.00. A null cashback
        // becomes zero and no PIN data is attached.
        paymentData = PaymentData(
            cardData,
            cardData?.tagHolder?.posTags,
            modifiedPaymentData?.amount ?: paymentOptions.totalAmount ?: BigDecimal.ZERO,
            paymentOptions.cashbackAmount ?: BigDecimal.ZERO,
            context.fallbackMode,
            paymentOptions.transactionType,
            null
        )
    }

    /**
     * requiresHostReversal defaults to the context's answer at call time. This only builds the
     * event; error() below emits it.
     */
    protected fun createError(
        errorMessage: String,
        errorCode: Int = 3135,
        exception: Exception? = null,
        requiresHostReversal: Boolean = context.requiresHostReversal(),
        paymentData: PaymentData? = null
    ): ErrorPoiEvent {
        return ErrorPoiEvent(
            errorMessage,
            errorCode,
            exception,
            requiresHostReversal,
            paymentData,
            null,
            null
        )
    }

    protected fun error(
        errorMessage: String,
        errorCode: Int = 3135,
        exception: Exception? = null,
        requiresHostReversal: Boolean = context.requiresHostReversal(),
        paymentData: PaymentData? = null
    ) {
        // Emits the error event without choosing a next state; exitWithError adds the move to
        // OnlineState.
        setEvent(
            createError(
                errorMessage = errorMessage,
                exception = exception,
                requiresHostReversal = requiresHostReversal,
                paymentData = paymentData,
                errorCode = errorCode
            )
        )
    }

    @Throws(PoiLibFailureException::class)
    fun goToDccState(paymentData: PaymentData?, card: CastlesCardData?, hasNoCvmFlag: Boolean = false) {
        // travel to DCC state
        val dccResultState = DccState(context, this)

        // get TLV tag 9F42 from the card data
        val pinPadKeySN =
            card?.tagHolder?.get(0x9F42)?.textValue?.toIntOrNull()

        val dccMessage = PosRequestMessage(
            PosRequestMessageType.DCC_RATES_REQUEST,
            DccRatesLookupEvent(
                card?.bin(),
                paymentData?.transactionAmount,
                card?.cardType(),
                card?.encryptedTrack2(),
                card?.entryMode(),
                pinPadKeySN,
                hasNoCvmFlag
            )
        )
        passPosRequestMessageToNextState(dccMessage)

        setNextState(dccResultState)
    }

    fun exitWithError(errorMsg: String, errorCode: Int) {
        error(errorMsg, errorCode)
        // return user to OnlineState as they have exited out of the transaction
        setNextState(OnlineState(context))
    }
}
