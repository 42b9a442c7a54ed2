/*
 * Base for states that first ask the device to stop its idle screen. When the device echoes
 * StopIdleScreen, the POS request saved at construction is handed to handlePosMessage. Any other
 * device message only sets an informational event.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage

abstract class AbstractReaderActiveState (
    context: RamContext,
    private val posRequestMessage : PosRequestMessage) : AbstractRamState(context) {

    @Throws(PoiLibFailureException::class)
    override fun init() {
        context.writeMessage(RamMessage.Display.StopIdleScreen)
    }

    @Throws(PoiLibFailureException::class)
    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if (deviceMessage is RamMessage.Display.StopIdleScreen) {
            context.logger.v("Stopped idle screen!")
            // Replays the POS request stored in the constructor.
            handlePosMessage(posRequestMessage)
        } else {
            // Sets an informational event, not an exception, so the flow stays in this state.
            event = InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}")
        }
    }
}
