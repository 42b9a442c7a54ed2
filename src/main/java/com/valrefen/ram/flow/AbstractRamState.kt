/*
 * Base for RAM flow states that share one RamContext and fall back to OnlineState on error.
 * hostAuthentication sets context.waitingForHostAuth, and handleDeviceRemovedEvent reads it. A
 * removal before that point fails the flow; a removal after it is only recorded.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamPinData
import java.math.BigDecimal

abstract class AbstractRamState(val context: RamContext) : DeviceState<RamMessage>() {

    override fun getErrorState(): DeviceState<RamMessage> = OnlineState(context)

    protected fun hostAuthentication(card: RamCardData,
                                     paymentAmount: BigDecimal,
                                     paymentOptions: PaymentOptions?,
                                     pinData: RamPinData? = null): PaymentData {
        // Set before PaymentData is built, so device removal from here on is tolerated.
        context.waitingForHostAuth = true
        // The POS tags come from card.tagHolder, BigDecimal.ZERO fills the fourth argument, and
        // transactionType is null when paymentOptions is null.
        val data = PaymentData(
            card,
            card.tagHolder.posTags,
            paymentAmount,
            BigDecimal.ZERO,
            context.fallbackMode,
            paymentOptions?.transactionType,
            pinData
            )

        // Copied from context after construction rather than passed in.
        data.isScaUpgrade = context.scaUpgradeRequested

        return data
    }

    protected fun logPosMessage(posMessage: PosRequestMessage, status: String) {
        context.logger.d("${this.javaClass.simpleName} PosMessage received [$status]: ${posMessage.type}")
    }

    protected fun logDeviceMessage(deviceMessage: RamMessage?, status: String) {
        context.logger.d("${this.javaClass.simpleName} DeviceMessage received: [$status] : ${deviceMessage?.javaClass?.simpleName}")
    }

    @Throws(PoiLibFailureException::class)
    protected fun handleDeviceRemovedEvent() {
        if (!context.waitingForHostAuth) {
            // Error code 8004 is raised whenever host auth has not begun.
            throw PoiLibFailureException("Device was removed!", 8004)
        }

        context.deviceRemoved = true
        context.logger.d("Device removed; waiting for auth complete.")
    }
}
