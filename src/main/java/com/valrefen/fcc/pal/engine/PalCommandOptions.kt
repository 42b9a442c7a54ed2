package com.valrefen.fcc.pal.engine

import java.util.EnumMap

/**
 * A class describing the options and its argument associated with running a command.
 */
data class PalCommandOptions(
    val minVersion: String?,
    val maxVersion: String?,
    val firmwareType: String?,
    val driver: String?,
    val notVer: String?,
    val errorMsg: String?,
    val profileId: String?
) {
    companion object {
        /**
         * Built from an empty map, so every field is null and every isValid check returns true.
         */
        val NONE = fromDict(EnumMap(PalCommandOptionArgument::class.java))

        /**
         * Removes every recognized key and UNPACK from the caller's map, so afterwards the map
         * holds only the entries this class does not handle. Missing keys become null fields.
         */
        fun fromDict(options: MutableMap<PalCommandOptionArgument, String>): PalCommandOptions {
            val instance = PalCommandOptions(
                minVersion = options.remove(PalCommandOptionArgument.MIN_VER),
                maxVersion = options.remove(PalCommandOptionArgument.MAX_VER),
                firmwareType = options.remove(PalCommandOptionArgument.FIRMWARE_TYPE),
                driver = options.remove(PalCommandOptionArgument.DRIVER),
                notVer = options.remove(PalCommandOptionArgument.NOT_VER),
                errorMsg = options.remove(PalCommandOptionArgument.ERROR_MSG),
                profileId = options.remove(PalCommandOptionArgument.PROFILE_ID)
            )

            // unpack is intended to be handled before this class is called. remove it here
            // just in case it was left in
            options.remove(PalCommandOptionArgument.UNPACK)

            return instance
        }
    }

    /**
     * Tests the options to the passed in driver.
     *
     * @param deviceDriver the driver the device supports
     * @return true if the driver was compatible to the options driver, false otherwise
     */
    fun isValidForDriver(deviceDriver: String): Boolean {
        // A null driver accepts every device driver. Otherwise the match ignores case.
        return driver?.equals(deviceDriver, ignoreCase = true) ?: true
    }

    /**
     * Checks if the passed in firmware type is compatible with the firmware
     * type specified in these options.
     *
     * @param deviceFirmwareType the firmware type the device supports
     * @return true if the firmware type is compatible to the options firmware type, false otherwise
     */
    fun isValidForFirmwareType(deviceFirmwareType: String): Boolean {
        return firmwareType?.equals(deviceFirmwareType, ignoreCase = true) ?: true
    }

    /**
     * Checks if the passed in firmware version is valid within the
     * range provided by the options.
     *
     * @param deviceFirmwareVersion the firmware version the device supports
     * @return true if the device firmware version is in range, false otherwise
     */
    fun isValidForFirmwareVersion(deviceFirmwareVersion: String): Boolean {
        // The bounds are compared part by part between dots, leading zeros stripped so "0012"
        // and "12" compare equal, each part by length first and then as a string, so "12" is
        // below "100" and "5.2" below "12.3"; both bounds are inclusive.
        var result = true
        if (minVersion != null && compareVersions(deviceFirmwareVersion, minVersion) < 0) {
            result = false
        }
        if (maxVersion != null && compareVersions(deviceFirmwareVersion, maxVersion) > 0) {
            result = false
        }
        return result
    }

    private fun compareVersions(a: String, b: String): Int {
        val aParts = a.split('.')
        val bParts = b.split('.')
        for (i in 0 until minOf(aParts.size, bParts.size)) {
            val x = aParts[i].trimStart('0')
            val y = bParts[i].trimStart('0')
            val result = if (x.length != y.length) x.length - y.length else x.compareTo(y)
            if (result != 0) return result
        }
        return aParts.size - bParts.size
    }

    /**
     * Checks if the passed in firmware version is the firmware
     * version the command is not valid on.
     *
     * @param deviceFirmwareVersion the firmware version the device supports
     * @return true if the device firmware version is not the bad version, false otherwise
     */
    fun isNotBadFirmwareVersion(deviceFirmwareVersion: String): Boolean {
        // A null notVer excludes no version. Otherwise the two versions are compared exactly after
        // stripping leading zeros.
        return notVer == null || deviceFirmwareVersion.trimStart('0') != notVer.trimStart('0')
    }

    /**
     * Checks if the profileId matches this options
     *
     * @param profileIdCheck -- The profile ID to check
     * @return true if these options have no profileId or if the profile ID matches
     */
    fun isValidForProfileId(profileIdCheck: String?): Boolean {
        // A null profileId accepts any value, including null. A set profileId never matches a null
        // profileIdCheck.
        return profileId?.equals(profileIdCheck, ignoreCase = true) ?: true
    }
}
