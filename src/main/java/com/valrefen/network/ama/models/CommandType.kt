/*
 * Maps the integer codes used for commands to enum constants and gives each one an execution mode
 * and a supported flag. The codes are not contiguous: 4 and 10 have no constant, so they resolve
 * to Unknown like any other unmatched value.
 */
package com.valrefen.network.ama.models

enum class CommandType(val value: Int) {
    Unknown(0),
    GetMiddlewareLogFiles(1),
    UpdateRus(2), // RUS
    DownloadPalPackage(3),
    GetDeviceConfigs(5),
    MediaDownload(6), // ams internal
    MiddlewareConfigUpdate(7),
    UpdateFirmware(8), // OS
    InstallNewApplication(9),
    ReactivateRequest(11);

    /**
     * GetDeviceConfigs is the only foreground type. These when expressions have no else, so adding
     * a constant will not compile until it is listed here and in isSupported.
     */
    val executionType: CommandExecutionType
        get() = when(this) {
            Unknown -> CommandExecutionType.UNSUPPORTED
            GetMiddlewareLogFiles -> CommandExecutionType.BACKGROUND
            DownloadPalPackage -> CommandExecutionType.BACKGROUND
            UpdateRus -> CommandExecutionType.BACKGROUND
            UpdateFirmware -> CommandExecutionType.BACKGROUND
            MediaDownload -> CommandExecutionType.BACKGROUND
            GetDeviceConfigs -> CommandExecutionType.FOREGROUND
            InstallNewApplication -> CommandExecutionType.BACKGROUND
            MiddlewareConfigUpdate -> CommandExecutionType.BACKGROUND
            ReactivateRequest -> CommandExecutionType.BACKGROUND
        }

    val isSupported: Boolean
        get() = when(this) {
            GetMiddlewareLogFiles -> true
            DownloadPalPackage -> true
            GetDeviceConfigs -> true
            MediaDownload -> true
            InstallNewApplication -> true
            MiddlewareConfigUpdate -> true
            ReactivateRequest -> true
            UpdateRus -> true
            UpdateFirmware -> true
            Unknown -> false
        }

    companion object {
        @JvmStatic
        fun getCommandType(value: Int): CommandType {
            // Does a linear search over all constants. For example, 5 gives GetDeviceConfigs,
            // while 4 or -1 gives Unknown.
            return values().firstOrNull { e -> value == e.value } ?: Unknown
        }
    }
}
