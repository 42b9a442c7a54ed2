package com.torlatro.sdk.feature.cardreader.payment

/** How the card was read, as the backend names it in CARD_PAYMENT_ENTRY_MODE. */
enum class CardEntryMode(val code: String) {
    Chip("CHIP"),
    Magstripe("MAGSTRIPE"),
    Contactless("CONTACTLESS");

    companion object {
        fun of(code: String?): CardEntryMode? = values().firstOrNull { it.code == code }
    }
}
