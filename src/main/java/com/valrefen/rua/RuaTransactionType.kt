package com.valrefen.rua

/**
 * Enum containing the RUA transaction types and their codes.
 */
enum class RuaTransactionType(val type: String) {
    /**
     * Codes are kept as two-digit strings so the leading zero survives.
     */
    SALE("00"),
    REFUND("20"),
}
