package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

/** A payment as analytics report it: its session id, the merchant's reference and its amount. */
interface PurchaseInfo {
    val id: UUID
    val reference: TransactionReference
    val amount: Long
}
