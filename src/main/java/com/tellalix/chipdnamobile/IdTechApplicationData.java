package com.tellalix.chipdnamobile;

/**
 * One AID's configuration for the reader, with its contactless group when it has one.
 */
public class IdTechApplicationData {
    private final Integer groupId;
    private final String aid;
    private final byte[] tlvData;
    private final boolean partialSelection;

    IdTechApplicationData(Integer groupId, String aid, byte[] tlvData, boolean partialSelection) {
        this.groupId = groupId;
        this.aid = aid;
        this.tlvData = tlvData;
        this.partialSelection = partialSelection;
    }

    Integer getGroupId() { return groupId; }

    String getAid() { return aid; }

    byte[] getTlvData() { return tlvData; }

    boolean isPartialSelection() { return partialSelection; }
}
