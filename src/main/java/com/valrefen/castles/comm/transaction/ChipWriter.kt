/*
 * Finishes an EMV chip transaction once the host has answered. It merges the host's chip tags into
 * the card, maps the host status to an action code, and packs the response code, issuer
 * authentication data and issuer scripts into an online response for the kernel's txnCompletion
 * call. The return code of that call, the kernel's last transaction result and the host status
 * then pick one CastlesMessage for the listener. On success the TSI is read back and stored as tag
 * 9B.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMV
import CTOS.emv.EMVDataGetExPara
import CTOS.emv.EMVOnlineResponseData

import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.ChipData
import com.valrefen.castles.card.TagHelper
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.printFormat
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.util.Hex

/**
 * Card presence and tag reads come in as functions, so the caller decides how they are done; each
 * call of writeHostResponseIntoChip that does not throw hands exactly one message to
 * deviceMsgListener.
 */
class ChipWriter(
    private val emv: CtEMV,
    private val emvEvent: CastlesEMVEvent,
    private val isCardInserted: () -> Boolean,
    private val emvGetData: (EMVDataGetExPara, List<TagHelper.CtChipTag>) -> Int,
    private val deviceMsgListener: CastlesMessageReceivedListener,
    private val logger: Logger
) {
    @Throws(PoiLibFailureException::class)
    fun writeHostResponseIntoChip(
        card: CastlesCardData,
        hostResponseData: HostResponseData,
        transactionType: PaymentTransactionType,
        callTxnCompletion: Boolean
    ) {
        // Without completion the kernel's last result is reported with no host data, so a Declined
        // result falls through to EmvBadWrite, because isHostDecline(null) is false.
        if (!callTxnCompletion) {
            deviceMsgListener.messageReceived(getHostMessageResult(null, card))
            return
        }

        // Copy the host's chip tags onto the card
        hostResponseData.chipData?.let { chipData ->
            chipData.forEach {
                // Tags are keyed by id, so a host tag replaces the card's tag with the same id,
                // and the later reads of 91, 71, 72 and 8A see the host's values.
                card.tagHolder.put(it.id, it)
            }
        }

        val authorizationResponseCode = getAuthorisationResponseCode(card, hostResponseData, logger)
        // The action code comes from the host status, for example OFFLINE_DECLINE gives 3; any
        // unlisted status throws before the kernel or listener is called.
        val authorisationStatus = when (hostResponseData.status) {
            AuthorizationStatus.ONLINE_APPROVAL -> AUTH_ONLINE_APPROVAL
            AuthorizationStatus.OFFLINE_APPROVAL, AuthorizationStatus.OFFLINE_DECLINE -> AUTH_UNABLE_TO_GO_ONLINE
            AuthorizationStatus.ONLINE_DECLINE, AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN -> AUTH_ONLINE_DECLINE
            AuthorizationStatus.ONLINE_REFERRAL -> AUTH_ISSUER_REFERRAL_DECLINE
            else -> throw PoiLibFailureException("Unexpected authorization status '${hostResponseData.status.name}'")
        }

        // Issuer authentication data (tag 91)
        val iad = card.tagHolder.get(0x91)
        // Issuer script templates (tags 71 and 72)
        val script71 = ChipData(
            card.tagHolder.get(0x71),
            card.tagHolder.get(0x72)
        )

        // Cryptogram information data (tag 9F27) first byte is zero
        val isGeneratingAuthRequestCryptogram =
            card.tagHolder.get(0x9F27).value[0] == 0.toByte()

        val onlineResponseData = EMVOnlineResponseData()
        onlineResponseData.version = EMV_VERSION

        onlineResponseData.action = authorisationStatus.toByte()

        // specify the authorisation response code (8A) when there is one
        authorizationResponseCode?.toByteArray()?.let {
            // When no 8A code was derived, authorizationCode is left at its default.
            onlineResponseData.authorizationCode = it
        }
        // set the issuer authentication data when the host sent it
        onlineResponseData.issuerAuthenticationData = iad?.value
        // The length falls to zero when the host sent no tag 91, so it always matches the data
        // field.
        onlineResponseData.issuerAuthenticationDataLen = iad?.value?.size ?: 0

        // specify the issuer scripts from the online response
        onlineResponseData.issuerScript = script71.toTlvArray()
        onlineResponseData.issuerScriptLen = onlineResponseData.issuerScript.size

        val txnReturnCode: Int = emv.txnCompletion(onlineResponseData).also {
            logger.d("txnCompletion Rtn: ".plus(it.printFormat()))
        }
        val castlesMessage: CastlesMessage

        // Only a zero return from txnCompletion reads the kernel result back; every other code is
        // classified from the host status, the refund case and card presence.
        if (txnReturnCode == SUCCESSFUL_RETURN) {

            val emvReturnData = EMVDataGetExPara()
            // The return code of the read is ignored; a failed read shows up as a failure in the
            // TSI parsing below.
            emvGetData.invoke(emvReturnData, TagHelper.tsiTags)

            try {// The TSI value is the last two bytes of the returned TLV data
                var transactionStatusInformation = Hex.encode(emvReturnData.tlvBuf, 0, emvReturnData.tlvLen)
                // TAG_DATA_LENGTH counts hex characters, so 4 keeps the last two bytes; a buffer
                // ending in hex E800 stores "E800".
                transactionStatusInformation = transactionStatusInformation.takeLast(TAG_DATA_LENGTH)
                // save this to the card tag object
                card.tagHolder.put(
                    0x9B,
                    ChipTag.createAsciiFromHex(0x9B, transactionStatusInformation)
                )
            } catch (e: Exception) {
                // A failed TSI parse is only logged; the result message is still built from the
                // kernel result.
                logger.e("Error creating TransactionStatusInformation 2AC")
            }

            castlesMessage = getHostMessageResult(hostResponseData, card)
        } else if (isHostDecline(hostResponseData)) {
            // Host declined
            castlesMessage = CastlesMessage.HostDecline(card)
        } else if (transactionType == PaymentTransactionType.REFUND && isGeneratingAuthRequestCryptogram) {
            // A refund whose first 9F27 byte is zero counts as complete even though txnCompletion
            // did not return success.
            castlesMessage = CastlesMessage.EmvComplete
        } else {
            // A write failure is reported as early removal when the card is no longer present.
            castlesMessage = if (isCardInserted())
                CastlesMessage.EmvBadWrite
            else
                CastlesMessage.EmvEarlyRemoval
        }
        deviceMsgListener.messageReceived(castlesMessage)
    }

    private fun isHostDecline(hostResponseData: HostResponseData?): Boolean {
        // A null response or null status yields false; only a status that is not approved counts
        // as a host decline.
        return hostResponseData?.status?.let { !it.isApproved() } == true
    }

    private fun getHostMessageResult(hostResponseData: HostResponseData?, card: CastlesCardData): CastlesMessage {
        // With no host data the rule defaults to NONE.
        val offlineApprovalRule = hostResponseData?.offlineApprovalRule ?: OfflineApprovalRule.NONE
        return when (emvEvent.lastTxnResult) {
            CastlesEMVEvent.TxnResult.Approved ->
                CastlesMessage.EmvComplete
            CastlesEMVEvent.TxnResult.Declined -> when {
                // A kernel decline after an offline approval is a bad write only when the rule
                // requires chip approval, otherwise it completes.
                hostResponseData?.status == AuthorizationStatus.OFFLINE_APPROVAL -> {
                    if (offlineApprovalRule.requiresChipApproval())
                        CastlesMessage.EmvBadWrite
                    else
                        CastlesMessage.EmvComplete
                }
                isHostDecline(hostResponseData) ->
                    CastlesMessage.HostDecline(card)
                else ->
                    CastlesMessage.EmvBadWrite
            }
            else -> CastlesMessage.HostDecline(card)

        }
    }

    companion object {
        private const val EMV_VERSION = 1
        private const val SUCCESSFUL_RETURN = 0
        /**
         * This is a count of hex characters, not bytes.
         */
        private const val TAG_DATA_LENGTH = 4

        // Authorization response code strings
        private const val AUTH_RESPONSE_CODE_OFFLINE_APPROVAL = "Y3"
        private const val AUTH_RESPONSE_CODE_OFFLINE_DECLINE = "Z3"

        // Authorisation status codes
        private const val AUTH_ONLINE_APPROVAL = 1
        private const val AUTH_ONLINE_DECLINE = 2
        private const val AUTH_UNABLE_TO_GO_ONLINE = 3
        private const val AUTH_ISSUER_REFERRAL_APPROVAL = 4
        private const val AUTH_ISSUER_REFERRAL_DECLINE = 5
        private const val AUTH_UNABLE_TO_GO_ONLINE_WITH_SPECIFIC_ARC = 6

        /**
         * Branches are tried in order: an OFFLINE_APPROVAL under rule NONE gives Y3, then a
         * non-approved comm-fail status gives Z3, and otherwise the card's 8A text is used, which
         * may be the host's after the merge. The result is null when no 8A tag is present.
         */
        internal fun getAuthorisationResponseCode(
            card: CastlesCardData,
            hostResponseData: HostResponseData,
            logger: Logger
        ): String? {
            return when {
                hostResponseData.offlineApprovalRule == OfflineApprovalRule.NONE &&
                hostResponseData.status == AuthorizationStatus.OFFLINE_APPROVAL -> {
                    logger.d("Defaulting 8A to Y3")
                    AUTH_RESPONSE_CODE_OFFLINE_APPROVAL
                }
                !hostResponseData.status.isApproved() && hostResponseData.status.isFromCommFail() -> {
                    logger.d("Defaulting 8A to Z3")
                    AUTH_RESPONSE_CODE_OFFLINE_DECLINE
                }
                else -> {
                    card.tagHolder.get(0x8A)?.textValue.also {
                        logger.d("Using 8A value $it")
                    }
                }
            }
        }
    }
}
