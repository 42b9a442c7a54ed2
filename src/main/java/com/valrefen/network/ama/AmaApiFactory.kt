/*
 * Builds AmaApi instances backed by AmaApiImpl, always passing the application context rather than
 * the caller's context. create and createDebug differ only in debugLogging; createDebug sets it to
 * true, which makes AmaApiImpl log the Authorization header and unsanitized command bodies.
 */
package com.valrefen.network.ama

import android.content.Context

import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.AmaApi

import java.io.IOException
import java.net.URL

object AmaApiFactory {

    /**
     * Creates [AmaApi] using [baseURL] as the launch point for other requests.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun create(context: Context, baseURL: URL?, filesDir: String, applicationName: String, logger: Logger?): AmaApi {
        return AmaApiImpl(
            context = context.applicationContext,
            baseURL = baseURL,
            filesDir = filesDir,
            applicationName = applicationName,
            defaultLogger = logger
        )
    }

    /**
     * Any IOException declared by the AmaApiImpl constructor propagates to the caller, as it does
     * in create.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDebug(context: Context, baseURL: URL?, filesDir: String, applicationName: String, logger: Logger?): AmaApi {
        return AmaApiImpl(
            context = context.applicationContext,
            baseURL = baseURL,
            filesDir = filesDir,
            applicationName = applicationName,
            defaultLogger = logger,
            debugLogging = true
        )
    }
}
