package com.torlatro.sdk.extensions

/** This secret as a log line may show it: its length only. */
val String.safe: String
    get() = "***($length)"
