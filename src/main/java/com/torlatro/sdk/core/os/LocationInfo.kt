package com.torlatro.sdk.core.os

/** The device's last known location, sent with each payment; null when none is known. */
interface LocationInfo {
    val lastKnown: LocationData?
}
