/*
 * Starts the magnetic stripe reader and reports whether it is usable through msrInterface. On
 * success it also sets up track encryption and masking for PAN and track data.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMVMSR
import CTOS.emv.EMVSecureDataInfo
import com.valrefen.castles.comm.MsrInterface
import com.valrefen.castles.comm.liftToSimpleResponseCode
import com.valrefen.castles.comm.logIfError
import com.valrefen.castles.toByte
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.logger.Logger

internal class MsrInitializer(
    private val msr: CtEMVMSR,
    private val msrInterface: MsrInterface,
    private val logger: Logger
) : CastlesInitializer {

    override fun initialize() {
        val code = msr.initialize().liftToSimpleResponseCode("MSR initialization")

        // Called before the result is checked, so it also runs when initialization failed.
        msr.enableTracks(true, true, false)

        when (code) {
            is ChannelResponseCode.SimpleResponseCode.Error -> {
                logger.logIfError(code)
                msrInterface.setUnavailable()
            }
            is ChannelResponseCode.SimpleResponseCode.Success -> {
                msrInterface.setAvailable()

                // Initialize EMV secure data encryption
                val secureDataInfo = EMVSecureDataInfo().apply {
                    version = MSR_SECURE_DATA_VERSION
                    keyType = 0x02
                    cipherKeySet = 0xC001
                    cipherKeyIndex = 26
                    cipherMethod = 1
                    checksumType = -1
                    ICVLen = ICV_LENGTH
                    ICV = ByteArray(ICV_LENGTH)
                    paddingMethod = 0x00
                    LRCIncluded = true.toByte()
                    SS_ESIncluded = true.toByte()
                    isKSNFixed = false.toByte()
                }
                val rtnCodeEncryptInfo = msr.setTracksEncryptInfo(secureDataInfo)
                // A failure here is only logged; the reader stays marked available and masking is
                // still set.
                val code = rtnCodeEncryptInfo.liftToSimpleResponseCode("MSR set encryption info")
                logger.logIfError(code)

                msr.setTracksMaskChar(MASK_CHARACTER)
                msr.setPANMaskChar(MASK_CHARACTER)
            }
        }
    }


    companion object {
        private const val MSR_SECURE_DATA_VERSION = 0x02
        /**
         * 0x2A is the ASCII asterisk; it is applied to both track and PAN masking.
         */
        const val MASK_CHARACTER: Byte = 0x2A
        private const val ICV_LENGTH = 8
    }
}
