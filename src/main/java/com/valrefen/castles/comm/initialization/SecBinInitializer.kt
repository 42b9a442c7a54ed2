/*
 * Sets the Secure-BIN whitelist file on the EDL, but only when the EDL whitelist control setting
 * reads "Enabled".
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMVEDL
import com.valrefen.logger.Logger

/**
 * Class responsible for initializing Secure-BIN when available
 */
internal class SecBinInitializer(
    private val edl: CtEMVEDL,
    private val logger: Logger,
) : CastlesInitializer {

    override fun initialize() {
        initSecBin()
    }

    /**
     * Initializes secure bin.
     *
     */
    private fun initSecBin() {
        // A return of 0 means rtnString holds the setting's text; any other code skips Secure-BIN
        // silently.
        val native = edl.getControlSetting(WHITELIST_FLAG)
        if (native == 0) {
            // The match is exact and case-sensitive, so any other text counts as disabled.
            if(edl.rtnString == "Enabled") {
                logger.i("Whitelist Secure is enabled.")
                val rtnSecBin = edl.setWhiteListFile(secBinJsonFilename)
                logger.i("SecBin: setWhiteListFile Rtn = $rtnSecBin")
            } else {
                logger.i("Whitelist Secure is not enabled.")
            }
        }
    }

    companion object {
        const val secBinJsonFilename = "secbin.json"
        private const val WHITELIST_FLAG = 1
    }
}
