/*
 * Maps RUA error codes to POI numeric codes. Several distinct errors share 3127, and null or any
 * unlisted code falls back to 3121.
 */
package com.valrefen.rua

import com.roam.roamreaderunifiedapi.constants.ErrorCode

/**
 * Converts RUA error code into POILibs error code.
 */
internal fun mapRuaErrorToPoiErrorCode(ruaError: ErrorCode?): Int {
    return when (ruaError) {
        ErrorCode.CardExpired -> 3127
        ErrorCode.InvalidTrackData -> 3127
        ErrorCode.CardBlocked -> 3125
        ErrorCode.CardReaderGeneralError -> 3127
        ErrorCode.TimeoutExpired -> 3128
        else -> 3121
    }
}
