package com.valrefen.poilib.chip;

/**
 * Tags this library adds to a card's tags.
 */
public final class FPTags {

    private FPTags() { }

    /**
     * Marks a card holder verified on their own device: in the form of the Card Transaction
     * Qualifiers (9F6C), byte 2 = 80, "consumer device CVM performed".
     */
    public static final ChipTag CDCVMTag = ChipTag.createAsciiFromHex(0xFFFF02, "0080");
}
