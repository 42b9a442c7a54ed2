/*
 * Refund version of the EMV read flow, which overrides its hooks. Chip (icc) cards are sent for
 * host authorisation and then stopped with the transaction result. Other entry modes fetch the KSN
 * and display the result. An offline approval is not final and only displays authorising.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamProgress

class EmvRefundState(
    context: RamContext,
    posRequestMessage: PosRequestMessage,
    paymentOptions: PaymentOptions
) : EmvReadState(context, posRequestMessage, paymentOptions) {

    override fun approvedOffline() {
        displayAuthorising()
    }

    override fun displayedText() {
        if (card.entryMode() == "icc") {
            startAuthRequest(paymentAmount)
        } else {
            getKsn()
        }
    }

    override fun gotAuthorization(hostResponseData: HostResponseData) {
        if (card.entryMode() == "icc") {
            context.writeMessage(RamMessage.Emv.StopWithMessage(getTransactionResult()))
        } else {
            displayResult()
        }
    }

    /**
     * An approved chip refund clears waitingForHostAuth and asks for card removal, while other
     * approvals just report APPROVED. Both then complete the request; declines go to the parent
     * handling.
     */
    override fun handleResultAndExit() {
        if (context.isApproved) {
            if (card.entryMode() == "icc") {
                context.waitingForHostAuth = false
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.APPROVED_REMOVE_CARD))
            } else {
                context.updateProgress(RamProgress(progressMessage = PoiDeviceProgressMessage.APPROVED))
            }
            requestCompletePoiEvent()
        } else {
            super.handleResultAndExit()
        }
    }
}
