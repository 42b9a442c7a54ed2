package com.valrefen.rua

import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI
import java.math.BigDecimal

const val DRIVER_NAME = "RUA"
const val MSR_TYPE = "ingenico"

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
