/*
 * Checks the device's reported files, config settings and firmware version against the commands of
 * the current verify stage, and adds each mismatch to state.verifyState.failedChecks. Each
 * validate function casts currentState to its own Progress subtype, so it must be called only
 * while the state is in that stage. Otherwise the cast throws ClassCastException. Every command
 * first goes through shouldSkipVerifyCommand, which drops commands whose options do not fit this
 * device. Failures are never cleared here. They build up until PalVerifyState.reset.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.DriverMap
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.PalValidationError
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.profileid.AdditionalKIFProperties

object PalVerifyHelper {

    internal fun validateConfig(configData: ConfigReadResult, state: PalEngineState, logger: Logger) {
        val verifyConfig = state.verifyState.currentState as PalVerifyState.Progress.Config
        // Only successful reads are kept. A setting whose read failed is therefore handled like an
        // absent one. If a key repeats, the last value wins.
        val configs = configData.data
            .filter { it.isSuccessfulRead }
            .associate { it.key to it.value }

        verifyConfig.configs.forEach {
            if (shouldSkipVerifyCommand(it, state, logger)) {
                return@forEach
            }

            val validConfigValue = configs[it.setting]
            // An absent setting is still reported, with an empty string as the actual value.
            if (validConfigValue == null) {
                state.verifyState.failedChecks.add(PalValidationError.setting(it.setting, it.expected, ""))
            } else if (validConfigValue != it.expected) {
                state.verifyState.failedChecks.add(PalValidationError.setting(it.setting, it.expected, validConfigValue))
            }
        }
    }

    internal fun validateFiles(filesInfo: PoiDeviceFilesData, state: PalEngineState, logger: Logger) {
        val verifyFiles = state.verifyState.currentState as PalVerifyState.Progress.Files
        // If a filename appears twice, the later hash replaces the earlier one.
        val validFiles = filesInfo.files.associate { it.filename to it.hash }
        verifyFiles.files.forEach {
            if (shouldSkipVerifyCommand(it, state, logger)) {
                return@forEach
            }

            val validChecksum = validFiles[it.filename]
            if (validChecksum == null) {
                state.verifyState.failedChecks.add(PalValidationError.setting(it.filename, it.checksum, ""))
            } else if (validChecksum != it.checksum) {
                state.verifyState.failedChecks.add(PalValidationError.setting(it.filename, it.checksum, validChecksum))
            }
        }
    }

    internal fun validateVersions(state: PalEngineState, logger: Logger) {
        val verifyVersions = state.verifyState.currentState as PalVerifyState.Progress.Version
        // Leading zeros are stripped, so "0123" becomes "123", and expected versions must be
        // written without them. A null version never equals a non-null expected value, so it is
        // reported as an empty string.
        val firmwareVersion = state.driver.underlyingDevice.properties.firmwareVersion?.trimStart('0')
        for (versionCommand in verifyVersions.versions) {
            if (shouldSkipVerifyCommand(versionCommand, state, logger)) {
                continue
            }

            // Only the first mismatching version is reported
            if (firmwareVersion != versionCommand.expected) {
                state.verifyState.failedChecks.add(PalValidationError.version(versionCommand.expected, firmwareVersion.orEmpty()))
                // Commands skipped above do not count as the first mismatch.
                break
            }
        }
    }

    private fun shouldSkipVerifyCommand(command: PalVerifyCommand, state: PalEngineState, logger: Logger): Boolean {
        // This is the untrimmed version, unlike the one validateVersions compares, so the range
        // and excluded-version checks see any leading zeros.
        val firmwareVersion = state.driver.underlyingDevice.properties.firmwareVersion
        val driver = state.driver.underlyingDevice.properties.driver
        val driverNameForServer = DriverMap.getDriverNameForServer(driver)
        // Built as "<server driver name>-<productName>". For example, server driver "X" and
        // product "Y" give "X-Y".
        val firmwareTypeName = "$driverNameForServer-${state.driver.underlyingDevice.properties.productName}"
        // Null when the properties do not carry a profile ID, and that null is still passed to the
        // profile check below.
        val profileId = (state.driver.underlyingDevice.properties as? AdditionalKIFProperties)?.profileId

        val commandOptions = command.commandOptions
        if (!commandOptions.isValidForDriver(driverNameForServer)) {
            logger.w("PAL skipping verify command; allowed driver ${commandOptions.driver} does not apply to this driver type $driverNameForServer: $command")
            return true
        }
        if (!commandOptions.isValidForFirmwareType(firmwareTypeName)) {
            logger.w("PAL skipping verify command; allowed firmware ${commandOptions.firmwareType} does not apply to this firmware type $firmwareTypeName: $command")
            return true
        }
        // Reached only after the driver and firmware-type checks pass. With a null firmware
        // version the version range and excluded version checks are not applied.
        val version = firmwareVersion
        if (version != null && !commandOptions.isValidForFirmwareVersion(version)) {
            logger.w("PAL skipping verify command; allowed version range ${commandOptions.minVersion} - ${commandOptions.maxVersion} does not apply to device version $version: $command")
            return true
        }
        if (version != null && !commandOptions.isNotBadFirmwareVersion(version)) {
            logger.w("PAL skipping verify command; cannot be applied to version ${commandOptions.notVer}: $command")
            return true
        }
        // The profile check runs whether or not the firmware version is known.
        if (!commandOptions.isValidForProfileId(profileId)) {
            logger.w("PAL skipping verify command; cannot be applied to profile ID ${commandOptions.profileId}: $command")
            return true
        }
        return false
    }
}
