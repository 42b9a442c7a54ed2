/*
 * Reports which optional features a Castles device offers: cashback, kiosk mode and manual entry
 * always, and printing and virtual PIN according to the model name found in its properties.
 */
package com.valrefen.castles

import com.valrefen.poilib.properties.PoiDeviceFeatures

class CastlesDeviceFeatures internal constructor(
  private val properties: CastlesDeviceProperties
) : PoiDeviceFeatures() {

  companion object {
    /**
     * Matched as case-insensitive prefixes of the model name, so a name such as "s1f2-abc" counts
     * as S1F2.
     */
    private val supportedPrintingDevices = listOf("S1F2", "SATURN1000", "S1F4")
    private val supportedPhysicalPinDevices = listOf("S1P")
  }

  override fun supportsPrinting(): Boolean = supportedPrintingDevices.any { properties.name.startsWith(it, true) }

  override fun supportsCashback(): Boolean = true

  override fun supportsKioskMode(): Boolean = true

  override fun supportsManualEntry(): Boolean = true

  /**
   * True unless the model name starts with "S1P", ignoring case, so a name such as "S1P-X" returns
   * false.
   */
  fun supportsVirtualPin(): Boolean = supportedPhysicalPinDevices.none { properties.name.startsWith(it, true) }
}
