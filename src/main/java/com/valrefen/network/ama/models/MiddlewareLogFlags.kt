package com.valrefen.network.ama.models

enum class MiddlewareLogFlags(val value: Char?) {
    DEFAULT(null),
    APPLICATION_LOGS('A'),
    SYSTEM_EVENT_LOGS('E'),
    APPLICATION_CONFIG_FILES('C'),
    PAL_CONFIG_INFO('P'),
    PAL_DATABASE('D'),
    ALL_LOG_FILES('L');

    companion object {

        /***
         * This function interprets a log flag string as Log Flags.
         * Structure: A char array containing A through L as well as any number, in any order.
         * A=Application logs
         * E=System event logs
         * C=Application config files
         * P=PAL Config info
         * D=PAL Database
         * L=ALL Log Files
         *
         * ex.
         * A - Application Logs
         * AE - Application Logs and System Event Logs
         * C - Application Config Files
         */
        @JvmStatic
        fun getMiddlewareLogFlags(value: String?): Set<MiddlewareLogFlags> {
            val retList = mutableSetOf<MiddlewareLogFlags>()
            // Null or blank input selects DEFAULT plus A, C, E and P. PAL_DATABASE and
            // ALL_LOG_FILES are left out.
            if (value.isNullOrBlank()) {
                retList.add(DEFAULT)
                retList.add(APPLICATION_LOGS)
                retList.add(APPLICATION_CONFIG_FILES)
                retList.add(SYSTEM_EVENT_LOGS)
                retList.add(PAL_CONFIG_INFO)
                return retList
            } else {
                // Unknown characters, digits included, are dropped. A repeated character is added
                // once because the result is a set. Example: "AAx" gives only APPLICATION_LOGS.
                value.toCharArray().forEach { char ->
                    MiddlewareLogFlags.getMiddlewareLogFlag(char)?.let {
                        retList.add(it)
                    }
                }
                return retList
            }
        }

        @JvmStatic
        fun getMiddlewareLogFlag(value: Char): MiddlewareLogFlags? {
            // Returns null for any character no entry carries. DEFAULT's null value never equals a
            // Char.
            return entries.firstOrNull { it.value == value }
        }

        @JvmStatic
        fun toJsonString(flags: Set<MiddlewareLogFlags>): String {
            return buildString {
                flags.forEach {
                    // DEFAULT has no character and writes nothing. The default set from
                    // getMiddlewareLogFlags keeps insertion order and writes "ACEP".
                    it.value?.let { value -> append(value) }
                }
            }
        }
    }
}
