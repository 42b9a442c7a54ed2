/*
 * Brings up the contactless EMV kernel using the same pattern as the contact side. When
 * emvcl.initialize succeeds, the code marks the interface available and registers three special
 * events. It then makes sure the XML configuration exists in the config directory, copying it from
 * the assets if needed, and feeds it to the kernel. If the configured priority flag is
 * PREFER_CREDIT, it rebuilds the credit AID list from the same file. Finally it sets the
 * encryption format. If initialization fails, it logs the error and marks the interface
 * unavailable. Later failures are only logged.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMVCL
import CTOS.emvcl.EMVCLSecureDataInfo
import android.content.Context
import com.valrefen.castles.CastlesEMVCLSPEvent
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.castles.comm.ContactlessInterface
import com.valrefen.castles.comm.liftToSimpleResponseCode
import com.valrefen.castles.comm.logIfError
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.io.FileManager
import com.valrefen.castles.toByte
import com.valrefen.logger.Logger
import com.valrefen.poilib.ContactlessPriorityFlag
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class ContactlessInitializer(
    private val appContext: Context,
    private val emvcl: CtEMVCL,
    private val contactlessInterface: ContactlessInterface,
    private val emvClSpEvent: CastlesEMVCLSPEvent,
    private val configManager: CastlesConfigManager,
    private val fileManager: FileManager,
    private val logger: Logger
) : CastlesInitializer {

    companion object {
        private const val emvclConfFilename = "emvcl_config.xml"
        private const val ENCRYPTION_VERSION = 4
        private const val IcvLength = 8
        /**
         * Group 1 captures the text between the quotes of each AID="…" attribute, which may be
         * empty. For example, the text AID="X1" AID="X2" yields X1 and then X2.
         */
        private val aidRegex = Regex("AID=\\\"([^\\\"]*)\\\"")
    }

    override fun initialize() {
        // Unlike the contact kernel, this one is initialized without an event object.
        val result = emvcl.initialize()
        when (val code = result.liftToSimpleResponseCode("Initialize contactless interface")) {
            is ChannelResponseCode.SimpleResponseCode.Success -> {
                contactlessInterface.setAvailable()

                registerContactlessSpEventAndLogResponse(
                    1,
                    "Register eventEMVCLLEDPicShow"
                )
                registerContactlessSpEventAndLogResponse(
                    4,
                    "Register evnetAudio"
                )
                registerContactlessSpEventAndLogResponse(
                    -63,
                    "Register eventMessage"
                )

                // If any step in this block throws, the rest of the block is skipped. The
                // encryption setup below still runs because it sits outside the try.
                try {
                    val emvclConfFile = File(fileManager.configDir, emvclConfFilename)

                    if (!emvclConfFile.canRead()) {
                        // If we can't read the config file from the internal storage, then we copy it from the assets folder
                        appContext.assets.open(emvclConfFilename).use { stream ->
                            emvclConfFile.outputStream().use { output -> stream.copyTo(output) }
                        }
                    }

                    // use closes this stream once the call returns, so the AID scan below opens a
                    // second stream on the same file.
                    emvclConfFile.inputStream().use { inputStream ->
                        // Set the EMVCL application configuration data from the file
                        emvcl.setConfiguration(inputStream)
                            .liftToSimpleResponseCode("EMVCL set configuration")
                            .also { logIfError(logger, it) }
                    }

                    // Both contactlessCreditAIDs and debitAids belong to the object returned by
                    // configManager.get(), so the credit list is modified in place.
                    configManager.get().apply {
                        if (contactlessPriorityFlag == ContactlessPriorityFlag.PREFER_CREDIT) {
                            BufferedReader(
                                InputStreamReader(emvclConfFile.inputStream(), Charsets.UTF_8)
                            ).use { reader ->
                                val text = reader.readText()
                                // Collect the AIDs of the config as credit AIDs, skipping debit ones
                                contactlessCreditAIDs.clear()
                                aidRegex.findAll(text).forEach { result ->
                                    val aid = result.groupValues[1]
                                    // The match is exact. For example, with debitAids containing B
                                    // and the attributes A, B and C, only A and C are added.
                                    if (!debitAids.contains(aid)) {
                                        contactlessCreditAIDs.add(aid)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.e("Can't open $emvclConfFilename: $e")
                }

                // This runs whenever initialization succeeded, even if loading the configuration
                // failed.
                configureEncryptionForCLess()
                    .liftToSimpleResponseCode("Contactless configure encryption")
                    .also { logIfError(logger, it) }
            }

            is ChannelResponseCode.SimpleResponseCode.Error -> {
                logIfError(logger, code)
                contactlessInterface.setUnavailable()
            }
        }
    }

    private fun registerContactlessSpEventAndLogResponse(id: Byte, eventName: String) {
        // The handler is cast to the interface that specialEventRegister takes. Every id is bound
        // to this same handler.
        val code = emvcl
            .specialEventRegister(id, emvClSpEvent as CtEMVCL.ISpecialEvent)
            .liftToSimpleResponseCode(eventName)
        logIfError(logger, code)
    }

    /**
     * Returns the raw Int so the caller can label and log it. The field values match the contact
     * setup except for the version, which is ENCRYPTION_VERSION.
     */
    private fun configureEncryptionForCLess(): Int {
        val secDataInfo = EMVCLSecureDataInfo()
        secDataInfo.version = ENCRYPTION_VERSION
        secDataInfo.keyType = 2
        secDataInfo.cipherKeySet = 49153
        secDataInfo.cipherKeyIndex = 26
        secDataInfo.cipherMethod = 1
        secDataInfo.checksumType = -1
        // This literal 8 must equal IcvLength, which sizes the ICV array below, so change both
        // together.
        secDataInfo.ICVLen = 8
        secDataInfo.ICV = ByteArray(IcvLength)
        secDataInfo.paddingMethod = 0
        secDataInfo.LRCIncluded = true.toByte()
        secDataInfo.SS_ESIncluded = true.toByte()
        secDataInfo.isKSNFixed = false.toByte()

        return emvcl.secureDataEncryptInfoSet(secDataInfo)
    }
}
