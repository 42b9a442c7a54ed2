package com.zalsavel.android.auth

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Hands the auth services to the components Android creates itself ([OAuthActivity]). */
internal object ServiceLocator {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    fun <T : Any> get(clazz: Class<T>): T = clazz.cast(
        services[clazz] ?: throw IllegalStateException("${clazz.name} not registered, call TorlatroAuth.init() first")
    )
}

/** Looks the service up on each read. */
internal class ServiceLocatorDelegate<T : Any>(private val clazz: Class<T>) : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = ServiceLocator.get(clazz)
}

/** Starts the thread and returns a handler on its looper. */
internal fun HandlerThread.handler(): Handler {
    start()
    return Handler(looper)
}
