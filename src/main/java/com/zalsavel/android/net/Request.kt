package com.zalsavel.android.net

import java.net.URI

/** An absolute URL; scheme is e.g. "https". */
class Url(val url: String) {
    val scheme: String? get() = URI(url).scheme

    override fun toString(): String = url
}

/**
 * An HTTP request. Build one with [request]; a body's content type becomes the Content-Type header
 * unless the headers already name one.
 */
class Request(
    val url: Url,
    val method: HttpMethod,
    val headers: Headers,
    val body: RequestBody?
) {
    @RequestDsl
    class Builder {
        var url: String? = null
        var method: HttpMethod = HttpMethod.GET
        var body: RequestBody? = null
        private val headers = Headers()

        fun headers(block: Headers.() -> Unit) {
            headers.apply(block)
        }

        fun build(): Request {
            body?.let { body ->
                if (!headers.containsKey(Header.NAME_CONTENT_TYPE)) {
                    headers[Header.NAME_CONTENT_TYPE] = mutableListOf(body.contentType.displayName)
                }
            }
            return Request(Url(requireNotNull(url) { "url must not be null" }), method, headers, body)
        }
    }
}

fun request(block: Request.Builder.() -> Unit): Request = Request.Builder().apply(block).build()

fun formUrlEncodedBody(block: FormUrlEncodedBody.Builder.() -> Unit): FormUrlEncodedBody =
    FormUrlEncodedBody.Builder().apply(block).build()
