package com.valrefen.castles.config

import com.valrefen.castles.CastlesConfig
import com.valrefen.castles.io.FileManager
import com.valrefen.logger.Logger
import kotlinx.serialization.json.Json
import java.io.File
import java.io.InputStream

/**
 * Keeps the driver's [CastlesConfig] in the config folder (castlesPOI.config.json), where the POS
 * writes it too; [get] reads the saved one, or the defaults when there is none or it can't be read.
 */
class CastlesConfigManager(private val fileManager: FileManager, private var logger: Logger) {
    private var config: CastlesConfig? = null

    fun setLogger(value: Logger) {
        logger = value
    }

    @Synchronized
    fun get(): CastlesConfig {
        config?.let { return it }
        val file = File(fileManager.configDir, CONFIG_FILE_NAME)
        val loaded = try {
            if (file.canRead()) json.decodeFromString(CastlesConfig.serializer(), file.readText()) else CastlesConfig()
        } catch (e: Exception) {
            logger.e("Can't read $CONFIG_FILE_NAME: $e")
            CastlesConfig()
        }
        config = loaded
        return loaded
    }

    @Synchronized
    fun save(config: CastlesConfig) {
        File(fileManager.configDir, CONFIG_FILE_NAME).writeText(json.encodeToString(CastlesConfig.serializer(), config))
        this.config = config
    }

    /** Saves the config the POS sent; a config that can't be read throws and the saved one stays. */
    fun save(inputStream: InputStream) {
        val text = inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        save(json.decodeFromString(CastlesConfig.serializer(), text))
    }

    companion object {
        const val CONFIG_FILE_NAME = "castlesPOI.config.json"

        private val json = Json { ignoreUnknownKeys = true }

        fun isCastlesConfigFile(file: File): Boolean = file.name == CONFIG_FILE_NAME
    }
}
