/*
 * Serializes config ids, or ids with values, into CONFIG_READ and CONFIG_WRITE payloads through
 * UppPayloadBuilder. Both builders share addId for the id part and write FS only between elements,
 * never before the first or after the last. The known ids are grouped by block once, when the
 * class loads.
 */
package com.valrefen.upp.config;

import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Builds CONFIG_READ and CONFIG_WRITE messages. Each element is its group and index as 4 digits
 * each, separated by GS (0x1D); a write adds GS and the value. Elements are separated by FS.
 */
public final class ConfigRequestHelper {
    static final byte GS = 0x1D;

    /**
     * The known ids of each block, in declaration order.
     */
    public static final Map<KnownConfigId.BlockId, List<KnownConfigId>> configMap;

    static {
        // Every block gets a list first, so a block that no id names maps to an empty list, not to
        // null. EnumMap iterates blocks in enum order.
        final Map<KnownConfigId.BlockId, List<KnownConfigId>> map = new EnumMap<>(KnownConfigId.BlockId.class);
        for (final KnownConfigId.BlockId blockId : KnownConfigId.BlockId.values()) {
            map.put(blockId, new ArrayList<>());
        }
        for (final KnownConfigId id : KnownConfigId.values()) {
            map.get(id.getBlockId()).add(id);
        }
        for (final Map.Entry<KnownConfigId.BlockId, List<KnownConfigId>> entry : map.entrySet()) {
            // The lists are made read-only through the map entries before the map itself is
            // wrapped.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        configMap = Collections.unmodifiableMap(map);
    }

    private ConfigRequestHelper() { }

    /**
     * No ids give an empty payload. A read of EMV_AID_3 writes "0020", GS, "0003".
     */
    public static UppMessage createConfigReadMessage(final ConfigId... ids) {
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                builder.fs();
            }
            addId(builder, ids[i]);
        }
        return new UppMessage(UppMessageId.CONFIG_READ, builder.build());
    }

    public static UppMessage createConfigWriteMessage(final ConfigElementRequest... requests) {
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        for (int i = 0; i < requests.length; i++) {
            if (i > 0) {
                builder.fs();
            }
            addId(builder, requests[i].getId());
            // The value follows its id's GS as given, with no padding or length prefix.
            builder.add(GS).add(requests[i].getValue());
        }
        return new UppMessage(UppMessageId.CONFIG_WRITE, builder.build());
    }

    private static void addId(final UppPayloadBuilder builder, final ConfigId id) {
        // Pads group and index to four digits each: ENCRYPTION_METHOD becomes "0091", GS, "0001".
        builder.add(id.getGroup(), 4).add(GS).add(id.getIndex(), 4);
    }
}
