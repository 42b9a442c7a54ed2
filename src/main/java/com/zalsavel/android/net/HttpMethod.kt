package com.zalsavel.android.net

/** value is the HTTP request method's name. */
enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE")
}
