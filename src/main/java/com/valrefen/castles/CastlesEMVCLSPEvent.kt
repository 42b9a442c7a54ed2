package com.valrefen.castles

import CTOS.CtEMVCL
import com.valrefen.logger.Logger

/**
 * The special events registered with the contactless kernel (LED pictures, audio, messages). The
 * driver shows its own screens and sounds, so it asks the kernel for nothing here.
 */
class CastlesEMVCLSPEvent(private val logger: Logger) : CtEMVCL.ISpecialEvent
