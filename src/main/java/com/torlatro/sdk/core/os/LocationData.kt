package com.torlatro.sdk.core.os

/** The device's last known position, sent with payments. */
data class LocationData(
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Float?,
)
