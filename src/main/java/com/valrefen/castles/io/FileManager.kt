package com.valrefen.castles.io

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.file.PoiDeviceFile
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import java.io.File

/**
 * The driver's configuration files: the folder the kernels' files are kept in, writes from the POS
 * and listings for it.
 */
interface FileManager {
    val configDir: File

    fun saveFile(fileWriteRequest: FileWriteRequest)

    fun getFiles(poiDeviceFilesRequest: PoiDeviceFilesRequest): List<PoiDeviceFile>
}
