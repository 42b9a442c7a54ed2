package com.valrefen.poilib;

/**
 * A request from the POS side to a device state machine, with its optional payload.
 */
public class PosRequestMessage {

    private final PosRequestMessageType type;
    private final Object data;

    public PosRequestMessage(final PosRequestMessageType type) {
        this(type, null);
    }

    public PosRequestMessage(final PosRequestMessageType type, final Object data) {
        this.type = type;
        this.data = data;
    }

    public PosRequestMessageType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
