package com.valrefen.fcc

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.SparseArray

import com.valrefen.binmap.BinMap
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.pal.engine.PendingPalCommands
import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion
import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.network.ama.AmaApiFactory
import com.valrefen.network.ama.AmaApiUtils
import com.valrefen.network.ama.AmaManagerFactory
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.exceptions.AmaManagerBusyException
import com.valrefen.network.ama.exceptions.CommandInterruptedException
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.AmaManager
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.DeviceConfigFlags
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.EventData
import com.valrefen.network.ama.models.KeyValue
import com.valrefen.network.cardstor.CardStorRequest
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.interfaces.InternalApi
import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.LaneConnectionListener
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.properties.PoiDeviceConnectionType

import java.io.IOException
import java.math.BigDecimal
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Holds transactions under execution, one [FccLaneExecutor] per lane.
 *
 * @param api an instance of Freeway
 * @param laneManager an AbstractLaneManager, used to handle routing to multiple lanes
 * @param logsDirName the name of the directory to store logs in below the App's internal storage. Defaults to logs
 * @param daysToKeepLogs the number of days logs should be kept around. Defaults to 5
 * @param useAmaSharedCredentials Attempts to persist the AMA URL, alias and event data on the shared file system rather than locally; credentials stay in private app storage. Requires the permissions in [REQUIRED_PERMISSIONS]. On Android 30+ all-files access is also required (use [FccKernel.getManageAllFilesPermissionIntent] to get the Intent).
 */
class FccKernel internal constructor(
    private val api: FreewayApi,
    internal val laneManager: AbstractLaneManager<Int>,
    private val logsDirName: String,
    private val daysToKeepLogs: Int,
    private val useAmaSharedCredentials: Boolean,
    internal val appContext: Context,
    private var executorService: ExecutorService,
    internal val laneExecutorArray: SparseArray<FccLaneExecutor>,
    private val scrubbingSerializer: ScrubbingSerializer,
    private var rollingLog: RollingLog,
    private var configHolder: FccConfigHolder,
) {

    /**
     * One-shot bootup timeout in milliseconds, taken from a pending manifest when a lane is
     * removed mid-update.
     */
    private var nextLaneBootupTimeout: Int? = null

    internal var pendingPalCallbacks: PalUpdateCallbacks? = null

    /**
     * Keyed by driver instance and removed when that driver's lane attaches.
     */
    private val laneBootupTimeouts = hashMapOf<PoiDeviceDriver, Int>()

    @Deprecated("Will not be used. Make sure you attach FreewayConfig to requests sent in.")
    var freewayConfig: FreewayConfig? = null

    internal val kernelLaneStatusListener: KernelLaneStatusListener = KernelLaneStatusListener(object : LaneStatusListener<Int> {
        // A lane opening becomes the lane used for AMA device-info commands. A null id maps to
        // lane 0. The lane must exist in the lane manager, or this throws.
        override fun onLaneOpened(laneId: Int?) {
            defaultLaneForAMA = laneId ?: 0
            val lane = laneManager.getLane(laneId)
            deviceAttachEvent(lane!!)
        }

        override fun onLaneClosed(laneId: Int?) {}
    })

    /**
     * Keyed by device serial number and consumed on the device's next PAL bootup.
     */
    internal var pendingPalCallbacksForDriver = hashMapOf<String, PalUpdateCallbacks>()

    /**
     * Keyed by device serial number. A missing entry means the lane is reopened after the reboot.
     */
    internal var shouldOpenAfterReboot = hashMapOf<String, Boolean>()

    var binMap: BinMap
        get() = configHolder.binMap
        set(value) {
            configHolder.binMap = value
            rollingLog.d("BinMap has been updated in FccKernel")
        }

    var receiptConfig: ReceiptConfig
        get() = configHolder.receiptConfig
        set(value) {
            configHolder.receiptConfig = value
            rollingLog.d("ReceiptConfig has been updated in FccKernel")
        }

    var generalConfig: FccGeneralConfig
        get() = configHolder.generalConfig
        set(value) {
            configHolder.generalConfig = value
            // Changing the general config re-runs AMA setup so a new device-management URL takes
            // effect.
            setupAma(value.deviceManagementUrl)
            rollingLog.d("FccGeneralConfig has been updated in FccKernel")
        }

    var dccBinChecker: DccBinChecker?
        get() = configHolder.dccBinChecker
        set(value) {
            configHolder.dccBinChecker = value
            rollingLog.d("DccBinChecker has been updated in FccKernel")
        }

    var progressListener: LaneProgressListener? = null
        set(value) {
            field = value
            // The wrapper reads the kernel's property on every call. Setting the listener to null
            // stops progress delivery without replacing the wrapper held by configHolder.
            configHolder.progressListener = object : LaneProgressListener {
                override fun onProgress(laneId: Int, progressMessage: PoiDeviceProgressMessage) {
                    progressListener?.let {
                        rollingLog.d("Progress: ${progressMessage.name}")
                        it.onProgress(laneId, progressMessage)
                    }
                }
            }
            rollingLog.d("LaneProgressListener has been updated in FccKernel")
        }

    internal val palHistory: PalHistory
        get() = configHolder.palHistory

    var logger: Logger = LogShim(null)
        set(value) {
            // Any supplied logger is wrapped in LogShim, and a new RollingLog is built with its
            // own executor. Only Freeway and the AMA api are switched to it here. Drivers and lane
            // executors keep the RollingLog they were given when attached.
            field = LogShim(value)
            rollingLog = RollingLog(
                Executors.newSingleThreadScheduledExecutor(),
                appContext.filesDir.path,
                field,
                logsDirName,
                daysToKeepLogs
            )
            api.setLogger(rollingLog)
            amaApi?.setLogger(rollingLog)
        }

    var laneConnListener: LaneConnectionListener<Int>? = null

    @Deprecated(message = "Context is no longer required for this.", replaceWith = ReplaceWith("runPalUpdate(palManifestFile, laneId, callbacks)"))
    fun runPalUpdate(
        palManifestFile: Uri,
        context: Context,
        laneId: Int,
        callbacks: PalUpdateCallbacks
    ): UUID? =
        runPalUpdate(palManifestFile, laneId, callbacks)

    /**
     * Runs a POS Abstraction Layer update on the device identified by [laneId].
     * @param palManifestFile A manifest file describing the update(s) to perform
     * @param laneId the id of the lane the device we want to update is attached to
     * @param callbacks the [PalUpdateCallbacks] indicating the state of the Pal update.
     */
    fun runPalUpdate(
        palManifestFile: Uri,
        laneId: Int,
        callbacks: PalUpdateCallbacks,
    ): UUID? {
        val laneExecutor: FccLaneExecutor? = laneExecutorArray[laneId]
        // Returns null when no executor is stored for the lane, for example during bootup or after
        // removal.
        return laneExecutor?.runUpdate(
            palManifestFile,
            laneManager,
            appContext,
            wrapPalUpdateCallbacksForAma(laneManager.getLane(laneId), callbacks),
            kernelLaneStatusListener,
        )
    }

    fun runPendingAMAEvents() {
        amaApi?.runPendingEvents()
    }

    /**
     * Wraps PalUpdateCallbacks, pulling results passed into onSuccess or onFailure and sending AMA messages with them
     */
    private fun wrapPalUpdateCallbacksForAma(deviceDriver: PoiDeviceDriver?, wrapped: PalUpdateCallbacks): PalUpdateCallbacks {
        return object: PalUpdateCallbacks {
            fun handleResults(results: List<PalManifestResult>, errorMessage: String? = null) {
                // AMA events are only sent when the driver yields an AMA device id. Otherwise the
                // results go only to the wrapped callbacks.
                deviceDriver.getAmaDeviceId(logger)?.let {
                    toAmaEvents(results, errorMessage).forEach { amaResult ->
                        deviceEventAma(
                            deviceId = it,
                            amaResult.event,
                            eventData = amaResult.eventData,
                            responseText = amaResult.responseText
                        )
                    }
                }
            }

            override fun onFailure(response: PalUpdateFailureResponse) {
                logger.i("PAL Failure")
                response.manifestResults.forEach {
                    logger.d(it.toString())
                }
                // Results are reported to AMA before the caller's callback runs.
                handleResults(response.manifestResults, response.errorMessage())
                wrapped.onFailure(response)
            }

            override fun onSuccess(response: PalUpdateSuccessResponse) {
                logger.i("PAL Success")
                response.manifestResults.forEach {
                    logger.d(it.toString())
                }
                handleResults(response.manifestResults)
                wrapped.onSuccess(response)
            }
        }
    }


    @Deprecated("Context is no longer required for this.", ReplaceWith("getManifestVersionsForLane(laneId)"))
    fun getManifestVersionsForLane(laneId: Int, context: Context): HashMap<String, PalManifestVariantAndVersion>? =
        getManifestVersionsForLane(laneId)

    /**
     * Gets the set of PAL components and versions that are expected for the given lane.
     *
     * @param laneId the lane id
     * @return the set of expected manifests for a given lane, null if not available
     */
    fun getManifestVersionsForLane(
        laneId: Int,
    ): HashMap<String, PalManifestVariantAndVersion>? {
        return laneExecutorArray[laneId]?.getManifestVersions()
    }

    /**
     * Reads raw card data from a card reader
     */
    @JvmOverloads
    fun readRawCardData(laneId: Int, callbacks: RawCardDataCallback, cardReadOptions: CardReadOptions? = null): UUID? {
        return laneExecutorArray[laneId]?.readRawCardData(callbacks, cardReadOptions)
    }

    /**
     * Cancels an ongoing request associated with an ID of [laneId].
     * @param laneId the ID of the lane the request was initiated on
     * @return the UUID of the request cancelled, or null if it was unable to be cancelled
     */
    fun cancel(laneId: Int): UUID? {
        return laneExecutorArray[laneId]?.cancel()
    }

    /**
     * Determines if we are busy running a request for the specified lane.
     * @param laneId the ID of the lane the request was initiated on
     * @return a UUId if the lane is currently busy, null if not
     */
    fun isBusy(laneId: Int): UUID? {
        return laneExecutorArray[laneId]?.isBusy()
    }

    /**
     * Determines if we believe that the lane identified by [laneId] is open
     */
    fun isOpen(laneId: Int): Boolean {
        // True only when the lane exists and its state is anything other than CLOSED.
        return laneManager.getLane(laneId)?.state?.let { it != PoiDeviceState.CLOSED } == true
    }

    /**
     * Remove a lane that has become unresponsive without being dropped first
     */
    fun removeLane(laneId: Int) {
        laneManager.getLane(laneId)?.deviceRemoved()
    }

    /**
     * Provides controlled access to lane drivers to get lane data from controlled access.
     *
     * @param laneId The ID of the lane
     */
    fun getLaneDriver(laneId: Int): PoiDeviceDriver? = laneManager.getLane(laneId)

    /**
     * @return the set of lanes that are currently attached to the POI library, or an empty set if none.
     */
    fun getLanes(): HashSet<FccLane> =
        hashSetOf<FccLane>().apply {
            laneManager.enumerateAllLanes()?.forEach {
                add(FccLane(it.key, it.value))
            }
        }

    /**
     * Used to check if a device is already attached, if not this can be used to provide a timeout
     *
     * @param deviceName The name of the device
     * @return the lane id if attached, null otherwise
     */
    fun getLaneIdIfAttached(deviceName: String): Int? {
        // Returns the first lane whose device name matches. Lanes with duplicate names are not
        // told apart.
        laneManager.enumerateAllLanes()?.forEach {
            if (it.value.underlyingDevice.properties.name == deviceName) {
                return it.key
            }
        }
        return null
    }

    /**
     * Updates the pax display for a given lane.
     *
     * @param laneId the ID of the lane you want to update the display of
     * @param displayRequest the FccDisplayRequest with the intended display data
     */
    @Throws(FccLaneOperationFailedException::class)
    fun updateDisplay(laneId: Int, displayRequest: FccDisplayRequest) {
        laneExecutorArray[laneId]?.runDisplayRequest(displayRequest)
    }

    /**
     * Runs a signature capture request on a lane
     */
    @Throws(FccLaneOperationFailedException::class)
    fun sigCap(laneId: Int, sigCapRequest: SigCapRequest, sigCapCallback: SigCapCallback): UUID? {
        return laneExecutorArray[laneId]?.runSigCapRequest(sigCapRequest, sigCapCallback)
    }

    /**
     * Sends a text printing request to the device in [laneId], reporting the result to [printerCallback]
     */
    @Throws(FccLaneOperationFailedException::class)
    fun print(laneId: Int, text: String, printerCallback: PrinterCallback) {
        laneExecutorArray[laneId]?.runPrintRequest(text, printerCallback)
    }

    /**
     * Retrieves device information from the POI device and notifies [onDeviceInfo].
     */
    fun readDeviceInfo(laneId: Int, onDeviceInfo: () -> Unit) {
        laneExecutorArray[laneId]?.readDeviceInfo(onDeviceInfo)
    }

    /**
     * Add a [LaneStatusListener] for [laneId] which will be notified of the lane's state when it opens or closes.
     */
    fun addLaneStatusListener(laneId: Int, listener: LaneStatusListener<Int>) {
        kernelLaneStatusListener.addPosStatusListener(laneId, listener)
    }

    /**
     * Remove a [LaneStatusListener] from the listeners registered to [laneId]
     * @return Returns the removed [LaneStatusListener]
     */
    fun removeLaneStatusListener(laneId: Int) = kernelLaneStatusListener.removePosStatusListener(laneId)


    /**
     * Deletes AMA credentials.
     */
    fun clearDeviceManagementCredentials() = amaApi?.clearCredentials() ?: false

    @Throws(PoiLibFailureException::class)
    fun lineDisplay(
        laneId: Int,
        request: LineDisplayRequest,
    ) {
        laneExecutorArray[laneId]?.runLineDisplayRequest(request)
    }
    
    @Throws(PoiLibFailureException::class)
    fun continuePayment(laneId: Int, amount: BigDecimal) {
        laneExecutorArray[laneId]?.runContinuePayment(amount)
    }

    fun externalFileReadWritePermissionsGranted() {
        // Once permissions are granted, an existing AMA api is told directly. Otherwise setup is
        // retried with the configured device-management URL.
        if (amaApi != null) {
            amaApi?.externalFileReadWritePermissionsGranted()
        } else {
            setupAma(generalConfig.deviceManagementUrl)
        }
    }

    fun exitKiosk(laneId: Int) {
        laneExecutorArray[laneId]?.runExitKiosk()
    }

    fun enterKiosk(laneId: Int) {
        laneExecutorArray[laneId]?.runEnterKiosk()
    }

    fun userCancel(laneId: Int) {
        laneExecutorArray[laneId]?.runUserCancel()
    }

    fun manualEntry(laneId: Int) {
        laneExecutorArray[laneId]?.runManualEntry()
    }

    fun languageSelection(laneId: Int) {
        laneExecutorArray[laneId]?.runLanguageSelection()
    }

    @JvmOverloads
    fun attachLane(driver: PoiDeviceDriver, timeout: Int? = null): Int {
        // A bootup timeout is only recorded for USB devices. For other connection types it is
        // ignored.
        if (driver.underlyingDevice.properties.connectionType == PoiDeviceConnectionType.USB && timeout != null) {
            laneBootupTimeouts[driver] = timeout
        }
        // Logger and files directory are set before the lane manager sees the driver, since
        // attaching may call onLaneAttached.
        driver.setLogger(rollingLog)
        driver.setLocalFilesDirectory(appContext.filesDir.path)
        return laneManager.attachLane(driver)
    }

    /**
     * Send a [TransactionRequest] to Freeway for execution, returning a UUID masked by the lane ID you chose so that
     * you can retrieve the result via callback once Freeway has completed execution of the transaction.
     *
     * @param req The [TransactionRequest] you wish to execute
     * @param url The URL of the Freeway HPS server the transaction should hit
     * @param laneId The lane to execute the transaction from
     * @param callbacks An interface method that will get called into when the process has completed. Informs callers of errors encountered during execution, paths taken and request/response XML
     */
    @JvmOverloads
    @Throws(FccLaneOperationFailedException::class)
    fun runTransaction(
        req: TransactionRequest,
        url: URL,
        laneId: Int,
        callbacks: FccCallbacks,
        cardReadOptions: CardReadOptions? = null
    ): UUID? {
        // The URL always gets a trailing slash. The device id may be null when the lane has no AMA
        // id.
        return laneExecutorArray[laneId]?.run(
            req,
            UrlHelper.ensureTrailingSlash(url),
            callbacks,
            deviceId = laneManager.getLane(laneId).getAmaDeviceId(logger),
            cardReadOptions,
        )
    }

    /**
     * Send a [CardStorRequest] to Freeway for execution, returning a UUID masked by the lane ID you chose so that
     * you can retrieve the result via callback once Freeway has completed execution of the transaction.
     *
     * @param req The CardStor request you wish to execute
     * @param url The URL of the Freeway HPS server the transaction should hit
     * @param laneId The lane to execute the transaction from
     * @param callback An interface method that will get called into when the process has completed. Informs callers of errors encountered during execution, paths taken and request/response XML
     */
    @JvmOverloads
    @Throws(FccLaneOperationFailedException::class)
    fun runCardStorTransaction(
        req: CardStorRequest,
        url: URL,
        laneId: Int,
        callback: CardStorResponseCallback,
        cardReadOptions: CardReadOptions? = null
    ): UUID? {
        return laneExecutorArray[laneId]?.run(
            req,
            UrlHelper.ensureTrailingSlash(url),
            callback,
            deviceId = laneManager.getLane(laneId).getAmaDeviceId(logger),
            cardReadOptions,
        )
    }

    /**
     * Runs the next stored-and-forward transaction on the lane identified by [laneId].
     */
    fun runNextTransactionViaSaf(laneId: Int) {
        laneExecutorArray[laneId]?.runNextTransactionViaSaf()
    }

    fun setPendingPalCallbackForDriver(driver: PoiDeviceDriver, callbacks: PalUpdateCallbacks) {
        // Both checks throw IllegalStateException. The callbacks are only accepted for integrated
        // devices while no lane executor exists yet.
        check(driver.underlyingDevice.properties.connectionType == PoiDeviceConnectionType.ALWAYS_CONNECTED) {
            "Only integrated devices should set Pending PAL callbacks at the kernel."
        }
        check(laneExecutorArray.size() == 0) {
            "Pending PAL callbacks should be set before the lane is attached."
        }
        pendingPalCallbacks = callbacks
    }

    private fun setUpConnListener() {
        laneManager.setConnListener(object : LaneConnectionListener<Int> {
            override fun onLaneAttached(laneId: Int, device: PoiDeviceDriver?) {
                rollingLog.i("Lane $laneId attached! Attached device ${getDeviceName(device)}.")
                val newLane = FccLaneExecutor(FccLane(laneId, device!!), rollingLog, api, scrubbingSerializer, configHolder, executorService)

                // Each attach consumes its stored timeout, so a timeout given to attachLane
                // applies to one bootup only. It is null for non-USB drivers and for attaches
                // without a timeout.
                val bootupTimeout = laneBootupTimeouts.remove(device)
                // If any PAL manifests are still pending on disk, the lane always goes through the
                // PAL bootup path, even when no timeout was given. The fallback of 100000 ms is
                // 100 seconds of polling.
                if (PendingPalCommands.countPendingManifests(appContext) > 0) {
                    rollingLog.i("POI device is booting up...")
                    palBootup(laneId, newLane, device, bootupTimeout ?: 100000)
                } else if (bootupTimeout != null) {
                    bootupListener(laneId, bootupTimeout) { laneAttached(laneId, device, newLane) }
                } else {
                    laneAttached(laneId, device, newLane)
                }
            }

            override fun onLaneRemoved(laneId: Int, device: PoiDeviceDriver?) {
                val serial = getDeviceId(device)
                device.getAmaDeviceId(logger)?.let {
                    // The detach event is queued before the executor is closed and removed, while
                    // the driver can still report its AMA id.
                    deviceDetachEvent(it)
                }
                val executor = laneExecutorArray[laneId]
                val pendingData: PalEngineState? = executor?.pendingPalCommands

                rollingLog.w("Lane $laneId removed! Detached device ${getDeviceName(device)} with serial $serial.")
                // Pending PAL state, callbacks and the reopen flag are saved under the serial
                // number. palBootup looks them up by the same serial when the device reattaches.
                // Without a serial nothing is carried over.
                if (serial != null) {
                    if (pendingData != null) {
                        PendingPalCommands.storePalPendingCommands(
                            serial,
                            pendingData,
                            appContext,
                            logger,
                        )

                        // Update next lane boot up timeout from the manifest's timeout (seconds)
                        pendingData.palProfile.manifests[pendingData.manifestId]!!.timeout?.let {
                            // Manifest timeouts are in seconds but bootup timeouts are compared
                            // against milliseconds, so 120 becomes 120000.
                            nextLaneBootupTimeout = it * 1000
                        }
                    }
                    executor?.palUpdateCallbacks?.let {
                        pendingPalCallbacksForDriver[serial] = it
                    }
                    executor?.let {
                        shouldOpenAfterReboot[serial] = it.shouldOpenAfterPalReboot()
                    }
                }
                laneExecutorArray[laneId]?.close()
                // Removal is by lane id; a lane whose executor was never stored, for example one
                // removed while still booting, is simply not found.
                laneExecutorArray.remove(laneId)
                laneConnListener?.onLaneRemoved(laneId, device)
            }
        })
    }

    private fun palBootup(
        laneId: Int,
        newLane: FccLaneExecutor,
        device: PoiDeviceDriver,
        timeout: Int,
    ) {
        // A timeout taken from the manifest of an interrupted update wins over the per-attach one.
        // It is cleared right away, so only the next bootup uses it.
        val bootupTimeout = (nextLaneBootupTimeout ?: timeout)
        nextLaneBootupTimeout = null
        bootupListener(laneId, bootupTimeout) {
            val palPendingCommands = PendingPalCommands.retrievePalPendingCommands(
                device,
                appContext,
                logger,
            )
            if (palPendingCommands != null) {
                // Callbacks saved when this device detached win. Otherwise it falls back to the
                // kernel-level callbacks set through setPendingPalCallbackForDriver.
                val palUpdateCallbacks = pendingPalCallbacksForDriver.remove(getDeviceId(device)) ?: pendingPalCallbacks
                // With no recorded choice for this serial, the lane is reopened for the update.
                if (shouldOpenAfterReboot.remove(getDeviceId(device)) ?: true) {
                    newLane.openLaneForPal(
                        device,
                        laneId = laneId,
                        kernelLaneStatusListener,
                    ) {
                        // The executor becomes reachable through the kernel only once the lane has
                        // opened for PAL. Listeners are told about the lane after the update has
                        // been resumed.
                        laneExecutorArray.put(laneId, newLane)
                        newLane.continueUpdate(
                            palPendingCommands,
                            shouldOpenAfterReboot = true,
                            laneManager,
                            appContext,
                            palUpdateCallbacks,
                            kernelLaneStatusListener,
                        )
                        laneConnListener?.onLaneAttached(laneId, device)
                    }
                } else {
                    // Here the update resumes without reopening the lane, and the lane is attached
                    // straight away without waiting for the update.
                    newLane.continueUpdate(
                        palPendingCommands,
                        shouldOpenAfterReboot = false,
                        laneManager,
                        appContext,
                        palUpdateCallbacks,
                        kernelLaneStatusListener,
                    )
                    laneAttached(laneId, device, newLane)
                }
            } else {
                // Nothing is stored for this device, so the lane is closed before the normal
                // attach path runs.
                device.closeLane()
                laneAttached(laneId, device, newLane)
            }
        }
    }

    internal fun laneAttached(laneId: Int, device: PoiDeviceDriver, newLane: FccLaneExecutor) {
        laneExecutorArray.put(laneId, newLane)
        laneConnListener?.onLaneAttached(laneId, device)
    }

    /**
     * Drives a bootup loop. It polls the device, reads device info 500 ms after a successful poll,
     * and calls bootupComplete once device info arrives. While the elapsed time is under
     * maxTimeout ms, failures with code 3120 poll again. Once it is reached, the lane is removed.
     * Failures with code 3135 retry the device-info read after 500 ms. Other failure codes are
     * ignored and end the loop.
     */
    private fun bootupListener(
        bootupLaneId: Int,
        maxTimeout: Int,
        bootupComplete: () -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        val laneDriver = laneManager.getLane(bootupLaneId)

        // The kernel status listener is registered again here before the per-lane listener is
        // installed for the bootup.
        laneManager.setLaneStatusListener(kernelLaneStatusListener)
        laneManager.setLaneListener(bootupLaneId, true) {
            when (it.type) {
                PoiEventType.REQUEST_COMPLETE -> {
                    it as RequestCompletePoiEvent
                    logger.d("Request Complete: ${it.resultType}")
                    if (it.resultType == RequestCompletePoiEvent.ResultType.POLL_COMPLETE) {
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                laneDriver.readDeviceInfo()
                            }
                        }, 500) // 0.5 second delay
                    } else if (it.resultType == RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE) {
                        bootupComplete()
                    }
                }
                PoiEventType.REQUEST_FAILED -> {
                    it as ErrorPoiEvent
                    when (it.errorCode) {
                        ErrorCodes.NO_DEVICE_ATTACHED -> {
                            val currentTime = System.currentTimeMillis()
                            // Time is measured from the first poll. With maxTimeout 100000, a 3120
                            // failure arriving 100 s or more after start removes the lane instead
                            // of polling again.
                            val isTimedOut = (currentTime - startTime) >= maxTimeout
                            if (!isTimedOut) {
                                laneDriver.pollDevice()
                            } else {
                                removeLane(bootupLaneId)
                            }
                        }
                        ErrorCodes.UNKNOWN_ERROR -> {
                            Timer().schedule(object : TimerTask() {
                                override fun run() {
                                    laneDriver.readDeviceInfo()

                                }
                            }, 500) // 0.5 second delay

                        }
                    }
                }
                else -> {}
            }
        }
        // This first poll starts the loop. It has to come after the listener is set, or its result
        // would be missed.
        laneManager.getLane(bootupLaneId).pollDevice()
    }

    @JvmOverloads
    constructor(
        context: Context,
        api: FreewayApi,
        laneManager: AbstractLaneManager<Int>,
        logsDirName: String = "logs",
        daysToKeepLogs: Int = 5,
        useAmaSharedCredentials: Boolean = false,
    ) : this(
        api = api,
        laneManager = laneManager,
        logsDirName = logsDirName,
        daysToKeepLogs = daysToKeepLogs,
        useAmaSharedCredentials = useAmaSharedCredentials,
        appContext = context.applicationContext,
        executorService = ThreadPoolExecutor(
            1,
            8,
            5,
            TimeUnit.MINUTES,
            SynchronousQueue(),
        ),
        laneExecutorArray = SparseArray(),
        scrubbingSerializer = ScrubbingSerializer.getInstance(),
        rollingLog = RollingLog(
            Executors.newSingleThreadScheduledExecutor(),
            context.applicationContext.filesDir.path,
            LogShim(null),
        ),
        configHolder = FccConfigHolder(context.applicationContext),
    )

    init {
        // The connection listener is installed before anything else, so that lanes attached later
        // get an executor.
        setUpConnListener()
        api.setLogger(rollingLog)
        laneManager.setLaneStatusListener(kernelLaneStatusListener)
        setupAma(null)
        // Pending reversals run in the background. A failure, including the api not being an
        // InternalApi, is only logged.
        executorService.submit {
            try {
                (api as InternalApi).runPendingReversals()
            } catch (e: Exception) {
                logger.e("runPendingReversals failed.", e)
            }
        }
    }

    private var amaServiceStartSent = false

    private var amaApi: AmaApi? = null

    var amaManager: AmaManager? = null
        private set

    private var defaultLaneForAMA = 0

    private fun setupAma(url: String?) {
        try {
            // With shared credentials, AMA is not created until all-files access (Android 30+) and
            // the runtime permissions are in place. externalFileReadWritePermissionsGranted
            // retries later.
            if (useAmaSharedCredentials) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    logger.e("Cannot set up AMA. Environment.isExternalStorageManager() required for FccKernel.useAmaSharedCredentials on Android 30+. FccKernel.externalFileReadWritePermissionsGranted can be called at runtime after accepting permissions.")
                    return
                } else if (AmaApiUtils.missingPermissions(appContext).isNotEmpty()) {
                    logger.e("Cannot set up AMA. Permissions: [${AmaApiUtils.missingPermissions(appContext).joinToString()}] required for FccKernel.useAmaSharedCredentials. FccKernel.externalFileReadWritePermissionsGranted can be called at runtime after accepting permissions.")
                    return
                }
            }
            // An existing AMA api only has its URL replaced. The api and manager are recreated
            // only when none exists or the URL is null.
            if (amaApi != null && url != null) {
                amaApi?.setURL(UrlHelper.ensureTrailingSlash(url))
            } else {
                amaApi = AmaApiFactory.create(
                    appContext,
                    if (url == null) url else UrlHelper.ensureTrailingSlash(url),
                    appContext.filesDir.path,
                    "AFCC",
                    rollingLog,
                )
                amaManager = AmaManagerFactory.create(
                    appContext,
                    amaApi!!,
                    FccCommandExecutionCallback(appContext, this, logger),
                    rollingLog,
                )
            }
        } catch (e: NoClassDefFoundError) {
            logger.i("AMA Library is not present!")
        } catch (e: Exception) {
            logger.e("Failed to set up AMA API!", e)
        }
    }

    internal fun getDeviceId(driver: PoiDeviceDriver?): String? {
        // NullPointerException is caught so a driver without device properties yields null rather
        // than failing the caller.
        return try {
            driver?.underlyingDevice?.properties?.serialNumber
        } catch (e: NullPointerException) {
            null
        }
    }
    private fun getDeviceName(driver: PoiDeviceDriver?): String? {
        return try {
            driver?.underlyingDevice?.properties?.name
        } catch (e: NullPointerException) {
            null
        }
    }

    private fun deviceAttachEvent(driver: PoiDeviceDriver) {
        try {
            driver.getAmaDeviceId(logger)?.let {
                deviceEventAma(
                    it,
                    EcosystemEvent.DeviceAttach,
                    machineData = driver.getMachineData(logger)
                )
            }
        } catch (e: NoClassDefFoundError) {
            logger.i("AMA Library is not present, ignoring attach event!")
        }
    }

    private fun deviceDetachEvent(deviceId: String) {
        try {
            deviceEventAma(deviceId, EcosystemEvent.DeviceDetach)
        } catch (e: NoClassDefFoundError) {
            logger.i("AMA Library is not present, ignoring detach event!")
        }
    }

    private fun deviceEventAma(
        deviceId: String,
        event: EcosystemEvent,
        machineData: List<KeyValue>? = null,
        eventData: EventData? = null,
        responseText: String? = null
    ) {
        // Events for an empty device id are dropped with a log line rather than sent.
        if (deviceId.isNotEmpty()) {
            val ecosystemMessage =
                EcosystemEventMessage(event).apply {
                    this.deviceId = deviceId
                    machineAttributes = machineData
                    this.eventData = eventData
                    this.responseText = responseText
                }
            executeEcosystemEventAma(ecosystemMessage)
        } else {
            logger.i("Device ID cannot be blank!")
        }
    }

    private fun executeEcosystemEventAma(event: EcosystemEventMessage) {
        // AMA is set up lazily on the first event if it is missing. If setup fails, the event is
        // silently skipped.
        if (amaApi == null) {
            setupAma(null)
        }
        amaApi?.let {
            executorService.submit {
                try {
                    // Reporting runs on the executor, never on the caller's thread. If activation
                    // fails, the event is dropped.
                    if (!activateAmaIfNotActivated(it)) {
                        logger.e("Device management failed to activate!")
                        return@submit
                    }
                    if (it.deviceActivated()) {
                        startAmaIfNotStarted(it, event)
                    }
                } catch (e: Exception) {
                    logger.e("Failed to get response. ${e.localizedMessage}", e)
                }
            }
        }
    }

    @Throws(AmaApiException::class)
    private fun activateAmaIfNotActivated(api: AmaApi): Boolean {
        // Returns false only when activation was attempted and refused. An already-activated
        // device, or a missing or empty key, gives true. The caller then checks deviceActivated
        // again.
        var didActivate = true
        if (!api.deviceActivated()) {
            val key = generalConfig.deviceManagementActivationKey?.let {
                if (it.isNotEmpty()) {
                    it
                } else null
            }
            if (key != null) {
                didActivate = api.activate(key)
            }
        }

        return didActivate
    }

    @Throws(
        PackageManager.NameNotFoundException::class,
        AmaApiException::class,
        AmaManagerBusyException::class,
        CommandInterruptedException::class,
        IOException::class
    )
    private fun startAmaIfNotStarted(api: AmaApi, event: EcosystemEventMessage) {
        // ServiceStart is sent once per kernel instance, ahead of the first event. The flag is set
        // only after the report returns, so a thrown report is retried with the next event.
        if (!amaServiceStartSent) {
            val startUpEvent =
                EcosystemEventMessage(EcosystemEvent.ServiceStart).apply {
                    applicationAttributes = AMA_APPLICATION_ATTR
                    machineAttributes = AMA_MACHINE_ATTR
                }
            api.reportEcosystemEvent(startUpEvent)
            amaServiceStartSent = true
        }

        // A positive result from reporting the event triggers a command sync from the server.
        if (api.reportEcosystemEvent(event) > 0) {
            amaManager?.syncAmaCommandsFromServer()
        }
    }

    @Throws(PoiLibFailureException::class)
    internal fun getAmaDeviceInfo(commandParameters: CommandParameters?, amaLockCallback: AmaLockCallback<PoiDeviceFilesData>) {
        // Always targets the lane that opened most recently, or lane 0. An empty slot there makes
        // lockForAma fail, which is reported through the callback.
        val fccLaneExecutor = laneExecutorArray[defaultLaneForAMA]

        val exclusiveLane = try {
            fccLaneExecutor.lockForAma(laneManager)
        } catch (e: Exception) {
            amaLockCallback.onFailure("Failed to lock the lane.", e)
            return
        }

        // The lane is unlocked in finally after the first non-informational event handled.
        // Exceptions thrown inside the callback are only logged.
        exclusiveLane.setEventListener {
            try {
                when (it.type) {
                    PoiEventType.REQUEST_COMPLETE -> {
                        val requestComplete = it as RequestCompletePoiEvent
                        if (requestComplete.resultType == RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO) {
                            val data = requestComplete.data as PoiDeviceFilesData
                            data.getFiles().forEach { file ->
                                logger.d("AMA File: ${file.filename} ${file.hash} ${(file.contents?.size ?: 0) / 1000}kb")
                            }
                            amaLockCallback.onSuccess(data)
                        } else {
                            amaLockCallback.onFailure("AMA unexpected RequestComplete event: ${requestComplete.resultType}")
                        }
                    }
                    PoiEventType.REQUEST_FAILED -> {
                        // A failure event that is not an ErrorPoiEvent is still reported, with a
                        // null exception.
                        val failure = it as? ErrorPoiEvent
                        logger.e("AMA operation failed.", failure?.exception)
                        amaLockCallback.onFailure("AMA operation failed.", failure?.exception as? Exception)
                    }
                    PoiEventType.INFORMATIONAL -> {
                        logger.i("Got info message: ${(it as? InformationalPoiEvent)?.message}")
                    }
                    else -> amaLockCallback.onFailure("AMA unexpected event: ${it.type}")
                }
            } catch(e: Exception) {
                logger.e("AMA Operation failed.", e)
            } finally {
                if (it.type != PoiEventType.INFORMATIONAL) {
                    exclusiveLane.unlock()
                }
            }
        }

        // linkedSetOf keeps the order of the groups as requested and drops wildcards repeated
        // across groups.
        val wildcardSet = linkedSetOf<String>()
        var readContents = false

        commandParameters?.apply {
            getDeviceConfigLogFlags()?.forEach {
                when (it) {
                    DeviceConfigFlags.CONFIG_FILES -> wildcardSet.addAll(CONFIG_WILDCARDS)
                    DeviceConfigFlags.NON_CONFIG_FILES -> wildcardSet.addAll(NON_CONFIG_WILDCARDS)
                    DeviceConfigFlags.IMAGE_FILES -> wildcardSet.addAll(IMAGE_WILDCARDS)
                    DeviceConfigFlags.OTHER_FILES -> wildcardSet.addAll(OTHER_WILDCARDS)
                    DeviceConfigFlags.INCLUDE_FILE_CONTENTS -> readContents = true
                    else -> {}
                }
            }
        }
        // Explicit wildcards are added after the flag groups. An empty set is still sent when no
        // flags or wildcards were given.
        commandParameters?.apply { wildcards?.let { wildCardList -> wildcardSet.addAll(wildCardList) } }
        exclusiveLane.driver.getPoiDeviceFiles(
            PoiDeviceFilesRequest(
                wildcardSet,
                readContents,
            )
        )
    }

    companion object {
        fun getManageAllFilesPermissionIntent(context: Context): Intent? {
            return AmaApiUtils.getManageAllFilesPermissionIntent(context)
        }

        fun missingPermissions(context: Context): Set<String> {
            return AmaApiUtils.missingPermissions(context)
        }

        val REQUIRED_PERMISSIONS: Array<String> = AmaApiUtils.AMA_REQUIRED_PERMISSIONS
    }

}
