/*
 * Holds two immutable flags, enabled and checkout enabled, for VenmoQrcSettings.
 */
package com.torlatro.android.entities

internal data class VenmoQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
) : VenmoQrcSettings
