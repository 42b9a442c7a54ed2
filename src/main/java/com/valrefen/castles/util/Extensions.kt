/*
 * Formats byte counts for display and reads the whitelist-matched BIN record from the EMV EDL
 * device object, logging every field of it. getBinInfo fills a fresh EMVEDLBinInfo from the
 * device, throws when the device returns a nonzero code, and otherwise logs the fields in groups
 * split by LOG_SEPARATOR. isEncrypted builds on getBinInfo, and the annotated top-level wrappers
 * at the end give Java callers plain static entry points to the same extensions.
 */
package com.valrefen.castles.util

import CTOS.CtEMVEDL
import CTOS.EMVEDLBinInfo
import com.valrefen.castles.asciiBytesToString
import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException

/**
 * Ends with a newline and is written between the field groups in the getBinInfo debug log.
 */
private const val LOG_SEPARATOR = "~~**************************************************************\n"

/**
 * Picks the largest unit the value reaches, so 1536 gives 1.5 kB and prints as "2 kB" because kB
 * keeps no decimals, while 5000000 gives 4.768 MB and prints "4.8 MB". format uses the default
 * locale, so the decimal mark can differ between devices.
 */
fun Long.toBytesString() = when {
    this >= 1 shl 30 -> "%.1f GB".format(this / (1 shl 30).toFloat())
    this >= 1 shl 20 -> "%.1f MB".format(this / (1 shl 20).toFloat())
    this >= 1 shl 10 -> "%.0f kB".format(this / (1 shl 10).toFloat())
    else -> "$this bytes"
}

/**
 * True when the BIN matched no whitelist entry or the matched entry is flagged as cipher, so only
 * a match without the cipher flag counts as not encrypted.
 */
fun EMVEDLBinInfo.isEncrypted(): Boolean {
    return !isMatch || isCipher
}

/**
 * Throws like getBinInfo when the device call fails, since it reads the record through that
 * method.
 */
fun CtEMVEDL.isEncrypted(logger: Logger): Boolean {
    return getBinInfo(logger).isEncrypted()
}

/**
 * Fetches the whitelist-matched BIN info and logs every field of it.
 */
fun CtEMVEDL.getBinInfo(logger: Logger): EMVEDLBinInfo {
    // A new empty record that the device call fills in place; the same object is returned.
    val WhitelistMatchedBinInfo = EMVEDLBinInfo()
    val rc = getWhiteListMatchedBinInfo(WhitelistMatchedBinInfo)
    // A nonzero code is logged as an error and ends the call with an exception, so callers never
    // get a half-filled record.
    if (rc != 0) {
        logger.log(LogLevel.ERROR, "getWhiteListMatchedBinInfo rc=$rc")
        throw PoiLibFailureException("Unable to retrieve whitelist bininfo object")
    } else {
        logger.d(LOG_SEPARATOR)
        logger.d("~~isMatch: ${WhitelistMatchedBinInfo.isMatch}".trimIndent())
        logger.d("~~binLen: ${WhitelistMatchedBinInfo.binLen}".trimIndent())
        logger.d("~~binStart: ${asciiBytesToString(WhitelistMatchedBinInfo.binStart)}".trimIndent())
        logger.d("~~binEnd: ${asciiBytesToString(WhitelistMatchedBinInfo.binEnd)}".trimIndent())
        logger.d("~~brandLen: ${WhitelistMatchedBinInfo.brandLen}".trimIndent())
        logger.d("~~brand: ${asciiBytesToString(WhitelistMatchedBinInfo.brand)}".trimIndent())
        logger.d("~~typeLen: ${WhitelistMatchedBinInfo.typeLen}".trimIndent())
        logger.d("~~type: ${asciiBytesToString(WhitelistMatchedBinInfo.type)}".trimIndent())
        logger.d("~~gotCipher: ${WhitelistMatchedBinInfo.gotCipher}".trimIndent())
        logger.d("~~isCipher: ${WhitelistMatchedBinInfo.isCipher}".trimIndent())
        logger.d("~~gotPanLen: ${WhitelistMatchedBinInfo.gotPanLen}".trimIndent())
        logger.d("~~panLenMin: ${WhitelistMatchedBinInfo.panLenMin}".trimIndent())
        logger.d("~~panLenMax: ${WhitelistMatchedBinInfo.panLenMax}".trimIndent())
        logger.d("~~invalidPanLen: ${WhitelistMatchedBinInfo.invalidPanLen}".trimIndent())
        logger.d("~~gotMaskDigit: ${WhitelistMatchedBinInfo.gotMaskDigit}".trimIndent())
        logger.d("~~maskDigit1_BeginOfPan: ${WhitelistMatchedBinInfo.maskDigit1_BeginOfPan}".trimIndent())
        logger.d("~~maskDigit2_EndOfPan: ${WhitelistMatchedBinInfo.maskDigit2_EndOfPan}".trimIndent())
        logger.d("~~maskDigit2_AfterDelimiter: ${WhitelistMatchedBinInfo.maskDigit2_AfterDelimiter}".trimIndent())
        logger.d(LOG_SEPARATOR)
        logger.d("~~gotExpdate: ${WhitelistMatchedBinInfo.gotExpdate}".trimIndent())
        logger.d("~~expdatePrompt: ${WhitelistMatchedBinInfo.expdatePrompt}".trimIndent())
        logger.d("~~expdateLenMin: ${WhitelistMatchedBinInfo.expdateLenMin}".trimIndent())
        logger.d("~~expdateLenMax: ${WhitelistMatchedBinInfo.expdateLenMax}".trimIndent())
        logger.d("~~expdateFormatLen: ${WhitelistMatchedBinInfo.expdateFormatLen}".trimIndent())
        logger.d("~~expdateFormat: ${asciiBytesToString(WhitelistMatchedBinInfo.expdateFormat)}".trimIndent())
        logger.d("~~expdateLabelLen: ${WhitelistMatchedBinInfo.expdateLabelLen}".trimIndent())
        logger.d("~~expdateLabel: ${asciiBytesToString(WhitelistMatchedBinInfo.expdateLabel)}".trimIndent())
        logger.d(LOG_SEPARATOR)
        logger.d("~~gotCVV: ${WhitelistMatchedBinInfo.gotCVV}".trimIndent())
        logger.d("~~cvvPrompt: ${WhitelistMatchedBinInfo.cvvPrompt}".trimIndent())
        logger.d("~~cvvLenMin: ${WhitelistMatchedBinInfo.cvvLenMin}".trimIndent())
        logger.d("~~cvvLenMax: ${WhitelistMatchedBinInfo.cvvLenMax}".trimIndent())
        logger.d("~~cvvFormatLen: ${WhitelistMatchedBinInfo.cvvFormatLen}".trimIndent())
        logger.d("~~cvvFormat: ${asciiBytesToString(WhitelistMatchedBinInfo.cvvFormat)}".trimIndent())
        logger.d("~~cvvLabelLen: ${WhitelistMatchedBinInfo.cvvLabelLen}".trimIndent())
        logger.d("~~cvvLabel: ${asciiBytesToString(WhitelistMatchedBinInfo.cvvLabel)}".trimIndent())
        logger.d(LOG_SEPARATOR)
        logger.d("~~gotPostcode: ${WhitelistMatchedBinInfo.gotPostcode}".trimIndent())
        logger.d("~~postcodePrompt: ${WhitelistMatchedBinInfo.postcodePrompt}".trimIndent())
        logger.d("~~postcodeLenMin: ${WhitelistMatchedBinInfo.postcodeLenMin}".trimIndent())
        logger.d("~~postcodeLenMax: ${WhitelistMatchedBinInfo.postcodeLenMax}".trimIndent())
        logger.d("~~postcodeFormatLen: ${WhitelistMatchedBinInfo.postcodeFormatLen}".trimIndent())
        logger.d("~~postcodeFormat: ${asciiBytesToString(WhitelistMatchedBinInfo.postcodeFormat)}".trimIndent())
        logger.d("~~postcodeLabelLen: ${WhitelistMatchedBinInfo.postcodeLabelLen}".trimIndent())
        logger.d("~~postcodeLabel: ${asciiBytesToString(WhitelistMatchedBinInfo.postcodeLabel)}".trimIndent())
        logger.d(LOG_SEPARATOR)
        logger.d("~~gotAddr: ${WhitelistMatchedBinInfo.gotAddr}".trimIndent())
        logger.d("~~addrPrompt: ${WhitelistMatchedBinInfo.addrPrompt}".trimIndent())
        logger.d("~~addrLenMin: ${WhitelistMatchedBinInfo.addrLenMin}".trimIndent())
        logger.d("~~addrLenMax: ${WhitelistMatchedBinInfo.addrLenMax}".trimIndent())
        logger.d("~~addrFormatLen: ${WhitelistMatchedBinInfo.addrFormatLen}".trimIndent())
        logger.d("~~addrFormat: ${asciiBytesToString(WhitelistMatchedBinInfo.addrFormat)}".trimIndent())
        logger.d("~~addrLabelLen: ${WhitelistMatchedBinInfo.addrLabelLen}".trimIndent())
        logger.d("~~addrLabel: ${asciiBytesToString(WhitelistMatchedBinInfo.addrLabel)}".trimIndent())
        logger.d(LOG_SEPARATOR)

        // The record is returned and logged even when isMatch is false, so callers must check
        // isMatch themselves; brand and type are logged here only for a match with a nonzero
        // length.
        if (WhitelistMatchedBinInfo.isMatch && WhitelistMatchedBinInfo.brandLen > 0) {
            logger.d(
                "Brand: ${
                    asciiBytesToString(
                        WhitelistMatchedBinInfo.brand
                    )
                }".trimIndent()
            )
        }

        if (WhitelistMatchedBinInfo.isMatch && WhitelistMatchedBinInfo.typeLen > 0) {
            logger.d("Type: ${asciiBytesToString(WhitelistMatchedBinInfo.type)}".trimIndent())
        }
    }
    return WhitelistMatchedBinInfo
}

/**
 * An extension compiles to a static method taking its receiver as the first parameter, so this
 * wrapper would clash with Long.toBytesString on the JVM without a distinct name; the two
 * annotations below serve the same purpose.
 */
@JvmName("toBytesStringOf")
fun toBytesString(size: Long) = size.toBytesString()

@JvmName("isEncryptedOf")
fun isEncrypted(edl: CtEMVEDL, logger: Logger): Boolean = edl.isEncrypted(logger)

@JvmName("getBinInfoOf")
fun getBinInfo(edl: CtEMVEDL, logger: Logger): EMVEDLBinInfo = edl.getBinInfo(logger)
