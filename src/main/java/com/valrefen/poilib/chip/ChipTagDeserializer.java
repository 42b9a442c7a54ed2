package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Base64_2;
import com.valrefen.poilib.util.Hex;

import java.util.List;

public final class ChipTagDeserializer {

    private ChipTagDeserializer() { }

    /**
     * Reads Base64 encoded BER-TLV, as the host sends chip data.
     */
    public static List<ChipTag> deserializeTags(final String base64Tlv) {
        return Tlv.read(Base64_2.decode(base64Tlv, 0));
    }

    /**
     * Reads hex encoded BER-TLV, e.g. "9F02060000000012349A03250101".
     */
    public static List<ChipTag> deserializeEmvTlvTags(final String hexTlv) {
        return Tlv.read(Hex.decode(hexTlv.replace(" ", "")));
    }
}
