package com.valrefen.poilib;

/**
 * A payment device could not be connected to.
 */
public class PoiDeviceConnectionError extends Exception {

    public enum Type {
        INVALID_DEVICE,
        SOCKET_ERROR
    }

    private final Type type;

    public PoiDeviceConnectionError(final Type type, final String message) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
