package com.valrefen.ram

import android.util.SparseArray

/**
 * The result codes a RAM device ends each reply with (two bytes, big-endian), and what each means.
 */
internal object RamMessageConstants {
    /** Results of transaction, display, reader and EMV commands. */
    val RAM_TRANSACTION_MESSAGES = SparseArray<RamStatus>().apply {
        put(0x0000, RamStatus.RamSuccess)
        put(0x0001, RamStatus.RamError.Timeout)
        put(0x0002, RamStatus.RamError.PoiCanceled)
        put(0x0003, RamStatus.RamError.PosCanceled)
        put(0x0004, RamStatus.RamError.PinCanceled)
        put(0x0005, RamStatus.RamError.CommandNotValid)
        put(0x0006, RamStatus.RamError.CardBlocked)
        put(0x0007, RamStatus.RamError.BadCardRead)
        put(0x0008, RamStatus.RamError.ApplicationBlocked)
        put(0x0009, RamStatus.RamError.ChipDecline)
        put(0x000A, RamStatus.RamError.CardRemoved)
    }

    /** Progress the device reports while a chip card is read; the command itself is still running. */
    val RAM_EMV_PROGRESS = SparseArray<RamProgress>().apply {
        put(0x0101, RamProgress.ChipInserted)
        put(0x0102, RamProgress.ChipReadError)
        put(0x0103, RamProgress.ChipReadFailure)
    }

    /** Results of the data file (DFS) commands. */
    val RAM_FILE_MESSAGES = SparseArray<RamStatus>().apply {
        put(0x0000, RamStatus.RamSuccess)
        put(0x0001, RamStatus.ReadHasMoreData)
        put(0x0002, RamStatus.RamError.FileTooLongToUpload)
        put(0x0003, RamStatus.RamError.DeviceError("File not found"))
        put(0x0004, RamStatus.RamError.DeviceError("Not enough space for the file"))
        put(0x0005, RamStatus.RamError.CommandNotValid)
    }
}
