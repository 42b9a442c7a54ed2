package com.valrefen.fcc.printer

import com.valrefen.poilib.printer.PrinterStatus

/**
 * Receives the outcome of a print job; a failure comes with the printer's status.
 */
interface PrinterCallback {
    fun onSuccess()

    fun onFailure(status: PrinterStatus)
}
