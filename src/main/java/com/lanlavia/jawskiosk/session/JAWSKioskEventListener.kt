/*
 * Kiosk session lifecycle callbacks: implementers must supply start, ready and stop, while the
 * others default to doing nothing.
 */
package com.lanlavia.jawskiosk.session

interface JAWSKioskEventListener {

    fun onJAWSKioskSessionStart()

    fun onJAWSKioskSessionReady()

    fun onJAWSKioskSessionStop()

    fun onJAWSKioskAccessibilityServiceEnabled(){}

    fun onJAWSKioskAccessibilityServiceDisabled(){}

    fun onJAWSKioskSessionPause(){}

    fun onJAWSKioskSessionResume(){}
}
