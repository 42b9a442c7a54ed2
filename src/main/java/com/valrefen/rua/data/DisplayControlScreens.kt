/*
 * Lists the screens that can be requested on the reader, and each constant's name also serves as
 * the lookup key for its localised text.
 */
package com.valrefen.rua.data

internal enum class DisplayControlScreens {
    SECURED_BY_VALREFEN,
    CREDIT_DEBIT_PROMPT,
    APPROVED_PROMPT,
    DECLINED_PROMPT,
    AUTHORIZING_PROMPT,
    CANCELLING_PROMPT,
    PROCESSING_PROMPT,
    NOT_AUTHORIZED_PROMPT,
    VOIDED_PROMPT,
    APPROVED_REMOVE_CARD_PROMPT,
    DECLINED_REMOVE_CARD_PROMPT
}
