package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.DriverMap
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.PalValidationError
import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.profileid.AdditionalKIFProperties

/**
 * The core engine that handles all PAL processing.
 */
internal object PalEngine {
    /**
     * Object-wide flag shared by every run. BeginDeviceCheck clears it, AllowDevice sets it, and
     * EndDeviceCheck throws if it is still false. It starts true, so an EndDeviceCheck with no
     * BeginDeviceCheck before it passes.
     */
    private var deviceAllowed = true

    /**
     * This is the entry point to starting the PAL engine with the provided [state].
     */
    fun startManifest(
        state: PalEngineState, history: PalHistory,
        callbacks: PalEngineCallbacks, logger: Logger
    ) {
        // A manifestId past the last manifest means every manifest was installed or skipped, so
        // the profile is reported complete.
        if (state.manifestId < state.palProfile.manifests.size) {
            val manifest = state.palProfile.manifests[state.manifestId]
            val serialNo = state.driver.underlyingDevice.properties.serialNumber
            // Verification progress is per manifest and must be cleared before this manifest's
            // commands run.
            state.verifyState.reset()
            // The serial number must be present here; a null throws before any command runs.
            if (history.shouldInstallManifest(serialNo!!, manifest, logger)) {
                logger.d("PAL installing manifest ${manifest.name} ${manifest.variant} ${manifest.version}")
                runNextCommand(state, history, callbacks, logger)
            } else {
                // A skipped manifest is still recorded as successful, but the history version is
                // not changed.
                doneManifest(state, history, callbacks, logger, true)
            }
        } else {
            // PAL is now finished - return with the installed manifests
            // This could be update error or complete or rejected etc
            callbacks.onComplete(PalUpdateCompleteResponse(state))
        }
    }

    private fun doneManifest(
        state: PalEngineState,
        history: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger,
        manifestSkipped: Boolean
    ) {
        val manifest = state.palProfile.manifests[state.manifestId]
        val serialNo = state.driver.underlyingDevice.properties.serialNumber
        val msg = if (manifestSkipped) {
            "Skipping manifest ${manifest.name} ${manifest.variant} ${manifest.version} since it is lower than or same as current device manifest."
        } else {
            // The history is updated only for a real install, never for a skip.
            history.setCurrentVersionForManifest(
                serialNo!!,
                manifest.name,
                manifest.variant,
                manifest.version,
                manifest.type
            )
            "Manifest ${manifest.name} ${manifest.variant} ${manifest.version} installed successfully."
        }
        logger.i(msg)
        state.manifestProgress.add(
            PalManifestResult(
                manifest,
                true,
                if (manifestSkipped) PalInstallationDetail.Skipped else PalInstallationDetail.Installed
            )
        )
        // Advance to the next manifest and restart at its first command before recursing. Each
        // manifest adds a stack frame through startManifest.
        state.manifestId++
        state.commandId = 0
        // And continue to the next manifest
        startManifest(state, history, callbacks, logger)
    }

    /**
     * This ends the whole profile. manifestId is not advanced, so later manifests get no result
     * entry.
     */
    private fun manifestFailed(
        ex: Exception, state: PalEngineState,
        callbacks: PalEngineCallbacks, logger: Logger, validateErrors: List<PalValidationError>? = null,
        customErrorMsg: String? = null
    ) {
        val manifest = state.palProfile.manifests[state.manifestId]
        var exceptionMsg = "Manifest ${manifest.name} failed to install"
        if (customErrorMsg != null) exceptionMsg += ": $customErrorMsg"
        val exception = PalUpdateOperationFailedException(exceptionMsg, ex)
        logger.e(exception.message, ex)
        state.manifestProgress.add(
            PalManifestResult(
                manifest, false, PalInstallationDetail.Failed,
                validateErrors, exception
            )
        )
        // It failed, so the PAL package is now also failed
        // We should stop processing here and report this event
        callbacks.onComplete(PalUpdateCompleteResponse(state))
    }

    /**
     * This is the driver that handles each step in the PAL engine as provided
     * by the manifest lines.
     *
     * It also handles rebooting the device when a reboot or cycle is required.
     *
     * This is meant to be recursive.
     */
    fun runNextCommand(
        state: PalEngineState, history: PalHistory,
        callbacks: PalEngineCallbacks, logger: Logger
    ): PalCommandActivationMethod {
        val startingActivationMethod = state.level
        val manifest = state.palProfile.manifests[state.manifestId]
        val commands = manifest.commands
        // A commandId outside the list means this manifest's commands are exhausted. That can be
        // the end of a manifest or a re-entry after a reboot or cycle.
        if (state.commandId < 0 || state.commandId >= commands.size) {
            // If a cycle offline was requested and the lane is already closed, that cycle has
            // taken place and nothing is pending.
            if (state.level == PalCommandActivationMethod.CYCLEOFFLINE &&
                state.driver.state == PoiDeviceState.CLOSED
            ) {
                state.level = PalCommandActivationMethod.NONE
            }
            // Verification may stop to wait for a device read. doneManifest runs only when
            // runVerifyEngine returns true.
            if (state.level == PalCommandActivationMethod.NONE) {
                // We are done with this state with no pending actions
                callbacks.waitForResult(state, callbacks)
                // Now run verification if needed
                if (!runVerifyEngine(state, manifest, history, callbacks, logger)) {
                    return PalCommandActivationMethod.NONE
                }
                doneManifest(state, history, callbacks, logger, false)
            } else {
                // We are done, but need to apply the changes
                val currentActivationMethod = state.level
                // Clear the level before applying. When the engine re-enters with the same
                // commandId, it takes the branch above and goes on to verification. For example, a
                // level of REBOOT becomes NONE, the device reboots, and the next call verifies.
                state.level = PalCommandActivationMethod.NONE
                // We still need to do the reboot
                callbacks.waitForResult(state, callbacks)
                apply(currentActivationMethod, state, logger, callbacks)
            }
            return PalCommandActivationMethod.NONE
        }
        val command = commands[state.commandId]
        // Any exception from a command fails the whole manifest. The command's own errorMsg, if
        // set, is appended to the message.
        return try {
            state.level = startingActivationMethod
            runCommand(
                command, history,  // And run this command
                state,  // Running our commands
                callbacks, logger
            )
        } catch (ex: Exception) {
            manifestFailed(ex, state, callbacks, logger, customErrorMsg = command.options.errorMsg)
            PalCommandActivationMethod.NONE
        }
    }

    /**
     * This handles the verification state as needed.
     */
    internal fun runVerifyEngine(
        state: PalEngineState, manifest: PalManifest,
        history: PalHistory, callbacks: PalEngineCallbacks, logger: Logger
    ): Boolean {
        // With no verifyData, or once every step is done, only the collected errors are checked.
        if (manifest.verifyData != null && !state.verifyState.isDone) {
            // One verification step is handled per call. File and config steps wait for a driver
            // callback. The version step continues at once.
            when (val nextVerifyInfo = state.verifyState.getNextStateInfo(manifest.verifyData!!)) {
                is PalVerifyState.Progress.Files ->
                    return verifyFiles(logger, nextVerifyInfo, state, manifest, history, callbacks)
                is PalVerifyState.Progress.Config ->
                    return verifyConfig(logger, nextVerifyInfo, state, manifest, history, callbacks)
                is PalVerifyState.Progress.Version ->
                    return verifyVersion(logger, nextVerifyInfo, state, manifest, history, callbacks)
                is PalVerifyState.Progress.Done ->
                    logger.i("Done verifying PAL package")
                is PalVerifyState.Progress.NotStarted -> {}
            }
        }
        // Failures collected over all verification steps fail the manifest here.
        if (state.verifyState.hasErrors()) {
            val exception = Exception("Had PAL verification error")
            manifestFailed(
                exception, state, callbacks, logger, state.verifyState.failedChecks
            )
            return false
        }
        return true
    }

    private fun verifyVersion(
        logger: Logger, nextVerifyInfo: PalVerifyState.Progress.Version, state: PalEngineState,
        manifest: PalManifest, history: PalHistory, callbacks: PalEngineCallbacks
    ): Boolean {
        logger.i("Verifying version for PAL package")
        // An empty version list is treated as nothing to check.
        if (nextVerifyInfo.versions.isNotEmpty()) {
            PalVerifyHelper.validateVersions(state, logger)
        }
        return runVerifyEngine(state, manifest, history, callbacks, logger)
    }

    private fun verifyConfig(
        logger: Logger, nextVerifyInfo: PalVerifyState.Progress.Config, state: PalEngineState,
        manifest: PalManifest, history: PalHistory, callbacks: PalEngineCallbacks
    ): Boolean {
        logger.i("Verifying configs for PAL package")
        if (nextVerifyInfo.configs.isNotEmpty()) {
            readDeviceConfigs(nextVerifyInfo.configs, state.driver)
            return false // We need to wait for the config read callback
        }
        return runVerifyEngine(state, manifest, history, callbacks, logger)
    }

    private fun verifyFiles(
        logger: Logger, nextVerifyInfo: PalVerifyState.Progress.Files, state: PalEngineState,
        manifest: PalManifest, history: PalHistory, callbacks: PalEngineCallbacks
    ): Boolean {
        logger.i("Verifying files for PAL package")
        if (nextVerifyInfo.files.isNotEmpty()) {
            getDeviceFilesInfo(nextVerifyInfo.files, state.driver)
            return false // We need to wait for the file response callback
        }
        return runVerifyEngine(state, manifest, history, callbacks, logger)
    }

    private fun runCommand(
        command: PalCommand, history: PalHistory, state: PalEngineState,
        callbacks: PalEngineCallbacks, logger: Logger
    ): PalCommandActivationMethod {
        // This starts from the level built up by earlier commands. Config and file writes can only
        // raise it, except a firmware write, which clears it.
        var currentActivationMethod = state.level
        val firmwareVersion = state.driver.underlyingDevice.properties.firmwareVersion
        val driver = state.driver.underlyingDevice.properties.driver
        val driverName = DriverMap.getDriverNameForServer(driver)
        val model = state.driver.underlyingDevice.properties.productName
        // Built as driver name, a dash, then product name. For example, driver name "A" and model
        // "B" give "A-B".
        val firmwareType = "$driverName-$model"
        var profileId: String? = null
        val adProperties = state.driver.underlyingDevice.properties
        // Only these properties carry a profile ID. Otherwise null is passed to the profile
        // filter.
        if (adProperties is AdditionalKIFProperties) {
            profileId = adProperties.profileId
        }


        // Device-check commands come before the option filters, so driver, firmware and profile
        // filters never skip them.
        if (command is PalCommand.BeginDeviceCheck) {
            logger.d("PAL DeviceCheck: Start")
            deviceAllowed = false
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (command is PalCommand.EndDeviceCheck) {
            logger.d("PAL DeviceCheck: End")
            if (!deviceAllowed) {
                throw PoiLibFailureException("This device is not supported (end device check).", ErrorCodes.NOT_SUPPORTED)
            }
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (!command.options.isValidForDriver(driverName)) {
            logger.w(
                "PAL skipping command; allowed driver ${command.options.driver} does not apply to this driver type $driverName: $command"
            )
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (!command.options.isValidForFirmwareType(firmwareType)) {
            logger.w(
                "PAL skipping command; allowed firmware ${command.options.firmwareType} does not apply to this firmware type $firmwareType: $command"
            )
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (firmwareVersion != null && !command.options.isValidForFirmwareVersion(firmwareVersion)) {
            logger.w(
                "PAL skipping command; allowed version range ${command.options.minVersion} - ${command.options.maxVersion} does not apply to device version $firmwareVersion: $command"
            )
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        }  else if (firmwareVersion != null && !command.options.isNotBadFirmwareVersion(firmwareVersion)) {
            logger.w(
                "PAL skipping command; cannot be applied to version ${command.options.notVer}: $command"
            )
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (!command.options.isValidForProfileId(profileId)) {
            logger.w(
                "PAL skipping command; cannot be applied to profile ID ${command.options.profileId}: $command"
            )
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else if (command is PalCommand.FileWrite) {
            // This also drops any reboot or cycle already pending from earlier commands.
            if (command.isFirmware) {
                // Don't need to do any cycles if it was firmware (that current one isn't going to do any work)
                currentActivationMethod = PalCommandActivationMethod.NONE
            } else if (command.activationMethod.level > currentActivationMethod.level) {
                // And it gets set higher.
                currentActivationMethod = command.activationMethod
            }
            // File writes take time; set the state in advance
            state.commandId += 1
            // commandId already points at the next command, so the write's callback resumes after
            // this one.
            state.level = currentActivationMethod
            if (command.isFirmware) {
                // Clients are told before the write starts that the device will go away.
                callbacks.notifyOfPendingReboot(state)
            }
            logger.i("PAL writing file [${state.driver.state.name}]: ${command.sourceFile.fileName} -> ${command.targetFileName}")
            callbacks.waitForResult(state, callbacks)
            writeFileToDevice(
                command,  // Will call back in a long time
                state.driver
            )
        } else if (command is PalCommand.WriteEmvConfigs) {
            // EMV config writes take time; set the state in advance
            state.commandId += 1
            state.level = currentActivationMethod
            callbacks.waitForResult(state, callbacks)
            writePackageToDevice(
                command,  // Will call back in a long time
                state.driver
            )
        } else if (command is PalCommand.Config) {
            // A config raises the activation method if its own is higher
            logger.i("PAL writing config: ${command.key} -> ${command.inputValue}")
            // The level becomes the higher of the current one and the command's own.
            if (command.activationMethod.level > currentActivationMethod.level) {
                currentActivationMethod = command.activationMethod
            }
            state.commandId += 1
            state.level = currentActivationMethod
            callbacks.waitForResult(state, callbacks)
            configDevice(
                command,  // Will call back in a short time
                state.driver
            )
        } else if (command is PalCommand.Apply) {
            // Set the activation method
            if (state.level == PalCommandActivationMethod.NONE) { // Not set; nothing to do
                // Nothing is pending, so Apply just moves on.
                currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
            }else if (
                state.level == PalCommandActivationMethod.CYCLEOFFLINE &&
                state.driver.state == PoiDeviceState.CLOSED
            ) {
                // The cycle has already happened, so there is nothing to apply again.
                currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
            } else {
                // Apply needs to back up the state, clear it, and run the code
                val nextActivationMethod = state.level
                // Same reason as the end-of-manifest apply. The level is cleared and commandId
                // advanced, so the next call continues after this Apply.
                currentActivationMethod = PalCommandActivationMethod.NONE
                state.commandId += 1
                state.level = currentActivationMethod
                // This reboots, so state needs to be set before this
                callbacks.waitForResult(state, callbacks)
                apply(nextActivationMethod, state, logger, callbacks)
            }
        } else if (command is PalCommand.RejectDevice) {
            // This is thrown into runNextCommand's catch, which fails the manifest. It uses the
            // same code as a failed device check.
            throw PoiLibFailureException("This device is not supported (reject device).", ErrorCodes.NOT_SUPPORTED)
        } else if (command is PalCommand.AllowDevice) {
            logger.d("PAL DeviceCheck: Device allowed")
            // This lets the pending EndDeviceCheck pass.
            deviceAllowed = true
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        } else {
            // Don't fail on unrecognized commands; just move on to the next one.
            currentActivationMethod = runCommandForNextLevel(state, history, callbacks, logger)
        }
        // For asynchronous commands, this is the level stored in state for the callback. For
        // others, it is whatever the deeper recursion returned.
        return currentActivationMethod
    }

    /**
     * Synchronous commands chain by recursion, so a long run of skipped commands grows the stack
     * one frame per command.
     */
    private fun runCommandForNextLevel(
        state: PalEngineState,
        history: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger
    ) : PalCommandActivationMethod {
        // Do the next step(s)
        state.commandId += 1
        return runNextCommand(state, history, callbacks, logger)
    }

    /**
     * Calls upon [driver] to obtain information about the requested files on the device.
     *
     * The result arrives through a driver call-back, which then uses this information
     * to continue the verification process.
     */
    private fun getDeviceFilesInfo(
        commands: List<PalVerifyCommand.File>, driver: PoiDeviceDriver
    ) {
        // Duplicate file names are collapsed by toSet before the request.
        val filenames = commands.map { it.filename }

        // Start our request for the distinct file names
        driver.getPoiDeviceFiles(
            PoiDeviceFilesRequest(filenames.toSet())
        )
    }

    /**
     * Calls upon [driver] to obtain information about the device config
     */
    private fun readDeviceConfigs(
        commands: List<PalVerifyCommand.Config>, driver: PoiDeviceDriver
    ) {
        // The settings are sent in verification order, duplicates included.
        val configs = commands.map { it.setting }

        // Start our request for our config; just a series.
        driver.readConfig(
            ConfigReadRequest(configs)
        )
    }

    private fun configDevice(
        command: PalCommand.Config, driver: PoiDeviceDriver
    ) {
        driver.config(
            ConfigWriteRequest(command.key, command.inputValue)
        )
    }

    /**
     * Given a file write (install) process, write the file to the device.
     *
     * The target file name and firmware flag are passed along as request options.
     * @see PalCommand.FileWrite
     */
    private fun writeFileToDevice(command: PalCommand.FileWrite, driver: PoiDeviceDriver) {
        val options = HashMap<String, Any>()
        // The driver receives the firmware flag and target name both as request options and, for
        // the name, as the first argument.
        options["isfirmware"] = command.isFirmware
        options["filename"] = command.targetFileName

        driver.writeFile(
            FileWriteRequest(
                command.targetFileName,
                command.sourceFile.getInputStream(),
                command.sourceFile.fileSize,
                options
            )
        )
    }

    private fun writePackageToDevice(command: PalCommand.WriteEmvConfigs, driver: PoiDeviceDriver) {
        // Get the payloads first
        val contactApp = command.contactEmv.getInputStream().bufferedReader().use { it.readText() }
        val clessApp = command.clessEmv.getInputStream().bufferedReader().use { it.readText() }
        driver.setEmvConfigs(contactApp, clessApp)
    }

    /**
     * Applies the requested [PalCommandActivationMethod].
     *
     * This could be a reboot, cycle offline, or no action.
     */
    private fun apply(
        currentActivationMethod: PalCommandActivationMethod, state: PalEngineState,
        logger: Logger, callbacks: PalEngineCallbacks
    ) {
        // Only REBOOT and CYCLEOFFLINE act. The engine carries on when the driver reports the
        // reboot or lane state.
        when (currentActivationMethod) {
            PalCommandActivationMethod.REBOOT -> {
                logger.i("PAL activation requires reboot")
                // Clients are told before the reboot request so they expect the device to drop.
                callbacks.notifyOfPendingReboot(state)
                state.driver.rebootDevice()
            }
            PalCommandActivationMethod.CYCLEOFFLINE -> {
                logger.i("PAL activation cycling offline")
                state.driver.closeLane()
            }
            else -> {
                // Nothing to activate
                return
            }
        }
    }
}
