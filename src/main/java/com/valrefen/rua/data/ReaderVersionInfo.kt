/*
 * Parses a reader's version report from a JSON object into an immutable record and keeps the
 * original text for display. parse walks the object once with Android's JsonReader and stores each
 * recognised field in a local variable. It then builds the record and attaches the source JSON.
 * Text fields are read directly, while version-data fields go to VersionData's readers, which must
 * consume exactly one value to keep the loop aligned. Keys that are null or unrecognised leave
 * their property null.
 */
package com.valrefen.rua.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

data class ReaderVersionInfo(val bluetooth_mac_address: String?,
                                   val boot_file_version: VersionData?,
                                   val control_file_version: VersionData?,
                                   val emv_kernel_version: String?,
                                   val font_file_version: String?,
                                   val hardware_type: String?,
                                   val key_version: String?,
                                   val parameter_file_version: List<VersionData>?,
                                   val ped_version: String?,
                                   val product_serial_number: String?,
                                   val user_file_version: VersionData?) {

    companion object {
        /**
         * Constant names equal the JSON keys, and the parser compares against name, so renaming a
         * constant changes which key is accepted.
         */
        private enum class Keys {
            bluetooth_mac_address,
            boot_file_version,
            control_file_version,
            emv_kernel_version,
            font_file_version,
            hardware_type,
            key_version,
            parameter_file_version,
            ped_version,
            product_serial_number,
            user_file_version
        }

        /**
         * Expects one top-level JSON object; malformed input or an unexpected token type throws. A
         * repeated key keeps its last value, so two hardware_type entries leave the second.
         */
        fun parse(json: String): ReaderVersionInfo {
            var bluetooth_mac_address: String? = null
            var boot_file_version: VersionData? = null
            var control_file_version: VersionData? = null
            var emv_kernel_version: String? = null
            var font_file_version: String? = null
            var hardware_type: String? = null
            var key_version: String? = null
            var parameter_file_version: List<VersionData>? = null
            var ped_version: String? = null
            var product_serial_number: String? = null
            var user_file_version: VersionData? = null

            // use closes the reader even when parsing throws.
            JsonReader(InputStreamReader(json.byteInputStream(), StandardCharsets.UTF_8)).use { reader ->
                reader.beginObject()
                while(reader.hasNext()) {
                    val fieldName = reader.nextName()
                    // A JSON null must still be consumed, or the next nextName call would hit it;
                    // the property stays null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        when (fieldName) {
                            // nextString also accepts a number and returns its text, but an object
                            // or array here throws.
                            Keys.emv_kernel_version.name -> emv_kernel_version = reader.nextString()
                            Keys.font_file_version.name -> font_file_version = reader.nextString()
                            Keys.boot_file_version.name -> boot_file_version = VersionData.readVersionData(reader)
                            Keys.user_file_version.name -> user_file_version = VersionData.readVersionData(reader)
                            Keys.ped_version.name -> ped_version = reader.nextString()
                            Keys.hardware_type.name -> hardware_type = reader.nextString()
                            Keys.bluetooth_mac_address.name -> bluetooth_mac_address = reader.nextString()
                            Keys.control_file_version.name -> control_file_version = VersionData.readVersionData(reader)
                            Keys.parameter_file_version.name -> parameter_file_version = VersionData.readVersionDataList(reader)
                            Keys.key_version.name -> key_version = reader.nextString()
                            Keys.product_serial_number.name -> product_serial_number = reader.nextString()
                            else -> reader.skipValue()
                        }
                    }
                }
                reader.endObject()
            }

            val readerVersionInfo = ReaderVersionInfo(bluetooth_mac_address,
                boot_file_version,
                control_file_version,
                emv_kernel_version,
                font_file_version,
                hardware_type,
                key_version,
                parameter_file_version,
                ped_version,
                product_serial_number,
                user_file_version)

            // Set after construction because json is a body property, not a constructor parameter.
            readerVersionInfo.json = json

            return readerVersionInfo
        }
    }

    // Raw JSON the info was parsed from; not part of equality
    var json: String? = null

    /**
     * Prints the raw source JSON instead of the field list; an instance not built by parse prints
     * as empty text.
     */
    override fun toString(): String {
        return json ?: ""
    }
}
