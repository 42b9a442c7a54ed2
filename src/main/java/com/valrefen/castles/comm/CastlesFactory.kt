/*
 * Gives access to the CTOS kernel objects through an object that can be passed in, so
 * CastlesChannel can receive a different factory as its castlesFactory argument.
 */
package com.valrefen.castles.comm

import CTOS.CtEMV
import CTOS.CtEMVCL
import CTOS.CtEMVEDL
import CTOS.CtEMVMSR
import CTOS.CtEMVManualEntry
import CTOS.CtKMS2Dukpt
import CTOS.CtKMS2VirtualPINPad
import CTOS.CtSC
import CTOS.CtSystem

/**
 * This class will allow calls in a non-static way.
 */
object CastlesFactory {
    /**
     * Each getter constructs a new object on every read, so a caller that needs one shared
     * instance must keep the result.
     */
    val ctEMV: CtEMV
        get() = CtEMV()

    val ctEMVCL: CtEMVCL
        get() = CtEMVCL()

    val ctSC: CtSC
        get() = CtSC()

    val ctEMVMSR: CtEMVMSR
        get() = CtEMVMSR()

    val ctEMVEDL: CtEMVEDL
        get() = CtEMVEDL()

    val ctSystem: CtSystem
        get() = CtSystem()

    val ctEMVManualEntry: CtEMVManualEntry
        get() = CtEMVManualEntry()

    val ctKMS2Dukpt: CtKMS2Dukpt
        get() = CtKMS2Dukpt()

    val ctKMS2VirtualPINPad: CtKMS2VirtualPINPad
        get() = CtKMS2VirtualPINPad()
}
