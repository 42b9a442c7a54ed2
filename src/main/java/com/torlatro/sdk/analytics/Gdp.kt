package com.torlatro.sdk.analytics

import org.json.JSONObject

/** The usage events' format: where in the product an action happened, with its details in [Event.meta]. */
object Gdp {
    class Event(
        val domain: String,
        val subdomain: String,
        val page: String,
        val action: String,
        val meta: JSONObject,
    )
}
