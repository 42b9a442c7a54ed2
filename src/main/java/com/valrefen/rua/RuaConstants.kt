package com.valrefen.rua

import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI
import java.math.BigDecimal

const val DRIVER_NAME = "RUA"
const val MSR_TYPE = "ingenico"

/**
 * No AID is preferred by default: the card's first application is selected.
 */
val DEFAULT_AID_PRIORITY_LIST: List<String> = emptyList()

/**
 * The US common debit applications (Visa, Mastercard, Discover, Debit Network Alliance).
 */
val DEFAULT_DEBIT_AIDS: List<String> = listOf("A0000000980840", "A0000000042203", "A0000001524010", "A0000006200620")

/**
 * The L suffix keeps 4294967295 a Long, because it does not fit in a signed Int.
 */
const val NO_LIMIT_DEFAULT = 0xFFFFFFFFL

/**
 * RUA SDK semver
 */
internal val ROAM_SDK_VERSION: String = RoamReaderUnifiedAPI.getApiVersion()

/**
 * Big decimal representing 100, used to convert currency amounts
 */
val BIG_DECIMAL_ONE_HUNDRED = BigDecimal("100")
