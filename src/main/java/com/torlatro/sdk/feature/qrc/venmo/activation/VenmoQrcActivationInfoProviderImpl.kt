/*
 * Supplies a one-entry link map, READ_MORE to a URL read from app string resources.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.venmo.R

internal class VenmoQrcActivationInfoProviderImpl(@JvmField val context: Context) : VenmoQrcActivationInfoProvider {

    override fun getActivationLinks(): Map<QrcLinkType, String> = mapOf(QrcLinkType.READ_MORE to readMoreUrl)

    /**
     * Resolved through the context on every access; nothing is cached.
     */
    val readMoreUrl: String
        get() = context.getString(R.string.venmo_qrc_url_read_more_us)
}
