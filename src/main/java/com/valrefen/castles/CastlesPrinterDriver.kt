/*
 * Prints text on the terminal's built-in printer and reports the outcome as CastlesMessage events
 * through the listener rather than by return value. print checks that the device supports printing
 * and that the printer status maps to PRINTER_OK, then finalizePrintJob prints one line per page
 * under a lock, rechecking status every coercedPrintHealthCheckInterval lines. StatusMap turns the
 * printer's integer status codes into PrinterStatus values.
 */
package com.valrefen.castles

import CTOS.CtPrint
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.poilib.printer.PrinterStatus

class CastlesPrinterDriver(
    device: CastlesDevice,
    private val configManager: CastlesConfigManager,
    private val deviceMsgListener: CastlesMessageReceivedListener
) {
    private val lock = Any()
    /**
     * Null when the device lacks printing support; print then reports PrinterError(OTHER) on every
     * call.
     */
    private val printer = if (!device.features.supportsPrinting()) { null } else {
        CtPrint().apply {
            setHeatLevel(5)
        }
    }

    fun print(text: String) {
        val nonNullPrinter = printer
        if (nonNullPrinter == null) {
            deviceMsgListener.messageReceived(CastlesMessage.PrinterError(PrinterStatus.OTHER))
            return
        }

        when (val status = StatusMap.getValue(nonNullPrinter.status())) {
            PrinterStatus.PRINTER_OK -> finalizePrintJob(nonNullPrinter, text)
            else -> deviceMsgListener.messageReceived(CastlesMessage.PrinterError(status))
        }
    }

    private fun finalizePrintJob(printer: CtPrint, text: String) {
        // Holding the lock makes jobs run one at a time, so pages of two texts cannot interleave.
        synchronized(lock) {
            val lines = text.split('\n')
            val receiptFontSize = configManager.get().receiptFontSize
            lines.forEachIndexed { idx, t ->
                val status: PrinterStatus = if (idx % configManager.get().coercedPrintHealthCheckInterval == 0) {
                    StatusMap.getValue(printer.status())
                } else {
                    PrinterStatus.PRINTER_OK
                }

                when(status) {
                    PrinterStatus.PRINTER_OK -> {
                        printer.initPage(receiptFontSize + 2)
                        printer.drawText(0, receiptFontSize, t, receiptFontSize, "monospace")
                        printer.printPage()
                    }
                    else -> { deviceMsgListener.messageReceived(CastlesMessage.PrinterError(status)); return }
                }
            }

            // This puts some padding at the bottom of the receipt so that it isn't clipped
            repeat(5) {
                printer.initPage(receiptFontSize + 2)
                printer.drawText(0, receiptFontSize, "", receiptFontSize)
                printer.printPage()
            }

            // The status after the padding decides between PrintJobComplete and PrinterError.
            deviceMsgListener.messageReceived(when (val status = StatusMap.getValue(printer.status())) {
                PrinterStatus.PRINTER_OK -> CastlesMessage.PrintJobComplete
                else -> CastlesMessage.PrinterError(status)
            })
        }
    }

    enum class StatusMap(val status: PrinterStatus, val value: Int) {
        PRINTER_OK(PrinterStatus.PRINTER_OK, 0),
        PRINTER_HEAD_OVERHEAD(PrinterStatus.PRINTER_HEAD_OVERHEAT, 1),
        PRINTER_PAPER_OUT(PrinterStatus.PRINTER_PAPER_OUT, 3),
        PRINT_NOT_SUPPORTED(PrinterStatus.PRINT_NOT_SUPPORTED, 18),
        OTHER(PrinterStatus.OTHER, -1);

        companion object {
            fun getValue(status: Int): PrinterStatus {
                // Codes with no entry, such as 2, map to OTHER.
                return StatusMap.values().find { it.value == status }?.status ?: OTHER.status
            }
        }
    }
}
