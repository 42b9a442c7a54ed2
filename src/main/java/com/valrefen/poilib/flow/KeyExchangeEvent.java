package com.valrefen.poilib.flow;

import com.valrefen.poilib.InteracData;

/**
 * The device asks the POS for a key exchange with the host.
 */
public class KeyExchangeEvent extends PoiEvent {
    private final InteracData interacData;

    public KeyExchangeEvent(final InteracData interacData) {
        super(PoiEventType.KEY_EXCHANGE);
        this.interacData = interacData;
    }

    public InteracData getInteracData() {
        return interacData;
    }
}
