package com.valrefen.network.freeway;

import java.util.UUID;

/**
 * Identifies one transaction attempt towards Freeway: store, terminal, a unique id and the time
 * the id was made. It is sent unmasked in the PosSyncId header and kept as text in the SaF store;
 * toString masks the store and terminal.
 */
public final class PosSyncId {
    private static final String SEPARATOR = ";";

    private final String storeId;
    private final String terminalId;
    private final String guid;
    private final long timestamp;

    public PosSyncId(MaskedString storeId, MaskedString terminalId) {
        this(raw(storeId), raw(terminalId), UUID.randomUUID());
    }

    public PosSyncId(MaskedString storeId, MaskedString terminalId, UUID guid) {
        this(raw(storeId), raw(terminalId), guid);
    }

    public PosSyncId(String storeId, String terminalId, UUID guid) {
        this(storeId, terminalId, guid.toString(), System.currentTimeMillis());
    }

    /**
     * Reads the form toUnmaskedString writes.
     */
    public PosSyncId(String unmasked) {
        String[] parts = unmasked.split(SEPARATOR, -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid PosSyncId: " + unmasked);
        }
        this.storeId = parts[0];
        this.terminalId = parts[1];
        this.guid = parts[2];
        this.timestamp = Long.parseLong(parts[3]);
    }

    private PosSyncId(String storeId, String terminalId, String guid, long timestamp) {
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.guid = guid;
        this.timestamp = timestamp;
    }

    private static String raw(MaskedString value) {
        return value == null ? null : value.getRaw();
    }

    public String getGuid() {
        return guid;
    }

    /**
     * The same attempt with the current time, for a record that is sent again after a decline.
     */
    public PosSyncId withNewTimestamp() {
        return new PosSyncId(storeId, terminalId, guid, System.currentTimeMillis());
    }

    public String toUnmaskedString() {
        return storeId + SEPARATOR + terminalId + SEPARATOR + guid + SEPARATOR + timestamp;
    }

    @Override
    public String toString() {
        return new MaskedString(storeId) + SEPARATOR + new MaskedString(terminalId) + SEPARATOR + guid + SEPARATOR + timestamp;
    }
}
