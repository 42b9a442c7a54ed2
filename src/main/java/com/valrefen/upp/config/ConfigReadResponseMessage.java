package com.valrefen.upp.config;

import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's answer to CONFIG_READ: a status character ('0' is success), then for each id read
 * an FS and its group, index and value separated by GS.
 */
public class ConfigReadResponseMessage {
    private static final char SUCCESS = '0';

    private final char status;
    private final Map<String, String> values = new HashMap<>();

    public ConfigReadResponseMessage(final UppMessage message) {
        final String data = message.getData().parseAsString(UppConstants.UPP_CHARSET);
        this.status = data.isEmpty() ? 0 : data.charAt(0);
        final String[] elements = data.split("\u001c", -1);
        for (int i = 1; i < elements.length; i++) {
            final String[] parts = elements[i].split("\u001d", -1);
            if (parts.length == 3) {
                try {
                    values.put(key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])), parts[2]);
                } catch (NumberFormatException ignored) {
                    // An element without numeric group and index names no value.
                }
            }
        }
    }

    private static String key(final int group, final int index) {
        return group + ":" + index;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }

    public char getStatus() {
        return status;
    }

    /**
     * The value read for id, or null when the answer holds none.
     */
    public String getValue(final ConfigId id) {
        return values.get(key(id.getGroup(), id.getIndex()));
    }
}
