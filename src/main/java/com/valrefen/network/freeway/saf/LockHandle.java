package com.valrefen.network.freeway.saf;

import java.util.UUID;

/**
 * Proves who locked a stored record; only the holder's handle unlocks it.
 */
public final class LockHandle {
    private final String value;

    public LockHandle() {
        this(UUID.randomUUID().toString());
    }

    public LockHandle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
