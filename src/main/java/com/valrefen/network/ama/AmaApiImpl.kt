package com.valrefen.network.ama

internal const val AMA_API_BASE = "assetmanagement/api/v1/"
internal const val COMMANDS_URL = AMA_API_BASE + "cmd/commands/"
internal const val CHECK_COMMANDS_URL = AMA_API_BASE + "cmd/commands/check/"
internal const val REPORT_EVENTS_URL = AMA_API_BASE + "eco/events/"
internal const val RUN_EVENTS_URL = AMA_API_BASE + "run/event/"
internal const val ACTIVATE_URL = "authorizationserver/auth/activationkeys/"

internal const val AUTO_ACK_QUERY = "AutoAck"
internal const val APPLICATION_NAME_QUERY = "ApplicationName"

internal const val USER_AGENT_VALUE = "FPAndroidAmaLib/1.11.1"

/**
 * 5 * 60 * 1000 = 300000 milliseconds, which is five minutes, well within Int range.
 */
private const val MIN_CHECK_INTERVAL_MILLIS = 5 * 60 * 1000
