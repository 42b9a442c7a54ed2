package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.util.Log

/**
 * refunds feature log
 */
val Log.Companion.PaymentRefundsViewModel: Log by lazy { Log.get("PaymentRefundsViewModel") }
