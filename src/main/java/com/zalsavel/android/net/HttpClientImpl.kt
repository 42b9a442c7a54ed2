/*
 * Sends HTTP requests over HttpURLConnection through a list of interceptors and can turn the
 * string body into an object with the JSON deserializer. The public executeRequest builds an
 * InterceptorChain over the interceptors list. That list always ends with CallServerInterceptor,
 * which calls the internal executeRequest. The internal executeRequest sets up the connection,
 * adds stored cookies, writes the body, reads the body or the error body, saves cookies and
 * retries through the authenticator on a 401. The async variants run the same calls on the shared
 * executor and pass results or throwables to callbacks, and BuilderImpl copies a client's settings
 * so newBuilder can derive a changed client.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

internal class HttpClientImpl(
    override val connectTimeout: Long,
    override val readTimeout: Long,
    override val interceptors: MutableList<Interceptor>,
    override val sslSocketFactory: SSLSocketFactory?,
    override val trustManager: X509TrustManager?,
    override val cookiesStorage: CookiesStorage?,
    override val authenticator: Authenticator?,
    private val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
    private val executor: Executor = httpClientExecutor.value,
    private val connectionFactory: (Request) -> HttpURLConnection = { request ->
        val url = URL(request.url.url)
        (url.openConnection() as HttpURLConnection).apply {
            if (this is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf(trustManager), SecureRandom())

                this.sslSocketFactory = sslSocketFactory
            }
        }
    }
) : HttpClient {

    // Runs at construction, so every client's list ends with exactly one CallServerInterceptor
    // bound to this instance, even when the list came from another client.
    init {
        addCallServerInterceptor()
    }

    private fun addCallServerInterceptor() {
        // A list copied from another client holds that client's inner interceptor, which would
        // call the other client's executeRequest, so it is removed first; the iterator allows
        // removal while looping.
        val iterator = interceptors.iterator()
        while(iterator.hasNext()) {
            val interceptor = iterator.next()
            if(interceptor is CallServerInterceptor) iterator.remove()
        }
        interceptors.add(CallServerInterceptor());
    }

    // Only a 401 can yield a follow-up request; with no authenticator, or when it returns null,
    // the 401 response is returned as is.
    private fun followUp(response: Response<*>) : Request? {
        return when {
            response.code == 401 -> authenticator?.authenticate(response)
            else -> null
        }
    }

    // Inner so it can reach this client's internal executeRequest; each call starts with no prior
    // response.
    inner class CallServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            return executeRequest(chain.request, null);
        }

    }

    // Only POST and PUT enable output on the connection.
    private fun willDoOutput(request: Request) : Boolean {
        return when(request.method) {
            HttpMethod.POST, HttpMethod.PUT -> true
            else -> false
        }
    }

    // Lines are joined without separators, so "a\nb" comes back as "ab"; a null stream gives null,
    // and decoding uses the platform default charset.
    private fun readInputStream(inputStream: InputStream?) : String? {
        inputStream ?: return null

        val result = StringBuffer()
        BufferedReader(InputStreamReader(inputStream)).use {
            var line = it.readLine()
            while (line != null) {
                result.append(line)
                line = it.readLine()
            }
        }

        return result.toString()
    }

    // Does one exchange and recurses for each follow-up, passing the current response as
    // priorResponse so the result carries earlier responses; recursion ends when the authenticator
    // returns null.
    internal fun executeRequest(request: Request, priorResponse: Response<String>?) : Response<String> {
        if(request.url.scheme == "https" && sslSocketFactory != null && trustManager != null) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
        }

        // A new CookieManager is built per call over the storage wrapper; ACCEPT_ORIGINAL_SERVER
        // keeps only cookies whose domain matches the responding host.
        val cookiesStorageWrapper = cookiesStorage?.let { CookiesStorageWrapper(it) }
        val cookieManager = when(cookiesStorageWrapper) {
            null -> null
            else -> CookieManager(cookiesStorageWrapper, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        (connectionFactory(request)).apply {
            doInput = true
            doOutput = willDoOutput(request)
            instanceFollowRedirects = true
            requestMethod = request.method.value
            // Timeouts are Long milliseconds but the connection takes Int, so values above
            // Int.MAX_VALUE wrap on toInt.
            connectTimeout = this@HttpClientImpl.connectTimeout.toInt()
            readTimeout = this@HttpClientImpl.readTimeout.toInt()
            useCaches = true

            // Several values for one header are sent as one comma-joined value, e.g. Accept [a, b]
            // becomes "a,b".
            for((k, v) in request.headers) {
                setRequestProperty(k, v.joinToString(","))
            }

            // Set after the request headers, so stored cookies replace any Cookie header the
            // request set itself.
            cookieManager?.get(url.toURI(), emptyMap())?.let { headerKeyValue ->
                    headerKeyValue.forEach { (k, v) -> setRequestProperty(k, v.joinToString(",")) }
            }

            // Content-Length must be set before copying, since request properties cannot change
            // once output has started.
            request.body?.let { requestBody ->
                setRequestProperty("Content-Length", requestBody.contentLength.toString())
                requestBody.inputStream.use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Reading responseCode sends the request and waits for the reply, so every setting
            // above must come first.
            val code = responseCode
            val successful = code in 200..299

            // Only one of the two is read: for 200 body holds the text and errorBody is null, for
            // 404 it is the reverse.
            val body = when {
                successful -> readInputStream(inputStream)
                else -> null
            }
            val errorBody = when {
                !successful -> readInputStream(errorStream)
                else -> null
            }

            // Runs for every status and before the follow-up below, so a retry is sent only after
            // this response's cookies were passed to the storage wrapper.
            cookieManager?.put(url.toURI(), headerFields)
            cookiesStorageWrapper?.commit()

            Headers().apply {
                putAll(headerFields)
            }.let { responseHeaders ->
                val response = Response<String>(
                    code = code,
                    priorResponse = priorResponse,
                    headers = responseHeaders,
                    body = body,
                    errorBody = errorBody,
                    request = request
                )

                // A non-null follow-up's result replaces this response, which stays reachable as
                // that result's priorResponse.
                val followUp = followUp(response)

                return if (followUp != null) {
                    executeRequest(followUp, response)
                } else response
            }
        }
    }

    // Runs the string pipeline, then deserializes only a non-null body; errorBody stays a raw
    // string, and a deserializer exception reaches the caller.
    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> = executeRequest(request)
        .let { response ->
            Response(
                code = response.code,
                headers = response.headers,
                body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyType)},
                errorBody = response.errorBody,
                request = request,
                priorResponse = response.priorResponse
            )
        }

    // Same as the KClass overload, but the target type comes from a TypeWrapper.
    override fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>) : Response<T> = executeRequest(request)
        .let { response ->
            Response(
                code = response.code,
                headers = response.headers,
                body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyTypeWrapper)},
                errorBody = response.errorBody,
                request = request,
                priorResponse = response.priorResponse
            )
        }

    //String
    override fun executeRequest(request: Request): Response<String> {
        // A new chain is built for each call.
        val interceptorChain = InterceptorChain(interceptors, request = request)

        return interceptorChain.proceed(request)
    }

    override fun executeRequestAsync(
            request: Request,
            onResponse: (Response<String>) -> Unit,
            onFailure: (Throwable) -> Unit
    ) {
        // onResponse runs inside the try, so an exception it throws also goes to onFailure, after
        // onResponse has started.
        executor.execute {
            try {

                onResponse(executeRequest(request))

            } catch (th: Throwable) {
                onFailure(th)
            }
        }
    }

    // The factory runs on the executor thread, so building the request happens off the caller's
    // thread and its exceptions reach onFailure.
    override fun executeRequestAsync(requestFactory: () -> Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {

                onResponse(executeRequest(requestFactory()))

            } catch (th: Throwable) {
                onFailure(th)
            }
        }
    }

    override fun <T : Any> executeRequestAsync(
            request: Request,
            responseBodyType: KClass<T>,
            onResponse: (Response<T>) -> Unit,
            onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {

                onResponse(executeRequest(request, responseBodyType))

            } catch (th: Throwable) {
                onFailure(th)
            }
        }
    }

    override fun newBuilder(): HttpClient.Builder = BuilderImpl(this)

    class BuilderImpl() : HttpClient.Builder {

        // Interceptors copied here include the source client's CallServerInterceptor, which init
        // in the built client replaces.
        constructor(httpClient: HttpClient) : this() {
            connectTimeout = httpClient.connectTimeout
            readTimeout = httpClient.readTimeout
            interceptors.addAll(httpClient.interceptors)

            sslSocketFactory = httpClient.sslSocketFactory
            trustManager = httpClient.trustManager

            cookiesStorage = httpClient.cookiesStorage
            authenticator = httpClient.authenticator
        }

        // Null means unset; build then uses 15000 ms.
        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = mutableListOf()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var authenticator: Authenticator? = null
        override var cookiesStorage: CookiesStorage? = null

        // Copies the interceptors list, so later builder changes do not alter the built client.
        override fun build() =
            HttpClientImpl(
                connectTimeout = connectTimeout ?: 15 * 1000L, // ms = 15 seconds
                readTimeout = readTimeout ?: 15 * 1000L, // ms = 15 seconds
                interceptors = interceptors.toMutableList(),
                sslSocketFactory = sslSocketFactory,
                trustManager = trustManager,
                cookiesStorage = cookiesStorage,
                authenticator = authenticator
            )

    }
}
