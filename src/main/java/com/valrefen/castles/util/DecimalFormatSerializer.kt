/*
 * Converts PoiDecimalFormat to and from JSON, and works only with a JSON decoder. Output is always
 * an object with a groupDelimiter and a decimalDelimiter character. Input may be such an object,
 * JSON null, or a string naming a SupportedDecimalFormat, so both the object form and the older
 * name form can be read. Arrays, other strings and other primitives raise SerializationException.
 */
package com.valrefen.castles.util

import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.currency.SupportedDecimalFormat
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
object DecimalFormatSerializer : KSerializer<PoiDecimalFormat> {
    private const val groupDelimiterName = "groupDelimiter"
    private const val decimalDelimiterName = "decimalDelimiter"

    /**
     * The element order here sets the indices 0 and 1 that serialize writes to.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("PoiDecimalFormat") {
            element<Char>(groupDelimiterName)
            element<Char>(decimalDelimiterName)
        }

    override fun deserialize(decoder: Decoder): PoiDecimalFormat {
        // The cast throws ClassCastException for decoders other than JSON.
        return (decoder as JsonDecoder).decodeJsonElement().run {
            when (this) {
                is JsonArray -> {
                    throw SerializationException(exceptionString(this))
                }
                is JsonObject -> {
                    // A missing or null key falls back to the matching PERIOD delimiter. Only the
                    // first character of a longer string is kept, so {"groupDelimiter":",,"} gives
                    // ',' with PERIOD's decimal delimiter.
                    val groupChar = this[groupDelimiterName]?.jsonPrimitive?.contentOrNull
                    val decimalChar = this[decimalDelimiterName]?.jsonPrimitive?.contentOrNull
                    PoiDecimalFormat(
                        recoverFirstCharacter(groupChar, SupportedDecimalFormat.PERIOD.groupDelimiter),
                        recoverFirstCharacter(decimalChar, SupportedDecimalFormat.PERIOD.decimalDelimiter)
                    )
                }
                // JsonNull is matched before the else branch because it is also a JsonPrimitive. A
                // null value is read as the PERIOD format.
                JsonNull -> {
                    SupportedDecimalFormat.PERIOD
                }
                else -> {
                    // Numbers and booleans reach this point as their text content, match no name,
                    // and throw.
                    when (jsonPrimitive.contentOrNull) {
                        "PERIOD" -> SupportedDecimalFormat.PERIOD
                        "COMMA" -> SupportedDecimalFormat.COMMA
                        "SPACE" -> SupportedDecimalFormat.SPACE
                        else -> throw SerializationException(exceptionString(this))
                    }
                }
            }
        }
    }

    /**
     * Always writes the object form, even for the named SupportedDecimalFormat values, so reading
     * the output back uses the JsonObject branch.
     */
    override fun serialize(encoder: Encoder, value: PoiDecimalFormat) {
        encoder.encodeStructure(descriptor) {
            encodeCharElement(descriptor, 0, value.groupDelimiter)
            encodeCharElement(descriptor, 1, value.decimalDelimiter)
        }
    }

    private fun recoverFirstCharacter(str: String?, defaultCharacter: Char): Char {
        return str?.firstOrNull() ?: defaultCharacter
    }

    private fun exceptionString(element: JsonElement) =
        "Invalid JSON provided for PoiDecimalFormat. Encountered jsonElement: $element"
}
