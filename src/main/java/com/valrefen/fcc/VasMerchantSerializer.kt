/*
 * Writes a list of VAS merchants as an XML string in the layout VasMerchantParser reads: a
 * merchants root with one apple or google child for each entry. serializeXML drives an Android
 * XmlSerializer into a StringWriter and sends each merchant by runtime class to a per-type writer.
 * That writer emits one element per field through addTagWithValue, taking element names from the
 * Tags constants.
 */
package com.valrefen.fcc

import android.util.Xml
import com.valrefen.poilib.vas.AppleVasMerchant
import com.valrefen.poilib.vas.GoogleVasMerchant
import com.valrefen.poilib.vas.VasMerchant
import java.io.IOException
import java.io.StringWriter
import org.xmlpull.v1.XmlSerializer

internal class VasMerchantSerializer {

    companion object {
        
        @JvmStatic
        @Throws(IllegalArgumentException::class, IOException::class, IllegalStateException::class)
        fun serializeXML(merchants : List<VasMerchant>) : String {
            val writer = StringWriter()

            with(Xml.newSerializer()) {
                setOutput(writer)
                // The declaration states UTF-8 and standalone, although the result is returned as
                // a Java String.
                startDocument("UTF-8", true)
                
                startTag("", "merchants")
                for(merchant in merchants) {
                    // Merchants that are neither Apple nor Google are left out, because this when
                    // has no else branch.
                    when(merchant) {
                        is AppleVasMerchant -> serializeAppleVasMerchant(this, merchant)
                        is GoogleVasMerchant -> serializeGoogleVasMerchant(this, merchant)
                    }
                }
                endTag("", "merchants")
                
                // endDocument closes any open tags and flushes to the writer, so the string is
                // complete only after this call.
                endDocument()
            }

            return writer.toString()
        }

        private fun serializeAppleVasMerchant(serializer: XmlSerializer, merchant: AppleVasMerchant) {
            serializer.startTag("", "apple")

            addTagWithValue(serializer, Tags.id, merchant.id)
            addTagWithValue(serializer, Tags.url, merchant.url)
            // The flag is written as "true" or "false", which readBoolean reads back to the same
            // value.
            addTagWithValue(serializer, Tags.encryptedFlag, merchant.isEncryptedFlag.toString())

            serializer.endTag("", "apple")
        }

        private fun serializeGoogleVasMerchant(serializer: XmlSerializer, merchant: GoogleVasMerchant) {
            serializer.startTag("", "google")

            // This order differs from the argument order of the parser's create call, but the
            // parser matches fields by tag name, so the order does not matter.
            addTagWithValue(serializer, Tags.id, merchant.id)
            addTagWithValue(serializer, Tags.location, merchant.location)
            addTagWithValue(serializer, Tags.terminal, merchant.terminal)
            addTagWithValue(serializer, Tags.merchant, merchant.merchant)
            addTagWithValue(serializer, Tags.language, merchant.language)
            addTagWithValue(serializer, Tags.category, merchant.category)
            addTagWithValue(serializer, Tags.filter, merchant.filter)

            serializer.endTag("", "google")
        }

        private fun addTagWithValue(serializer: XmlSerializer, tag: Tags, value: String?) {
            // A null field produces no element and reads back as null. An empty string still
            // produces an element, which reads back as "".
            value?.let {
                serializer.startTag("", tag.name)
                serializer.text(it)
                serializer.endTag("", tag.name)
            }
        }
    }
}
