/*
 * Handles the end of a followup Freeway call. It ignores the event, converts the original
 * transaction response with the configured offline approval rule, and only logs the resulting
 * status.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionResponse

class HandleFollowupCallback(private val res: TransactionResponse,private val executor: FccLaneExecutor): (FccLaneExecutor.FreewayCallCompleteEvent) ->Unit {
    override operator fun invoke(it: FccLaneExecutor.FreewayCallCompleteEvent) {
        val converterResponse = FreewayToHostResponseConverter.convert(res,executor.fccConfigHolder.generalConfig.offlineApprovalRule)
        executor.logger.d("Followup status: ${converterResponse.status.name}")
    }
}
