package com.valrefen.rua

import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.data.SupportedLocale
import com.roam.roamreaderunifiedapi.DeviceManager
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.roam.roamreaderunifiedapi.constants.DeviceType
import java.util.EnumSet

/**
 * Configuration options for the RUA device
 */
class RuaConfig
/**
 * Creates the RUA configuration
 *
 * @param deviceType The RUA device type
 * @param readers The list of readers supported by the device
 * @param aidPriorityList The AID selection list setting
 * @param debitAids the debit AID selection list setting
 * @param bluetoothPollDelaySeconds Number of seconds to poll the Bluetooth manager
 * @param screenLocale The locale for the screen messages
 * @param contactlessPriorityFlag The contactless priority setting
 */
constructor(
    val deviceType: DeviceType,
    val readers: EnumSet<RuaConfiguredReader> = EnumSet.of(
        RuaConfiguredReader.CONTACT,
        RuaConfiguredReader.CONTACTLESS,
        RuaConfiguredReader.SWIPE
    ),
    val aidPriorityList: List<String> = DEFAULT_AID_PRIORITY_LIST,
    val debitAids: List<String> = DEFAULT_DEBIT_AIDS,
    val bluetoothPollDelaySeconds: Int = 100,
    val screenLocale: SupportedLocale = SupportedLocale.ENGLISH,
    val contactlessPriorityFlag: ContactlessPriorityFlag = ContactlessPriorityFlag.DEFAULT,
) {
    // The device manager is resolved once, at construction. The !! makes construction throw
    // NullPointerException if the SDK returns no manager for deviceType.
    val ruaDeviceManager: DeviceManager = RoamReaderUnifiedAPI.getDeviceManager(deviceType)!!
}
