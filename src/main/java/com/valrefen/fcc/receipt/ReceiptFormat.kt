/*
 * Lists the receipt layouts and makes Simple XML read and write them by enum name. Reading
 * upper-cases the text first, so matching ignores case.
 */
package com.valrefen.fcc.receipt

import java.util.Locale
import org.simpleframework.xml.convert.Convert
import org.simpleframework.xml.convert.Converter
import org.simpleframework.xml.stream.InputNode
import org.simpleframework.xml.stream.OutputNode

@Convert(ReceiptFormat.ReceiptFormatConverter::class)
enum class ReceiptFormat {
    US,
    CA,
    UK,
    FRANCE,
    GIFTCARD;

    /**
     * An instance property, so every constant returns US; it does not depend on the receiver.
     */
    val default: ReceiptFormat get() = US

    class ReceiptFormatConverter : Converter<ReceiptFormat> {

        override fun read(node: InputNode): ReceiptFormat {
            // Locale.ROOT keeps upper-casing independent of the device locale. valueOf throws
            // IllegalArgumentException for any name that is not a constant.
            return valueOf(node.value.uppercase(Locale.ROOT))
        }

        override fun write(node: OutputNode, value: ReceiptFormat) {
            node.value = value.toString()
        }
    }
}
