/*
 * Internal version numbers and a size constant; SDK_SUPPORTS_VERSION is the SDK version that
 * JAWSKiosk.getSDKVersionInfo reports.
 */
package com.lanlavia.jawskiosk

internal object Constants {
    const val SDK_SUPPORTS_VERSION : Int = 22
    const val MIN_SDK_SUPPORT_VERSION : Int =  1
    const val TRANSACTION_SIZE = 100 * 1024 // 100KB
}
