/*
 * Builds HTTP request URLs and connections, and masks URL parameters in text. appendPathToUrl
 * joins a path and an encoded query onto a base URL. urlConnectionBase opens an HttpURLConnection
 * on that result, using one timeout for both connecting and reading. runWithDisconnect runs a
 * block on a connection and then disconnects it, and withBuffer reads a file in chunks.
 */
package com.valrefen.network.utils

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

internal const val APPLICATION_JSON = "application/json"

internal const val BASIC = "Basic"

internal const val AUTHORIZATION_HEADER = "Authorization"

internal const val ACCEPT_HEADER = "Accept"

internal const val CONTENT_TYPE_HEADER = "Content-Type"

internal const val USER_AGENT_HEADER = "User-Agent"

internal const val SENSITIVE_DATA = "[URL parameters hidden]"

internal const val TIMEOUT_MS = 35000

internal const val GET = "GET"

internal const val POST = "POST"

internal const val PUT = "PUT"

/**
 * The path is concatenated with no separator, so base path /api plus v1 gives /apiv1. The base
 * URL's own query is dropped, and a '?' is appended even when params is null.
 */
internal fun appendPathToUrl(url: URL, path: String, params: List<Pair<String, String>>?): URL {
    val uri = URI(
        url.protocol,
        url.userInfo,
        url.host,
        url.port,
        url.path + path,
        null,
        url.ref
    )
    return URI(
        uri.toString().substringBefore('#') + "?" + params.toQueryString() +
            (uri.rawFragment?.let { "#$it" } ?: "")
    ).toURL()
}

/**
 * Pairs are joined with '&' only between entries, so [(a,1),(b,x y)] gives a=1&b=x+y. Null or
 * empty input yields an empty string.
 */
internal fun List<Pair<String, String>>?.toQueryString(): String {
    if (this == null) return ""

    val builder = StringBuilder()
    val iter = iterator()
    while (iter.hasNext()) {
        val (key, value) = iter.next()
        builder.append(key.urlEncode())
            .append('=')
            .append(value.urlEncode())
            .append(if (iter.hasNext()) '&' else "")
    }
    return builder.toString()
}

internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

internal fun urlConnectionBase(
    baseUrl: URL,
    path: String,
    params: List<Pair<String, String>>? = null,
    timeout: Int = TIMEOUT_MS
) =
    (appendPathToUrl(baseUrl, path, params).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeout
            readTimeout = timeout
    }

internal fun urlConnection(url: URL, timeout: Int = TIMEOUT_MS) =
    (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = timeout
        readTimeout = timeout
    }

/**
 * Returns the block's result, and disconnect runs in finally, so the connection is closed both on
 * success and when the block throws.
 */
internal fun <T> HttpURLConnection.runWithDisconnect(block: HttpURLConnection.() -> T): T {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

private val PAYLOAD_SANITIZE_REGEX = Pattern.compile("(https?://.*/[^;?]+)[^\"]*")

internal fun String.sanitize(): String {
    val matcher = PAYLOAD_SANITIZE_REGEX.matcher(this)
    return if (matcher.find()) {
        matcher.replaceAll("\$1$SENSITIVE_DATA")
    } else {
        this
    }
}

internal fun URL.sanitize(): String {
    return this.toString().sanitize()
}

/**
 * Each element is the byte count just read into buffer, which the next step overwrites, so use it
 * before advancing. The stream opens at call time and closes at end of file or on an IOException,
 * which is rethrown.
 */
internal fun File.withBuffer(buffer: ByteArray): Sequence<Int> {
    val inputStream = inputStream().buffered()
    return generateSequence {
        try {
            inputStream.read(buffer)
        } catch (e: IOException) {
            inputStream.close()
            throw e
        }
            .takeIf { it >= 0 }
            ?: run {
                // The stream closes when read reaches end of file or fails.
                inputStream.close()
                null
            }
    }
}
