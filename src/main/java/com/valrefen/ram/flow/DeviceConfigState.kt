/*
 * Handles setting and reading reader configuration on top of `FileWriteState`. A CONFIG request
 * updates one setting. If the update reports a change, the whole configuration is serialized and
 * written to the device as RAMCONFIG.INI. Completion then arrives through the `fileComplete`
 * callback. READ_CONFIG is answered at once from the in-memory configuration, and all other
 * requests go to the parent state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType
import com.valrefen.ram.RamContext

import java.io.ByteArrayInputStream

class DeviceConfigState(context: RamContext, deviceOnline: Boolean) : FileWriteState(context, deviceOnline) {
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, "N/A")
        when (posMessage.type) {
            PosRequestMessageType.CONFIG -> {
                val request = posMessage.data as ConfigWriteRequest
                val key = request.key
                // Keys must be section and name joined by one colon. For example, "Reader:Timeout"
                // gives two parts, while "a:b:c" or "a" is rejected.
                val configKeys = key.split(":")
                val inputValue = request.inputValue
                if (configKeys.size != 2) {
                    throw IllegalArgumentException("Invalid Config Key")
                }
                // A null input value throws here. Only a true result from `updateSetting` causes a
                // file write.
                if (context.config.updateSetting(configKeys[0], configKeys[1], inputValue!!)) {
                    writeDeviceConfigFile("RAMCONFIG.INI", context.config.toFileString())
                } else {
                    // When `updateSetting` returns false, nothing is written and the flow finishes
                    // without showing the idle screen.
                    configComplete(showIdleScreen = false)
                }
            }
            PosRequestMessageType.READ_CONFIG -> {
                val request = posMessage.data as ConfigReadRequest
                val configKeys = request.keys
                val configReadResult = configReadResult(configKeys)
                setEvent(RequestCompletePoiEvent(ResultType.READ_CONFIG_COMPLETE, configReadResult))
            }
            else -> super.handlePosMessage(posMessage)
        }
    }

    private fun configReadResult(keys: List<String>): ConfigReadResult {
        // Gives one entry per key, in the same order. A key with no colon, or a value not found,
        // becomes a FailureEntry. Parts after the second are ignored.
        val entries = keys
            .map { pair ->
                pair.split(":").let { keyParts ->
                    when (val value: String? = keyParts.getOrNull(1)?.let { context.config.getValueStringOrNull(keyParts[0], it) }){
                        null -> ConfigReadResult.ConfigReadEntry.FailureEntry(pair)
                        else -> ConfigReadResult.ConfigReadEntry.SuccessEntry(pair, value)
                    }
                }
            }.toTypedArray()
        return ConfigReadResult(entries)
    }

    private fun writeDeviceConfigFile(filename: String, fileContents: String) {
        val contentsStream = ByteArrayInputStream(fileContents.toByteArray())
        val map = HashMap<String, Any>()
        // The size is the encoded byte count, which can differ from the string length for
        // non-ASCII text.
        val request = FileWriteRequest(filename, contentsStream, fileContents.toByteArray().size.toLong(), map)
        startWriteRequest(request)
    }

    /**
     * The parent calls this once the write has finished, so a change is reported only after the
     * file is on the device.
     */
    override fun fileComplete() {
        configComplete()
    }

    private fun configComplete(showIdleScreen: Boolean = true) {
        context.config.logConfig(context.logger)
        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(RequestCompletePoiEvent(ResultType.SET_CONFIG_COMPLETE, null))
        // The flow returns to whichever state, online or offline, this state was entered from.
        if (deviceOnline) {
            setNextState(OnlineState(context, showIdleScreen = showIdleScreen))
        } else {
            setNextState(OfflineState(context, false, false))
        }
    }
}
