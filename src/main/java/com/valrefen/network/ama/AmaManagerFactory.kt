package com.valrefen.network.ama

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.AmaManager
import com.valrefen.network.ama.interfaces.CommandExecutionCallback
import com.valrefen.network.azure.AzureApiFactory

@Suppress("unused")
class AmaManagerFactory
{
    companion object {
        /**
         * Creates an AMA Manager object
         * @param context the context for file locations and network details
         * @param amaApi the api used for network communications
         * @param commandExecutionCallback for receiving commands from AMA
         * @param logger for debug and error logging
         * @return an AmaManager
         */
        @JvmStatic
        fun create(
            context: Context,
            amaApi: AmaApi,
            commandExecutionCallback: CommandExecutionCallback,
            logger: Logger
        ): AmaManager {
            return AmaManagerImpl(context, amaApi, AzureApiFactory.create(logger, false), commandExecutionCallback, logger)
        }

        /**
         * Create a debug AMA Manager
         * @param context the context for file locations and network details
         * @param amaApi the api used for network communications
         * @param commandExecutionCallback for receiving commands from AMA
         * @param logger for debug and error logging
         */
        @JvmStatic
        fun createDebug(
            context: Context,
            amaApi: AmaApi,
            commandExecutionCallback: CommandExecutionCallback,
            logger: Logger
        ): AmaManager {
            return AmaManagerImpl(context, amaApi, AzureApiFactory.create(logger, true), commandExecutionCallback, logger)
        }

    }
}
