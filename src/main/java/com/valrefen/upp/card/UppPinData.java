package com.valrefen.upp.card;

import com.valrefen.poilib.PinData;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;

/**
 * An encrypted PIN as the device gives it: the PIN block as 16 hex digits followed by the KSN.
 */
public class UppPinData implements PinData {
    private static final int PIN_BLOCK_LENGTH = 16;
    /** Tag 0x99, the transaction PIN data of an EMV transaction. */
    private static final int PIN_DATA_TAG = 0x99;

    private final String pinBlock;
    private final String ksn;

    public UppPinData(final ImmutableByteBuffer data) {
        final String text = data.parseAsString(UppConstants.UPP_CHARSET).trim();
        this.pinBlock = text.length() >= PIN_BLOCK_LENGTH ? text.substring(0, PIN_BLOCK_LENGTH) : text;
        this.ksn = text.length() > PIN_BLOCK_LENGTH ? text.substring(PIN_BLOCK_LENGTH) : "";
    }

    /**
     * The PIN of an EMV transaction, or null when the card holder entered none.
     */
    public static UppPinData getFromTagsIfExists(final ChipTagHolder tagHolder) {
        final ChipTag tag = tagHolder.get(PIN_DATA_TAG);
        return tag == null ? null : new UppPinData(ImmutableByteBuffer.create(tag.getTextValue(), UppConstants.UPP_CHARSET));
    }

    @Override
    public String pinBlock() {
        return pinBlock;
    }

    @Override
    public String pinKsn() {
        return ksn;
    }
}
