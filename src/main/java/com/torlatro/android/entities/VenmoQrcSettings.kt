package com.torlatro.android.entities

/**
 * Whether the merchant takes Venmo QR payments, and whether checkout with Venmo is on.
 */
interface VenmoQrcSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
}
