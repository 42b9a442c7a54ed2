/*
 * Builds one atomic file manager and one XML serializer, and gives them to one config object for
 * each predefined FccConfigType. All reads, writes and swaps for a type go through that shared
 * file manager. The XML configs read and write through the shared serializer, while the bin map
 * and DCC bin range configs use only the file manager. Each config caches what it last read or
 * saved.
 */
package com.valrefen.fcc.config

import android.content.Context

import com.valrefen.binmap.BinMap
import com.valrefen.fcc.FccGeneralConfig
import com.valrefen.fcc.config.FccConfigType.BIN_DATA
import com.valrefen.fcc.config.FccConfigType.CUSTOM
import com.valrefen.fcc.config.FccConfigType.DCC_BIN_RANGE
import com.valrefen.fcc.config.FccConfigType.FCC_GENERAL
import com.valrefen.fcc.config.FccConfigType.FREEWAY
import com.valrefen.fcc.config.FccConfigType.OFFLINE
import com.valrefen.fcc.config.FccConfigType.PAL_HISTORY
import com.valrefen.fcc.config.FccConfigType.RECEIPT
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.saf.OfflineConfig
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.dcc.DccBinChecker

import java.io.File

import org.simpleframework.xml.convert.Converter

/**
 * This class manages configurations for the FCC by abstracting details and allowing for atomic file writes.
 *
 * The caller can access pre-defined configs from this class by calling the 'val __Config' fields below.
 * If the caller wishes to create and manage their own config object, they can pass in a class to
 * 'createCustomConfig()', which will return a FccConfig object that can be used to save and retrieve
 * configs.
 */
class FccConfigManager @JvmOverloads constructor(
    context: Context,
    internal val log: Logger,
    val localPath: String = "",
    bindings: Map<Class<*>, Class<in Converter<*>>> = emptyMap()
) {

    private val atomicFileManager = AtomicConfigFileManager(context.applicationContext, localPath)

    /**
     * Kotlin map addition keeps the right-hand entry for a duplicate key, so a caller binding for
     * PoiCurrency or PoiDecimalFormat is replaced by the built-in converter; a failing bind throws
     * RuntimeException while the manager is being constructed.
     */
    private val serializer = XmlConfigSerializer(
        atomicFileManager,
        log,
        bindings + mapOf(
            PoiCurrency::class.java to PoiCurrency.PoiCurrencyConverter::class.java,
            PoiDecimalFormat::class.java to PoiDecimalFormat.PoiDecimalFormatConverter::class.java
        )
    )

    val freewayConfig: FccConfig<FreewayConfig> =
        XmlConfig(atomicFileManager, serializer, FREEWAY, FreewayConfig::class.java, log)
    val binMapConfig: FileBasedFccConfig<BinMap> = BinMapConfig(atomicFileManager, log)
    val receiptConfig: FccConfig<ReceiptConfig> =
        XmlConfigWithDefault(atomicFileManager, serializer, RECEIPT, ReceiptConfig::class.java, log) { ReceiptConfig() }
    /**
     * The logger reaches the offline config twice: through a lambda that calls setLogger(log), and
     * through the OfflineConfig built as the default.
     */
    val offlineConfig: FccConfig<OfflineConfig> = XmlConfigWithLogger(
        atomicFileManager,
        serializer,
        OFFLINE,
        OfflineConfig::class.java,
        log,
        { setLogger(log) },
        { OfflineConfig(log) }
    )

    val fccGeneralConfig: FccConfig<FccGeneralConfig> =
        XmlConfigWithDefault(
            atomicFileManager,
            serializer,
            FCC_GENERAL,
            FccGeneralConfig::class.java,
            log
        ) { FccGeneralConfig() }
    val dccBinCheckerConfig: FileBasedFccConfig<DccBinChecker> = DccBinConfig(atomicFileManager, log, DCC_BIN_RANGE)

    /**
     * Every custom config uses the CUSTOM type, so all custom configs share the one file kept for
     * that type. Each call returns a new object with its own cache, which swapConfig cannot reach.
     */
    fun <T> createCustomConfig(classType: Class<T>, generateDefault: () -> T): FccConfig<T> {
        return XmlConfigWithDefault(atomicFileManager, serializer, CUSTOM, classType, log, generateDefault)
    }

    /**
     * The file is swapped before the cache is cleared; clearing first would let a get in between
     * cache the old file's contents again. CUSTOM and PAL_HISTORY only log, because this manager
     * holds no config object for them.
     */
    fun swapConfig(type: FccConfigType, file: File) {
        atomicFileManager.swapConfig(type, file)
        when (type) {
            BIN_DATA -> binMapConfig.clearCachedValues()
            FREEWAY -> freewayConfig.clearCachedValues()
            RECEIPT -> receiptConfig.clearCachedValues()
            OFFLINE -> offlineConfig.clearCachedValues()
            FCC_GENERAL -> fccGeneralConfig.clearCachedValues()
            DCC_BIN_RANGE -> dccBinCheckerConfig.clearCachedValues()
            CUSTOM -> log.d("A custom config needs to have cache values cleared manually!")
            PAL_HISTORY -> log.d("PAL History needs to have cache values cleared manually!")
        }
    }
}
