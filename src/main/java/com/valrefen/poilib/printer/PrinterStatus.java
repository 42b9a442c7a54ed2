/*
 * Results of a printer check; OTHER covers anything the named states don't.
 */
package com.valrefen.poilib.printer;

public enum PrinterStatus {
    PRINTER_OK,
    PRINTER_HEAD_OVERHEAT,
    PRINTER_PAPER_OUT,
    PRINT_NOT_SUPPORTED,
    OTHER
}
