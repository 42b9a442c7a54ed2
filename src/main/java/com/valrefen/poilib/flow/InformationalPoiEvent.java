/*
 * An INFORMATIONAL event that carries a free-text message, which toString shows after the class
 * name.
 */
package com.valrefen.poilib.flow;

public class InformationalPoiEvent extends PoiEvent {
    private final String message;

    public InformationalPoiEvent(final String message) {
        super(PoiEventType.INFORMATIONAL);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, the message "Ready" gives "InformationalPoiEvent: Ready", and a null
        // message shows as "null".
        return "InformationalPoiEvent: " + message;
    }
}
