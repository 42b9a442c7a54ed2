/*
 * Maps each config kind to its file name and, for the bin map only, a bundled raw resource id; the
 * other kinds leave it null.
 */
package com.valrefen.fcc.config

import com.valrefen.fcc.R

enum class FccConfigType(val path: String, val defaultResourceId: Int? = null) {
    FREEWAY("Freeway.config"),
    BIN_DATA("BinMap.txt", R.raw.binmap),
    RECEIPT("Receipt.config"),
    PAL_HISTORY("PalHistory.config"),
    OFFLINE("Offline.config"),
    FCC_GENERAL("FccGeneral.config"),
    CUSTOM("FccCustom.config"),
    DCC_BIN_RANGE("DccBinRange.txt")
}
