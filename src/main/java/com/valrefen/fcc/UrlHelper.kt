/*
 * Returns a URL that ends in a slash, adding one when it is missing.
 */
package com.valrefen.fcc

import java.net.MalformedURLException
import java.net.URL

internal object UrlHelper {
    fun ensureTrailingSlash(url: URL): URL {
        if (!url.path.endsWith("/")) {
            return URL("$url/")
        }

        return url
    }

    @Throws(MalformedURLException::class)
    fun ensureTrailingSlash(url: String): URL = URL(if (!url.endsWith("/")) "$url/" else url)
}
