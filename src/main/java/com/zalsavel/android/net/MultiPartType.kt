package com.zalsavel.android.net

/**
 * Multipart subtypes; value is the text after multipart/ in the media type.
 */
enum class MultiPartType(val value: String) {
    FORM_DATA("form-data"),
    RELATED("related")
}
