package com.valrefen.upp.card;

import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.util.Hex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AID the device offered, with the tags that came with it (label, priority ...).
 */
public class UppAid extends Aid {
    /** Tag 0x4F, the application identifier. */
    public static final int AID_TAG = 0x4F;
    /** Tag 0x50, the application label. */
    private static final int LABEL_TAG = 0x50;

    private final Map<Integer, ChipTag> tagMap;

    /**
     * From a single AID tag (0x4F or 0x84).
     */
    public UppAid(final ChipTag aidTag) {
        super(Hex.encode(aidTag.getValue()), null);
        this.tagMap = Collections.singletonMap(aidTag.getId(), aidTag);
    }

    /**
     * From the tags of one AID list entry, which hold the AID in tag 0x4F.
     */
    public UppAid(final Map<Integer, ChipTag> tags) {
        super(Hex.encode(tags.get(AID_TAG).getValue()),
                tags.containsKey(LABEL_TAG) ? tags.get(LABEL_TAG).getTextValue() : null);
        this.tagMap = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    public Map<Integer, ChipTag> getTagMap() {
        return tagMap;
    }

    /**
     * The AID as the device takes it back in an AID selection.
     */
    public String getUppTag() {
        return getAid();
    }

    @Override
    public String toString() {
        return getAid();
    }
}
