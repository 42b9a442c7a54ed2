package com.valrefen.fcc

import com.valrefen.network.freeway.PosSyncId
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.TransactionRequest
import java.net.URL
import java.util.UUID

/**
 * The bundle for a request sent from a lane; the request's id becomes the PosSyncId's unique part.
 */
internal fun createRequestBundle(request: TransactionRequest, url: URL?, requestId: UUID): RequestBundle =
    RequestBundle(url, request, PosSyncId(request.storeId(), request.terminalId(), requestId))
