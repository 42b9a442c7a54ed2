/*
 * Runs one card transaction between a POI device driver and the Freeway host API, and reports the
 * outcome through the FCC callbacks. start() either begins the payment or shows a tip prompt.
 * After that the device pushes PoiEvents into onEvent, which dispatches each one by type to a
 * handler. The handlers call Freeway through the lane executor and answer the driver with
 * authorize, promptDcc, continuePayment or beginPayment. The shared RequestBundle is changed in
 * place across events: authorization fills in card, POS, network and DCC data, a finished tip
 * updates the totals, and an error replaces the network data before a void. The host response kept
 * in res is later used for receipts and voids.
 */
package com.valrefen.fcc

import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.VoidResponseType
import com.valrefen.network.freeway.builders.DccRateRequestBuilder
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.models.DccRateRequestData
import com.valrefen.network.freeway.models.VoidServiceReason
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.dcc.DccRatesPromptData
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.DccRatesLookupEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.KeyExchangeEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.tip.PromptForTipRequest

import java.math.BigDecimal
import java.util.UUID

/**
 * An implementation of [PoiEventListener] that hooks the general POI flow up to the FCC's existing Freeway implementation.
 *
 * The calls into FCC go as follows:
 *
 * * start(): Starts a new payment on the device, prompting for a tip first when tips are enabled.
 * * onEvent() -> handleAuthEvent(): Called when the device requests authorization. The request is sent to Freeway and the response is stored and passed back to the device.
 * * onEvent() -> handleKeyExchangeEvent(): Called when the device requests a key exchange.
 * * onEvent() -> handleRequestCompleteEvent(): Called when the device finishes a payment, a tip prompt or hands the flow over to the POS.
 * * onEvent() -> handleErrorEvent(): If there is some kind of error, either with the POI or Freeway, this is called.
 */
internal class PaymentEventListener(
    private val logger: Logger,
    private val driver: PoiDeviceDriver,
    private val api: FreewayApi,
    private val req: RequestBundle,
    private val callbacks: FccCallbacks,
    private val fccLaneExecutor: FccLaneExecutor,
    private val fccConfigHolder: FccConfigHolder
) : PoiEventListener {
    /**
     * Set only by start(). handlePaymentStartEvent and the TIP_COMPLETE branch dereference it with
     * !!, so start() must run before the device sends those events.
     */
    private var paymentOptions: PaymentOptions? = null

    /**
     * Holds the host response from the last authorization, or the offline decline that replaced a
     * failed call. It is cleared by start() and read when building results and when voiding after
     * an error.
     */
    var res: TransactionResponse? = null

    /**
     * These four config values are read once, when the listener is constructed, so later changes
     * to fccConfigHolder do not reach them.
     */
    private val binMap = fccConfigHolder.binMap
    private val generalConfig = fccConfigHolder.generalConfig
    private val receiptConfig = fccConfigHolder.receiptConfig
    private val dccBinChecker = fccConfigHolder.dccBinChecker

    /**
     * Identifies this transaction in every success and failure response. UUID.fromString throws
     * IllegalArgumentException if the guid is not a valid UUID string, and that makes construction
     * fail.
     */
    private val id: UUID = UUID.fromString(req.posSyncId.guid)

    @Throws(PoiLibFailureException::class)
    fun start(paymentOptions: PaymentOptions) {
        // Clears the previous response so a restarted flow never reports a stale authorization.
        res = null
        this.paymentOptions = paymentOptions

        // compareTo ignores scale, so a base amount of 0.00 counts as zero just as 0 does. A null
        // base amount is also treated as zero. Despite its name, the flag is true exactly when
        // there is nothing to tip on.
        val hasValidTipAmount = BigDecimal.ZERO.compareTo(paymentOptions.baseAmount ?: BigDecimal.ZERO) == 0

        // A tip prompt is shown only when all four conditions hold: tips are enabled, the
        // transaction is not a refund, it is not a forced swipe, and the base amount is non-zero.
        // For example, a base amount of 12.50 with tips enabled on a sale prompts for a tip, while
        // a base amount of 0 goes straight to beginPayment.
        if (generalConfig.tipEnabled &&
            paymentOptions.transactionType != PaymentTransactionType.REFUND &&
            !paymentOptions.isForceSwipe &&
            !hasValidTipAmount
        ) {
            val data = PromptForTipRequest(
                amountOne = generalConfig.tipOption1,
                amountTwo = generalConfig.tipOption2,
                amountThree = generalConfig.tipOption3,
                amountDueMinor = paymentOptions.baseAmount,
                currency = paymentOptions.displayCurrency,
                decimalFormat = paymentOptions.decimalFormat
            )

            // The formatter is applied to the tip data together with the device properties,
            // features and request before the data is handed to the driver.
            DEFAULT_TIP_REQUEST_FORMATTER.format(driver.underlyingDevice.properties, driver.underlyingDevice.features, req.request, data)

            // The payment is not started here. It begins later, from handleRequestCompleteEvent,
            // once the TIP_COMPLETE result arrives.
            driver.promptForTip(data)
        } else {
            DEFAULT_PAYMENT_START_FORMATTER.format(driver.underlyingDevice.properties, driver.underlyingDevice.features, req.request, paymentOptions)
            driver.beginPayment(paymentOptions)
        }
    }

    override fun onEvent(event: PoiEvent?) {
        // Null events and events without a type are dropped silently.
        if (event?.type == null) return

        // Each branch casts event.value to the type expected for that event type. A value of a
        // different class throws ClassCastException out of onEvent.
        when (event.type) {
            PoiEventType.AUTHORIZE -> (event.value as AuthRequestEvent).let { handleAuthEvent(it) }
            PoiEventType.PAYMENT_START -> (event.value as PaymentStartedEvent).let { handlePaymentStartEvent(it) }
            PoiEventType.REQUEST_COMPLETE -> (event.value as RequestCompletePoiEvent).let { handleRequestCompleteEvent(it) }
            PoiEventType.REQUEST_FAILED -> (event.value as ErrorPoiEvent).let { handleErrorEvent(it) }
            PoiEventType.KEY_EXCHANGE -> (event.value as KeyExchangeEvent).let { handleKeyExchangeEvent(it) }
            PoiEventType.INFORMATIONAL -> (event.value as InformationalPoiEvent).let { logger.i("Got info message: ${it.message}") }
            PoiEventType.LOOKUP_DCC_RATES -> (event.value as DccRatesLookupEvent).let { handleDccLookupEvent(it) }
            else -> logger.w("Ignoring event type: ${event.type.name}")
        }
    }

    private fun handleDccLookupEvent(dccRatesEvent: DccRatesLookupEvent) {
        // A null card type passes this check. Only a known type other than CREDIT is refused.
        if (dccRatesEvent.cardType != null &&
            dccRatesEvent.cardType != PoiCardType.CREDIT
        ) {
            logger.d("Cannot do DCC request for non-CREDIT card type")
            // Empty rates are the answer used on every path where DCC is not offered.
            driver.promptDcc(FccDccRates(null, null))
            return
        }

        // Only "EntryMode", in any letter case, selects entry-mode rules. Every other value,
        // including "BinExclude", goes to the BIN checks.
        if (generalConfig.dccPromptLogic.equals("EntryMode", ignoreCase = true)) {
            handleDCCEntryMode(dccRatesEvent)
        } else {
            handleDCCBinLogic(dccRatesEvent)
        }
    }

    /**
     * Decides from the entry mode. Swiped and keyed cards always get a rate request. Contact chip
     * cards are refused when their currency matches the local one. Contactless cards follow the
     * CVM option. Any other mode string gets empty rates.
     */
    private fun handleDCCEntryMode(dccRatesEvent: DccRatesLookupEvent) {
        val cardCurrency = dccRatesEvent.cardCurrency
        when (dccRatesEvent.entryMode) {
            "swiped", "keyed" -> promptDCC(dccRatesEvent)
            "icc" -> {
                val localCurrencyCode = generalConfig.dccLocalCurrencyCode

                // A card currency of zero is never compared, so such a card still gets a rate
                // request.
                if (cardCurrency != 0 && cardCurrency == localCurrencyCode) {
                    logger.i("Unable to do DCC for entrymode EMV contact")
                    driver.promptDcc(FccDccRates(null, null))
                } else {
                    promptDCC(dccRatesEvent)
                }
            }
            "ricc" -> {
                // Without payment options, or when CVM is required but the card reports none, DCC is skipped
                if (paymentOptions?.dccContactlessOnlyAllowedWhenCvmRequired != false &&
                        (paymentOptions?.dccContactlessOnlyAllowedWhenCvmRequired != true || dccRatesEvent.noCvmFlagSet)
                ) {
                    logger.i("Unable to do DCC for entrymode EMV contactless due to: FccGeneralConfig.dccContactlessOnlyAllowedWhenCvmRequired")
                    driver.promptDcc(FccDccRates(null, null))
                } else {
                    promptDCC(dccRatesEvent)
                }
            }
            else -> driver.promptDcc(FccDccRates(null, null))
        }
    }

    /**
     * Reads the prompt logic and logger from the listener argument, not from the enclosing
     * instance. "BinExclude" uses the exclusive check, and any other value uses the inclusive
     * check.
     */
    private fun isBinValid(checker: DccBinChecker, listener: PaymentEventListener, bin: String): Boolean {
        val isValid: Boolean

        if (listener.generalConfig.dccPromptLogic.equals("BinExclude", ignoreCase = true)) {
            isValid = checker.isBinExclusive(bin)

            if (isValid) {
                listener.logger.i("$bin is not in the list so it is eligible for DCC under BinExclude rules.")
            } else {
                listener.logger.i("$bin is in the list so it is not eligible for DCC under BinExclude rules.")
            }
        } else {
            isValid = checker.isBinInclusive(bin)

            if (isValid) {
                listener.logger.i("$bin is in the list so it is eligible for DCC under BinInclude rules.")
            } else {
                listener.logger.i("$bin is not in the list so it is not eligible for DCC under BinInclude rules.")
            }
        }

        return isValid
    }

    private fun handleDCCBinLogic(dccRatesEvent: DccRatesLookupEvent) {
        // A local copy lets the null check smart-cast the config-derived checker.
        val checker = dccBinChecker
        if (checker == null) {
            logger.e("Unable to do DCC bin rate because no bin range information was loaded!")
            driver.promptDcc(FccDccRates(null, null))
        } else {
            // Any BIN that the checker rejects ends with empty rates, just as a missing checker
            // does.
            val binValid = isBinValid(checker, this, dccRatesEvent.bin)

            if (!binValid) {
                logger.i("Bin is not valid for DCC")
                driver.promptDcc(FccDccRates(null, null))
            } else {
                promptDCC(dccRatesEvent)
            }
        }
    }

    /**
     * Builds a rate request from the existing bundle's configuration plus the event's BIN, amount
     * and encrypted track 2, and sends it under a fresh random UUID rather than the transaction
     * id. The driver is answered on both outcomes: on success the host response is paired with the
     * configured prompt text, and on failure empty rates are sent.
     */
    private fun promptDCC(dccRatesEvent: DccRatesLookupEvent) {
        val builder = DccRateRequestBuilder().copyConfigFromExistingRequestBundle(req)
            .dccRateRequestData(
                DccRateRequestData.builder()
                    .bin(dccRatesEvent.bin)
                    .amount(dccRatesEvent.amount)
                    .encryptedTrack2(dccRatesEvent.encryptedTrack2)
                    .build()
            )

        // The request and its URL both come from the same builder, so the bundle targets the DCC
        // rate endpoint.
        val requestBundle = createRequestBundle(builder.build(), builder.url(), UUID.randomUUID())

        fccLaneExecutor.executeFreewayApiCall(requestBundle, api, DefaultFreewayErrorCallbacks()) { freewayRequestResult ->
            val data = if (freewayRequestResult.success) {
                FccDccRates(freewayRequestResult.res, getDccRatesPromptData())
            } else {
                logger.i("DCC Data was unable to be returned from FreeWay")
                FccDccRates(null, null)
            }

            driver.promptDcc(data)
        }
    }

    /**
     * Passes the host control data from the event, together with the configured offline approval
     * rule, to KeyExchangeHelper, which talks to Freeway and the driver.
     */
    private fun handleKeyExchangeEvent(event: KeyExchangeEvent) {
        val hostData = event.interacData.hostControlData

        KeyExchangeHelper.sendKeyExchangeRequest(
            driver,
            fccLaneExecutor,
            req,
            api,
            hostData,
            generalConfig.offlineApprovalRule
        )
    }

    /**
     * Merges the device's payment data into the shared request, sends it to Freeway, stores the
     * host response in res and passes the converted result back to the driver.
     */
    private fun handleAuthEvent(authEvent: AuthRequestEvent) {
        // The converter receives the request's current card data, and the setCard call below then
        // replaces that card data with the converted result.
        PaymentRequestToFreewayConverter(
            authEvent.data,
            generalConfig,
            req.request,
            req.request.card(),
            registerNumber(),
            logger
        ).let { converter ->
            req.request.setPos(converter.convertPaymentToPosData())
            req.request.setCard(converter.convertPaymentToCardData())
            req.request.setNetworkData(converter.convertPaymentToNetworkData())
            req.request.setDccPaymentRequestData(converter.convertPaymentToDccData())
        }

        // A null transaction amount leaves the existing charge amount unchanged.
        authEvent.data.transactionAmount?.let {
            req.request.purchaseTotals()
                ?.let { totals ->
                    totals.chargeAmount = it
                }
        }

        // A cashback of zero or a negative cashback is ignored, so any earlier cashback value on
        // the totals is kept.
        authEvent.data.cashbackAmount?.let {
            if (it > BigDecimal.ZERO) {
                req.request.purchaseTotals()
                    ?.let { totals ->
                        totals.cashBackAmount = it
                    }
            }
        }

        // The auth service is rebuilt with the SCA upgrade flag set to YES. If any step in the
        // chain returns null, the request keeps its existing auth service.
        if (authEvent.data.isScaUpgrade) {
            req.request.ccAuthService()
                ?.let { authService ->
                    authService.toBuilder()?.let { builder ->
                        builder.scaUpgrade(YesNoParam.YES)?.let { authServiceWithUpgrade ->
                            authServiceWithUpgrade.build()?.let {
                                req.request.setCcAuthService(it)
                            }
                        }
                    }
                }
        }

        // The reversal callback, or its default, is what the executor receives as error callbacks
        // for this host call.
        fccLaneExecutor.executeFreewayApiCall(req, api, callbacks.reversalCallbackOrDefault) {
            logger.i("Got response data from host!")

            // A failed host call is turned into an offline decline, so the driver always gets an
            // authorization answer.
            val response = if (it.success) {
                it.res
            } else {
                TransactionResponse.createOfflineDeclineResponse()
            }
            res = response

            // The offline approval rule is applied while the Freeway response is converted into
            // the status the device understands.
            val hostResponse = FreewayToHostResponseConverter.convert(res!!, generalConfig.offlineApprovalRule)

            logger.d("Auth status: ${hostResponse.status.name}")

            driver.authorize(
                hostResponse
            )
        }
    }

    /**
     * The register number comes from the request's POS data when one is present. Otherwise it is
     * derived from the device serial number, and the result can still be null.
     */
    private fun registerNumber(): Int? {
        var regNum = req.request.pos()?.registerNumber()

        if (regNum != null) {
            return regNum
        }

        // use the last 8 characters of the serial number as the register number
        regNum = driver.underlyingDevice.properties.serialNumber.takeLast(8).toIntOrNull()

        if (regNum == null) {
            // if the serial number isn't numeric, fall back to the last 8 digits of its hash code
            regNum = driver.underlyingDevice.properties.serialNumber.hashCode().toString().takeLast(8).toIntOrNull()
        }

        return regNum
    }

    private fun handlePaymentStartEvent(paymentStartedEvent: PaymentStartedEvent) {
        logger.i("Got payment start info from device!")
        // The card-data callback can rewrite the payment options based on the card data read so
        // far, before the device continues the payment.
        val modifiedPaymentData = callbacks.cardDataReceivedCallbackOrDefault.getModifiedPaymentData(
            paymentOptions!!,
            paymentStartedEvent.basicCardData
        )
        driver.continuePayment(
            modifiedPaymentData
        )
    }

    private fun handleRequestCompleteEvent(completeEvent: RequestCompletePoiEvent) {
        when (completeEvent.resultType) {
            RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE -> {
                logger.i("Got successful payment notification!")
                // The success result pairs the stored host response with the device's final
                // payment result and includes its chip data.
                callbacks.responseCallback.onSuccess(
                    FccSuccessResponse(
                        id,
                        createResult(
                            res,
                            completeEvent.data as FinalPaymentResult
                        )
                    )
                )
            }

            RequestCompletePoiEvent.ResultType.TIP_COMPLETE -> {
                // The tip is stored on the same options object that was passed to start().
                // chargeAmount is read from that object's totalAmount only after the tip has been
                // set on it.
                val tipAmount = completeEvent.data as BigDecimal
                val paymentOptions = paymentOptions!!

                paymentOptions.tipAmount = tipAmount

                logger.d("Tip amount: ${paymentOptions.tipAmount}")

                // The request's purchase totals are updated so that the later authorization uses
                // the amount that includes the tip.
                req.request.purchaseTotals().tipAmount = paymentOptions.tipAmount
                req.request.purchaseTotals().chargeAmount = paymentOptions.totalAmount

                DEFAULT_PAYMENT_START_FORMATTER.format(driver.underlyingDevice.properties, driver.underlyingDevice.features, req.request, paymentOptions)

                // The POS is told about the changed request before the payment starts on the
                // device.
                callbacks.requestModifiedCallback?.onTransactionRequestUpdated(req.request)

                driver.beginPayment(paymentOptions)
            }

            RequestCompletePoiEvent.ResultType.POS_FLOW -> {
                // A POS takeover is reported as a REJECT failure that carries only the request,
                // with no host response and no receipt.
                callbacks.responseCallback.onFailure(
                    FccFailureResponse(
                        id,
                        FccLaneOperationFailedException(
                            "POS took over flow for transaction.",
                            null,
                            FccDecision.REJECT,
                            ErrorCodes.POS_FLOW_OVERRIDE
                        ),
                        FccResult(req)
                    )
                )
            }

            // any other or missing result type is reported as an error
            else -> {
                val msg = "Unknown result type returned ${completeEvent.resultType}!"

                logger.w(msg)

                // The failure still carries a receipt built from whatever host response exists,
                // with no final payment data.
                callbacks.responseCallback.onFailure(
                    FccFailureResponse(
                        id,
                        FccLaneOperationFailedException(
                            msg,
                            null,
                            FccDecision.ERROR,
                            ErrorCodes.DRIVER_ERROR
                        ),
                        createResult(res, null)
                    )
                )
            }
        }
    }

    private fun handleErrorEvent(errorEvent: ErrorPoiEvent) {
        // A void is sent only when the event asks for a host reversal. The failure callback below
        // runs in every case.
        if (errorEvent.requiresHostReversal()) {
            logger.i("Received void request from poilib: $errorEvent")

            // map the POI error code to the reason sent with the void
            val reason = when (errorEvent.errorCode) {
                ErrorCodes.BAD_MAC -> {
                    VoidServiceReason.BAD_MAC_ADDRESS
                }

                ErrorCodes.CHIP_DECLINE -> {
                    VoidServiceReason.CHIP_DECLINED
                }

                else -> {
                    VoidServiceReason.ERROR
                }
            }

            // The network data from the error event replaces the data in the request before the
            // void is sent.
            req.request.setNetworkData(
                PaymentRequestToFreewayConverter.convertPaymentToNetworkData(errorEvent.interacData)
            )

            // Chip data goes with the void only for a chip decline.
            val chipData = if (reason == VoidServiceReason.CHIP_DECLINED) {
                errorEvent.paymentData.base64ChipData
            } else null

            // res may still be null here if the error happened before any authorization completed.
            val voidResponse = api.voidIncompleteTransaction(req, res, true, reason, chipData)

            // A voidable transaction that gets a NONE response type is logged as a failed void.
            // The failure is still reported to the POS below.
            if (voidResponse.isVoidable && voidResponse.type == VoidResponseType.NONE) {
                logger.e("Failed to void failed payment for ${this.id}!")
            }
        }

        // The error receipt includes the device's payment data, interac data and language, with no
        // host data, and the POI error code is passed to the receipt.
        callbacks.responseCallback.onFailure(
            FccFailureResponse(
                this.id,
                convertPoiToFccError(errorEvent),
                createErrorResult(
                    res,
                    FinalPaymentResult(
                        data = errorEvent.paymentData,
                        hostData = null,
                        interacData = errorEvent.interacData,
                        languageCode = errorEvent.language
                    ),
                    errorEvent.errorCode
                )
            )
        )
    }

    private fun convertPoiToFccError(errorPoiEvent: ErrorPoiEvent): FccLaneOperationFailedException {
        return FccLaneOperationFailedException(
            errorMessage = errorPoiEvent.message,
            error = errorPoiEvent.exception,
            fccDecision = FccDecision.parse(errorPoiEvent.decision),
            fccErrorCode = errorPoiEvent.errorCode
        )
    }

    /**
     * Builds the receipt formatter for a completed flow with an error code of -1, and adds the
     * final payment result's chip data, or null, to the result.
     */
    private fun createResult(res: TransactionResponse?, finalPaymentResult: FinalPaymentResult?): FccResult {
        val formatHtml = ReceiptUtil.getReceiptFormatter(
            FccReceiptData(
                req.request,
                res,
                finalPaymentResult,
                binMap,
                -1,
                receiptConfig.defaultLanguage,
                receiptConfig.enableForceReceiptLanguage,
                generalConfig.displayCurrency,
                generalConfig.decimalFormat
            ),
            receiptConfig,
            logger
        )

        return FccResult(
            req, res, formatHtml, finalPaymentResult?.let { it.data?.base64ChipData }
        )
    }

    /**
     * Builds the same receipt as createResult but with the given error code, and the result it
     * returns has no chip data.
     */
    private fun createErrorResult(res: TransactionResponse?, finalPaymentResult: FinalPaymentResult?, error: Int): FccResult {
        val formatHtml = ReceiptUtil.getReceiptFormatter(
            FccReceiptData(
                req.request,
                res,
                finalPaymentResult,
                binMap,
                error,
                receiptConfig.defaultLanguage,
                receiptConfig.enableForceReceiptLanguage,
                generalConfig.displayCurrency,
                generalConfig.decimalFormat
            ),
            receiptConfig,
            logger
        )

        return FccResult(
            req,
            res,
            formatHtml
        )
    }

    private fun getDccRatesPromptData(): DccRatesPromptData {
        // This reads fccConfigHolder.generalConfig again at call time, shadowing the field that
        // was captured at construction.
        val generalConfig = fccConfigHolder.generalConfig

        return DccRatesPromptData(
            localCurrency = generalConfig.dccLocalCurrency,
            localCurrencyCode = generalConfig.dccLocalCurrencyCode.toString(),
            paragraph1 = generalConfig.dccParagraph1,
            paragraph2 = generalConfig.dccParagraph2
        )
    }
}
