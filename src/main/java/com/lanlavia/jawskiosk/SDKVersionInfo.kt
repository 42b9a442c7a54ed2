package com.lanlavia.jawskiosk

/**
 * @property [sdkVersion] This property represents the SDK version.
 * @property [versionSupportedByJAWSKiosk] The property represents the maximum version supported by the currently
 * installed instance of JAWSKiosk.
 * @property [minVersionSupportedByJAWSKiosk] The property represents the minimum version supported by the currently
 * installed instance of JAWSKiosk.
 */
data class SDKVersionInfo(val sdkVersion:Int, val versionSupportedByJAWSKiosk: Int,
                          val minVersionSupportedByJAWSKiosk : Int)
