/*
 * Builds the same one-entry READ_MORE map, from the same string resource, as
 * VenmoQrcActivationInfoProviderImpl.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.venmo.R

internal class VenmoQrcInfoProviderImpl(@JvmField val context: Context) : VenmoQrcInfoProvider {

    /**
     * mapOf builds a new read-only map on each call.
     */
    override fun getLinks(): Map<QrcLinkType, String> = mapOf(QrcLinkType.READ_MORE to readMoreUrl)

    val readMoreUrl: String
        get() = context.getString(R.string.venmo_qrc_url_read_more_us)
}
