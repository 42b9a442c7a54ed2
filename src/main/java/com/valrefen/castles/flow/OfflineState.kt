/*
 * Handles point-of-sale requests while the lane is closed, as one state of a machine that changes
 * state through setNextState and answers through setEvent. Polls, file writes and device-info
 * requests are answered here. Opening the lane first checks the injected keys, then initializes
 * the interfaces and stores fresh device info in the shared context before moving to OnlineState.
 * Listing device files hands the request to FileReadState; other requests and all device messages
 * get an informational reply.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.initialization.DeviceInfoRetriever
import com.valrefen.castles.comm.initialization.InitCoordinator
import com.valrefen.castles.comm.initialization.KeyInfoRetriever
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.io.CastlesFileManager
import com.valrefen.castles.util.RebootUtil
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.*
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent

class OfflineState(
        context: CastlesContext,
        private val initCoordinator: InitCoordinator,
        private val deviceInfoRetriever: DeviceInfoRetriever,
        private val keyInfoRetriever: KeyInfoRetriever,
        private val fileManager: CastlesFileManager,
        private val configManager: CastlesConfigManager,
        private val rebootUtil: RebootUtil
) : AbstractCastlesState(context) {

    /**
     * Pulls every collaborator from context.channel, so states built in normal flow use the
     * channel's instances; the primary constructor lets them be supplied directly.
     */
    constructor(context: CastlesContext) : this(
            context = context,
            initCoordinator = context.channel.initCoordinator,
            deviceInfoRetriever = context.channel.deviceInfoRetriever,
            keyInfoRetriever = context.channel.keyInfoRetriever,
            fileManager = context.channel.fileManager,
            configManager = context.channel.configManager,
            rebootUtil = context.channel.rebootUtil
    )

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        when (posMessage.type) {
            POLL_DEVICE ->
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
            DEVICE_INFO -> {
                try {
                    // Interfaces are initialized before the device is queried; an exception from
                    // either step, or from logging, becomes error event 3130 instead of
                    // propagating.
                    initCoordinator.initializeInterfaces()
                    val unitData = deviceInfoRetriever.getDeviceInfo()
                    context.device.properties.unitData = unitData
                    logProperties()
                    setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
                } catch (e: Exception) {
                    setEvent(ErrorPoiEvent("Failed to gather device info!", 3130, e))
                }
            }
            OPEN_LANE -> {
                // The key check comes first, so a device without keys never initializes interfaces
                // or leaves this state; it reports error 3121 and returns.
                if (!keyInfoRetriever.checkInjectedKeys(logger)) {
                    logger.e("Keys are not injected onto the device. Cannot continue opening the lane.")
                    setEvent(ErrorPoiEvent("Keys are not injected onto the device.", 3121, IllegalStateException("Keys are not injected!")))
                    return
                }
                // Unlike DEVICE_INFO, these calls are not wrapped in try, so a failure propagates
                // to the caller and the switch to OnlineState is skipped.
                initCoordinator.initializeInterfaces()
                val unitData = deviceInfoRetriever.getDeviceInfo()
                context.device.properties.unitData = unitData
                logProperties()
                // Passing true makes OnlineState.init report the lane as opened to the device
                // callbacks.
                this.setNextState(OnlineState(context, sendLaneOpenMessageOnInit = true))
            }
            FILE_WRITE -> {
                val fileWriteRequest = posMessage.data as FileWriteRequest
                // A zero-size request throws instead of setting an error event, so the caller must
                // handle the exception.
                if (fileWriteRequest.size == 0L)  {
                    throw IllegalArgumentException("File [${fileWriteRequest.filename}] is empty!")
                }
                // Any filename ending in castlesPOI.config.json, with or without a path prefix, is
                // saved by the config manager from the stream; every other file goes to the file
                // manager with the whole request.
                if (fileWriteRequest.filename.endsWith("castlesPOI.config.json")) {
                    configManager.save(fileWriteRequest.inputStream)
                } else {
                    fileManager.saveFile(fileWriteRequest)
                }
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE, FileWriteResponse(fileWriteRequest.filename, false)))
            }
            DEVICE_FILES_INFO -> {
                // The request is passed on before the switch so FileReadState receives it, and
                // this instance is handed to it as well.
                passPosRequestMessageToNextState(posMessage)
                setNextState(FileReadState(context, this))
            }
            REBOOT -> {
                // No event is set for a reboot request.
                rebootUtil.reboot()
            }
            else ->
                setEvent(InformationalPoiEvent("Message not supported at this time: " + posMessage.type))
        }
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage?) {
        logDeviceMessage(deviceMessage)
        setEvent(InformationalPoiEvent("Message not supported at this time: $deviceMessage"))
    }

    /**
     * Writes the device properties to the info log after unitData has been replaced.
     */
    private fun logProperties() {
        with (context.device.properties) {
            logger.i("Device ConnectionType $connectionType")
            logger.i("Device Driver Version $driverVersion")
            logger.i("Device Firmware Version $firmwareVersion")
            logger.i("Device Manufacturer Name $manufacturerName")
            logger.i("Device Name $name")
            logger.i("Device Product Name $productName")
            logger.i("Device Serial Number $serialNumber")
            logger.i("Device Serial Number 2 $serialNumber2")
        }
    }

    /**
     * On error the machine falls back to a fresh OfflineState built from the same context.
     */
    override fun getErrorState(): DeviceState<CastlesMessage> {
        return OfflineState(context)
    }
}
