package com.valrefen.poilib.flow;

/**
 * An event a device state machine sends to the POS side; its type tells which subclass it is.
 */
public class PoiEvent {
    private final PoiEventType type;

    public PoiEvent(final PoiEventType type) {
        this.type = type;
    }

    public PoiEventType getType() {
        return type;
    }

    /**
     * @return this event, for the listener to cast to the class its type stands for
     */
    public Object getValue() {
        return this;
    }
}
