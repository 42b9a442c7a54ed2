package com.valrefen.upp.config;

/**
 * A configuration id given by the POS as "group:index", e.g. "7:15".
 */
public final class InputConfigId implements ConfigId {
    private final int group;
    private final int index;

    private InputConfigId(final int group, final int index) {
        this.group = group;
        this.index = index;
    }

    /**
     * @throws IllegalArgumentException when the key is not two numbers joined by ':'.
     */
    public static ConfigId get(final String key) {
        final String[] parts = key == null ? new String[0] : key.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid Config Key: " + key);
        }
        return new InputConfigId(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
