/*
 * Logs every HTTP exchange through the given Log: one debug line for the request with its body
 * text and one for the response with its status code and body text. Bodies that can't be read
 * safely are replaced by a label. Failures while building a log line never stop the call; only a
 * failure of chain.proceed reaches the caller.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.util.Log
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody
import okio.Buffer
import java.nio.charset.StandardCharsets

class LoggerInterceptor(private val logger: Log) : Interceptor {

    /**
     * True only when Content-Encoding is present and is neither identity nor gzip, ignoring case;
     * for example br gives true, while GZIP or a missing header gives false.
     */
    private fun hasUnknownBodyEncoding(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"]
        return contentEncoding != null
                && !contentEncoding.equals("identity", ignoreCase = true)
                && !contentEncoding.equals("gzip", ignoreCase = true)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        try {
            val body = request.body
            val bodyString = when {
                body == null -> "Empty"
                hasUnknownBodyEncoding(request.headers) -> "Omitted (Unknown Encoding)"
                // Duplex and one-shot bodies are not written into the buffer, because a one-shot
                // body can be written only once and would then be missing from the real send.
                body.isDuplex() -> "Omitted (Duplex)"
                body.isOneShot() -> "Omitted (One-Shot)"
                else -> {
                    val buffer = Buffer()
                    body.writeTo(buffer)
                    buffer.readString(StandardCharsets.UTF_8)
                }
            }

            logger.d("App -> Backend ${request.method} ${request.url} Body: $bodyString")
        } catch (e: Exception) {
            // A failure while reading the request body is logged without the body, and the request
            // is still sent.
            logger.d("App -> Backend ${request.method} ${request.url}", e)
        }

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // The failure is logged and then rethrown unchanged.
            logger.d("App <- Backend ${request.method} ${request.url}", e)
            throw e
        }

        // The outer catch drops any Throwable, including one thrown by the logger in the inner
        // catch, so the response is always returned.
        try {
            try {
                val body = response.body
                val headers = response.headers
                val bodyString = when {
                    body == null -> "Empty"
                    !response.promisesBody() -> "Omitted (Promise)"
                    hasUnknownBodyEncoding(response.headers) -> "Omitted (Unknown Encoding)"
                    else -> {
                        val contentLength = body.contentLength()
                        val source = body.source()
                        // Loads the whole body into the source buffer without consuming it; the
                        // clone read below leaves every byte for whoever reads the returned
                        // response.
                        source.request(Long.MAX_VALUE)

                        val buffer = source.buffer
                        when {
                            "gzip".equals(headers["Content-Encoding"], ignoreCase = true) ->
                                "Gzip (Length ${buffer.size} bytes)"
                            // An unknown length is -1 and still takes this branch; only a declared
                            // length of zero is omitted.
                            contentLength != 0L ->
                                buffer.clone().readString(StandardCharsets.UTF_8)
                            else ->
                                "Omitted (Unknown)"
                        }
                    }
                }

                logger.d("App <- Backend ${request.method} ${request.url} ${response.code} Body: $bodyString")
            } catch (e: Exception) {
                logger.d("App <- Backend ${request.method} ${request.url} ${response.code}", e)
            }
        } catch (e: Throwable) {
            // Ignore
        }

        return response
    }
}
