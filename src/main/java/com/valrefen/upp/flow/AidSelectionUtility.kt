package com.valrefen.upp.flow

import com.valrefen.logger.LogLevel
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.aidselection.AidSelectionCallback
import com.valrefen.poilib.chip.ChipTagDebugger
import com.valrefen.upp.UppContext
import com.valrefen.upp.card.UppAid
import com.valrefen.upp.payment.EmvMessageRequestHelper

object AidSelectionUtility {
    /**
     * Handler for situations where we can depend on the POS or current state of the transaction to select an AID.
     *
     * @param context Context for this transaction flow
     * @param aids AIDs provided by the device
     * @param isContactEntryMode Used to control the Debit/Credit selection prompt.
     * @param isAidReplay When true, the AID priority list is skipped.
     * @param userSelectedAid Optional aid to be used, if populated and [aids] contains this value it will be
     * selected
     * @param setDebitCardType Method to call in order to configure flow with the type of AID.
     *
     * @return [CreditDebitAidData] holding a presorted debit & credit [UppAid], or null
     */
    @JvmStatic
    @Throws(PoiLibFailureException::class)
    fun handleAidSelection(
        context: UppContext,
        aids: List<UppAid>?,
        isContactEntryMode: Boolean,
        isAidReplay: Boolean,
        userSelectedAid: UppAid?,
        setDebitCardType: (() -> Unit)? = null
    ): CreditDebitAidData? {
        // Selected AID coming in?
        if (userSelectedAid != null && (aids ?: emptyList()).contains(userSelectedAid)) {
            // A POS-chosen AID is used only if the device actually offered it. It is sent straight
            // to the terminal, so the callback, Credit/Debit and priority-list paths are all
            // skipped.
            selectAid(context, userSelectedAid, setDebitCardType)
            return null
        }

        var aidToSelect: UppAid? = null
        if (aids != null) {
            if (context.logger.willLog(LogLevel.DEBUG)) {
                aids.forEach {
                    context.logger.d("AID Tags: " + ChipTagDebugger.getDebugString(it.tagMap))
                }
            }
            val aidSelectionCallback = context.aidSelectionCallback
            // When a POS callback exists, its answer is final, even if null. A null answer goes to
            // the terminal prompt without consulting the priority list.
            aidToSelect = aidSelectionCallback?.let {
                handleAidSelectionCallback(context, it, aids)
            }

            // Without a POS callback, fall back to Credit/Debit selection or the priority list
            if (aidSelectionCallback == null) {
                // Contact entry may offer a Credit/Debit choice
                if (isContactEntryMode) {
                    // Non-null means no message has been written yet. The caller must present the
                    // Credit/Debit choice and then call selectAid itself.
                    val creditDebitData = shouldShowCreditDebitSelection(context, aids)
                    if (creditDebitData != null) return creditDebitData
                }

                // AID from aid priority list
                context.logger.i("AID selected from AID priority list")

                // On replay the priority list is skipped, so a null here always ends in the
                // terminal prompt.
                aidToSelect = if (!isAidReplay) {
                    findAidInPriorityList(context, aids)
                } else {
                    context.logger.i("AID replay, skipping aid priority list")
                    null
                }
            }
            if (aidToSelect != null) {
                selectAid(context, aidToSelect, setDebitCardType)
            } else {
                context.logger.d("Selected AID failed, prompting on terminal.")


                // Sending every device AID, rather than one, makes the terminal prompt the
                // cardholder.
                context.writeMessage(EmvMessageRequestHelper.createAidSelectionMessage(aids))
            }
        }

        return null
    }

    private fun handleAidSelectionCallback(
        uppContext: UppContext,
        aidSelectionCallback: AidSelectionCallback,
        devicePossibleAids: List<UppAid>
    ) : UppAid? {
        uppContext.logger.i("Calling back to POS for AID selection")
        // The callback gets its own ArrayList copy, so changes it makes cannot alter the device
        // list. Matching is by the aid field and returns the device's instance, not the POS
        // object.
        val aidSelection = aidSelectionCallback.getAidSelection(ArrayList(devicePossibleAids))
        aidSelection?.let {
            return devicePossibleAids.firstOrNull { it.aid == aidSelection.aid }
        }
        return null
    }

    private fun findAidInPriorityList(
        uppContext: UppContext,
        devicePossibleAids: List<UppAid>
    ): UppAid? {
        // Priority order wins: the first priority entry that the device offered is chosen. A null
        // priority list yields null.
        uppContext.priorityAids?.forEach { aid ->
            devicePossibleAids.forEach {
                if (it == aid) {
                    return it
                }
            }
        }
        return null
    }


    private fun shouldShowCreditDebitSelection(
        uppContext: UppContext,
        devicePossibleAids: List<UppAid>
    ): CreditDebitAidData? {
        val debitAids = uppContext.debitAids
        // Only the exactly-two-AID case is handled. It must contain one debit AID and one
        // non-debit AID; otherwise null is returned.
        if (uppContext.useCreditDebitAccountSelection() && devicePossibleAids.size == 2 && debitAids != null) {
            // Find debit if possible update ui
            val debitAid = devicePossibleAids.lastOrNull { debitAids.contains(it) }
            val creditAid = devicePossibleAids.lastOrNull { !debitAids.contains(it) }
            if (debitAid != null && creditAid != null) {
                return CreditDebitAidData(creditAid, debitAid)
            }
        }
        return null
    }

    @JvmStatic
    @Throws(PoiLibFailureException::class)
    fun selectAid(
        context: UppContext,
        aid: UppAid,
        setDebitCardType: (() -> Unit)?
    ) {
        context.logger.d("Selected AID: $aid")
        // The debit callback runs before the selection message is written, so the flow is
        // configured before the device responds.
        if (context.debitAids?.contains(aid) == true) {
            setDebitCardType?.invoke()
        }
        context.writeMessage(EmvMessageRequestHelper.createAidSelectionMessage(listOf(aid)))
    }
}
