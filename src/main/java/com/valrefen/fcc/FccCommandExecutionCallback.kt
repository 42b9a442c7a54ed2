/*
 * Answers AMA remote commands by mapping each CommandType to a CommandExecutionData result.
 * Construction creates PAL and media directories under the app's files directory, and the download
 * commands only report those paths as success. Device-config requests go to the FccKernel
 * asynchronously: executeCommand blocks on a one-slot queue until the kernel's callback supplies
 * files, which are then zipped into the result. Middleware log requests are delegated to AmaUtil,
 * and any other command is reported as UNSUPPORTED.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.CommandExecutionCallback
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.CommandType
import com.valrefen.poilib.file.PoiDeviceFilesData
import java.io.File
import java.util.concurrent.ArrayBlockingQueue

internal class FccCommandExecutionCallback(
    private val context: Context,
    private val fccKernel: FccKernel,
    private val logger: Logger
) : CommandExecutionCallback {

    private val PAL_DOWNLOAD_LOCATION = "${context.filesDir.path}/ama-pal/"
    private val MEDIA_DOWNLOAD_LOCATION = "${context.filesDir.path}/ama-media/"

    init {
        // A null result from mkdirIfNotExists is treated as failure and only logged, so
        // construction carries on either way.
        mkdirIfNotExists(File(PAL_DOWNLOAD_LOCATION)) ?: logger.e("Failed to make PAL DOWNLOAD LOCATION directory")
        mkdirIfNotExists(File(MEDIA_DOWNLOAD_LOCATION)) ?: logger.e("Failed to make MEDIA DOWNLOAD LOCATION directory")
    }

    override fun executeCommand(
        command: CommandType,
        commandParameters: CommandParameters?
    ): CommandExecutionData {
        return when (command) {
            CommandType.GetMiddlewareLogFiles -> AmaUtil.handleMiddlewareLogFlags(
                context = context,
                fccKernel = fccKernel,
                commandParameters?.getMiddlewareLogFlags(),
                logger = logger
            )

            // No download happens here; the result only reports the target directory.
            CommandType.DownloadPalPackage -> CommandExecutionData(
                terminalStatus = CommandTerminalStatus.SUCCESS,
                downloadLocation = PAL_DOWNLOAD_LOCATION
            )
            CommandType.MediaDownload -> CommandExecutionData(
                terminalStatus = CommandTerminalStatus.SUCCESS,
                downloadLocation = MEDIA_DOWNLOAD_LOCATION
            )
            CommandType.GetDeviceConfigs -> {
                // Capacity 1, because exactly one result is expected from the kernel callback.
                val blockingQueue = ArrayBlockingQueue<PoiDeviceFilesData>(1)
                getDeviceFiles(commandParameters, blockingQueue)
                // Blocks until the kernel callback delivers the device files
                val deviceFilesData = blockingQueue.take()

                // An empty file list is what onFailure in getDeviceFiles enqueues, so kernel
                // errors end up here as FAILURE.
                if (deviceFilesData == null || deviceFilesData.files.isEmpty()) {
                    CommandExecutionData(
                        terminalStatus = CommandTerminalStatus.FAILURE
                    )
                } else {
                    val result = zipDeviceFiles(deviceFilesData, context, logger)

                    CommandExecutionData(
                        terminalStatus = CommandTerminalStatus.SUCCESS,
                        downloadFile = result
                    )
                }
            }
            else -> CommandExecutionData(terminalStatus = CommandTerminalStatus.UNSUPPORTED)
        }
    }

    private fun getDeviceFiles(
        commandParameters: CommandParameters?,
        blockingQueue: ArrayBlockingQueue<PoiDeviceFilesData>
    ) {
        // Both callback paths enqueue a value so that the take() in executeCommand can return;
        // failure sends an empty list rather than nothing.
        fccKernel.getAmaDeviceInfo(commandParameters, object : AmaLockCallback<PoiDeviceFilesData> {
            override fun onSuccess(success: PoiDeviceFilesData) {
                blockingQueue.offer(success)
            }

            override fun onFailure(message: String, exception: Exception?) {
                logger.e("Error getting AMA device configs: $message", exception)
                blockingQueue.offer(PoiDeviceFilesData(emptyList()))
            }
        })
    }
}
