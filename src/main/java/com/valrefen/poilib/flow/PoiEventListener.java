/*
 * The single callback through which a PoiEvent reaches the POS side.
 */
package com.valrefen.poilib.flow;

public interface PoiEventListener {
    void onEvent(PoiEvent event);
}
