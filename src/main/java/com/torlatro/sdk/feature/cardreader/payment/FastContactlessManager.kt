package com.torlatro.sdk.feature.cardreader.payment

/**
 * Remembers the readers on which the backend saw too many contactless payments in a row; their
 * next payment has to take the card by chip.
 */
internal interface FastContactlessManager {
    fun onTooManyConsecutiveContactless(serial: String, tooMany: Boolean)

    fun isContactlessBlocked(serial: String): Boolean

    companion object {
        fun create(): FastContactlessManager = object : FastContactlessManager {
            private val blocked = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

            override fun onTooManyConsecutiveContactless(serial: String, tooMany: Boolean) {
                if (tooMany) blocked += serial else blocked -= serial
            }

            override fun isContactlessBlocked(serial: String) = serial in blocked
        }
    }
}
