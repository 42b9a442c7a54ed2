package com.torlatro.sdk.extensions

/** Whether this is a test build of the SDK. */
data class Flavor(val isTest: Boolean)
