package com.tellalix.chipdnamobile

/** Tags (hex values by tag) as BER-TLV bytes, in the map's order. */
internal fun toTlvByteArray(tags: Map<String, String>): ByteArray =
    HexConverter.hexToBytes(ChipDnaMobileUtils.buildTlvString(tags))
