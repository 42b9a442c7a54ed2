/*
 * Drives the contactless EMV phase of a payment after a tap. It turns POS requests and card-reader
 * device messages into state changes and authorization requests. The card, PIN, cashback and
 * amount fields hold what earlier messages delivered, so later handlers can use them. The usual
 * order is a tap, then GotCardData, then a CONTINUE_PAYMENT from the POS, which leads to a
 * cashback prompt, DCC or authorization. A try-contact or extra-auth decline may instead restart
 * the card read or ask for an online PIN, and this is attempted once per context.
 */
package com.valrefen.castles.flow

import CTOS.CtEMVCL
import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.printFormat
import com.valrefen.castles.comm.AnyShim
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.transaction.AccountSelectorDialog
import com.valrefen.castles.comm.transaction.CardReadInitiator
import com.valrefen.castles.comm.transaction.ContactlessCardReader
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED
import com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT
import com.valrefen.poilib.CardBrand
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.FormFactorCapabilities
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.PosRequestMessageType.AUTHORIZATION
import com.valrefen.poilib.PosRequestMessageType.CANCEL
import com.valrefen.poilib.PosRequestMessageType.CONTINUE_PAYMENT
import com.valrefen.poilib.PosRequestMessageType.DCC_RATES_RESPONSE
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FormFactorHelper
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State for the contactless read. Its collaborators are injected so each can be replaced; the
 * secondary constructor takes them all from context.channel, and the coroutine scope defaults to
 * the main dispatcher.
 */
@Suppress("DEPRECATION")
class EmvClessReadState(
    context: CastlesContext,
    private val paymentOptions: PaymentOptions,
    private val cardReadInitiator: CardReadInitiator,
    private val contactlessCardReader: ContactlessCardReader,
    private val emvcl: CtEMVCL,
    private val cvmAnalysis: AnyShim<Byte?>,
    private val chipTagHolder: AnyShim<ChipTagHolder?>,
    private val cancelPinEntry: () -> Unit,
    private val accountSelectorDialog: AccountSelectorDialog?,
    coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.main)
) : AbstractCastlesState(context) {

    /**
     * Stays null until a GotCardData message arrives. Authorization requests, SCA checks and the
     * CVM update all read it, so handlers run before that point pass or test null.
     */
    private var card: CastlesCardData? = null
    /** The pin entered, if any. */
    private var pinData: CastlesPinData? = null
    /**
     * Set only by a CashbackAmount message that passes the max check. While it is null, the
     * PIN-upgrade and account-selection paths fall back to paymentOptions.cashbackAmount.
     */
    private var userCashbackAmount: BigDecimal? = null
    /**
     * Starts at the options total and is replaced by the amount in CONTINUE_PAYMENT. The cashback,
     * PIN-upgrade and account paths add userCashbackAmount on top of it, but the DCC and plain
     * continue paths send it as is.
     */
    private var paymentAmount: BigDecimal = paymentOptions.totalAmount

    constructor(
        context: CastlesContext,
        paymentOptions: PaymentOptions
    ) : this(
        context,
        paymentOptions,
        context.channel.cardReadInitiator,
        context.channel.contactlessCardReader,
        context.channel.emvcl,
        context.channel.cvmAnalysisShim,
        context.channel.chipTagHolderShim,
        context.channel::cancelPinEntry,
        context.channel.accountSelectorDialog
    )

    init {
        // Sets up payment data from the unmodified options, with no card and no modifications,
        // before any message is handled.
        updatePaymentData(paymentOptions, null, null)
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)

        // A message type not listed here only raises an informational event; the state stays the
        // same.
        when (posMessage.type) {
            CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            AUTHORIZATION -> handleAuthorization(posMessage)
            DCC_RATES_RESPONSE -> handleDccRates(posMessage)
            CANCEL -> handleCancel()
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: ${posMessage.type}"))
        }
    }

    /**
     * Finishes the DCC step. A cancelled selection ends with a user-cancel error. Any other
     * status, or null data, goes on to authorization with that DCC data. The amount sent excludes
     * any user-entered cashback.
     */
    private fun handleDccRates(posMessage: PosRequestMessage) {
        val data = posMessage.data as DccSelectionData?
        if (data?.status == DccSelectionStatus.CANCELLED) {
            exitWithError("UserCancel at DCC selection", 0x0C3D)
            return
        }

        val type = paymentOptions.transactionType
        val total = paymentAmount

        startAuthRequest(card, pinData, type, total, paymentOptions.cashbackAmount, data)
    }

    /**
     * Handles the POS's go-ahead after card data. It first applies any amount changes, then picks
     * one path: stop, hand off to POS flow, cashback prompt, DCC, or straight to authorization.
     */
    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        val modifiedPaymentData = posMessage.data as ModifiedPaymentData?
        if (modifiedPaymentData?.deviceBehavior == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
            // Returns before the amount or payment data are updated, so this message changes
            // nothing in this state.
            return
        }

        updatePaymentData(paymentOptions, modifiedPaymentData, card)
        // A null modification or null amount resets the amount to the original total. For example,
        // a modified amount of 40 on a total of 50 makes later requests use 40.
        paymentAmount = modifiedPaymentData?.amount ?: paymentOptions.totalAmount
        // The POS takes over. A request-complete POS_FLOW event is sent and the state moves online
        // without authorizing here.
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

        // Read from the shim up front, but only the DCC branch uses it, as a flag that is true
        // when the value equals 0x04.
        val cvmAnalysis = cvmAnalysis()?.toInt()
        // The prompt is offered only when no cashback is preset, the options ask for cashback, and
        // the card qualifies. The PAYMENT message is passed on so the prompt state starts with
        // these options.
        if (!paymentOptions.getHasCashBackAmount() && paymentOptions.isAttemptCashback &&
            isEligibleForCashback(card, paymentOptions)
        ) {
            setNextState(CashbackPromptState(context, this))
            passPosRequestMessageToNextState(
                PosRequestMessage(
                    PosRequestMessageType.PAYMENT,
                    paymentOptions
                )
            )
        } else if (paymentOptions.isAttemptDcc) {
            // Authorization waits for a DCC_RATES_RESPONSE, which handleDccRates turns into the
            // request.
            goToDccState(paymentData, card, cvmAnalysis == 0x04)
            setEvent(InformationalPoiEvent("Waiting for DCC rates response"))
        } else {
            startAuthRequest(
                card, pinData, paymentOptions.transactionType,
                paymentAmount, paymentOptions.cashbackAmount
            )
        }
    }

    /**
     * Checks for a contactless SCA retry before the common authorization handling. When a restart
     * or PIN request starts, the response is not passed to the superclass.
     */
    override fun handleAuthorization(posMessage: PosRequestMessage) {
        val data = posMessage.data as HostResponseData?

        // On a contactless try-contact decline, attempt SCA. If that fails, follow the response.
        if (shouldTryContact(data?.status) && verifyContactlessEntry()) {
            val wasScaAttempted = attemptRestartWithSCA(data?.status)
            if (wasScaAttempted) {
                return
            }
        }

        super.handleAuthorization(posMessage)
    }

    /**
     * Only the two decline statuses that ask for more cardholder verification qualify; null and
     * all other statuses give false.
     */
    private fun shouldTryContact(status: AuthorizationStatus?) = when (status) {
        ONLINE_DECLINE_TRY_CONTACT, ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED -> true
        else -> false
    }

    /**
     * Only the entry modes "ricc" and "rfid" count as contactless; a null card gives false.
     */
    private fun verifyContactlessEntry() = card?.entryMode() == "ricc" || card?.entryMode() == "rfid"

    /**
     * Returns true only if a restart or PIN request was started. The scaUpgradeRequested flag is
     * set by both SCA paths, so a second decline in the same context goes to the normal response.
     * The brand comes from the options' BIN map and the card's BIN, and the form factor comes from
     * the chip tags.
     */
    private fun attemptRestartWithSCA(status: AuthorizationStatus?): Boolean {
        if (context.scaUpgradeRequested) {
            logger.d("Declining Transaction, SCA Already attempted.")
            return false
        }

        val binMap = paymentOptions.binMap
        val cardBrand = CardHelper.getCardBrand(binMap, card?.bin())
        val chipTagHolder = chipTagHolder()
        val formFactor = FormFactorHelper.getFormFactorCapabilities(
            chipTagHolder,
            cardBrand,
            false
        )

        return when (status) {
            // The `!!` throws if no form factor capabilities could be derived.
            ONLINE_DECLINE_TRY_CONTACT -> scaOnlineDeclineTryContact(formFactor!!)
            // For example, a 9F33 value whose second byte is 0x60 gives true, because 0x60 and
            // 0x40 is 0x40. A second byte of 0x20 gives false, and a missing tag compares null
            // with 0x40, which is also false. The `!!` throws if no brand matched.
            ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED -> scaOnlineDeclineTryElevateCVM(
                cardBrand!!,
                // Terminal Capabilities (9F33): online PIN support bit
                card?.tagHolder?.get(0x9F33)?.value?.get(1)
                    ?.toInt()?.and(0x40) == 0x40
            )
            else -> false
        }
    }

    /**
     * The order matters: a card that can be inserted is always sent to contact, even when it is
     * also a consumer device.
     */
    private fun scaOnlineDeclineTryContact(formFactor: FormFactorCapabilities): Boolean {
        return when {
            formFactor.supportsInsert -> {
                logger.i("Restarting Transaction in Contact Mode.")
                restartTransactionWithSCA(
                    enableContactless = false,
                    isMobileDevice = false
                )
                true
            }
            // Only here can isMobileDevice be true, because isConsumerDevice is already true on
            // this branch.
            formFactor.isConsumerDevice && formFactor.supportsConsumerDeviceCVM -> {
                logger.i("Restarting Transaction with Contactless Enabled for Consumer Devices.")
                restartTransactionWithSCA(
                    enableContactless = true,
                    isMobileDevice = formFactor.isConsumerDevice
                )
                true
            }
            else -> {
                logger.i("${formFactor.formFactor.name} does not support insert. Ending transaction.")
                false
            }
        }
    }

    /**
     * Mastercard always gets a PIN request; other brands get one only when online PIN is expected.
     * The flag is set before getPin so the later GotPinData starts the upgraded authorization.
     */
    private fun scaOnlineDeclineTryElevateCVM(
        cardBrand: CardBrand,
        isOnlinePinExpected: Boolean
    ): Boolean {
        if (cardBrand == CardBrand.MASTERCARD || isOnlinePinExpected) {
            context.scaUpgradeRequested = true
            contactlessCardReader.getPin()
            return true
        }
        return false
    }

    /**
     * Queues a new card read for the next state, then switches to CardReadState. The contact
     * restart passes EnabledReaders(true, false, false) and the consumer-device restart passes
     * (false, true, false).
     */
    private fun restartTransactionWithSCA(enableContactless: Boolean, isMobileDevice: Boolean) {
        context.scaUpgradeRequested = true

        if (isMobileDevice || enableContactless) {
            // Both the mobile and the contactless case show tap-again; only the contact-only
            // restart asks for insertion.
            context.updateProgress(PoiDeviceProgressMessage.TAP_CARD_AGAIN)
        } else {
            context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED)
        }

        passDeviceMessageToStartOfNextState(
            CastlesMessage.StartNewCardRead(
                EnabledReaders(!isMobileDevice, enableContactless, false)
            )
        )
        setNextState(CardReadState(context, paymentOptions))
    }

    /**
     * Once host authorization has started, a cancel is ignored and the state stays. Otherwise the
     * kernel transaction and PIN entry are stopped and the state moves online. The error code
     * depends on context.userCancel, and message is used only when userCancel is false.
     */
    private fun handleCancel(message: String? = null) {
        if (context.hasInitiatedHostAuth) {
            setEvent(InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"))
        } else {
            emvcl.cancelTransaction()
            cancelPinEntry()
            context.updateProgress(PoiDeviceProgressMessage.CANCELLED)
            if (context.userCancel) {
                error("UserCancel", 0x0C3D)
            } else {
                error(message ?: "POS cancel", 0x0C41)
            }
            setNextState(OnlineState(context))
        }
    }

    /**
     * Handles card-reader events. Read errors and fall-forward go back to CardReadState, declines
     * and cancels go online, and the other events feed data toward an authorization request.
     */
    override fun handleDeviceMessage(deviceMessage: CastlesMessage) {
        logDeviceMessage(deviceMessage)
        when (deviceMessage) {
            is CastlesMessage.ContactlessCard -> {
                context.updateProgress(PoiDeviceProgressMessage.TAP_DETECTED)
                // Passes the tap's raw data and transaction type to the reader, which later
                // answers with messages such as GotCardData, ContactlessDecline or ReadErrorCLess.
                contactlessCardReader.tryToReadClessCard(
                    deviceMessage.rcData,
                    paymentOptions.transactionType
                )
            }
            is CastlesMessage.GotPinData -> {
                // The PIN is always kept, but it triggers authorization only during an SCA
                // upgrade. Otherwise it waits for a later request.
                pinData = deviceMessage.pinData
                if (context.scaUpgradeRequested) {
                    updateCvmToOnlinePin()
                    // For example, an amount of 50 with user cashback 10 sends 60 with cashback
                    // 10. With no user cashback it sends 50 and the preset cashback.
                    startAuthRequest(
                        card,
                        pinData,
                        paymentOptions.transactionType,
                        paymentAmount + (userCashbackAmount ?: ZERO),
                        userCashbackAmount ?: paymentOptions.cashbackAmount,
                        scaUpgrade = true
                    )
                }
            }
            is CastlesMessage.GotCardData -> {
                card = deviceMessage.cardData
                // A preset cashback on an ineligible card cancels with a custom message, which is
                // reported as a POS cancel unless the user cancelled.
                if (paymentOptions.getHasCashBackAmount() && !isEligibleForCashback(
                        card,
                        paymentOptions
                    )
                ) {
                    handleCancel("Cashback not supported")
                } else {
                    setEvent(PaymentStartedEvent(card))
                }
            }
            is CastlesMessage.ReadErrorCLess -> {
                // Reports the reader's message and formatted code, then restarts the read with all
                // readers enabled.
                setEvent(InformationalPoiEvent("${deviceMessage.message}: ${printFormat(deviceMessage.errorCode)}"))
                context.updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ)
                passDeviceMessageToStartOfNextState(CastlesMessage.StartNewCardRead(EnabledReaders.ALL))
                setNextState(CardReadState(context, paymentOptions))
            }
            is CastlesMessage.UserCanceled -> {
                context.updateProgress(PoiDeviceProgressMessage.CANCELLED)
                error("User canceled", 0x0C3D)
                setNextState(OnlineState(context))
            }
            is CastlesMessage.FallForward -> {
                context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED)
                // Unlike the other read restarts, this one starts the reader directly with the
                // message's reader set rather than queuing a start message.
                cardReadInitiator.tryToReadCard(deviceMessage.enabledReaders)
                setNextState(CardReadState(context, paymentOptions))
            }
            is CastlesMessage.CashbackAmount -> {
                // For example, 150 against a max of 100 cancels. Equal to the max is allowed.
                if (deviceMessage.amount > paymentOptions.maxCashbackAmount) {
                    handleCancel("Cashback amount ${deviceMessage.amount.toPlainString()} is greater than max cashback amount ${paymentOptions.maxCashbackAmount.toPlainString()}")
                    return
                }

                // Authorizes as soon as cashback is entered, adding it to the current amount.
                userCashbackAmount = deviceMessage.amount
                startAuthRequest(
                    card,
                    pinData,
                    paymentOptions.transactionType,
                    paymentAmount + (userCashbackAmount ?: ZERO),
                    userCashbackAmount
                )
            }
            is CastlesMessage.ContactlessDecline -> {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                // Payment data, with a zero amount, is attached only when the decline carries card
                // data.
                error(
                    "Contactless Decline",
                    0x0bc4,
                    paymentData = if (deviceMessage.cardData != null) {
                        PaymentData(
                            deviceMessage.cardData,
                            ZERO,
                            paymentOptions.transactionType
                        )
                    } else null
                )
                setNextState(OnlineState(context))
            }
            is CastlesMessage.RequiresAccountSelection -> {
                // The dialog runs on the state's coroutine scope. Its result comes back through
                // the device listener as UserCanceled or ReceivedAccountSelection instead of
                // acting here.
                coroutineScope.launch {
                    val accountType = accountSelectorDialog?.chooseAccount()
                    if (accountType == null) {
                        logger.d("User rejected Interac Account Selection, cancelling transaction.")
                        deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                    } else {
                        logger.d("User selected Interac Account type: $accountType")
                        deviceMsgListener.messageReceived(
                            CastlesMessage.ReceivedAccountSelection(
                                accountType
                            )
                        )
                    }
                }
            }
            is CastlesMessage.ReceivedAccountSelection -> {
                // Authorizes with the chosen account and no SCA upgrade, using the same amount
                // rule as the PIN path.
                startAuthRequest(
                    card,
                    pinData,
                    paymentOptions.transactionType,
                    paymentAmount + (userCashbackAmount ?: ZERO),
                    userCashbackAmount ?: paymentOptions.cashbackAmount,
                    scaUpgrade = false,
                    accountType = deviceMessage.accountType
                )
            }
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: $deviceMessage"))
        }
    }

    // After an SCA upgrade, store the CVM Results (9F34) with the CVM set to online PIN
    // under tag 0xFFFF01.
    private fun updateCvmToOnlinePin() {
        // Does nothing when there is no card or no 9F34 tag.
        val chipTagHolder = card?.tagHolder ?: return

        val cvmResultsTag = chipTagHolder[0x9F34]
            ?: return

        // `first()` throws on an empty value. The copy leaves 9F34 itself unchanged. For example,
        // a first byte of 0x01 is stored under 0xFFFF01 as 0x42 with the other bytes kept, while
        // 0x02 or 0x42 stores nothing.
        if (!ONLINE_PIN_CVMS.contains(cvmResultsTag.value.first())) {
            val cvmResultsWithOnlinePin = cvmResultsTag.value.copyOf()
            cvmResultsWithOnlinePin[0] = ONLINE_PIN_CVM_2

            card?.tagHolder?.put(0xFFFF01, ChipTag.createAsciiFromHex(
                0xFFFF01,
                ImmutableByteBuffer.create(cvmResultsWithOnlinePin)
            ))
        }
    }

    /**
     * The two first-byte values that updateCvmToOnlinePin treats as online PIN already; the second
     * is written when an upgrade is needed.
     */
    private companion object {
        @Deprecated("")
        const val ONLINE_PIN_CVM_1: Byte = 0x2
        @Deprecated("")
        const val ONLINE_PIN_CVM_2: Byte = 0x42

        private val ONLINE_PIN_CVMS = arrayOf(ONLINE_PIN_CVM_1, ONLINE_PIN_CVM_2)
    }
}
