/*
 * Keeps the latest passive-provider fix as LocationData. start seeds it from the last known
 * location, then registers a listener on the main looper that overwrites it on each new fix. stop
 * unregisters that listener. The field is volatile, so a read on any thread sees the newest fix.
 */
package com.torlatro.sdk.core.os

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Follows the device's position while started, from the fixes other apps ask for (the passive
 * provider); without the location permission it knows none.
 */
internal class LocationInfoController(private val context: Context) : LocationInfo {

    @Volatile
    override var lastKnown: LocationData? = null
        private set

    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private val listener = LocationListener { location -> lastKnown = location.toData() }

    @SuppressLint("MissingPermission")
    fun start() {
        // Without the coarse location permission, or with no location service, start returns at
        // once and lastKnown keeps whatever value it had.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = manager ?: return
        manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.let { lastKnown = it.toData() }
        // Asks for passive fixes at least 60 seconds apart, with no minimum distance; fixes are
        // delivered on the main looper.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60_000L, 0f, listener, Looper.getMainLooper())
    }

    fun stop() {
        // Only the listener is removed; lastKnown keeps the last fix after stop.
        manager?.removeUpdates(listener)
    }

    /**
     * Accuracy becomes null when the fix carries none, so a missing accuracy is not read as an
     * exact zero.
     */
    private fun Location.toData() = LocationData(latitude, longitude, if (hasAccuracy()) accuracy else null)
}
