package com.valrefen.network.ama.models

import kotlin.jvm.JvmStatic

enum class DeviceConfigFlags(val value: Char) {

    DEFAULT('@'),

    CONFIG_FILES('C'),

    NON_CONFIG_FILES('N'),

    IMAGE_FILES('I'),

    OTHER_FILES('O'),

    METADATA('M'),

    INCLUDE_FILE_CONTENTS('F');

    companion object {

        /**
         * Get the device flags.
         * A null, blank or DEFAULT-prefixed value yields every flag.
         */
        @JvmStatic
        fun getDeviceConfigFlags(value: String?): Set<DeviceConfigFlags> =
            linkedSetOf<DeviceConfigFlags>().apply {
                // Only the first character is checked, so "@C" yields every flag. Unknown
                // characters are dropped, so "xyz" yields an empty set, not every flag.
                if (!value.isNullOrBlank() && value.first() != DEFAULT.value) {
                    // Duplicates collapse in the set, so "CIC" becomes {CONFIG_FILES, IMAGE_FILES}
                    // and serializes as "CI".
                    value.toCharArray().forEach {
                        getDeviceConfigFlag(it)?.let { flag ->
                            add(flag)
                        }
                    }
                } else {
                    // Insertion order fixes the serialized form: toJsonString of this set is
                    // "@CIFMNO".
                    add(DEFAULT)
                    add(CONFIG_FILES)
                    add(INCLUDE_FILE_CONTENTS)
                    add(IMAGE_FILES)
                    add(METADATA)
                    add(NON_CONFIG_FILES)
                    add(OTHER_FILES)
                }
            }

        /**
         * Helper Function to map characters to DeviceConfigFlags
         *
         * @param value
         */
        @JvmStatic
        fun getDeviceConfigFlag(value: Char): DeviceConfigFlags? {
            values().forEach {
                // Matching is case-sensitive, so 'c' maps to null.
                if (value == it.value) return it
            }
            return null
        }

        /**
         * Joins the flag characters of the set into a string
         * @return the flag string
         */
        @JvmStatic
        fun toJsonString(flags: Set<DeviceConfigFlags>): String =
            StringBuilder().apply {
                flags.forEach {
                    append(it.value)
                }
            }.toString()
    }
}
