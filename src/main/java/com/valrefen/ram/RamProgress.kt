package com.valrefen.ram

import com.valrefen.poilib.PoiDeviceProgressMessage

/**
 * A progress report: one the device sends during an EMV read (RamMessageConstants.RAM_EMV_PROGRESS),
 * or one the driver raises itself with only a progress message.
 */
open class RamProgress(
    val message: String = "",
    val progressMessage: PoiDeviceProgressMessage? = null
) {
    object ChipInserted : RamProgress("Chip card inserted", PoiDeviceProgressMessage.CARD_INSERT_DETECTED)
    object ChipReadError : RamProgress("Chip read error, reinsert the card", PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED)
    object ChipReadFailure : RamProgress("Chip read failed, swipe the card", PoiDeviceProgressMessage.SWIPE_MAG_CARD)
}
