/*
 * Holds FCC configuration for the lane; the lateinit fields throw if read before they are
 * assigned, while the progress listener and DCC BIN checker may stay null.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.binmap.BinMap
import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.poilib.dcc.DccBinChecker

class FccConfigHolder(context: Context){

    lateinit var generalConfig: FccGeneralConfig

    lateinit var binMap: BinMap

    var progressListener: LaneProgressListener? = null

    lateinit var receiptConfig: ReceiptConfig

    var dccBinChecker: DccBinChecker? = null

    internal val palHistory: PalHistory = PalHistory(context)
}
