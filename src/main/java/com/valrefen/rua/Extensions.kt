/*
 * Provides logging helpers for RUA reader responses, a helper that rebuilds PaymentData with new
 * card data, and a byte-size formatter. RuaMessage.log writes the command header on one line and
 * then passes the message data map to logRuaResponseData. That function masks sensitive entries
 * and skips the header keys already written.
 */
package com.valrefen.rua

import com.valrefen.logger.Logger
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaPinData
import com.roam.roamreaderunifiedapi.constants.Parameter

/**
 * A null map logs nothing, and an empty map produces no lines.
 */
fun Map<Parameter, *>?.logRuaResponseData(logger: Logger) {
    this?.forEach {
        when (it.key) {
            // For these keys only the key name is logged. The value is always replaced by
            // asterisks.
            Parameter.CardHolderName,
            Parameter.CardholderNameExtended,
            Parameter.OnlinePINBlock,
            Parameter.OnlinePINSMID
            -> logger.d("Key: ${it.key}. Value: *******")
            Parameter.Command,
            Parameter.ResponseCode,
            Parameter.ResponseType,
            Parameter.ErrorCode
            -> { } // we log this information in RuaMessage.log()
            else -> logger.d("Key: ${it.key}. Value: ${it.value}")
        }
    }
}

fun RuaMessage.log(logger: Logger) {
    // When responseType or errorCode is null, that segment becomes an empty string, but the spaces
    // around it stay in the line.
    logger.d(
        "Command: ${command()}. " +
        "ResponseCode: ${responseCode()}. " +
        "${responseType()?.run { "ResponseType: $this." } ?: ""} " +
        "${errorCode()?.run { "ErrorCode: $this." } ?: ""}"
    )

    // Runs after the header line, so the header keys skipped in the map still appear once, before
    // the data entries.
    data.logRuaResponseData(logger)
}

/**
 * Clones the PaymentData object by copying it and adding updated TagMap, card data and PIN data
 */
fun PaymentData.cloneWithTagMap(tagMap: Map<Int, ChipTag>, ruaCardData: RuaCardData, pinData: RuaPinData? = null) = PaymentData(
    ruaCardData,
    tagMap,
    transactionAmount,
    cashbackAmount,
    fallbackMode,
    paymentTransactionType,
    pinData
)

/**
 * The thresholds are binary multiples of 1024, and each branch divides by the same unit it tests.
 * For example, 1536 becomes 1.5 in kB and is formatted as "2 kB".
 */
fun Long.toBytesString(): String = when {
    // For example, 3221225472 bytes divided by 1073741824 gives "3.0 GB". The decimal separator
    // follows the default locale because format is called without one.
    this >= 1024 * 1024 * 1024 -> {
        "%.1f GB".format(this / (1024f * 1024f * 1024f))
    }
    // For example, 1572864 bytes divided by 1048576 gives "1.5 MB".
    this >= 1024 * 1024 -> {
        "%.1f MB".format(this / (1024f * 1024f))
    }
    this >= 1024 -> {
        "%.0f kB".format(this / 1024f)
    }
    else -> "$this bytes"
}
