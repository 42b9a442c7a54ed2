package com.valrefen.upp.card;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppContext;

import java.util.ArrayList;

/**
 * Turns a host answer into the tags the device takes with the authorization response: the host's
 * own EMV tags, the authorization response code (tag 0x8A, "00" approved or "05" declined) when
 * the host sent none, and the approval code.
 */
public final class UppLocalChipTagConverter {
    private static final int AUTHORIZATION_RESPONSE_CODE_TAG = 0x8A;

    private UppLocalChipTagConverter() { }

    public static ArrayList<ChipTag> parseHostResponseDataTags(final UppContext context,
                                                               final HostResponseData hostResponseData) {
        final ArrayList<ChipTag> tags = new ArrayList<>();
        if (hostResponseData == null) {
            return tags;
        }
        boolean hasResponseCode = false;
        if (hostResponseData.getChipData() != null) {
            for (final ChipTag tag : hostResponseData.getChipData()) {
                hasResponseCode |= tag.getId() == AUTHORIZATION_RESPONSE_CODE_TAG;
                tags.add(tag);
            }
        }
        final boolean approved = hostResponseData.getStatus() != null && hostResponseData.getStatus().isApproved();
        if (!hasResponseCode) {
            tags.add(ChipTag.createAscii(AUTHORIZATION_RESPONSE_CODE_TAG, approved ? "00" : "05"));
        }
        if (hostResponseData.getApprovalCode() != null) {
            tags.add(ChipTag.createAscii(UppChipTags.AUTHORIZATION_RESPONSE_APPROVAL_CODE, hostResponseData.getApprovalCode()));
        }
        context.getLogger().d("Host response tags: " + tags.size());
        return tags;
    }
}
