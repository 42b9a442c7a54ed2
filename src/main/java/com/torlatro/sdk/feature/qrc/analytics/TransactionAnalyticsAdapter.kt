package com.torlatro.sdk.feature.qrc.analytics

/**
 * Where a QR transaction reports its analytics; the transaction holds one and reports nothing yet.
 */
interface TransactionAnalyticsAdapter
