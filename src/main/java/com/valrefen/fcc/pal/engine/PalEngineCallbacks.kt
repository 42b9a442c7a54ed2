/*
 * Reacts to device (POI) events while a PAL run is in progress; subclasses supply storage of a
 * pending run, waiting, completion and failure reporting. Completed requests are validated through
 * PalVerifyHelper or, for a firmware write, mark a pending reboot; the engine then advances with
 * PalEngine.runNextCommand. Failed requests are either ignored, for an expected reboot or a lane
 * already opening, or turned into a PalUpdateFailureResponse passed to onFailure. Progress and
 * informational events are only logged. The rebootPending flag is the only state kept between
 * events.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.logger.Logger
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

internal abstract class PalEngineCallbacks {
    /**
     * Set by notifyOfPendingReboot and read when a request fails, so a broken channel during the
     * expected device reboot is not reported as a failure.
     */
    var rebootPending: Boolean = false

    /**
     * Raises the flag before handing the state to storePendingPal, so any later channel-broken
     * error is already treated as expected.
     */
    fun notifyOfPendingReboot(state: PalEngineState) {
        rebootPending = true
        storePendingPal(state)
    }

    abstract fun storePendingPal(state: PalEngineState)

    abstract fun waitForResult(state: PalEngineState, callbacks: PalEngineCallbacks)

    abstract fun onComplete(response: PalUpdateCompleteResponse)

    abstract fun onFailure(response: PalUpdateFailureResponse)

    /**
     * The reboot flag and storePendingPal act on this object, while onFailure and runNextCommand
     * go through the callbacks argument.
     */
    fun handleEventDuringPal(
            event: PoiEvent,
            state: PalEngineState,
            callbacks: PalEngineCallbacks,
            history: PalHistory,
            logger: Logger
    ) {
        when (event.type) {
            PoiEventType.REQUEST_COMPLETE -> {
                val completeEvent = (event as RequestCompletePoiEvent)
                when (completeEvent.resultType) {
                    RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE -> {
                        val data = completeEvent.data as FileWriteResponse?
                        if (data?.isFirmware == true) {
                            // Returns before runNextCommand, so no further command is issued after
                            // a firmware write; the state has been stored for after the reboot.
                            notifyOfPendingReboot(state)
                            return
                        }
                    }
                    RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO -> {
                        val data = completeEvent.data as PoiDeviceFilesData?
                        PalVerifyHelper.validateFiles(data!!, state, logger)
                    }
                    RequestCompletePoiEvent.ResultType.READ_CONFIG_COMPLETE -> {
                        val data = completeEvent.data as ConfigReadResult?
                        PalVerifyHelper.validateConfig(data!!, state, logger)
                    }
                    RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE -> {
                        logger.i("Set Config Complete.")
                    }
                    else -> logger.w("Got unexpected request complete event during PAL: ${completeEvent.resultType.name}")
                }
                // Runs after every completed request except a firmware write.
                PalEngine.runNextCommand(state, history, callbacks, logger)
            }
            PoiEventType.REQUEST_FAILED -> {
                val error = (event.value as ErrorPoiEvent)
                // 8004: channel broken, 8007: lane open error
                if (rebootPending && error.errorCode == ErrorCodes.CHANNEL_BROKEN) {
                    logger.i("Ignoring channel broken message since we were expecting a device reboot!")
                } else if (error.errorCode == ErrorCodes.LANE_ALREADY_OPENING) {
                    logger.i("Ignoring lane open error since we are working on PAL!")
                } else {
                    val exception = (event as? ErrorPoiEvent)?.exception
                    logger.e("PAL error", exception)
                    // The response carries state.manifestProgress, so the caller sees results for
                    // manifests handled before the failure.
                    callbacks.onFailure(PalUpdateFailureResponse(
                            state.id,
                            PalUpdateOperationFailedException("POI request failed: $event", exception),
                            state.manifestProgress
                    ))
                }
            }
            PoiEventType.FILE_PROGRESS -> {
                event as FileWritePoiEvent
                // percentDone is a fraction; 0.457 becomes 45.7 and truncates to 45%.
                logger.i("File ${event.filename} write is ${(event.percentDone * 100).toInt()}% complete...")
            }
            PoiEventType.INFORMATIONAL -> logger.d((event as InformationalPoiEvent).message)
            else -> { /*noop*/
            }
        }
    }
}
