/*
 * Converts a Freeway TransactionResponse into the HostResponseData the device driver consumes.
 * convert copies the decision and reason code, stamps the local receipt time and derives an
 * authorization status. It then fills the processor code, message, approval code, chip tags and
 * approved amount from the first present auth, capture or credit block. Key material is copied out
 * through SecretStringAccessor, and the offline approval rule is passed through.
 */
package com.valrefen.fcc

import android.text.TextUtils
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.SecretStringAccessor
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.AuthResponseData
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.chip.ChipTagDeserializer
import com.valrefen.poilib.keys.KeyData
import java.math.BigDecimal
import java.util.Date

class FreewayToHostResponseConverter {
    companion object  {
        @JvmStatic
        fun convert(response: TransactionResponse, offlineApprovalRule: OfflineApprovalRule): HostResponseData {
            val hrd = HostResponseData()

            hrd.decision = response.decision()
            // Stored as text, so a reason code of 100 becomes "100".
            hrd.reasonCode = "${response.reasonCode()}"
            //set with the date the response was received.
            hrd.transactionDateTime = Date()

            // The status depends on the decision and reason code, so both must be assigned before
            // this line.
            hrd.status = AuthorizationStatus.determineStatus(OfflineUtils.isOfflineRequest(response), hrd.decision, hrd.reasonCode)

            // Only the first non-null block, in the order auth, capture, credit, is applied; the
            // others are ignored. If none is present, those fields keep their HostResponseData
            // defaults.
            when {
                response.authResponseData() != null -> handleAuthReply(response.authResponseData(), hrd)
                response.captureResponseData() != null -> handleCaptureResponseData(response, hrd)
                response.creditResponseData() != null -> handleCreditResponseData(response, hrd)
            }

            // Key data is set only when the response carries network data; otherwise keyData and
            // hostControlData stay unset.
            if (response.networkData() != null)
                setKeyData(hrd, response)

            // Runs after the data handlers, so a message that is not to be saved offline
            // overwrites the processor response message.
            response.offlineMessage()?.takeIf { !it.shouldSaveOffline() }?.let { hrd.message = it.message }

            hrd.offlineApprovalRule = offlineApprovalRule

            return hrd
        }

        private fun setKeyData(hrd: HostResponseData, response: TransactionResponse) {
            val keyData = KeyData()
            keyData.macKey = SecretStringAccessor.networkDataMacKey(response.networkData())
            keyData.pinKey = SecretStringAccessor.networkDataPinKey(response.networkData())
            keyData.fieldKey = SecretStringAccessor.networkDataFieldKey(response.networkData())
            keyData.mac = response.networkData().mac()
            hrd.keyData = keyData
            hrd.hostControlData = SecretStringAccessor.networkDataHostControlData(response.networkData())
        }

        private fun handleCreditResponseData(response: TransactionResponse, hrd: HostResponseData) {
            val crd = response.creditResponseData()
            // Null or blank chip data leaves chipData unset instead of deserializing an empty
            // string.
            crd.chipData()?.takeIf { !it.isNullOrBlank() }?.let { hrd.chipData = ChipTagDeserializer.deserializeTags(crd.chipData()) }
            hrd.approvalCode = crd.authorizationCode()
            hrd.processorResponseCode = crd.processorResponseCode()
            hrd.message = crd.processorResponseMessage()
            val amount = crd.amount()
            // An empty or null amount leaves approvedAmount untouched; "12.50" becomes 12.50,
            // while a non-numeric string makes BigDecimal throw NumberFormatException.
            if (!TextUtils.isEmpty(amount)) {
                hrd.approvedAmount = BigDecimal(amount)
            }
        }

        private fun handleCaptureResponseData(response: TransactionResponse, hrd: HostResponseData) {
            // Capture data supplies no approval code or chip data, so only the processor code,
            // message and amount are copied.
            val captureData = response.captureResponseData()
            hrd.processorResponseCode = captureData.processorResponseCode()
            hrd.message = captureData.processorResponseMessage()
            val amount = captureData.amount()
            if (!TextUtils.isEmpty(amount)) {
                hrd.approvedAmount = BigDecimal(amount)
            }
        }

        private fun handleAuthReply(authReply: AuthResponseData?, hrd: HostResponseData) {
            // The caller has already checked for null, and let guards it again here.
            authReply?.let {
                it.chipData()?.takeIf { chipData -> !chipData.isNullOrBlank() }?.let {
                    hrd.chipData = ChipTagDeserializer.deserializeTags(authReply.chipData())
                }
                hrd.processorResponseCode = it.processorResponseCode()
                hrd.message = it.processorResponseMessage()
                hrd.approvalCode = it.authorizationCode()
                val amount = it.amount()
                if (!TextUtils.isEmpty(amount)) {
                    hrd.approvedAmount = BigDecimal(amount)
                }
            }
        }
    }
}
