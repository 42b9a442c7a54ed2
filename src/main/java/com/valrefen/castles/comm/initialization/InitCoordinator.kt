/*
 * Brings up the reader interfaces in a fixed sequence: contact, contactless, MSR, EMV EDL, then
 * Secure-BIN. Only the EDL step is handled here; its result code decides whether emvEdlInterface
 * is marked available or unavailable.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMVEDL
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.castles.comm.EmvEdlInterface
import com.valrefen.castles.comm.liftToSimpleResponseCode
import com.valrefen.castles.comm.logError
import com.valrefen.logger.Logger

/**
 * Class responsible for calling initialize() on the objects that control
 * and track status of the Castles interfaces.
 */
class InitCoordinator(
    private val contactInitializer: CastlesInitializer,
    private val contactLessInitializer: CastlesInitializer,
    private val msrInitializer: CastlesInitializer,
    private val edl: CtEMVEDL,
    private val secBinInitializer: CastlesInitializer,
    private val emvEdlInterface: EmvEdlInterface,
    private val logger: Logger,
) {
    /**
     * Secure-BIN runs after EDL because SecBinInitializer queries the same CtEMVEDL for its
     * whitelist setting.
     */
    fun initializeInterfaces() {
        contactInitializer.initialize()
        contactLessInitializer.initialize()
        msrInitializer.initialize()
        initializeEdl()
        secBinInitializer.initialize()
    }

    /**
     * EMV EDL initialization.
     */
    private fun initializeEdl() {
        // Any error is logged and turns into an unavailable flag rather than an exception, so the
        // other initializers still run.
        val code = edl.initialize().liftToSimpleResponseCode("EDL initialize")

        when (code) {
            is ChannelResponseCode.SimpleResponseCode.Error -> {
                logger.logError(code)
                emvEdlInterface.setUnavailable()
            }
            is ChannelResponseCode.SimpleResponseCode.Success -> {
                emvEdlInterface.setAvailable()
            }
        }
    }
}
