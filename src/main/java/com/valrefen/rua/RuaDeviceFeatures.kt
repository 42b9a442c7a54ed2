package com.valrefen.rua

import com.valrefen.poilib.properties.PoiDeviceFeatures

/**
 * RUA readers have no printer, kiosk mode, manual entry or cashback: the defaults apply.
 */
internal class RuaDeviceFeatures : PoiDeviceFeatures()
