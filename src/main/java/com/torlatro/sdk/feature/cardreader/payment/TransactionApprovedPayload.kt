package com.torlatro.sdk.feature.cardreader.payment

/**
 * The backend's answer to an approved payment.
 */
internal interface TransactionApprovedPayload
