/*
 * Inactivity timeout callback that returns a Boolean, plus a notice when it is unregistered.
 */
package com.lanlavia.jawskiosk.session

interface JAWSKioskUserInactivityListener {

    fun onTimeOut(): Boolean

    fun onUnRegister()
}
