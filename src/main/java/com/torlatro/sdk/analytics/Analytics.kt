package com.torlatro.sdk.analytics

/** Where the SDK's components send their usage events. */
interface Analytics {
    fun dispatch(event: Gdp.Event)
}
