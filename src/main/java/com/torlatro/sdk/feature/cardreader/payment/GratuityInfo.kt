package com.torlatro.sdk.feature.cardreader.payment

/** The gratuity of a transaction: not asked for, asked for and not yet given, or given. */
sealed class GratuityInfo {
    object NotRequested : GratuityInfo()

    object Requested : GratuityInfo()

    class Value(val amount: Long) : GratuityInfo()
}
