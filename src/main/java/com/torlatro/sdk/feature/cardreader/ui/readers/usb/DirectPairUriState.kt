/*
 * Lists the outcomes of preparing a direct-pair request for a USB-attached reader; only Successful
 * carries query parameters and the current transaction.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import com.torlatro.sdk.feature.cardreader.payment.Transaction

internal sealed interface DirectPairUriState {
    object Fetching : DirectPairUriState
    object Failed : DirectPairUriState
    object AlreadyPaired : DirectPairUriState
    data class Successful(
        val queryParams: List<Pair<String, String>>,
        val activeTransaction: Transaction?,
    ) : DirectPairUriState
}
