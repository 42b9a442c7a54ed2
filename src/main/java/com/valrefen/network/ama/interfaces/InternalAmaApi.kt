package com.valrefen.network.ama.interfaces

import android.content.pm.PackageManager
import com.valrefen.network.ama.models.EcosystemEventMessage
import java.io.IOException

/**
 * Module-internal. Unlike AmaApi.reportEcosystemEvent, it does not declare AmaApiException, only
 * NameNotFoundException and IOException.
 */
internal interface InternalAmaApi {
    /**
     * Internal method to report ecosystem events, throwing exceptions if the
     * API request does not return expected responses
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun reportEcosystemEventToServer(ecosystemEventMessage: EcosystemEventMessage): Int
}
