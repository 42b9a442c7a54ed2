/*
 * Reports user accessibility interactions by package name, and signals when the subscription ends.
 */
package com.lanlavia.jawskiosk.session

interface JAWSKioskUserAccessibilityInteractionsListener {

    fun onUserInteracted(packageName: String)

    fun onUnSubscribe()
}
