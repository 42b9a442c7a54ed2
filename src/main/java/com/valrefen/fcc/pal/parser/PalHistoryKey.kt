/*
 * Keys one history record by a device id and a manifest name, which are compared by value.
 */
package com.valrefen.fcc.pal.parser

data class PalHistoryKey(val deviceId: String, val manifestName: String)
