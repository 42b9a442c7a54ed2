/*
 * Holds a request bundle with its optional host response, receipt formatter and follow-up chip
 * data, and blanks key material in both as soon as it is built. Each sanitize step rebuilds the
 * network data through its builder, replaces each present key field with an empty string and
 * writes the rebuilt block back onto the shared request or response object.
 */
package com.valrefen.fcc

import com.valrefen.fcc.receipt.ReceiptResponseFormatter
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.TransactionResponse

class FccResult(val req: RequestBundle,
                val res: TransactionResponse? = null,
                val receipt: ReceiptResponseFormatter? = null,
                val followupChipData: String? = null) {
    /**
     * Both steps run in init, so key fields are blanked before any caller can read them through
     * this result.
     */
    init {
        sanitizeRequest()
        sanitizeResponse()
    }

    private fun sanitizeRequest() {
        val networkData = req.request?.networkData()?.run {
            toBuilder().apply {
                // Only fields that are present are blanked; a null field stays null instead of
                // becoming an empty string.
                if (req.request.networkData()?.macKey() != null) macKey("")
                if (req.request.networkData()?.pinKey() != null) pinKey("")
                if (req.request.networkData()?.fieldKey() != null) fieldKey("")
                if (req.request.networkData()?.hostControlData() != null) hostControlData("")
            }.build()
        }
        // networkData is null when the request or its network data is absent, and then nothing is
        // written back.
        if (networkData != null) req.request.setNetworkData(networkData)
    }

    private fun sanitizeResponse() {
        val networkData = res?.networkData()?.run {
            toBuilder().apply {
                if (res.networkData().macKey() != null) macKey("")
                if (res.networkData().pinKey() != null) pinKey("")
                if (res.networkData().fieldKey() != null) fieldKey("")
                if (res.networkData().hostControlData() != null) hostControlData("")
            }.build()
        }
        if (networkData != null) res?.setNetworkData(networkData)
    }
}
