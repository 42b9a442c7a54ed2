package com.torlatro.sdk.core

import com.torlatro.sdk.commons.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/** The scope with uncaught coroutine failures logged instead of crashing the app. */
val CoroutineScope.asMonitored: CoroutineScope
    get() = this + CoroutineExceptionHandler { _, e -> Log.get("Coroutines").e("Uncaught failure", e) }
