package com.valrefen.castles.util

/**
 * The charge state is CHG or DCHG, or NOT_AVAILABLE, which prints as "N/A".
 */
enum class ChargeStatus {
    CHG, DCHG, NOT_AVAILABLE {
        override fun toString(): String = "N/A"
    }
}
