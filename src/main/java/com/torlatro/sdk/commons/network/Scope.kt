package com.torlatro.sdk.commons.network

/**
 * The kind of call a request makes, set as its tag (Request.Builder.tag(Scope::class.java, ...)).
 */
enum class Scope {
    Payment,
    Refund,
}
