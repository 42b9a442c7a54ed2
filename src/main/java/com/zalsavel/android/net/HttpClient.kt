/*
 * Defines the client contract. A request goes through the client's interceptors and runs either
 * synchronously, returning a Response, or asynchronously, reporting to onResponse or onFailure.
 * The typed overloads turn a successful body into T from JSON; the target is given as a KClass or,
 * for generic targets, as a TypeWrapper. A client is configured through the mutable Builder from
 * builder() and produced by build().
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * Runs HTTP requests through its interceptors; bodies of successful responses can be deserialized
 * from JSON. Timeouts are in milliseconds.
 */
interface HttpClient {
    val connectTimeout: Long
    val readTimeout: Long
    val interceptors: MutableList<Interceptor>
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val cookiesStorage: CookiesStorage?
    val authenticator: Authenticator?

    fun executeRequest(request: Request): Response<String>
    fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T>
    /**
     * A KClass carries no type arguments, so a target such as List<Item> needs this TypeWrapper
     * overload.
     */
    fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>

    fun executeRequestAsync(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)
    fun executeRequestAsync(requestFactory: () -> Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)
    fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun newBuilder(): Builder

    @RequestDsl
    interface Builder {
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var authenticator: Authenticator?
        var cookiesStorage: CookiesStorage?

        fun build(): HttpClient
    }

    companion object {
        /**
         * Each call creates a new builder instance, so no builder is shared between calls.
         */
        fun builder(): Builder = HttpClientImpl.BuilderImpl()
    }
}
