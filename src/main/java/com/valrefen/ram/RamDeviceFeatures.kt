package com.valrefen.ram

import com.valrefen.poilib.properties.PoiDeviceFeatures

/**
 * RAM devices keep the default features.
 */
class RamDeviceFeatures : PoiDeviceFeatures()
