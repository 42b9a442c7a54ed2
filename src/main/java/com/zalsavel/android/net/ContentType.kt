package com.zalsavel.android.net

/**
 * A media type with an optional charset; displayName is the Content-Type header value.
 */
class ContentType(val mediaType: String, val charset: String?) {
    val displayName: String = charset?.let { "$mediaType; charset=$it" } ?: mediaType

    override fun toString(): String = displayName

    companion object {
        val TEXT_PLAIN_UTF_8 = ContentType("text/plain", "UTF-8")
        val APPLICATION_OCTET_STREAM = ContentType("application/octet-stream", null)
        val FORM_URL_ENCODED = ContentType("application/x-www-form-urlencoded", null)
    }
}
