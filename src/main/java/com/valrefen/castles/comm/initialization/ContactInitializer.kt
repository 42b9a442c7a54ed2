/*
 * Brings up the contact EMV kernel by initializing CtEMV with the event callback. Only when that
 * succeeds does it mark the contact interface available, register special events on one shared
 * handler, load the XML configuration, set the secure-data encryption format and enable PIN sound.
 * If initialization fails, it logs the error, marks the interface unavailable and skips every
 * later step. After a successful start, failures in the later steps are only logged and never
 * change availability.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMV
import CTOS.emv.EMVSecureDataInfo
import android.content.Context
import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.castles.comm.ContactInterface
import com.valrefen.castles.comm.EventVersion
import com.valrefen.castles.comm.SecureDataInfoVersion
import com.valrefen.castles.comm.liftToSimpleResponseCode
import com.valrefen.castles.comm.logIfError
import com.valrefen.castles.io.FileManager
import com.valrefen.castles.toByte
import com.valrefen.logger.Logger
import java.io.File

class ContactInitializer(
    private val appContext: Context,
    private val fileManager: FileManager,
    private val contactInterface: ContactInterface,
    private val emv: CtEMV,
    private val emvEvent: CastlesEMVEvent,
    private val emvSpEvent: CtEMV.IEMVSpecialEvent,
    private val logger: Logger
) : CastlesInitializer {

    companion object {
        private const val emvConfFilename = "emv_config.xml"
        private const val ICV_LENGTH = 8
    }

    override fun initialize() {
        // The version is set before emv.initialize so that the kernel receives the event object
        // already carrying it.
        emvEvent.version = EventVersion.One.versionNumber
        val initResult = emv.initialize(emvEvent)
        when (val result = initResult.liftToSimpleResponseCode("EMV initialize")) {
            is ChannelResponseCode.SimpleResponseCode.Success -> {
                contactInterface.setAvailable()

                // Each call binds the same emvSpEvent handler to one id, and the string only
                // labels the logged result. A failed registration does not stop the ones after it.
                registerSpEventAndLogResponse(
                    14,
                    "Register eventShowVirtualPINEx"
                )
                registerSpEventAndLogResponse(
                    13,
                    "Register eventGetPINDone"
                )
                registerSpEventAndLogResponse(
                    16,
                    "Register eventOnlinePinBlockGet"
                )
                registerSpEventAndLogResponse(
                    -62,
                    "Register eventPINBypass"
                )
                registerSpEventAndLogResponse(
                    31,
                    "Register eventAppListAlways"
                )
                registerSpEventAndLogResponse(
                    -64,
                    "Register eventOfflinePINVerifyResult"
                )

                // Neither helper returns a status, because both log their own failures, so
                // initialization always goes on to the next step.
                setEmvConfiguration()

                configureEncryptionForContact()

                // The return value is ignored, so a failure here goes unnoticed.
                emv.enablePINSound()
            }

            is ChannelResponseCode.SimpleResponseCode.Error -> {
                logIfError(logger, result)
                contactInterface.setUnavailable()
            }
        }
    }

    /**
     * Converts the raw Int result into a simple response code labelled with eventName and hands it
     * to logIfError.
     */
    private fun registerSpEventAndLogResponse(id: Byte, eventName: String) {
        val code = registerSpEvent(id).liftToSimpleResponseCode(eventName)
        logIfError(logger, code)
    }

    private fun registerSpEvent(id: Byte): Int {
        // See: CtEMV.specialEventRegister
        return emv.specialEventRegister(id, emvSpEvent)
    }

    private fun configureEncryptionForContact() {
        // The values match ContactlessInitializer except for the version, which comes from
        // SecureDataInfoVersion.Two here.
        val secDataInfo = EMVSecureDataInfo()
        secDataInfo.version = SecureDataInfoVersion.Two.versionNumber
        secDataInfo.keyType = 2
        secDataInfo.cipherKeySet = 49153
        secDataInfo.cipherKeyIndex = 26
        secDataInfo.cipherMethod = 1
        secDataInfo.checksumType = -1
        // ICVLen and the length of the ICV array both come from ICV_LENGTH, so the two stay
        // consistent.
        secDataInfo.ICVLen = ICV_LENGTH
        secDataInfo.ICV = ByteArray(ICV_LENGTH)
        secDataInfo.paddingMethod = 0
        // toByte is needed because these flags are byte-typed fields on EMVSecureDataInfo.
        secDataInfo.LRCIncluded = true.toByte()
        secDataInfo.SS_ESIncluded = true.toByte()
        secDataInfo.isKSNFixed = false.toByte()

        val result = emv.secureDataEncryptInfoSet(secDataInfo)
        val code = result.liftToSimpleResponseCode("EMV configure encryption format")
        logIfError(logger, code)
    }

    /**
     * Keeps a writable copy of the configuration in the config directory, seeded from the app
     * assets, and streams it to the kernel.
     */
    private fun setEmvConfiguration() {
        try {
            val emvConfFile = File(fileManager.configDir, emvConfFilename)

            // canRead is also false when the file does not exist, which is the usual first-run
            // case. outputStream creates or truncates the target.
            if (!emvConfFile.canRead()) {
                // If we can't read the config file from the internal storage, then we copy it from the assets folder
                appContext.assets.open(emvConfFilename).use { stream ->
                    emvConfFile.outputStream().use { output -> stream.copyTo(output) }
                }
            }

            // Set the EMV application configuration data from the file
            emvConfFile.inputStream().use { inputStream ->
                emv.setConfiguration(emvConfFilename, inputStream)
                    .liftToSimpleResponseCode("EMV set configuration")
                    .also { logIfError(logger, it) }
            }
        } catch (e: Exception) {
            // This catch covers a missing asset, a failed copy and a failed read. Any of these
            // skips emv.setConfiguration entirely.
            logger.e("Can't open $emvConfFilename: $e")
        }
    }
}
