package com.zalsavel.android.net

/** Marks the request-building DSL, so nested builder blocks cannot reach an outer builder. */
@DslMarker
annotation class RequestDsl
