/*
 * Set of reader feature flags that round-trips through a bit mask: encodeToLong sets one bit for
 * each true flag, and decodeFromInt rebuilds the flags from those bits.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Note that "useInAppTipping" takes both "hasGratuitySupport" and "isIntegratedReader" into account: it is set
 * for an integrated reader without gratuity support.
 */
class ReaderCapabilities(
    val hasMagstripe: Boolean,
    val hasContactless: Boolean,
    val hasGratuitySupport: Boolean,
    val isIntegratedReader: Boolean,
    @Deprecated(message = "Can't be removed, but not used anymore")
    val hasBarcodeScanner: Boolean,
) {

    val useInAppTipping: Boolean =
        !hasGratuitySupport && isIntegratedReader

    /**
     * For example, magstripe plus contactless gives 0x01 or 0x02, which is 0x03.
     */
    fun encodeToLong(): Long {
        var result: Long = 0
        if (hasMagstripe) result = result or FLAG_MAGSTRIPE
        if (hasContactless) result = result or FLAG_CONTACTLESS
        if (hasGratuitySupport) result = result or FLAG_HAS_GRATUITY_SUPPORT
        if (isIntegratedReader) result = result or FLAG_INTEGRATED_READER
        if (hasBarcodeScanner) result = result or FLAG_BARCODE_SCANNER
        return result
    }

    companion object {
        @Deprecated(message = "Can't be removed, but not used anymore")
        private const val FLAG_BARCODE_SCANNER: Long = 0x10
        /**
         * Each flag owns a distinct bit, so flags combine with or and can be tested with and
         * without overlapping.
         */
        private const val FLAG_INTEGRATED_READER: Long = 0x08
        private const val FLAG_HAS_GRATUITY_SUPPORT: Long = 0x04
        private const val FLAG_CONTACTLESS: Long = 0x02
        private const val FLAG_MAGSTRIPE: Long = 0x01

        /**
         * Bits outside the five flags are ignored. For example, 0x0A yields contactless and
         * integrated reader, so useInAppTipping is true because gratuity support is off.
         */
        @JvmStatic
        fun decodeFromInt(flags: Long): ReaderCapabilities {
            return ReaderCapabilities(
                hasMagstripe = (flags and FLAG_MAGSTRIPE) != 0L,
                hasContactless = (flags and FLAG_CONTACTLESS) != 0L,
                hasGratuitySupport = (flags and FLAG_HAS_GRATUITY_SUPPORT) != 0L,
                isIntegratedReader = (flags and FLAG_INTEGRATED_READER) != 0L,
                hasBarcodeScanner = (flags and FLAG_BARCODE_SCANNER) != 0L
            )
        }
    }
}
