package com.zalsavel.android.net

/**
 * Sees each request on its way to the server and may change it or answer it; [Chain.proceed]
 * hands the request to the next interceptor (the last one calls the server).
 */
interface Interceptor {
    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request
        fun proceed(request: Request): Response<String>
    }
}

internal class InterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0,
    override val request: Request
) : Interceptor.Chain {
    override fun proceed(request: Request): Response<String> =
        interceptors[index].intercept(InterceptorChain(interceptors, index + 1, request))
}

/** Asked on a 401: returns the request to retry (e.g. with fresh credentials), or null to give up. */
fun interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}
