/*
 * Validates and converts one manifest header key/value pair per call, storing the typed result in
 * the caller's map under the matching key constant. parseHeaderLine dispatches on the key: NAME is
 * checked by parseManifestName, VERSION goes through SemanticVersion.parse, TIMEOUT becomes an Int
 * and SCHEDULED a Boolean. ENGINE is only checked and never stored. Bad values throw
 * IllegalArgumentException, so the map may hold a partial header when parsing stops.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.logger.Logger
import com.valrefen.poilib.SemanticVersion

internal object PalManifestHeaderParser {

    /**
     * Whole-string match of one or more ASCII letters, digits or underscores, so "pal_1" passes
     * while "pal-1" and an empty name fail.
     */
    private const val PACKAGE_NAME_REGEX = "^[0-9A-Za-z_]+\$"

    /**
     * Highest accepted ENGINE value: 4 or lower passes, 5 is rejected.
     */
    private const val ENGINE_VERSION = 4

    internal const val META_KEY_NAME = "NAME"
    internal const val META_KEY_DESCRIPTION = "DESCRIPTION"
    internal const val META_KEY_VERSION = "VERSION"
    internal const val META_KEY_PAL_ENGINE = "ENGINE"
    internal const val META_KEY_VARIANT = "VARIANT"
    internal const val META_KEY_TIMEOUT = "TIMEOUT"
    internal const val META_KEY_SCHEDULED = "SCHEDULED"
    internal const val META_KEY_TYPE = "TYPE"

    /**
     * Keys match case-sensitively, a repeated key overwrites the earlier entry, and lineId appears
     * only in the unknown-key log message.
     */
    fun parseHeaderLine(
        manifestHeaderKey: String,
        manifestHeaderValue: String,
        manifestDictionary: HashMap<String, Any>,
        lineId: Int,
        logger: Logger?
    ) {
        when (manifestHeaderKey) {
            META_KEY_NAME -> {
                val manifestName = parseManifestName(manifestHeaderValue)
                manifestDictionary[META_KEY_NAME] = manifestName

            }
            META_KEY_TYPE -> {
                manifestDictionary[META_KEY_TYPE] = manifestHeaderValue
            }
            META_KEY_DESCRIPTION -> {
                manifestDictionary[META_KEY_DESCRIPTION] =  manifestHeaderValue
            }
            META_KEY_VARIANT -> {
                manifestDictionary[META_KEY_VARIANT] = manifestHeaderValue
            }
            META_KEY_VERSION -> {
                manifestDictionary[META_KEY_VERSION] =
                    SemanticVersion.parse(manifestHeaderValue, true)
            }
            META_KEY_PAL_ENGINE -> {
                // The manifest must not require a newer engine than this one supports
                try{
                    val engineVersion = Integer.parseInt(manifestHeaderValue)
                    if (engineVersion > ENGINE_VERSION) {
                        // This is not a NumberFormatException, so it passes the catch below and
                        // reaches the caller with its own message.
                        throw IllegalArgumentException("PAL Engine too old")
                    }
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("Invalid engine value")
                }
            }
            META_KEY_TIMEOUT -> {
                try {
                    // "30" is stored as 30, while "30s" or a number beyond Int range throws.
                    manifestDictionary[META_KEY_TIMEOUT] = Integer.parseInt(manifestHeaderValue)
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("Invalid timeout value")
                }
            }
            META_KEY_SCHEDULED -> {
                // Only the exact strings "0" and "1" are accepted, so "true" or " 1" throws.
                if (manifestHeaderValue == "0") {
                    manifestDictionary[META_KEY_SCHEDULED] = false
                }else if(manifestHeaderValue == "1"){
                    manifestDictionary[META_KEY_SCHEDULED] = true
                }else {
                    throw IllegalArgumentException("Invalid Scheduled value")
                }
            }
            else -> {
                // Unknown keys are never stored and are dropped silently when logger is null.
                logger?.i("Line $lineId: Header field $manifestHeaderKey ('$manifestHeaderValue') is unknown")
            }
        }
    }

    fun parseManifestName(manifestName: String): String {
        if (!manifestName.matches(Regex(PACKAGE_NAME_REGEX))) {
            throw IllegalArgumentException("Invalid name")
        }

        return manifestName
    }
}
