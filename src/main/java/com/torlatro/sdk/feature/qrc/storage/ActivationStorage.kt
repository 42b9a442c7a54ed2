package com.torlatro.sdk.feature.qrc.storage

import kotlinx.coroutines.flow.Flow

/** Whether a QR feature is switched on for an organization. */
internal interface ActivationStorage {
    fun isEnabled(orgId: String): Boolean

    /** The current value, then each change. */
    fun monitor(orgId: String): Flow<Boolean>

    fun setEnabled(orgId: String, enabled: Boolean): Boolean
}
