/*
 * Maps lowercase option argument names to enum constants and back. toString returns the lowercase
 * name rather than the constant's name, so printing an argument yields the same text that fromStr
 * accepts.
 */
package com.valrefen.fcc.pal.engine

@Suppress("unused")
enum class PalCommandOptionArgument(val value: String) {
    MIN_VER("minver"),
    MAX_VER("maxver"),
    FIRMWARE_TYPE("hw"),
    DRIVER("driver"),
    UNPACK("unpack"),
    NOT_VER("notver"),
    ERROR_MSG("errormessage"),
    PROFILE_ID("profileid");

    override fun toString(): String {
        return value
    }

    @Suppress("KotlinConstantConditions")
    companion object {
        @Throws(IllegalArgumentException::class)
        fun fromStr(str: String): PalCommandOptionArgument {
            // Matching ignores case because the input is lowercased, using the root locale, before
            // it is compared. For example, "MinVer" becomes "minver" and resolves to MIN_VER. Any
            // other string throws IllegalArgumentException.
            return when (str.lowercase()) {
                MIN_VER.value -> MIN_VER
                MAX_VER.value -> MAX_VER
                FIRMWARE_TYPE.value -> FIRMWARE_TYPE
                DRIVER.value -> DRIVER
                UNPACK.value -> UNPACK
                NOT_VER.value -> NOT_VER
                ERROR_MSG.value -> ERROR_MSG
                PROFILE_ID.value -> PROFILE_ID
                else -> throw IllegalArgumentException("Received invalid option!")
            }
        }
    }
}
