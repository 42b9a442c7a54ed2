/*
 * Supplies a DccBinChecker for whichever config type it is constructed with, parsing the stored
 * file through the file manager.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.dcc.FexcoBinFileParser
import java.io.File

internal class DccBinConfig(
    private val atomicFileManager: AtomicConfigFileManager,
    private val log: Logger,
    configType: FccConfigType
) : AbstractFileBasedFccConfigImpl<DccBinChecker>(atomicFileManager, configType, DccBinChecker::class.java.simpleName, log) {
    override fun convert(file: File): DccBinChecker? {
        return try {
            FexcoBinFileParser.parse(file, log)
        } catch (exception: Exception) {
            log.w("Failed to parse DCC Bin config from file. Will not update.", exception)
            null
        }
    }

    override fun get(): DccBinChecker? {
        // Without a held value, the file is parsed inside operateOnFile, which keeps it read-only
        // during parsing. A parse exception is swallowed there and leaves result null, and the
        // parsed result is returned without being assigned to value.
        return value ?: if (exists()) {
            var result: DccBinChecker? = null
            atomicFileManager.operateOnFile(configType, object : FileOp {
                override fun execute(file: File) {
                    result = FexcoBinFileParser.parse(file, log)
                }
            }, log)
            result
        } else null
    }
}
