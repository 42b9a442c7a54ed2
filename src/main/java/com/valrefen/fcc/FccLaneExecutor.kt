/*
 * Runs the operations of one payment lane against its POI device driver and the Freeway API, and
 * admits one locked operation at a time through the id that lockIdIfNotBusy sets. A transaction
 * request is stamped with the date and validated, then either handed to a PaymentEventListener on
 * the driver or sent straight to Freeway on the executor. CardStor, raw card read and signature
 * capture follow the same pattern: take the lock, attach a listener, start it. Each wraps the
 * caller's callbacks so that cleanupTransactionData clears the id before the result is passed on,
 * and rejected requests clear it before throwing. PAL updates keep their own shared state (pending
 * commands, callbacks, the reopen flag) until cleanupPalTransactionData.
 */
package com.valrefen.fcc

import android.content.Context
import android.net.Uri
import com.valrefen.fcc.pal.PalFileHelper
import com.valrefen.fcc.pal.engine.PalEngine
import com.valrefen.fcc.pal.engine.PalEngineCallbacks
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion
import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.fcc.receipt.ReceiptResponseFormatter
import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.sigcap.SigCapResponse
import com.valrefen.logger.Logger
import com.valrefen.network.cardstor.CardStorRequest
import com.valrefen.network.cardstor.CardStorRequestBundle
import com.valrefen.network.cardstor.CardStorResponse
import com.valrefen.network.freeway.FreewayDateUtil
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.PosSyncId
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.builders.FollowupRequestBuilder
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.interfaces.InternalApi
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.AuthType
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosData
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceDisplayCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceInternalDisplayData
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.aidselection.PoiAidSelectionFactory
import com.valrefen.poilib.aio.PoiAllInOneFactory
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.kiosk.PoiKioskFactory
import com.valrefen.poilib.printer.PoiPrinterFactory
import com.valrefen.poilib.sigcap.PoiSigCapFactory
import java.io.Closeable
import java.math.BigDecimal
import java.net.URL
import java.util.Date
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ExecutorService

// This works as the lane. It will hold the POIDevice driver and take care of all the device interactions
class FccLaneExecutor(
    internal val lane: FccLane,
    internal val logger: Logger,
    internal val api: FreewayApi,
    private val scrubbingSerializer: ScrubbingSerializer,
    internal val fccConfigHolder: FccConfigHolder,
    internal val executorService: ExecutorService,
    private val versionHelper: VersionHelper = VersionHelper(
        lane.driver.underlyingDevice,
        logger
    )
) : Closeable {
    companion object {
        internal val UUID_ZERO: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")
    }
    // To check if the lane is busy or not. If it is busy, then we need to deal
    // with the apps current transaction.
    internal var id: UUID? = null

    /**
     * Monitor held by lockIdIfNotBusy across its check and set of id, so two concurrent callers of
     * that method cannot both see id as null and each get a new UUID.
     */
    private val lock = Any()

    /**
     * Set when a PAL update starts or continues, and cleared by cleanupPalTransactionData. Callers
     * can read it, but only this class writes it.
     */
    var palUpdateCallbacks: PalUpdateCallbacks? = null
        private set

    /**
     * The PAL engine state for the update in progress, either parsed from the manifest in
     * startPalUpdate or passed to continueUpdate. It is null once cleanupPalTransactionData has
     * run.
     */
    var pendingPalCommands: PalEngineState? = null
        private set

    /**
     * Holds whether the lane was open when startPalUpdate began, or the value given to
     * continueUpdate. Callers read it through shouldOpenAfterPalReboot.
     */
    internal var openAfterPalReboot = false
    /**
     * Kernel listener given to runUpdate or continueUpdate. wrapPalCallbacksForCleanup and
     * openLaneForPal add defaultPalListener to it, and cleanupPalTransactionData removes this
     * lane's PAL listener from it.
     */
    internal var laneStatusListener: KernelLaneStatusListener? = null
    /**
     * One-shot flag set by runNextTransactionViaSaf. The next executeFreewayApiCall resets it and
     * sends through makeSafRequest instead of makeRequest.
     */
    private var forceSaf: Boolean = false
    fun getLaneId(): Int = lane.laneId
    fun shouldOpenAfterPalReboot(): Boolean = openAfterPalReboot

    /**
     * Forwards each driver progress event to the configured progress listener, tagged with this
     * lane's id. progressListener is read on every event, so it may be set or replaced after
     * construction, and events are dropped while it is null.
     */
    private val poiDeviceProgressListener = PoiDeviceProgressListener {
        fccConfigHolder.progressListener?.onProgress(lane.laneId, it)
    }

    /**
     * Attaches the progress forwarder once, when the executor is built.
     */
    init {
        lane.driver.attachProgressListener(poiDeviceProgressListener)
    }

    /**
     * Starts a Freeway transaction and returns its request id at once; the outcome arrives later
     * through callbacks. The steps run in a fixed order: version data goes into the request, the
     * lane is locked, the bundle is built and required fields checked, the AID callback is
     * registered, then start routes the request. Each failure after locking clears the lock before
     * rethrowing as FccLaneOperationFailedException, so a rejected request does not leave the lane
     * busy.
     */
    fun run(
        request: TransactionRequest,
        url: URL,
        callbacks: FccCallbacks,
        deviceId: String?,
        cardReadOptions: CardReadOptions? = null
    ): UUID {
        versionHelper.updateRequest(request, deviceId)
        lockIdIfNotBusy()
        // lockIdIfNotBusy has just stored a new id or thrown, so id is non-null here.
        val requestId = this.id!!

        // A missing required field surfaces as IllegalArgumentException, which is reported as a
        // 3010 error using the exception message or an empty string when it has none.
        val requestBundle = try {
            createRequestBundle(request, url, requestId)
                .also { checkRequiredFields(request) }
        } catch (e: IllegalArgumentException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message.orEmpty(),
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }

        // Registered before start, so the driver already has the callback when the card flow
        // begins. A driver whose AID selection interface cannot be obtained fails the request with
        // POS_AID_SELECTION_NOT_SUPPORTED.
        callbacks.aidSelectionCallback?.let { aidCallback ->
            try {
                PoiAidSelectionFactory.from(lane.driver).registerAidSelectionCallback(aidCallback)
            } catch (e: PoiLibFailureException) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    errorMessage = e.message.orEmpty(),
                    error = e,
                    fccDecision = FccDecision.ERROR,
                    fccErrorCode = ErrorCodes.POS_AID_SELECTION_NOT_SUPPORTED
                )
            }
        }

        try {
            // The wrapped callbacks release the lock before forwarding the result. A
            // PoiLibFailureException keeps its own error code in the rethrown exception.
            start(requestBundle, wrapCallbacksForCleanup(callbacks), cardReadOptions)
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message.orEmpty(),
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
        return requestId
    }

    /**
     * The request handling is singular. [lockIdIfNotBusy] will check if the lane is already busy.
     *
     * @param request A [CardStorRequest]
     * @param url An environment specific Freeway API url
     * @param callback A callback for the CardStor request, see [CardStorResponseCallback]
     * @param deviceId A unique device identifier
     * @param cardReadOptions Options for customizing the card read flow
     */
    @Throws(FccLaneOperationFailedException::class)
    fun run(
        request: CardStorRequest,
        url: URL,
        callback: CardStorResponseCallback,
        deviceId: String?,
        cardReadOptions: CardReadOptions? = null
    ): UUID {
        // Same order as the transaction overload: version data, lock, field check, then start.
        // There is no AID callback registration here.
        versionHelper.updateRequest(request, deviceId)
        lockIdIfNotBusy()
        val requestId = this.id!!

        try {
            checkRequiredFields(request)
        } catch (e: IllegalArgumentException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message!!,
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }

        try {
            // The callback is wrapped so the lock is released before the caller sees the CardStor
            // result.
            start(CardStorRequestBundle(url, request), wrapCardStorCallbackForCleanup(callback), cardReadOptions)
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message!!,
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
        return requestId
    }

    /**
     * Locks the lane for an AMA session and returns an AmaLock holding the new id, the driver, and
     * a setter that installs a POI event listener through the lane manager. The release lambda
     * removes that listener and clears the lock only if id still equals the one taken here. A late
     * release therefore cannot clear a lock that a later operation now holds.
     */
    fun lockForAma(laneManager: AbstractLaneManager<Int>): AmaLock {
        val id = lockIdIfNotBusy()
        val setPoiEventListener: (PoiEventListener) -> Unit = { listener ->
            laneManager.setLaneListener(lane.laneId, true, listener)
        }
        return AmaLock(id, lane.driver, setPoiEventListener) {
            laneManager.removeLaneListener(lane.laneId)
            if (this.id == id) {
                cleanupTransactionData()
            }
        }
    }

    fun runUpdate(
        palManifestFile: Uri,
        laneManager: AbstractLaneManager<Int>?,
        context: Context,
        callbacks: PalUpdateCallbacks,
        kernelLaneStatusListener: KernelLaneStatusListener
    ): UUID {
        val id = lockIdIfNotBusy()
        // The PAL work runs on the executor, so this returns the id while the update is still in
        // progress. startPalUpdate receives this.id as read when the task runs.
        executorService.submit {
            startPalUpdate(this.id!!, palManifestFile, laneManager, context, callbacks, kernelLaneStatusListener)
        }
        return id
    }

    /**
     * Resumes a PAL update from a saved engine state. The state is rebuilt around the driver the
     * lane manager now reports for this lane, keeping the id, profile, manifest id, command id and
     * level from the saved state.
     */
    fun continueUpdate(
        pendingCommands: PalEngineState,
        shouldOpenAfterReboot: Boolean,
        laneManager: AbstractLaneManager<Int>?,
        context: Context,
        updateCallbacks: PalUpdateCallbacks?,
        kernelLaneStatusListener: KernelLaneStatusListener
    ): UUID {
        val id = lockIdIfNotBusy()

        // All PAL work and all state updates happen only when a lane manager is given. Without
        // one, the lock is taken and released again.
        laneManager?.let { manager ->
            val laneDriver = manager.getLane(lane.laneId)
            // Stored before running the next command, so later PAL callbacks and
            // cleanupPalTransactionData see this update's state.
            laneStatusListener = kernelLaneStatusListener
            pendingPalCommands = pendingCommands
            palUpdateCallbacks = updateCallbacks
            openAfterPalReboot = shouldOpenAfterReboot

            logger.d("Starting PAL Update: ")
            // Wrapping also registers defaultPalListener for this lane on the laneStatusListener
            // just stored.
            val callbacks = wrapPalCallbacksForCleanup(updateCallbacks, manager, context)
            try {
                PalEngine.runNextCommand(
                    PalEngineState(
                        pendingCommands.id,
                        pendingCommands.palProfile,
                        pendingCommands.manifestId,
                        pendingCommands.commandId,
                        pendingCommands.level,
                        laneDriver!!
                    ),
                    fccConfigHolder.palHistory,
                    callbacks,
                    logger
                )
            } catch (e: Exception) {
                // Any exception while running the next command is reported with the saved manifest
                // progress. It is then cleaned up without reopening the lane, and the saved
                // state's id names the PAL directory to delete.
                logger.d("PAL Failed: ${e.message}")
                val manifestProgressResults = pendingCommands.manifestProgress
                callbacks.onFailure(
                    PalUpdateFailureResponse(id,
                    PalUpdateOperationFailedException("POI Application Loader update failed", e),
                    manifestProgressResults)
                )
                cleanupPalTransactionData(false, context, pendingCommands.id.toString())
            }
        }

        if (laneManager == null) {
            cleanupTransactionData()
        }

        return id
    }

    /**
     * Looks up the installed manifest versions by the device serial number, and returns null when
     * the driver reports no serial number.
     */
    fun getManifestVersions(): HashMap<String, PalManifestVariantAndVersion>? {
        lane.driver.underlyingDevice.properties.serialNumber?.let {
            return fccConfigHolder.palHistory.getCurrentVersionsForDevice(it)
        } ?: return null
    }

    /**
     * Takes the lane. If an id is already held, it throws DEVICE_BUSY with a FAILURE decision and
     * names that id in the message. Otherwise it stores a fresh random UUID and returns it.
     * Holding lock over both steps keeps the check and the set together for callers of this
     * method.
     */
    internal fun lockIdIfNotBusy(): UUID = synchronized(lock) {
        id
            ?.let {
                throw FccLaneOperationFailedException(
                    errorMessage = "Lane is busy with req: $it",
                    fccDecision = FccDecision.FAILURE,
                    fccErrorCode = ErrorCodes.DEVICE_BUSY,
                )
            }
            ?: UUID.randomUUID().let { id = it }
        id!!
    }

    /**
     * Stamps the request's POS data with the current ISO date, keeping existing POS fields by
     * copying through toBuilder. It then routes the request to the device flow when
     * requiresDeviceInteraction says so, and straight to Freeway otherwise.
     */
    private fun start(req: RequestBundle, callbacks: FccCallbacks, cardReadOptions: CardReadOptions?) {
        val dateString = FreewayDateUtil.formatDateToIso(Date())
        logger.i("Handling request with ID: $id. $dateString")
        req.request.setPos(
            (req.request.pos()
                ?.toBuilder()
                ?: PosData.builder())
                .paymentDate(dateString)
                .build()
        )

        if (requiresDeviceInteraction(req)) {
            interactWithDevice(req, callbacks, cardReadOptions)
        } else {
            executeFreewayTransaction(req, callbacks)
        }
    }

    @Throws(PoiLibFailureException::class)
    private fun start(bundle: CardStorRequestBundle, callback: CardStorResponseCallback, cardReadOptions: CardReadOptions?) {
        // Builds a CardStorEventListener whose API hook wraps each request it sends in a new
        // bundle with the original URL. The listener is attached before start, so it is in place
        // before the card read begins.
        val dateString = FreewayDateUtil.formatDateToIso(Date())
        logger.i("Handling CardStor request with ID: $id. $dateString")

        val id = this.id ?: UUID_ZERO
        val eventListener = CardStorEventListener(
            id,
            logger,
            lane.driver,
            bundle.request,
            callback,
            fccConfigHolder,
            poiDeviceProgressListener,
            ExecuteCardStorApi { request, completeCallback ->
                executeCardStorApiCall(
                    bundle = CardStorRequestBundle(bundle.url, request),
                    api = api,
                    completeCallback = completeCallback
                )
            }
        )
        lane.driver.attachEventListener(eventListener, true)
        eventListener.start(cardReadOptions)
    }

    /**
     * Handles requests that skip the device. Token card requests are marked card-not-present, and
     * a positive cash-back amount is rejected before anything is sent.
     */
    private fun executeFreewayTransaction(req: RequestBundle, callbacks: FccCallbacks) {
        logger.d("Request does not require device interaction. Communicating with Freeway...")
        // Token cards are sent with cardPresent NO, and the other POS fields are kept through
        // toBuilder.
        if (req.request?.card()?.cardType() == CardType.TOKEN
        ) {
            req.request.setPos(
                (req.request.pos()?.toBuilder()
                    ?: PosData.builder())
                    .cardPresent(YesNoParam.NO)
                    .build()
            )
        }
        // A null or zero cash-back passes. Any positive amount clears the lock and fails with
        // 3010.
        req.request.purchaseTotals()?.cashBackAmount()?.let {
            if (it > BigDecimal.ZERO) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    "cashbackAmount is not supported on card not present transactions.",
                    fccDecision = FccDecision.ERROR,
                    fccErrorCode = 3010
                )
            }
        }
        executeDirectToFreeway(req, callbacks)
    }

    /**
     * Validation runs in this order: amount, transaction type, token rule, cash-back. Each failing
     * check clears the lock before throwing, so nothing reaches the driver. Only after all checks
     * pass is a PaymentEventListener attached and started with the PaymentOptions built from the
     * request.
     */
    internal fun interactWithDevice(req: RequestBundle, callbacks: FccCallbacks, cardReadOptions: CardReadOptions?) {
        logger.d("Request requires device interaction. Setting up the transaction...")
        // A null amount is passed on as is; checkValidAmount rejects it only when requiresAmount
        // holds.
        req.request?.purchaseTotals()?.chargeAmount().apply {
            checkValidAmount(req, this)
        }
        val type = checkRequestTypeValid(req)

        if (isInvalidTokenRequest(req.request)) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "Token creation request must be done with an auth, refund, or capture!",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }

        // Cash-back checks run only for a positive amount; a missing amount counts as zero.
        val cashBackAmount = req.request?.purchaseTotals()?.cashBackAmount ?: BigDecimal.ZERO
        if (cashBackAmount > BigDecimal.ZERO) {
            cashbackChecks(req.request)
        }

        // The listener receives this executor as well as the API and callbacks, so it can call
        // back into this class during the device flow.
        val listener = PaymentEventListener(logger, lane.driver, api, req, callbacks, this, fccConfigHolder)
        lane.driver.attachEventListener(listener, true)
        listener.start(generatePaymentDataForRequest(req.request, type, cardReadOptions, fccConfigHolder.generalConfig))
    }

    /**
     * Maps the request to a payment type through getPaymentTransType. Its IllegalArgumentException
     * becomes one generic error after the lock is cleared.
     */
    @Throws(FccLaneOperationFailedException::class)
    internal fun checkRequestTypeValid(req: RequestBundle): PaymentTransactionType {
        return try {
            getPaymentTransType(req.request)
        } catch (e: IllegalArgumentException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "Invalid combination of service requests.",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }
    }

    /**
     * Only requests for which requiresAmount is true are checked. For them a null or negative
     * chargeAmount fails, while zero passes; getPaymentTransType turns a zero-amount auth into
     * ACCOUNT_VERIFY.
     */
    @Throws(FccLaneOperationFailedException::class)
    internal fun checkValidAmount(req: RequestBundle, amount: BigDecimal?) {
        if (requiresAmount(req)) {
            if (amount == null || amount < BigDecimal.ZERO) {
                cleanupTransactionData()
                throw FccLaneOperationFailedException(
                    "Invalid purchaseTotals chargeAmount.",
                    fccDecision = FccDecision.ERROR,
                    fccErrorCode = 3010
                )
            }
        }
    }

    /**
     * Cash-back needs all three: device support, both auth and capture services, and an amount no
     * larger than maxCashbackAllowed divided by 100. Example: a maxCashbackAllowed of 5000 gives a
     * limit of 50.0, so 60.00 fails and 50.00 passes. Each failure clears the lock first.
     */
    @Throws(FccLaneOperationFailedException::class)
    internal fun cashbackChecks(req: TransactionRequest){
        if (!lane.driver.underlyingDevice.features.supportsCashback()) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "Cashback is not supported for this device",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }
        if (req.ccAuthService() == null || req.ccCaptureService() == null) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "Cashback is not supported for this transaction type",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }

        val cashBackAmount = req.purchaseTotals()?.cashBackAmount ?: BigDecimal.ZERO
        // The divided double goes through its string form, so BigDecimal gets 50.0 rather than the
        // exact binary expansion of the double.
        if (cashBackAmount > BigDecimal((fccConfigHolder.generalConfig.maxCashbackAllowed / 100.0).toString())) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "cashbackAmount is greater than maxCashbackAllowed ${fccConfigHolder.generalConfig.maxCashbackAllowed} cancelling transaction",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }
    }

    /**
     * Throws IllegalArgumentException for the first missing or empty field, checked in this order:
     * ESKey, storeId, terminalId, invoice number, application version. A null wrapper and a
     * wrapper with an empty value are treated alike. The callers turn the exception into an
     * FccLaneOperationFailedException with code 3010.
     */
    internal fun checkRequiredFields(req: TransactionRequest) {
        req.esKey()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty ESKey value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty ESKey value!")

        req.storeId()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty storeId value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty storeId value!")

        req.terminalId()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty terminalId value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty terminalId value!")

        req.invoiceHeader()?.let {
            if (it.invoiceNumber().isNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty invoiceHeader.invoiceNumber value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty invoiceHeader.invoiceNumber value!")

        req.clientMetaData()?.let {
            if (it.applicationVersion().isNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty clientMetaData.applicationVersion value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty clientMetaData.applicationVersion value!")

        // scaUpgrade on the auth service must be null in requests that arrive here.
        req.ccAuthService()?.let {
            if (it.scaUpgrade() != null) {
                throw IllegalArgumentException("Cannot set scaUpgrade externally from FCC!")
            }
        }
        // A missing selling system name or version only logs a warning and does not fail the
        // request.
        req.clientMetaData?.let {
            if (it.sellingSystemName.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystem is now a required field for certification. Please Update.")
            }
            if (it.sellingSystemVersion.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystemVersion is now a required field for certification. Please Update.")
            }
        }
    }

    /**
     * Same checks as the transaction overload, without the invoice number and scaUpgrade checks.
     */
    private fun checkRequiredFields(req: CardStorRequest) {
        req.esKey()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty ESKey value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty ESKey value!")

        req.storeId()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty storeId value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty storeId value!")

        req.terminalId()?.let {
            if (it.valueIsNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty terminalId value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty terminalId value!")

        req.clientMetaData()?.let {
            if (it.applicationVersion().isNullOrEmpty()) {
                throw IllegalArgumentException("Cannot have a null or empty clientMetaData.applicationVersion value!")
            }
        } ?: throw IllegalArgumentException("Cannot have a null or empty clientMetaData.applicationVersion value!")
        req.clientMetaData?.let {
            if (it.sellingSystemName.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystem is now a required field for certification. Please Update.")
            }
            if (it.sellingSystemVersion.isNullOrEmpty()) {
                logger.w("FreewayConfig.clientSellingSystemVersion is now a required field for certification. Please Update.")
            }
        }
    }

    /**
     * True for a token-create request with no auth, credit or capture service. Example:
     * tokenCreate alone is invalid, while tokenCreate together with ccAuth is accepted.
     */
    internal fun isInvalidTokenRequest(req: TransactionRequest): Boolean =
        (req.tokenCreateService() != null && req.ccAuthService() == null && req.ccCreditService() == null && req.ccCaptureService() == null)

    /**
     * Builds the PaymentOptions the device flow starts with. The base amount is chargeAmount minus
     * cash-back minus tip, after validateAmounts has checked that those two fit inside it. For
     * example, charge 25.00 with cash-back 5.00 and tip 3.00 gives base 17.00. A missing
     * chargeAmount counts as zero.
     */
    @Throws(FccLaneOperationFailedException::class)
    internal fun generatePaymentDataForRequest(
        req: TransactionRequest,
        transType: PaymentTransactionType,
        cardReadOptions: CardReadOptions?,
        fccGeneralConfig: FccGeneralConfig
    ): PaymentOptions {
        val paymentData = PaymentOptions.builder()
        val chargeAmount = req.purchaseTotals()?.chargeAmount() ?: BigDecimal.ZERO
        val cash = req.purchaseTotals()?.cashBackAmount()
        val tip = req.purchaseTotals()?.tipAmount()
        validateAmounts(chargeAmount, cash, tip)
        val baseAmount = chargeAmount.subtract(cash ?: BigDecimal.ZERO).subtract(tip ?: BigDecimal.ZERO)

        paymentData.setBaseAmount(baseAmount)
        paymentData.setTransactionType(transType)
        paymentData.setCashbackAmount(cash)
        paymentData.setTipAmount(tip)
        // A fresh CardReadOptions is used when none is given; the gift-card and manual-entry
        // branches below may set its forced reader.
        val readOptions = cardReadOptions ?: CardReadOptions()
        // Gift cards are forced to swipe. The gift operation is taken from the auth transType
        // first, then from the credit transType, and is UNKNOWN when neither matches.
        if (isGiftCardTransaction(req)) {
            paymentData.setForceCardType(PoiCardType.GIFT_CARD)
            readOptions.setForcedReader(CardReadOptions.ForcedReaderMode.SWIPE)
            val giftCard = when (req.ccAuthService()?.transType()) {
                AuthServiceTransType.CASHOUT -> {
                    GiftCardTransactionType.CASHOUT
                }

                AuthServiceTransType.DEACTIVATE -> {
                    GiftCardTransactionType.DEACTIVATE
                }

                AuthServiceTransType.INQUIRY -> {
                    GiftCardTransactionType.INQUIRY
                }

                else -> if (req.ccCreditService()?.transType() == CreditServiceTransType.ACTIVATE) {
                    GiftCardTransactionType.ACTIVATE
                } else if (req.ccCreditService()?.transType() == CreditServiceTransType.RELOAD) {
                    GiftCardTransactionType.ACTIVATE
                } else {
                    GiftCardTransactionType.UNKNOWN
                }
            }
            paymentData.setGiftCardTransactionType(giftCard)
        }

        // Device transaction properties are optional. Without them no DCC attempt,
        // unencrypted-data setting or forced manual entry is applied here.
        req.deviceTransactionProperties()?.let {
            // DCC is attempted for any request with an auth service. For a credit-only request it
            // is attempted only when dccAllowRefunds is set; otherwise the flag is ignored with a
            // warning.
            if (it.enableDcc()) {
                when {
                    req.ccAuthService() != null -> paymentData.attemptDcc(true)
                    req.ccCreditService() != null && fccGeneralConfig.dccAllowRefunds -> paymentData.attemptDcc(true)
                    else -> logger.w("Ignoring DCC flag since it was set on an invalid request. DCC is only available for authorizations and captures for card present transactions, or refund if enabled in FccGeneralConfig")
                }
            }

            paymentData.allowPosToHandleUnencryptedData(it.allowPosToHandleUnencryptedData())

            // Forced manual entry is honoured only when the device reports support for it. When
            // honoured, it overrides the swipe reader set above for gift cards.
            if (it.forceManualEntry()) {
                if (lane.driver.underlyingDevice.features.supportsManualEntry()) {
                    readOptions.setForcedReader(CardReadOptions.ForcedReaderMode.MANUAL_ENTRY)
                } else {
                    logger.w("Ignoring force manual entry flag since the POI device does not support it!")
                }
            }
        }
        paymentData.setBinMap(fccConfigHolder.binMap)
        paymentData.setCardReadOptions(readOptions)
        // Cash-back prompting is offered only for auth-plus-capture requests with cashbackEnabled.
        // The device limit is maxCashbackAllowed divided by 100, as in cashbackChecks.
        val isCapture = (req.ccAuthService() != null && (req.ccCaptureService() != null))
        if (fccGeneralConfig.cashbackEnabled && isCapture) {
            paymentData.attemptCashback(true)
            paymentData.setMaxCashbackAmount(
                BigDecimal((fccGeneralConfig.maxCashbackAllowed / 100.0).toString())
            )
            paymentData.cashbackOption1(fccGeneralConfig.cashbackOption1)
            paymentData.cashbackOption2(fccGeneralConfig.cashbackOption2)
            paymentData.cashbackOption3(fccGeneralConfig.cashbackOption3)
            // The three options are compared with maxCashbackAllowed before any division. With a
            // max of 5000, an option of 6000 cancels the request after clearing the lock.
            fccGeneralConfig.let {
                if (it.maxCashbackAllowed < it.cashbackOption1 ||
                    it.maxCashbackAllowed < it.cashbackOption2 ||
                    it.maxCashbackAllowed < it.cashbackOption3
                ) {
                    cleanupTransactionData()
                    throw FccLaneOperationFailedException(
                        "cashbackOption is greater than maxCashbackAllowed ${fccConfigHolder.generalConfig.maxCashbackAllowed} cancelling transaction",
                        fccDecision = FccDecision.ERROR,
                        fccErrorCode = 3010
                    )
                }
            }
        }
        paymentData.displayCurrency(fccGeneralConfig.displayCurrency)
        paymentData.decimalFormat(fccGeneralConfig.decimalFormat)
        paymentData.dccContactlessOnlyAllowedWhenCvmRequired(fccGeneralConfig.dccContactlessOnlyAllowedWhenCvmRequired)
        return paymentData.build()
    }

    /**
     * Rejects a negative total, and a cash-back plus tip sum above the total, clearing the lock
     * first. Missing parts count as zero when summing. Example: a total of 10.00 with tip 4.00 and
     * cash-back 7.00 sums to 11.00 and fails.
     */
    @Throws(FccLaneOperationFailedException::class)
    internal fun validateAmounts(
        totalAmount: BigDecimal?,
        cashBackAmount: BigDecimal?,
        tipAmount: BigDecimal?
    ) {
        if ((totalAmount ?: BigDecimal.ZERO) < BigDecimal.ZERO) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "chargeAmount is less than 0",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }
        val sum = (cashBackAmount ?: BigDecimal.ZERO)
            .add(tipAmount ?: BigDecimal.ZERO)
        if (sum > totalAmount) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                "chargeAmount is less than cashBackAmount and/or tipAmount",
                fccDecision = FccDecision.ERROR,
                fccErrorCode = 3010
            )
        }
    }

    /**
     * Decides whether checkValidAmount applies. Requests other than gift-card and balance-inquiry
     * ones always need an amount. Those two still need one when the credit transType is RELOAD or
     * null, or when an auth-plus-capture auth has a null transType. Example: a gift-card INQUIRY
     * auth with no credit service gives false, while a plain card sale gives true.
     */
    internal fun requiresAmount(requestBundle: RequestBundle): Boolean {
        val req = requestBundle.request

        // Local helper that keeps its receiver only when both auth and capture services are
        // present, and gives false otherwise.
        fun Boolean.ifAuthCapture() =
            if ((req.ccAuthService() != null) && (req.ccCaptureService() != null)) this else false

        val isActivate: Boolean =
            req.ccCreditService()?.transType()?.let {
                it == CreditServiceTransType.RELOAD
            } ?: false

        val isRefundNull: Boolean = req.ccCreditService()
            ?.let {
                it.transType() == null
            }
            ?: false

        val isAuthNull: Boolean = req.ccAuthService()
            ?.let {
                it.transType() == null
            }
            ?.ifAuthCapture()
            ?: false

        // Balance inquiry is judged from the auth transType alone, whatever the card type.
        val isBalance: Boolean =
            req.ccAuthService()?.let { it.transType() == AuthServiceTransType.INQUIRY } ?: false

        return (!(isGiftCardTransaction(req) || isBalance) || isActivate || isRefundNull || isAuthNull)
    }

    /**
     * Runs on the executor. It records the kernel listener and whether the lane was open, reads
     * device info first when the serial number is unknown, parses the manifest zip into the engine
     * state and starts the manifest. Any exception, including a missing lane manager, goes to
     * callbacks.onFailure and is followed by PAL cleanup without reopening. That cleanup deletes
     * the directory named by updateId.
     */
    private fun startPalUpdate(
        updateId: UUID,
        palManifestFile: Uri,
        laneManager: AbstractLaneManager<Int>?,
        context: Context,
        callbacks: PalUpdateCallbacks,
        kernelLaneStatusListener: KernelLaneStatusListener
    ) {
        logger.d("Starting POI Application Loader (PAL) Service...")
        try {
            if (laneManager == null) {
                throw NullPointerException("The POI lane manager must be initialized")
            }
            laneStatusListener = kernelLaneStatusListener
            // Recorded before any PAL work, so cleanup can later reopen a lane that was not CLOSED
            // at this point.
            openAfterPalReboot =
                lane.driver.getState() != PoiDeviceState.CLOSED
            val laneDriver = laneManager.getLane(lane.laneId)

            if (laneDriver.underlyingDevice.properties.serialNumber == null) {
                // The serial number is unknown, so read the device info first and then retry.
                readDeviceInfoForPAL(laneManager) {
                    startPalUpdate(updateId, palManifestFile, laneManager, context, callbacks, kernelLaneStatusListener)
                }
                // Returning here keeps the lock; the retry from the device-info callback continues
                // under the same updateId.
                return
            }
            val deviceProperties = laneDriver.underlyingDevice.properties
            val palEngineCallbacks = wrapPalCallbacksForCleanup(callbacks, laneManager, context)

            pendingPalCommands = PalManifestParser.parseManifestZip(
                updateId,
                laneDriver!!,
                palManifestFile,
                deviceProperties!!,
                context,
                logger
            ).also {
                // palUpdateCallbacks is set only after parsing has succeeded.
                palUpdateCallbacks = callbacks
            }

            PalEngine.startManifest(pendingPalCommands!!, fccConfigHolder.palHistory, palEngineCallbacks, logger)
        } catch (e: Exception) {
            logger.d("PAL Failed: ${e.message}")
            callbacks.onFailure(
                PalUpdateFailureResponse(
                updateId,
                PalUpdateOperationFailedException("POI Application Loader update failed", e))
            )
            cleanupPalTransactionData(false, context, updateId.toString())
        }
    }

    /**
     * Sends the request to Freeway without the device. ExecuteDirectToFreewayCallback receives the
     * result, and the caller's reversal callbacks, or their default, are handed to the API.
     */
    internal fun executeDirectToFreeway(req: RequestBundle, callbacks: FccCallbacks) {
        executeFreewayApiCall(
            req = req,
            api = api,
            reversalCallbacks = callbacks.reversalCallbackOrDefault,
            completeCallback = ExecuteDirectToFreewayCallback(req, this, callbacks)
        )
    }

    @Suppress("ReturnCount")
    internal fun getCardNotPresentReceiptFormatter(req: RequestBundle, apiEvent: FreewayCallCompleteEvent): ReceiptResponseFormatter? {
        val receiptConfig = fccConfigHolder.receiptConfig

        // We want to print out a card not present receipt if enableCardNotPresentReceiptText is true
        if (!receiptConfig.enableCardNotPresentReceiptText || apiEvent.res == null) {
            return null
        }

        val amount = req.request.purchaseTotals()?.chargeAmount()
        val paymentTransactionType = try {
            getPaymentTransType(req.request)
        } catch (e: IllegalArgumentException) {
            return null
        }

        // Create a dummy PaymentData object to initialize the FccReceiptData object below
        val paymentData = PaymentData(
            null,
            null,
            amount,
            BigDecimal.ZERO,
            FallbackMode.NoFallback,
            paymentTransactionType,
            null
        )

        val finalPaymentResult = FinalPaymentResult(
            paymentData,
            FreewayToHostResponseConverter.convert(apiEvent.res, fccConfigHolder.generalConfig.offlineApprovalRule),
            null,
            receiptConfig.defaultLanguage
        )

        val cardNotPresentReceiptData = FccReceiptData(
            req.request,
            apiEvent.res,
            finalPaymentResult,
            fccConfigHolder.binMap,
            -1,
            receiptConfig.defaultLanguage,
            receiptConfig.enableForceReceiptLanguage,
            fccConfigHolder.generalConfig.displayCurrency,
            fccConfigHolder.generalConfig.decimalFormat,
            true
        )

        return ReceiptUtil.getReceiptFormatter(cardNotPresentReceiptData, receiptConfig, logger)
    }

    /**
     * Chooses between the device flow and a direct Freeway call. Token cards and scanned entries
     * never use the device. An auth uses it unless it is a REAUTH or ADJUSTMENT, or already
     * carries MSR data (a track KSN plus any encrypted track). A credit uses it only when
     * orderRequestId is blank, so a refund with an order id goes straight to Freeway.
     */
    internal fun requiresDeviceInteraction(reqBundle: RequestBundle): Boolean {
        val req = reqBundle.request

        // Token requests don't need any device processing
        if ((req.card()?.cardType() == CardType.TOKEN)
        ) {
            return false
        }

        // If we get a scan request then just bypass the logic below
        if (req.pos()?.entryMode() == PosEntryModeType.SCANNED) {
            return false
        }

        val deviceWasMsr = req.pos()?.let {
            it.trackKsn() != null &&
                (it.track1e() != null || it.track2e() != null || it.tracke() != null)
        } ?: false

        val isReauth = req.ccAuthService()?.let {
            it.authType() == AuthType.REAUTH ||
                it.authType() == AuthType.ADJUSTMENT
        } ?: false

        val hasDeviceTxnType = (req.ccAuthService() != null) && !isReauth && !deviceWasMsr

        val orderId = req.orderRequestId()
        val isRefund = req.ccCreditService() != null && orderId.isNullOrBlank()

        return hasDeviceTxnType || isRefund
    }

    private fun isGiftCardTransaction(req: TransactionRequest) = req.card()?.cardType() == CardType.GIFT_CARD

    /**
     * Logs the request through the scrubbing serializer, then runs the call on the executor.
     * Results are reported through completeCallback on the executor thread: success with the
     * response, or success false with no response after an exception. When forceSaf is set it is
     * cleared before the call, so only one call takes the SAF path.
     */
    internal fun executeFreewayApiCall(
        req: RequestBundle,
        api: FreewayApi,
        reversalCallbacks: FreewayErrorCallbacks,
        completeCallback: (event: FreewayCallCompleteEvent) -> Unit
    ) {
        logger.d(scrubbingSerializer.serialize(req))
        executorService.submit {
            try {
                val response = if (forceSaf) {
                    forceSaf = false
                    (api as InternalApi).makeSafRequest(req)
                } else {
                    api.makeRequest(req, reversalCallbacks)
                }

                completeCallback(
                    FreewayCallCompleteEvent(
                        success = true,
                        res = response
                    )
                )
            } catch (e: Exception) {
                logger.e("Failed to get response. ${e.localizedMessage}", e)
                completeCallback(FreewayCallCompleteEvent(success = false))
            }
        }
    }

    /**
     * CardStor counterpart of executeFreewayApiCall, without the SAF path. It logs the scrubbed
     * request, calls makeCardStorRequest on the executor, and turns an exception into an event
     * with success false and no response.
     */
    private fun executeCardStorApiCall(
        bundle: CardStorRequestBundle,
        api: FreewayApi,
        completeCallback: (CardStorCallCompleteEvent) -> Unit
    ) {
        logger.d(scrubbingSerializer.serialize(bundle.request))
        executorService.submit {
            try {
                val response = api.makeCardStorRequest(bundle)

                completeCallback(
                    CardStorCallCompleteEvent(
                        success = true,
                        res = response
                    )
                )
            } catch (e: Exception) {
                logger.e("Failed to get response. ${e.localizedMessage}", e)
                completeCallback(CardStorCallCompleteEvent(success = false))
            }
        }
    }

    /**
     * Maps the service combination to a payment type. A void service, or auth together with
     * credit, throws IllegalArgumentException. An auth is ACCOUNT_VERIFY when chargeAmount is zero
     * or missing and SALE otherwise. A credit alone is REFUND, token-create alone is SALE, and a
     * request with none of these throws.
     */
    internal fun getPaymentTransType(req: TransactionRequest): PaymentTransactionType {
        if (req.voidService() != null) throw IllegalArgumentException("Cannot have void or tor service enabled with payment!")
        return if (req.ccAuthService() != null) {
            if (req.ccCreditService() != null) {
                throw IllegalArgumentException("Cannot have both auth and credit services enabled in the same request!")
            }

            // compareTo ignores scale, so 0, 0.00 and a missing amount all count as zero; equals
            // would treat 0.00 as different from 0.
            if ((req.purchaseTotals()?.chargeAmount() ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
                PaymentTransactionType.ACCOUNT_VERIFY
            } else {
                PaymentTransactionType.SALE
            }
        } else if (req.ccCreditService() != null) {
            PaymentTransactionType.REFUND
        } else if (req.tokenCreateService() != null) {
            PaymentTransactionType.SALE
        } else {
            throw IllegalArgumentException("Cannot determine payment transaction type for TransactionRequest")
        }
    }

    override fun close() {
    }

    /**
     * Releases the lane by clearing id and detaching the event listener. The wrapped completion
     * callbacks call it, and so do the failure paths before they throw.
     */
    internal fun cleanupTransactionData() {
        logger.d("Finished local transaction: $id")
        id = null
        lane.driver.attachEventListener(null, true)
    }

    /**
     * Asks the driver to cancel and returns the id held at that moment; the lock itself is not
     * cleared here.
     */
    fun cancel() : UUID? {
        lane.driver.cancel()
        return id
    }

    /**
     * Returns the held id, or null when the lane is free.
     */
    fun isBusy(): UUID? = id

    fun setLocalFilesDirectory(filesDir: String) {
        lane.driver.setLocalFilesDirectory(filesDir)
    }

    /**
     * Copies the callbacks with the response callback replaced. The lock is released before the
     * caller's success or failure handler runs, so that handler can start the next request on this
     * lane. Successful responses have their PIN block and PIN KSN masked first, and the other
     * callbacks pass through unchanged.
     */
    private fun wrapCallbacksForCleanup(fccCallbacks: FccCallbacks): FccCallbacks =
        FccCallbacks(
            object : FccResponseCallback {
                override fun onSuccess(fccResponse: FccSuccessResponse) {
                    cleanupTransactionData()
                    fccCallbacks.responseCallback.onSuccess(fccResponse.scrubPinData())
                }

                override fun onFailure(fccResponse: FccFailureResponse) {
                    cleanupTransactionData()
                    fccCallbacks.responseCallback.onFailure(fccResponse)
                }
            },
            fccCallbacks.reversalCallbacks,
            fccCallbacks.cardDataReceivedCallback,
            fccCallbacks.aidSelectionCallback,
            fccCallbacks.requestModifiedCallback
        )

    /**
     * Releases the lock before handing the CardStor result on, as the transaction wrapper does.
     */
    private fun wrapCardStorCallbackForCleanup(cardStorResponseCallback: CardStorResponseCallback): CardStorResponseCallback =
        object : CardStorResponseCallback {
            override fun onSuccess(response: CardStorSuccessResponse) {
                cleanupTransactionData()
                cardStorResponseCallback.onSuccess(response)
            }

            override fun onFailure(response: CardStorFailureResponse) {
                cleanupTransactionData()
                cardStorResponseCallback.onFailure(response)
            }
        }

    // Follow-up applies to ICC auths that were not SAF-captured, on RAM drivers or when enabled in the config
    internal fun shouldFollowup(fccResponse: FccSuccessResponse): Boolean =
        fccResponse.result.req.request.let { req ->
            fccResponse.result.res?.let { res ->
                val isAuth = req.ccAuthService() != null
                val isIcc = req.pos()?.entryMode() == PosEntryModeType.ICC
                // A request id that OfflineUtils recognises as SAF rules out a follow-up.
                val isNotSafCaptured = !OfflineUtils.isSafRequestId(res.requestId())
                val allowsFollowup = lane.driver.underlyingDevice.properties.driver == "RAM"
                    || fccConfigHolder.generalConfig.shouldUseFollowUpService

                // When the response is null, the inner let yields null and the whole expression
                // falls back to false.
                isAuth && isIcc && isNotSafCaptured && allowsFollowup
            }
        } ?: false

    // Copy config and url data from request that initiated the original response
    // Set request id from original response
    // Send transaction to freeway API
    internal fun handleFollowup(req: RequestBundle, res: TransactionResponse, followupChipData: String?) =
        FollowupRequestBuilder().copyConfigAndUrlData(req.request, req.url).let {
            // The follow-up reuses the original response's request id and carries only the chip
            // data in a new POS block. It goes through executeFreewayApiCall with
            // SafFreewayErrorCallbacks, so a pending forceSaf applies to it. Its result is only
            // logged and is not reported to any caller.
            it.requestId(res.requestId())
            it.build().apply {
                setPos(PosData.builder().chipData(followupChipData).build())
            }
        }.let { followupRequest ->
            executeFreewayApiCall(
                req = RequestBundle(
                    req.url,
                    followupRequest,
                    PosSyncId(followupRequest.storeId(), followupRequest.terminalId())
                ),
                api = api,
                reversalCallbacks = SafFreewayErrorCallbacks(),
                completeCallback = { event ->
                    logger.d("Followup for request ${res.requestId()} completed with success: ${event.success}")
                }
            )
        }

    /**
     * Reads device info without taking the lane lock. Any current listener is removed, and a
     * DeviceInfoEventListener is attached that removes itself and then runs onDeviceInfo. The read
     * is triggered only after that listener is in place.
     */
    fun readDeviceInfo(onDeviceInfo: () -> Unit) {
        lane.driver.removeEventListener()
        lane.driver.attachEventListener(
            DeviceInfoEventListener {
                lane.driver.removeEventListener()
                onDeviceInfo()
            },
            true
        )
        lane.driver.readDeviceInfo()
    }

    /**
     * PAL variant that works through the lane manager. It replaces this lane's listener with a
     * DeviceInfoEventListener for onDeviceInfo, then reads from the manager's driver for the lane.
     */
    private fun readDeviceInfoForPAL(laneManager: AbstractLaneManager<Int>, onDeviceInfo: () -> Unit) {
        val laneDriver = laneManager.getLane(lane.laneId)
        laneManager.removeLaneListener(lane.laneId)
        laneManager.setLaneListener(lane.laneId, true, DeviceInfoEventListener(onDeviceInfo))
        laneDriver.readDeviceInfo()
    }

    /**
     * Ends a PAL update. In order, it forgets the pending commands and callbacks, deletes the PAL
     * directory, releases the lane lock and drops this lane's PAL status listener. If asked, it
     * then reopens a lane that is CLOSED. Both failure paths in this class pass false for
     * reopening.
     */
    internal fun cleanupPalTransactionData(shouldOpenAfterPalReboot: Boolean, context: Context, palDirectory: String) {
        pendingPalCommands = null
        palUpdateCallbacks = null
        PalFileHelper.deleteDirectory(context, palDirectory)
        cleanupTransactionData()
        laneStatusListener?.removePalStatusListener(getLaneId())

        // Reopen the lane if it was open before the PAL update and is closed now
        if (shouldOpenAfterPalReboot && lane.driver.state == PoiDeviceState.CLOSED) {
            lane.driver.openLane()
        }
    }

    /**
     * Also registers defaultPalListener for this lane on laneStatusListener, which both callers
     * store before calling this.
     */
    private fun wrapPalCallbacksForCleanup(
        palCallbacks: PalUpdateCallbacks?,
        laneManager: AbstractLaneManager<Int>,
        context: Context
    ): PalEngineCallbacks {
        laneStatusListener?.addPalStatusListener(lane.laneId, defaultPalListener)
        return CleanupPalEngineCallbacks(palCallbacks, laneManager, this, context)
    }

    /**
     * Same lock, attach, start pattern as signature capture. The callback is wrapped to release
     * the lock first, and a PoiLibFailureException releases it at once and is rethrown with its
     * error code.
     */
    fun readRawCardData(callback: RawCardDataCallback, cardReadOptions: CardReadOptions?): UUID {
        lockIdIfNotBusy()
        try {
            RawCardReadEventListener(
                logger,lane.driver,  wrapRawCardReadCallbacksForCleanup(callback), cardReadOptions
            ).apply {
                lane.driver.attachEventListener(this, true)
                start()
            }
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
        return id!!
    }

    private fun wrapRawCardReadCallbacksForCleanup(rawCardDataCallback: RawCardDataCallback): RawCardDataCallback =
        object : RawCardDataCallback {
            override fun onSuccess(data: RawCardData) {
                cleanupTransactionData()
                rawCardDataCallback.onSuccess(data)
            }

            override fun onFailure(message: String?, e: Exception?) {
                cleanupTransactionData()
                rawCardDataCallback.onFailure(message, e)
            }
        }

    /**
     * A busy lane throws from lockIdIfNotBusy before the try, so another operation's id is not
     * cleared here. Once locked, the finally clears id on every path, including when the driver
     * lacks display support. No listener is attached.
     */
    @Throws(FccLaneOperationFailedException::class)
    fun runDisplayRequest(displayRequest: FccDisplayRequest) {
        lockIdIfNotBusy()
        try {
            if (lane.driver !is PoiDeviceDisplayCallbacks) {
                throw FccLaneOperationFailedException(
                    errorMessage = "Device does not support display requests",
                    fccDecision = FccDecision.ERROR,
                    fccErrorCode = ErrorCodes.NOT_SUPPORTED
                )
            }

            val displayType = PoiDeviceInternalDisplayData().apply {
                // IdleScreen sets only the display type, while MessageScreen also stores its
                // message under the MESSAGE key.
                when (displayRequest) {
                    is FccDisplayRequest.IdleScreen -> setDisplayType(
                        PoiDeviceInternalDisplayData.DisplayType.IDLE
                    )

                    is FccDisplayRequest.MessageScreen -> {
                        setDisplayType(PoiDeviceInternalDisplayData.DisplayType.MESSAGE)
                        put("MESSAGE", displayRequest.message)
                    }
                }
            }
            (lane.driver as PoiDeviceDisplayCallbacks).generateDisplayRequest(displayType).apply {
                lane.driver.displayForm(this)
            }
        } finally {
            id = null
        }
    }

    /**
     * Neither takes nor checks the lane lock. Devices without line-item support get a
     * PoiLibFailureException with NOT_SUPPORTED.
     */
    @Throws(PoiLibFailureException::class)
    fun runLineDisplayRequest(request: LineDisplayRequest) {
        if (!lane.driver.underlyingDevice.features.supportsLineItems()) {
            throw PoiLibFailureException("Line items are not supported on this device!",ErrorCodes.NOT_SUPPORTED )
        }

        lane.driver.lineDisplayRequest(request)
    }

    /**
     * Wraps the amount in ModifiedPaymentData and hands it to the driver; no lock is taken or
     * checked.
     */
    @Throws(PoiLibFailureException::class)
    fun runContinuePayment(amount: BigDecimal) {
        val modifiedPaymentData = ModifiedPaymentData(amount)
        lane.driver.continuePayment(modifiedPaymentData)
    }

    /**
     * Locks the lane, then attaches and starts a SigCapEventListener over the driver's signature
     * interface. The wrapped callback releases the lock before reporting. A
     * PoiLibFailureException, including one from PoiSigCapFactory.from, releases the lock and is
     * rethrown with its error code.
     */
    @Throws(FccLaneOperationFailedException::class)
    fun runSigCapRequest(sigCapRequest: SigCapRequest, sigCapCallback: SigCapCallback): UUID {
        lockIdIfNotBusy()
        try {
            val callback = wrapSigCapCallbackForCleanup(sigCapCallback)
            SigCapEventListener(
                logger, PoiSigCapFactory.from(lane.driver), callback
            ).apply {
                lane.driver.attachEventListener(this, true)
                start(sigCapRequest)
            }
        } catch (e: PoiLibFailureException) {
            cleanupTransactionData()
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode,
            )
        }
        return id!!
    }

    private fun wrapSigCapCallbackForCleanup(sigCapCallback: SigCapCallback): SigCapCallback =
        object : SigCapCallback {
            override fun onDataReceived(data: SigCapResponse) {
                cleanupTransactionData()
                sigCapCallback.onDataReceived(data)
            }

            override fun onFailure(message: String?, e: Exception?) {
                cleanupTransactionData()
                sigCapCallback.onFailure(message, e)
            }
        }

    /**
     * Unlike the other listener-based operations, printing neither takes nor checks the lane lock,
     * and nothing is released on failure. It attaches a PrinterEventListener over the driver's
     * printer interface and starts it.
     */
    @Throws(FccLaneOperationFailedException::class)
    fun runPrintRequest(text: String, printerCallback: PrinterCallback) {
        try {
                PrinterEventListener(
                    logger,  printerCallback, text, PoiPrinterFactory.from(lane.driver)
                ).apply {
                    lane.driver.attachEventListener(this, true)
                    start()
                }
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode,
            )
        }
    }

    /**
     * The flag is read and cleared by the next executeFreewayApiCall, whichever request that turns
     * out to be, including a follow-up.
     */
    internal fun runNextTransactionViaSaf() {
        forceSaf = true
    }

    @Throws(PoiLibFailureException::class)
    internal fun openLaneForPal(driver: PoiDeviceDriver, laneId: Int, kernelLaneStatusListener: KernelLaneStatusListener, afterLaneOpen: () -> Unit) {
        kernelLaneStatusListener.addPalStatusListener(laneId, object: LaneStatusListener<Int> {
            override fun onLaneOpened(openedLaneId: Int) {
                laneStatusListener?.addPalStatusListener(lane.laneId, defaultPalListener)
                afterLaneOpen()
            }
            override fun onLaneClosed(closedLaneId: Int) { }
        })
        driver.openLane()
    }

    /**
     * Logging-only listener that the PAL paths register for this lane.
     */
    internal val defaultPalListener = object : LaneStatusListener<Int> {
        override fun onLaneOpened(openedLaneId: Int) {
            logger.d("PAL lane $openedLaneId opened")
        }

        override fun onLaneClosed(closedLaneId: Int) {
            logger.d("PAL lane $closedLaneId closed")
        }
    }

    /**
     * This and the kiosk, user-cancel, manual-entry and language-selection commands below take no
     * lock. They only convert a PoiLibFailureException, from the factory or the call, into
     * FccLaneOperationFailedException with the same error code.
     */
    fun runExitKiosk() {
        try {
            logger.d("Exiting kiosk mode.")
            PoiKioskFactory.from(lane.driver).exitKiosk()
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode,
            )
        }
    }

    /**
     * Counterpart of runExitKiosk, using the same driver kiosk interface.
     */
    fun runEnterKiosk() {
        try {
            logger.d("Entering kiosk mode.")
            PoiKioskFactory.from(lane.driver).enterKiosk()
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode,
            )
        }
    }

    /**
     * Sends a user cancel through the driver's all-in-one interface; the lane lock is left
     * untouched.
     */
    fun runUserCancel() {
        try {
            PoiAllInOneFactory.from(lane.driver).userCancel()
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
    }

    /**
     * Asks the driver's all-in-one interface to switch to manual entry.
     */
    fun runManualEntry() {
        try {
            PoiAllInOneFactory.from(lane.driver).manualEntry()
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
    }

    /**
     * Asks the driver's all-in-one interface to start language selection.
     */
    fun runLanguageSelection() {
        try {
            PoiAllInOneFactory.from(lane.driver).languageSelection()
        } catch (e: PoiLibFailureException) {
            throw FccLaneOperationFailedException(
                errorMessage = e.message ?: "",
                error = e,
                fccDecision = FccDecision.ERROR,
                fccErrorCode = e.errorCode
            )
        }
    }

    /**
     * Exposes the private masking extension to other classes in the module.
     */
    internal fun scrubPinData(response: FccSuccessResponse) = response.scrubPinData()

    /**
     * Calls replaceRawWithMasked on the PIN block and PIN KSN of the request carried by the
     * response, and returns the same response object.
     */
    private fun FccSuccessResponse.scrubPinData(): FccSuccessResponse {
        result.req.request?.let {
            it.card()?.pinBlock()?.replaceRawWithMasked()
            it.card()?.pinKsn()?.replaceRawWithMasked()
        }
        return this
    }

    /**
     * Result of a Freeway call; res is null whenever success is false.
     */
    class FreewayCallCompleteEvent(
        val success: Boolean,
        val res: TransactionResponse? = null
    )

    /**
     * Result of a CardStor call; res is null whenever success is false.
     */
    class CardStorCallCompleteEvent(
        val success: Boolean,
        val res: CardStorResponse? = null
    )
}
