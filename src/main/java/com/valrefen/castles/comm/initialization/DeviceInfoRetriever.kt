/*
 * Collects a snapshot of the terminal's identity, battery state and software versions into a
 * CastlesUnitData and logs it. getDeviceInfo queries the CTOS system, EMV and contactless EMV
 * objects and a battery helper, and branches on eloHelper to choose the model name and public
 * serial number. Most contactless values come from emvcl.rtnString, which holds the text from the
 * latest getKernelCoreVersion call, so each read has to follow its own query directly. The raw
 * serial is read once, at construction, and reused on every call.
 */
package com.valrefen.castles.comm.initialization

import CTOS.CtEMV
import CTOS.CtEMVCL
import CTOS.CtSystem
import android.os.Build
import com.valrefen.castles.CastlesUnitData
import com.valrefen.castles.EloHelper
import com.valrefen.castles.util.BatteryInfoRetriever
import com.valrefen.logger.Logger

class DeviceInfoRetriever(
    private val system: CtSystem,
    private val emv: CtEMV,
    private val emvcl: CtEMVCL,
    private val eloHelper: EloHelper,
    private val logger: Logger,
    private val batteryInfoRetriever: BatteryInfoRetriever,
    private val serialNumber: ByteArray = getSerialNumberAsByteArray(system)
) {
    fun getDeviceInfo(): CastlesUnitData {
        val modVersion = getModVersion(MODULE_EMV)
        // The return code is ignored here, and modVersion may be null if getModVersion failed; the
        // next line reads rtnString straight after this call, before any other emvcl query can
        // overwrite it.
        val kernelCoreVersion = emvcl.getKernelCoreVersion(modVersion)
        val clss = emvcl.rtnString
        // Elo devices report the Elo product name; other devices report the CTOS model name.
        val tmsModel = if (eloHelper.isEloDevice) eloHelper.product else system.modelName
        val pubSerialNo = if (eloHelper.isEloDevice) {
            // On Elo devices the public serial is the raw serial parsed as hex and shown in
            // decimal; on other devices it is the factory serial from CtSystem.
            retrieveEloSerialNumber(serialNumber)
        }
        else {
            system.factorySNEx
        }
        // serialNumber2 always carries the raw 16-byte buffer decoded as a String, whatever the
        // device type.
        val serialNumberString = String(serialNumber)
        val emvEdlVersion = Build.DISPLAY ?: "Not available"
        val modVerPlat = getModVersion(MODULE_PLATFORM)
        val kernelVersion = emv.txnKernelVersionGet()

        val batteryStatus = batteryInfoRetriever.getBatteryStatus()
        val batteryLevel = batteryInfoRetriever.getBatteryLevel()
        // Arguments are evaluated in the order written, which fixes the order of the native kernel queries
        val castlesData = CastlesUnitData(
            product = tmsModel,
            serialNumber = pubSerialNo,
            serialNumber2 = serialNumberString,
            chargeStatus = batteryStatus,
            batteryLevel = batteryLevel,
            emvEnabled = true,
            firmwareVersion = emvEdlVersion,
            kernelEmv = emv.rtnString,
            kernelAvs = getKernelCoreRtnString("AVS"),
            kernelJct = getKernelCoreRtnString("JCT"),
            kernelAef = getKernelCoreRtnString("AEF"),
            kernelAep = getKernelCoreRtnString("AEP"),
            kernelAst = getKernelCoreRtnString("AST"),
            kernelClEntry = getKernelCoreRtnString("CLENTRY"),
            kernelPmb = getKernelCoreRtnString("PMB"),
            kernelClntt = getKernelCoreRtnString("CLNTT"),
            kernelCpb = getKernelCoreRtnString("CPB"),
            kernelCqp = getKernelCoreRtnString("CQP"),
            kernelDdp = getKernelCoreRtnString("DDP"),
            kernelDzp = getKernelCoreRtnString("DZP"),
            kernelEcp = getKernelCoreRtnString("ECP"),
            kernelGgr = getKernelCoreRtnString("GGR"),
            kernelIfh = getKernelCoreRtnString("IFH"),
            kernelMms = getKernelCoreRtnString("MMS"),
            kernelMpp = getKernelCoreRtnString("MPP"),
            kernelRmr = getKernelCoreRtnString("RMR"),
            kernelVap = getKernelCoreRtnString("VAP"),
            kernelEmvCL = clss,
            kernelCoreVersion = kernelCoreVersion,
            emvclKernelVersion = modVersion,
            txnKernelVersion = kernelVersion,
            emvVersion = modVerPlat,
        )

        logger.i("DeviceInfoRetriever = $castlesData")
        return castlesData
    }

    /**
     * Returns the kernel's rtnString only when getKernelCoreVersion returns 0; a nonzero code or
     * an exception gives null, so one missing kernel leaves only its own field empty.
     */
    private fun getKernelCoreRtnString(name: String): String? {
        return try {
            if (emvcl.getKernelCoreVersion(name) == 0) {
                emvcl.rtnString
            }
            else {
                null
            }
        }
        catch (e: Exception) {
            logger.e("getKernelCoreRtnString $name : $e")
            null
        }
    }

    private fun getModVersion(moduleName: Int): String? {
        return try {
            val fullVersionName: String? = system.getModuleVersion(moduleName)
            logger.d("Module Version for $moduleName full name = $fullVersionName")
            // Keeps characters 2 to 5 of the module version, e.g. "ab1234cd" gives "1234"; a null
            // or shorter string throws, and the catch turns that into null.
            fullVersionName!!.substring(2, 6)
        }
        catch (ex: Exception) {
            logger.e("Error retrieving modVersion $moduleName: $ex")
            null
        }
    }

    private fun retrieveEloSerialNumber(serialNumber: ByteArray): String {
        try {
            // try parsing the hex string to a long
            val longSSN = String(serialNumber).toLong(ELO_SERIAL_RADIX).toString()
            logger.d("Parsing ELO serial number to long as: $longSSN")
            return longSSN
        }
        catch (e: Exception) {
            // if the hex string is too wide to be parsed as a long
            if (e is NumberFormatException) {
                // Only the first ten hex digits are parsed, e.g. "FFFFFFFFFF" gives 1099511627775,
                // which always fits in a Long; any exception other than NumberFormatException is
                // rethrown to getDeviceInfo.
                val truncatedSSN = String(serialNumber)
                    .substring(ELO_SERIAL_START_INDEX, ELO_SERIAL_END_INDEX)
                    .toLong(ELO_SERIAL_RADIX).toString()
                logger.w("Device serial number for ELO is too wide to fit into a long variable, " +
                        "using the first ten digits instead of the entire value: $truncatedSSN")
                return truncatedSSN
            }
            throw e
        }
    }

    companion object {
        private const val ELO_SERIAL_RADIX = 16
        private const val ELO_SERIAL_START_INDEX = 0
        private const val ELO_SERIAL_END_INDEX = 10

        private const val MODULE_EMV = 38
        private const val MODULE_PLATFORM = 37
        private const val SERIAL_NUMBER_SIZE = 16

        /**
         * A 16-byte buffer filled by CtSystem; used as the default constructor argument, so the
         * serial is read once per instance.
         */
        private fun getSerialNumberAsByteArray(system: CtSystem) =
            ByteArray(SERIAL_NUMBER_SIZE).also {
            system.getSerialNumber(it)
        }
    }
}
