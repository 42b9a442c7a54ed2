/*
 * Models the outcome of an operation as a closed hierarchy: success, more data still to read, or
 * an error with a fixed message and numeric code. Callers can test isError or match the exact
 * subclass with an exhaustive when.
 */
package com.valrefen.ram

sealed class RamStatus(val isError: Boolean) {
    object RamSuccess : RamStatus(false)
    /**
     * Codes are not unique (3133, 3130, 3121 and 3135 each appear twice), so telling errors apart
     * needs the subclass, not errorCode alone.
     */
    sealed class RamError(val message: String, val errorCode: Int) : RamStatus(true) {
        object Timeout : RamError("Timeout has expired", 3128)
        object PinCanceled : RamError(
            "PIN entry cancelled.", 3133
        )

        object PoiCanceled : RamError(
            "Command aborted by cardholder pressing the CANCEL key.",
            3133
        )

        object PosCanceled : RamError(
            "Command cancelled upon receipt of a Cancel Wait command",
            3137
        )

        object CommandNotValid : RamError(
            "Command not valid at this point", 3130
        )

        object FileTooLongToUpload : RamError(
            "File too long to upload, use \"Upload Data File Block\"",
            3129
        )

        object CardBlocked : RamError("Card Blocked", 3125)
        object BadCardRead : RamError("Card reader general error", 3121)
        object ApplicationBlocked : RamError(
            "Application blocked", 3124
        )

        object ChipDecline : RamError("Chip decline", 3126)
        object CardRemoved : RamError(
            "Card not present or not fully inserted", 3135
        )

        data class DriverError(private val errorMessage: String) : RamError(
            errorMessage, 3130
        )

        data class DeviceError(private val errorMessage: String) : RamError(
            errorMessage, 3121
        )

        data class UnknownError(private val errorMessage: String) : RamError(
            errorMessage, 3135
        )

        /**
         * Most errors are singleton objects, so setting this on one is seen by every later user of
         * that object until it is overwritten.
         */
        var extraMessage: String? = null
    }

    /**
     * The data was not completely read yet.
     */
    object ReadHasMoreData : RamStatus(false)
}
