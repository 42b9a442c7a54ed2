package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.util.Log

/**
 * payment feature log
 */
val Log.Companion.PaymentViewModel: Log by lazy { Log.get("PaymentViewModel") }
