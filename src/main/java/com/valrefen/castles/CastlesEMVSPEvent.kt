/*
 * Answers the EMV kernel's PIN and application-selection callbacks for a transaction. PIN screens
 * and PIN capture are handed to pinUi, and a missing screen is reported through deviceMsgListener.
 * Whether a PIN may be bypassed depends on the AID that getCurrentAid returns at the moment of the
 * callback, checked against denyAidList. A failed offline PIN check is reported back through
 * setInvalidPin.
 */
package com.valrefen.castles

import CTOS.CtEMV
import CTOS.emv.EMVAppListExData
import CTOS.emv.EMVOnlinePinData

import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.libraries.PinUi
import com.valrefen.logger.Logger

class CastlesEMVSPEvent (
        private val logger: Logger,
        private val pinUi: PinUi,
        private val deviceMsgListener: CastlesMessageReceivedListener,
        private val denyAidList: List<String>,
        private val getCurrentAid: () -> String,
        private val setInvalidPin: (Boolean)->Unit) :
    CtEMV.IEventShowVirtualPINEx,
    CtEMV.IEventGetPINDone,
    CtEMV.IEventOnlinePinBlockGet,
    CtEMV.IEventPINBypass,
    CtEMV.IEventAppListEx,
    CtEMV.IEventOfflinePINVerifyResult {

    companion object {
        const val BYPASS_PIN: kotlin.Byte = 0
        const val NO_BYPASS_GET_PIN_AGAIN: kotlin.Byte = 1
    }

    override fun eventShowVirtualPINEx(): Array<IntArray>? {
        logger.d("eventShowVirtualPINEx trigger-->")
        // When showVirtualPin returns null, the lambda reports NoActivityHandle and returns an
        // empty array, so the kernel never receives null.
        return pinUi.showVirtualPin() ?: {
            deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            emptyArray<IntArray>()
        }.invoke()
    }


    override fun eventGetPINDone(): Int {
        logger.d("eventGetPINDone trigger-->")
        pinUi.getPinComplete()
        return 0
    }

    override fun eventPINBypass(): Byte {
        logger.d("eventPINBypass trigger-->")
        with(getCurrentAid()) {
                this@CastlesEMVSPEvent.logger.d("Current aid for determining bypass is $this")
                // With denyAidList ["A000000003"] and AID "A0000000031010", the prefix matches, so
                // 1 is returned and the PIN is requested again. An empty denyAidList always yields
                // 0, allowing bypass.
                return (if(shouldBypassPin(this)) {
                    logger.d("Bypassing pin")
                    BYPASS_PIN
                } else {
                    logger.d("Not bypassing pin, asking for pin again")
                    NO_BYPASS_GET_PIN_AGAIN
                })
        }
    }

    /**
     * Checks whether [currentAid] starts with any entry of [denyAidList].
     * @param currentAid AID to be checked against [denyAidList]
     * @return true if no entry of [denyAidList] is a prefix of this AID, so the PIN may be bypassed.
     */
    private fun shouldBypassPin(currentAid: String): Boolean {
        return !denyAidList.any { currentAid.startsWith(it) }
    }

    override fun eventOnlinePinBlockGet(onlinePinData: EMVOnlinePinData): Int {
        pinUi.getPin(onlinePinData)
        return 0
    }

    override fun eventAppListEx(appListExData: EMVAppListExData): Int {
        logger.d("eventAppListEx trigger-->")
        // Index 0 is always chosen, so the first application in the card's list is selected
        // without asking the user.
        appListExData.appSelectedIndex = 0
        return 0
    }

    override fun eventOfflinePINVerifyResult(pinVerificationCode: Int): Int {
        logger.d("eventOfflinePINVerifyResult trigger-->")
        // Only code 1 counts as a valid PIN. Every other code raises the invalid-PIN flag, and
        // nothing in this class ever clears it.
        if(pinVerificationCode == 1) {
            logger.d("User entered a valid pin, proceeding with transaction.")
        } else {
            logger.d("User entered invalid pin, incrementing offlinePinAttempt count.")
            setInvalidPin(true)
        }
        return 0
    }
}
