package com.torlatro.sdk.feature.cardreader.readers.core

import org.xmlpull.v1.XmlPullParser

/**
 * Texts from string resources, in the device's or the merchant account's locale; "%@" in a text
 * takes the next argument.
 */
interface Translations {

    enum class LocaleSource { Device, Account }

    fun translate(source: LocaleSource, id: Int, vararg args: Any): String

    fun translate(source: LocaleSource, key: String, vararg args: Any): String

    companion object {
        /** Keys of dynamic texts mapped to their string resources, once loaded. */
        @Volatile
        var keys: Map<String, Int> = emptyMap()

        /** Translations made before [keys] was loaded; they get the keys when it is. */
        val translationsList: MutableList<Translations> = java.util.Collections.synchronizedList(mutableListOf())

        /**
         * Reads `<translation key="..." string="@string/..."/>` entries.
         */
        fun load(parser: XmlPullParser): Map<String, Int> {
            val result = mutableMapOf<String, Int>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "translation") {
                    val key = parser.getAttributeValue(null, "key")
                    val id = (parser as android.content.res.XmlResourceParser).getAttributeResourceValue(null, "string", 0)
                    if (key != null && id != 0) result[key] = id
                }
            }
            return result
        }
    }
}
