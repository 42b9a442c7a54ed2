/*
 * Builds ConfigData from EMV settings in three ways: from already deserialized contact and
 * contactless objects, from INI text split into sections by RamConfig, or straight from ConfigData
 * XML; it also writes ConfigData back to XML. All XML work goes through one shared
 * EmvConfigSerializer. Deserialization failures are rethrown as PoiLibFailureException with a
 * message naming what failed. In the INI path, the defaults section supplies the terminal-wide
 * values, and each remaining section whose name starts with the contact AID prefix becomes one
 * ContactAidData.
 */
package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.EmvUkClessData
import com.valrefen.poilib.chip.EmvUkContactData
import com.valrefen.ram.RamConfig.RamConfigLine

object EmvConfigData
{
    // One serializer instance is shared by every method below, for both directions.
    private val serializer: EmvConfigSerializer = EmvConfigSerializer.getInstance()
    
    private val INI_AID_DEFAULTS = "AID:Defaults"
    private val INI_CONTACT_AID = "AID:"
    private val INI_CONTACTLESS_AID = "CLESSAID:"
    
    // Any exception from the serializer, including runtime ones, is wrapped with the given message
    // and keeps the original as its cause, so callers handle one failure type.
    private fun <T> deserializeXMLConfig(classToDeserialize: Class<T>, configString: String, exceptionMessage: String): T
    {
        try
        {
            return serializer.deserialize(classToDeserialize, configString)
        } catch (e: Exception)
        {
            throw PoiLibFailureException(exceptionMessage, e)
        }
    }

    // Copies values by numeric tag: each terminal AID config becomes one ContactAidData.
    // Terminal-wide values come from the contact general config, except two that are taken from
    // the contactless one.
    fun parseEmvXmlConfig(contactConfig: EmvUkContactData, clessConfig: EmvUkClessData) : ConfigData
    {
        val contactAids = contactConfig.getTerminalAidConfigs().map{aidConfig -> ContactAidData(
                aidConfig.get(40710L),
                aidConfig.get(40731L),
                aidConfig.get(10453288L),
                aidConfig.get(10453289L),
                aidConfig.get(10453290L),
                aidConfig.get(10453284L),
                aidConfig.get(10453285L)
            )
        }

        // Arguments are positional, and the tag order matches parseEmvIniConfig, so both paths
        // fill the same ConfigData slots.
        return ConfigData(
                contactConfig.terminalGeneralConfig.get(40730L),
                contactConfig.terminalGeneralConfig.get(40755L),
                contactConfig.terminalGeneralConfig.get(40757L),
                contactConfig.terminalGeneralConfig.get(40761L),
                contactConfig.terminalGeneralConfig.get(40768L),
                clessConfig.terminalGeneralConfig.get(40732L),
                clessConfig.terminalGeneralConfig.get(57189L),
                contactAids,
                contactConfig.terminalGeneralConfig.get(24362L)
            )
    }

    fun parseEmvIniConfig(readerLines: String) : ConfigData
    {
        val parsedConfig = RamConfig.parseIniSettings(readerLines)

        // Pull default AID configs
        val rawDefaultsConfig = HashMap<Int, String>().apply {
            parsedConfig[INI_AID_DEFAULTS]?.forEach { element: RamConfigLine ->
                if (element is RamConfigLine.Setting) {
                    // Integer.decode accepts 0x-prefixed hex, so key 0x9F1A is stored under 40730.
                    // A key it cannot read is stored under tag 0 instead of failing.
                    val tag = try {Integer.decode(element.key)} catch (e: Exception) {0}
                    put(tag, element.value)
                }
            }
        }
        // The defaults section name also starts with the contact AID prefix, so without this
        // removal it would be parsed again below as an extra AID.
        parsedConfig.remove(INI_AID_DEFAULTS)

        // Pull individual AID configs... but do not override with default values
        val allAidConfigs: List<ContactAidData> = ArrayList<ContactAidData>().apply {
            // Only sections named AID:... are used; CLESSAID: sections and all others are skipped.
            parsedConfig.forEach { element: Map.Entry<String, List<RamConfigLine>> ->
                if (element.key.startsWith(INI_CONTACT_AID)) {
                    val rawAidConfig = HashMap<Long, String>().apply {
                        element.value.forEach { line: RamConfigLine ->
                            if (line is RamConfigLine.Setting) {
                                // There is no catch here, so a key Long.decode rejects throws
                                // NumberFormatException and stops the whole parse.
                                val tag = java.lang.Long.decode(line.key)
                                put(tag, line.value)
                            }
                        }
                    }
                    // A missing tag becomes an empty string, not null, so on this path the DDOL
                    // and TDOL are never null and no value is taken from the defaults section.
                    val dataElement = ContactAidData(
                        rawAidConfig[40710L] ?: "", // 0x9F06
                        rawAidConfig[40731L] ?: "", // 0x9F1B
                        rawAidConfig[10453288L] ?: "", // 0x9F8128
                        rawAidConfig[10453289L] ?: "", // 0x9F8129
                        rawAidConfig[10453290L] ?: "", // 0x9F812A
                        rawAidConfig[10453284L] ?: "", // 0x9F8124
                        rawAidConfig[10453285L] ?: "" // 0x9F8125
                    )
                    add(dataElement)
                }
            }
        }

        // Tags absent from the defaults section yield empty strings.
        return ConfigData(
            rawDefaultsConfig[40730] ?: "", // 0x9F1A
            rawDefaultsConfig[40755] ?: "", // 0x9F33
            rawDefaultsConfig[40757] ?: "", // 0x9F35
            rawDefaultsConfig[40761] ?: "", // 0x9F39
            rawDefaultsConfig[40768] ?: "", // 0x9F40
            rawDefaultsConfig[40732] ?: "", // 0x9F1C
            rawDefaultsConfig[57189] ?: "", // 0xDF65
            allAidConfigs,
            rawDefaultsConfig[24362] ?: "" // 0x5F2A
        )
    }

    // Reads a whole serialized ConfigData, such as the output of configDataString, back into an
    // object.
    fun parseEmvXmlConfig(contactConfig: String) : ConfigData
    {
        return deserializeXMLConfig(ConfigData::class.java, contactConfig, "Can't parse EMV Config data!")
    }

    // Errors from the serializer are not wrapped here.
    fun configDataString(configData: ConfigData) : String
    {
        return serializer.serialize(configData)
    }

    fun parseEmvContactConfig(contactConfigString: String) : EmvUkContactData
    {
        return deserializeXMLConfig(EmvUkContactData::class.java, contactConfigString, "Cannot deserialize emv contact configuration file.")
    }

    fun parseEmvClessConfig(clessConfigString: String) : EmvUkClessData
    {
        return deserializeXMLConfig(EmvUkClessData::class.java, clessConfigString, "Cannot deserialize emv contact-less configuration file.")
    }
}
