/*
 * Holds one unit's product, serial numbers, charge and battery state, EMV flag and firmware and
 * kernel version values as an immutable value.
 */
package com.valrefen.castles

import com.valrefen.castles.util.ChargeStatus

/**
 * Only the first six properties must be passed. Every version property has a default: "???" for
 * firmware, null for the kernel strings and 0 for the two integer versions. Callers can therefore
 * set just the values they have, and copy() can fill in the rest.
 */
data class CastlesUnitData(
    val product: String,
    val serialNumber: String,
    val serialNumber2: String,
    val chargeStatus: ChargeStatus,
    val batteryLevel: String,
    val emvEnabled: Boolean,

    val firmwareVersion: String = "???",
    val kernelVap: String? = null,
    val kernelRmr: String? = null,
    val kernelPmb: String? = null,
    val kernelMpp: String? = null,
    val kernelMms: String? = null,
    val kernelIfh: String? = null,
    val kernelGgr: String? = null,
    val kernelEcp: String? = null,
    val kernelDzp: String? = null,
    val kernelDdp: String? = null,
    val kernelCqp: String? = null,
    val kernelCpb: String? = null,
    val kernelClntt: String? = null,
    val kernelAst: String? = null,
    val kernelClEntry: String? = null,
    val kernelAep: String? = null,
    val kernelAef: String? = null,
    val kernelJct: String? = null,
    val kernelAvs: String? = null,
    val kernelEmvCL: String? = null,

    val kernelCoreVersion: Int = 0,
    val emvclKernelVersion: String? = null,

    val kernelEmv: String? = null,
    val txnKernelVersion: Int = 0,
    val emvVersion: String? = null,
)
