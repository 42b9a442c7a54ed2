/*
 * Builds ID Tech reader configuration from ChipDnaMobileProperties: a terminal tag map, contact
 * and contactless application TLV data, contactless group data, and CA public key records. Each
 * tag method finds the config whose interfaceType matches (contact or contactless), uppercases or
 * filters tag keys, orders them, and passes the map to toTlvByteArray. Failures surface as
 * IdTechConfigurationException: an absent config or key set gives
 * MISSING_REQUIRED_CONFIGURATION_DATA, and a parse or lookup failure gives
 * INVALID_CONFIGURATION_DATA. Application and group data both depend on getApplicationGroupId, so
 * each contactless application needs exactly one DFEE2D tag. The methods keep no state besides the
 * constructor's properties and can be called in any order.
 */
package com.tellalix.chipdnamobile

import com.idtechproducts.device.Common
import java.util.Locale

class IdTechConfigurationGenerator(val properties: ChipDnaMobileProperties) {
    companion object
    {
        // Key passed to getConfigValue to read the integer major configuration version for an
        // interface type.
        const val IdTechMajorConfigurationVersion = "IdTech.MajorConfigurationVersion"

        // Order matters: its index order is the sort order of contactless application TLVs.
        // Membership also splits tags: application data keeps only these, while group data keeps
        // everything else plus DFEE2D.
        val applicationTags = listOf("DFEE2D", "9F06", "DFEE7C", "DFEE4B", "DFEE4D", "DFEE2E", "DFEE54", "DFEE59")
    }

    @Throws(IdTechConfigurationException::class)
    fun getTerminalData(isCtls: Boolean): IdTechTerminalData {
        // NullPointerException is caught before the general handler, so a null anywhere in the
        // chain reports missing data, while other failures report invalid data.
        try {
            // Built in three layers: defaults, then the interface-specific settings, then
            // mandatory tags. A later write replaces an earlier one with the same key, and keys
            // are uppercased so "9f1a" and "9F1A" collide.
            val map: MutableMap<String, String> = HashMap()

            //Populates map with default parameters
            properties.terminalConfiguration.defaultTerminalSettings
                .mapKeys { it.key.uppercase(Locale.ROOT) }
                .mapValues { it.value.uppercase(Locale.ROOT) }
                .forEach { (key, value) ->
                    map[key] = value
                }

            val interfaceType = if(isCtls) Config.InterfaceType.ContactlessEMV else Config.InterfaceType.ContactEMV
            // With no config for this interface, the map holds only the defaults plus the
            // mandatory tags below.
            properties.terminalConfiguration?.configs?.firstOrNull {config -> config.interfaceType == interfaceType}
                ?.let { config ->
                    config.terminalSettings
                    .mapKeys { it.key.uppercase(Locale.ROOT) }
                    .mapValues { it.value.uppercase(Locale.ROOT) }
                    .forEach {(key, value) ->
                        map[key] = value
                    }
                }

            //populate mandatory tags, these have priority over what came from config, if they were specified
            map["5F2A"] = ChipDnaMobileUtils.padLeft(
                properties.currency.numericCode,
                '0',
                4
            )
            map["9F1A"] = ChipDnaMobileUtils.padLeft(
                properties.countryCode,
                '0',
                4
            )
            // padEnd only extends and never truncates. "1234" becomes "1234000000000000", and a
            // serial longer than 16 stays as is.
            map["9F1C"] =
                properties.terminalSerialNumber.padEnd(16, '0')

            // An empty accounts list throws IndexOutOfBoundsException, which is reported as
            // INVALID_CONFIGURATION_DATA rather than missing.
            map["9F15"] = ChipDnaMobileUtils.padLeft(
                properties.merchantAccountDetails.accounts[0].accountDetails.accountType,
                '0',
                4
            )

            // Right-padded with '0' to 30 characters, with no truncation for longer identifiers.
            map["9F16"] =
                properties.merchantAccountDetails.accounts[0].accountDetails.merchantIdentifier.padEnd(30, '0')

            map["9F4E"] =
                HexConverter.asciiToHexString(properties.merchantNameAddress)

            map["DF10"] = HexConverter.asciiToHexString(properties.terminalLanguage)

            val terminalConfiguration = properties.terminalConfiguration

            // Evaluated inside the try, so a non-numeric version value is reported as
            // INVALID_CONFIGURATION_DATA.
            val majorVersion = getTerminalMajorConfiguration(terminalConfiguration, interfaceType)

            return IdTechTerminalData(majorVersion, map)
        }
        catch (e: NullPointerException) {
            // Keeps the original exception as the cause.
            throw IdTechConfigurationException(
                e,
                IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
            )
        }
        catch (e: Exception) {
            throw IdTechConfigurationException(
                e,
                IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    /**
     * Returns 0 when the key is absent. A value is parsed as decimal, so "3" gives 3, and a
     * non-numeric value throws NumberFormatException to the caller.
     */
    @Throws(IdTechConfigurationException::class)
    internal fun getTerminalMajorConfiguration(terminalConfiguration: ConfigSource, interfaceType: Config.InterfaceType): Int
    {
        val configValue = terminalConfiguration
            .getConfigValue(IdTechMajorConfigurationVersion, interfaceType)
        return configValue?.toInt() ?: 0
    }

    @Throws(IdTechConfigurationException::class)
    fun getEmvApplicationData(): List<IdTechApplicationData?> {
        val result = ArrayList<IdTechApplicationData?>()
        // Only the ContactEMV config is used, and tags are passed unfiltered with a null group id.
        // Without such a config this throws MISSING. An empty applications list returns an empty
        // list.
        properties.terminalConfiguration.configs?.firstOrNull{it.interfaceType == Config.InterfaceType.ContactEMV}
            ?.let {config ->
                try {
                    config.applications.forEach { app ->
                        val aid = app.identifier
                        val data = toTlvByteArray(app.tags)
                        val partialSelection = app.partialSelection
                        result.add(
                            IdTechApplicationData(
                                null,
                                aid,
                                data,
                                partialSelection
                            )
                        )
                    }
                }
                catch (e: Exception) {
                    // Any failure in one application aborts the whole list, and nothing partial is
                    // returned.
                    throw IdTechConfigurationException(
                        e,
                        IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                    )
                }
            } ?: throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )

        return result
    }

    @Throws(IdTechConfigurationException::class)
    fun getContactlessApplicationData(): List<IdTechApplicationData?> {
        val result = ArrayList<IdTechApplicationData?>()
        // Only the ContactlessEMV config is read. Each application keeps just the applicationTags
        // entries, with 9F06 and DFEE4B forced.
        properties.terminalConfiguration.configs?.firstOrNull {config -> config.interfaceType == Config.InterfaceType.ContactlessEMV}
            ?.let { config ->
                try {
                    config.applications.forEach { app ->
                        //only pass tags we need, this removes the potential tag 9F66 if it was added
                        val filteredTags = app.tags
                            .filter { tag -> applicationTags.contains(tag.key.uppercase(Locale.ROOT)) }
                            .toMutableMap()

                        //add the tags we need, these might not have been added to the map by default
                        filteredTags["9F06"] = app.identifier
                        // Encodes partialSelection as one byte, replacing any configured DFEE4B
                        // value.
                        filteredTags["DFEE4B"] = if (app.partialSelection) "01" else "00"

                        //keep the tags in the order of applicationTags
                        val sortedTags = filteredTags.toSortedMap(object : Comparator<String> {
                            // Sorts by position in applicationTags. For example, {DFEE4B, 9F06,
                            // DFEE2D} becomes DFEE2D, 9F06, DFEE4B. Keys differing only in case
                            // get the same index and compare equal, so only one entry survives,
                            // holding the value put last.
                            override fun compare(first: String, second: String): Int =
                                applicationTags.indexOf(first.uppercase(Locale.ROOT))
                                    .compareTo(applicationTags.indexOf(second.uppercase(Locale.ROOT)))
                        })

                        // Throws when DFEE2D is absent or repeated. Inside the try, that exception
                        // is rewrapped as INVALID_CONFIGURATION_DATA.
                        val groupId = getApplicationGroupId(app)

                        result.add(
                            IdTechApplicationData(
                                groupId,
                                app.identifier,
                                toTlvByteArray(sortedTags),
                                app.partialSelection
                            )
                        )
                    }
                }
                catch (e: Exception) {
                    throw IdTechConfigurationException(
                        e,
                        IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                    )
                }
            } ?: throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )

        return result
    }

    @Throws(IdTechConfigurationException::class)
    fun getContactlessGroupData(): List<IdTechApplicationData?> {
        val result = ArrayList<IdTechApplicationData?>()
        properties.terminalConfiguration.configs?.firstOrNull{ config ->
            config.interfaceType == Config.InterfaceType.ContactlessEMV }
            ?.let { config ->
                try {
                        // Produces one group record per application, so applications sharing a
                        // group id each yield their own record.
                        config.applications.forEach { app ->
                            //leave out the application tags, except the group identifier
                            //TAG 0xDFEE2D has to only appear once (Group Identifier)
                            val filteredTags = app.tags
                                .filter { tag ->
                                    val tagId = tag.key.uppercase(Locale.ROOT)
                                    // DFEE2D is the only applicationTags member kept, so the group
                                    // identifier appears once and the other application-level tags
                                    // are dropped.
                                    tagId == "DFEE2D" || !applicationTags.contains(tagId)
                                }
                                .toMutableMap()

                            //add mandatory tags
                            filteredTags["5F2A"] = ChipDnaMobileUtils.padLeft(
                                properties.currency.numericCode,
                                '0',
                                4
                            )
                            // Overrides any configured 5F2A and 9F1A with the properties' currency
                            // and country, as getTerminalData does.
                            filteredTags["9F1A"] = ChipDnaMobileUtils.padLeft(
                                properties.countryCode,
                                '0',
                                4
                            )

                            // Sorts by key length, then alphabetically. For example, {DFEE2D,
                            // DF10, 9F1A, 5F2A} becomes 5F2A, 9F1A, DF10, DFEE2D. The comparison
                            // is case-sensitive, so a lowercase key sorts after uppercase keys of
                            // equal length.
                            val sortedTags = filteredTags.toSortedMap(compareBy<String>({ it.length }, { it }))
                            val groupId = getApplicationGroupId(app)

                            result.add(
                                IdTechApplicationData(
                                    groupId,
                                    app.identifier,
                                    toTlvByteArray(sortedTags),
                                    app.partialSelection
                                )
                            )
                        }

                }
                catch (e: Exception) {
                    throw IdTechConfigurationException(
                        e,
                        IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                    )
                }
            } ?: throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )
        return result
    }
    /**
     * Concatenates tag, length and value as hex, skipping DFEE4C in any letter case. The tag text
     * is emitted exactly as stored.
     */
    fun getIDTechTlvHex(tlvList: java.util.ArrayList<HexConverter.TlvData>): String {
        var newTLV = ""
        for (tlvData in tlvList) {
            val tag: String = tlvData.tag
            if (tag.lowercase(Locale.ROOT) != "dfee4c") {
                // Length is in bytes, as lowercase hex. A 10-byte value gives "a", and the next
                // check pads it to "0a". A length of 256 or more yields three or more characters.
                var lengthHex: String = tlvData.value.size.toString(16)
                if (tlvData.value.size.toString(16).length == 1) {
                    lengthHex = "0$lengthHex"
                }
                val valueHex: String = Common.getHexStringFromBytes(tlvData.value)
                newTLV += "${tlvData.tag}$lengthHex$valueHex"
            }
        }
        return newTLV
    }

    @Throws(IdTechConfigurationException::class)
    fun getEMVCAPublicKeyData(isCtls: Boolean): List<IdTechCAPublicKeyData?> {
        // Thrown outside the try, so it is not rewrapped and keeps the missing-data code.
        val caPublicKeys = properties.caPublicKeys
            ?: throw IdTechConfigurationException(
                IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
            )


        try {
            val keys = caPublicKeys.getAllCAPublicKeys()

            val result = ArrayList<IdTechCAPublicKeyData?>()

            keys.forEach {key ->
                val rid = HexConverter.hexToBytes(key.rid)
                // Only the first byte of the index is kept. An empty index throws
                // NoSuchElementException, reported as invalid.
                val index = HexConverter.hexToBytes(key.index).first()
                val checksum = HexConverter.hexToBytes(key.checksum)
                // Left-pads the exponent to 8 hex characters (4 bytes). For example, "03" becomes
                // "00000003".
                val exponent = HexConverter.hexToBytes(key.exponent.padStart(8, '0'))

                // Modulus byte count as hex. A 352-character modulus is 176 bytes, which gives
                // "b0".
                val modLenHex =
                    (key.modulus.length / 2).toString(16).padStart(2, '0')
                // Contactless pads on the left and contact pads on the right. For the 176-byte
                // case, contactless gives bytes 00 B0 and contact gives B0 00.
                val modLen = (
                    if(isCtls)
                        modLenHex.padStart(4, '0')
                    else
                        modLenHex.padEnd(4, '0'))
                        .let { modLen -> HexConverter.hexToBytes(modLen) }

                val modulus = HexConverter.hexToBytes(key.modulus)

                result.add(
                    IdTechCAPublicKeyData(
                        rid,
                        index,
                        1,
                        1,
                        checksum,
                        exponent,
                        modLen,
                        modulus
                    )
                )
            }

            return result
        }
        catch (e: Exception) {
            throw IdTechConfigurationException(
                e,
                IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    /**
     * Unlike getEMVCAPublicKeyData, this reads keys from the argument. A null checksum, exponent
     * or modulus becomes an empty array, while rid and index must be present.
     */
    @Throws(IdTechConfigurationException::class)
    fun getEMVDeviceCAPublicKeyData(caCapPublicKeyArrayList: ArrayList<CaPublicKey>): List<IdTechCAPublicKeyData?>
    {
        try {
            val result = ArrayList<IdTechCAPublicKeyData?>()

            caCapPublicKeyArrayList.forEach {key ->

                val rid = HexConverter.hexToBytes(key.rid)
                val index = HexConverter.hexToBytes(key.index).first()
                val checksum = if(key.checksum != null)
                    HexConverter.hexToBytes(key.checksum)
                    else ByteArray(0)
                val exponent = if(key.exponent!=null)
                    HexConverter.hexToBytes(key.exponent.padStart(8, '0'))
                    else ByteArray(0)

                val modLen = if(key.modulus!=null)
                {
                    // Always uses the contact layout (right-padded), so a 176-byte modulus gives
                    // B0 00.
                    val modLen =
                        (key.modulus.length / 2).toString(16).padStart(2, '0')

                    modLen.padEnd(4, '0').let { modLen -> HexConverter.hexToBytes(modLen) }
                }
                else ByteArray(0)

                val modulus = if(key.modulus!=null)
                    HexConverter.hexToBytes(key.modulus)
                else ByteArray(0)


                result.add(
                    IdTechCAPublicKeyData(
                        rid,
                        index,
                        1,
                        1,
                        checksum,
                        exponent,
                        modLen,
                        modulus
                    )
                )
            }

            return result
        }
        catch (e: Exception) {
            throw IdTechConfigurationException(
                e,
                IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    @Throws(IdTechConfigurationException::class)
    fun getApplicationGroupId(application: TerminalConfigurationApplication): Int {
        // Matches DFEE2D in any case, so "dfee2d" and "DFEE2D" on one application count as two and
        // cause a throw.
        val groupIds = application.tags.filter {entry ->
            entry.key.uppercase(Locale.ROOT) == "DFEE2D"
        }

        return if(groupIds.isEmpty() || groupIds.size > 1) {
            throw IdTechConfigurationException(
                IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
        else {
            // Parsed as hex. For example, "0A" gives 10, and non-hex text throws
            // NumberFormatException.
            groupIds.values.first().toInt(16)
        }
    }
}
