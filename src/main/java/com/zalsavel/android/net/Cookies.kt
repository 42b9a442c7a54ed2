package com.zalsavel.android.net

/**
 * A stored cookie. maxAge is the expiry time in epoch milliseconds when positive; -1 keeps the
 * cookie for the session and 0 means it has expired.
 */
class HttpCookie(
    val name: String,
    val value: String,
    val maxAge: Long,
    val domain: String?,
    val path: String?,
    val secure: Boolean
) {
    fun hasExpired(): Boolean = maxAge == 0L || (maxAge > 0 && maxAge <= System.currentTimeMillis())

    fun toNetCookie(): java.net.HttpCookie = java.net.HttpCookie(name, value).also {
        it.maxAge = if (maxAge > 0) ((maxAge - System.currentTimeMillis()) / 1000).coerceAtLeast(0) else maxAge
        it.domain = domain
        it.path = path
        it.secure = secure
    }
}

/** Where a client keeps its cookies, a list per host. */
interface CookiesStorage {
    fun get(host: String): List<HttpCookie>
    fun save(host: String, cookies: List<HttpCookie>)
}
