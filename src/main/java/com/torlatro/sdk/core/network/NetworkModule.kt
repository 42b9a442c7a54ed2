/*
 * Sends requests to the payments backend through one HTTP client. call joins the base URL and the
 * path, adds a bearer header when the token supplier returns one, and attaches a JSON object as a
 * UTF-8 body.
 */
package com.torlatro.sdk.core.network

import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.httpClient
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream

/**
 * The payments backend below [apiUrl]: each call carries the merchant's access token when there is
 * one, and a JSON body when given.
 */
internal class NetworkModule(
    private val apiUrl: String,
    private val accessToken: () -> String?,
    private val client: HttpClient = httpClient { },
) {
    @Throws(IOException::class)
    fun call(path: String, method: HttpMethod, json: JSONObject? = null): Response<String> =
        client.executeRequest(Request.Builder().apply {
            // Trailing slashes are trimmed from the base only, so "api/" with path "pay" gives
            // "api/pay", while a path starting with "/" still gives a double slash.
            url = apiUrl.trimEnd('/') + "/" + path
            this.method = method
            body = json?.let(::JsonBody)
            // The token supplier is asked again on every call, so a new token is used at once;
            // when it returns null, no Authorization header is sent.
            accessToken()?.let { token -> headers { put("Authorization", mutableListOf("Bearer $token")) } }
        }.build())

    private class JsonBody(json: JSONObject) : RequestBody {
        // The JSON is serialized once, so contentLength matches every fresh stream that
        // inputStream hands out.
        private val bytes = json.toString().toByteArray()
        override val inputStream: InputStream get() = bytes.inputStream()
        override val contentType = ContentType("application/json", "UTF-8")
        override val contentLength = bytes.size.toLong()
    }
}
