/*
 * Adapts a CookiesStorage to java.net.CookieStore. add buffers cookies in memory per host, get
 * reads only from storage, and commit merges the buffer into storage, so added cookies stay
 * invisible to get until commit runs. Buffered expired cookies become names to delete, and the
 * rest are converted with an absolute expiry.
 */
package com.zalsavel.android.net

import java.net.CookieStore
import java.net.URI

class CookiesStorageWrapper(private val storage: CookiesStorage) : CookieStore {
  private val cookies =
    mutableMapOf<String, Pair<MutableList<String>, MutableList<HttpCookie>>>()

  override fun add(uri: URI, cookie: java.net.HttpCookie) {
    // Each host gets a pair: the names to delete and the cookies to save.
    val (cookiesToBeRemoved, cookiesToBeAdded) =
      cookies.getOrPut(uri.host) {
        mutableListOf<String>() to mutableListOf()
      }

    if (cookie.hasExpired()) {
      cookiesToBeRemoved += cookie.name
    } else {
      cookiesToBeAdded += cookie.toHttpCookie()
    }
  }

  override fun getCookies(): List<java.net.HttpCookie> {
    throw AssertionError("Current implementation should never call this method")
  }

  override fun get(uri: URI): List<java.net.HttpCookie> {
    return storage.get(uri.host).filter { !it.hasExpired() }.map { it.toNetCookie() }.toMutableList()
  }

  override fun removeAll(): Boolean {
    throw AssertionError("Current implementation should never call this method")
  }

  override fun getURIs(): List<URI> {
    throw AssertionError("Current implementation should never call this method")
  }

  override fun remove(uri: URI?, cookie: java.net.HttpCookie): Boolean {
    throw AssertionError("Current implementation should never call this method")
  }

  fun commit() {
    cookies.forEach { (host, cookies) ->
      val (cookiesToBeRemoved, cookiesToBeAdded) = cookies

      // Starts from the stored unexpired cookies keyed by name, removes the buffered names, then
      // adds the buffered cookies, so a name both removed and re-added ends up present and a later
      // addition with the same name wins.
      storage.save(
        host,
        (storage.get(host).filter { !it.hasExpired() }.associateBy { it.name }
          - cookiesToBeRemoved + cookiesToBeAdded.mapNotNull {
            if (it.hasExpired()) {
              null
            } else {
              it.name to it
            }
          }).values.toList()
      )
    }
  }

  private fun java.net.HttpCookie.toHttpCookie(): HttpCookie {
    // A positive maxAge in seconds becomes an absolute epoch time in milliseconds; for example, 60
    // at time T gives T + 60000, while zero or negative values are kept as they are.
    val maxAge = when {
      maxAge <= 0 -> maxAge
      else -> System.currentTimeMillis() + maxAge * 1000
    }
    return HttpCookie(name, value, maxAge, domain, path, secure)
  }
}
