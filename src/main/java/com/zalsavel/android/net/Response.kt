package com.zalsavel.android.net

/**
 * An HTTP response: a successful (2xx) response has [body], any other [errorBody]. A response to a
 * request the [Authenticator] retried keeps the first answer as [priorResponse].
 */
class Response<T>(
    val code: Int,
    val priorResponse: Response<String>?,
    val headers: Headers,
    val body: T?,
    val errorBody: String?,
    val request: Request
) {
    val isSuccessful: Boolean get() = code in 200..299
}
