/*
 * Reads an XML document of VAS merchants into a list of AppleVasMerchant and GoogleVasMerchant
 * objects using an Android pull parser. Raw resources and strings are turned into streams and
 * passed to parseXml, which closes the stream and starts readMerchants at the root element.
 * readMerchants sends each child to readApple or readGoogle, which collect known child values and
 * pass them to the merchants' create factories. Unknown elements at either level are skipped
 * whole. Each reader leaves the parser on its own end tag, and the caller's loop relies on that to
 * move on to the next sibling.
 */
package com.valrefen.fcc

import android.content.Context
import android.util.Xml
import com.valrefen.poilib.vas.AppleVasMerchant
import com.valrefen.poilib.vas.GoogleVasMerchant
import com.valrefen.poilib.vas.VasMerchant
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class VasMerchantParser {

    companion object {

        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        fun parseRawResource(context: Context, rawResourceId: Int): List<VasMerchant> {
            // The stream opened here is closed by the use block in parseXml.
            val input = context.resources.openRawResource(rawResourceId)

            return parseXml(input)
        }

        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        fun parseXmlString(xmlString: String): List<VasMerchant> {
            // toByteArray encodes as UTF-8. parseXml passes a null encoding, so the parser works
            // out the encoding from the bytes.
            val input : InputStream = ByteArrayInputStream(xmlString.toByteArray())

            return parseXml(input)
        }

        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        fun parseXml(input: InputStream): List<VasMerchant> {
            input.use {
                val parser: XmlPullParser = Xml.newPullParser()
                // With namespaces off, tags are matched by their literal names and ns stays null.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, null)
                // nextTag moves past leading whitespace to the root start tag and throws if any
                // other content comes first.
                parser.nextTag()
                return readMerchants(parser)
            }
        }

        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        private fun readMerchants(parser: XmlPullParser): List<VasMerchant> {
            val merchants = mutableListOf<VasMerchant>()

            // Throws XmlPullParserException unless the root element is merchants.
            parser.require(XmlPullParser.START_TAG, ns, "merchants")
            // The loop stops at the closing merchants tag, because every child handler consumes
            // its own end tag before returning.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                // When a factory returns null, that entry is left out of the list.
                when (parser.name) {
                    "apple" -> readApple(parser)?.let { merchants.add(it) }
                    "google" -> readGoogle(parser)?.let { merchants.add(it) }
                    else -> skip(parser)
                }
            }
            return merchants
        }

        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        private fun readApple(parser: XmlPullParser): AppleVasMerchant? {
            parser.require(XmlPullParser.START_TAG, ns, "apple")
            var id: String? = null
            var url: String? = null
            // When the encryptedFlag element is absent, the value stays true.
            var encryptedFlag = true

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }

                // If a child repeats, the later value overwrites the earlier one.
                when (parser.name) {
                    "id" -> id = readText(parser)
                    "url" -> url = readText(parser)
                    "encryptedFlag" -> encryptedFlag = readBoolean(parser)
                    else -> skip(parser)
                }
            }
            return AppleVasMerchant.create(id, url, encryptedFlag)
        }

        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        private fun readGoogle(parser: XmlPullParser): GoogleVasMerchant? {
            parser.require(XmlPullParser.START_TAG, ns, "google")
            var id: String? = null
            var filter: String? = null
            var terminal: String? = null
            var category: String? = null
            var location: String? = null
            var language: String? = null
            var merchant: String? = null

            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                when (parser.name) {
                    "id" -> id = readText(parser)
                    "location" -> location = readText(parser)
                    "terminal" -> terminal = readText(parser)
                    "merchant" -> merchant = readText(parser)
                    "language" -> language = readText(parser)
                    "category" -> category = readText(parser)
                    "filter" -> filter = readText(parser)
                    else -> skip(parser)
                }
            }
            // Google fields that are absent reach create as null.
            return GoogleVasMerchant.create(id, location, terminal, merchant, language, category, filter)
        }

        @Throws(IOException::class, XmlPullParserException::class, IllegalStateException::class)
        private fun readText(parser: XmlPullParser): String {
            // An element with no text, such as <id/>, yields the empty string, and next has
            // already left the parser on its end tag.
            var result = ""

            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                // nextTag moves from the text to the element's end tag, which is where the
                // caller's loop expects to be.
                parser.nextTag()
            }

            return result
        }

        @Throws(IOException::class, XmlPullParserException::class, IllegalStateException::class)
        private fun readBoolean(parser: XmlPullParser): Boolean {
            // toBoolean is true only for "true" in any letter case. So an empty or misspelled flag
            // reads as false, while an absent flag keeps the default of true.
            return readText(parser).toBoolean()
        }

        @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class)
        private fun skip(parser: XmlPullParser) {
            // skip must start on a start tag so that it consumes exactly one element.
            if (parser.eventType != XmlPullParser.START_TAG) {
                throw IllegalStateException()
            }

            // Depth counts the elements still open. For <a><b/></a>, the start of b gives 2, the
            // end of b gives 1, and the end of a gives 0, leaving the parser on </a>.
            var depth = 1
            while (depth != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.START_TAG -> depth++
                }
            }
        }

        // We don't use namespaces
        private val ns: String? = null
    }
}
