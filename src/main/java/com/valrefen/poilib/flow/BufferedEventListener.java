package com.valrefen.poilib.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes events on to the attached listener, keeping them while none is attached and handing
 * them over when one is.
 */
public class BufferedEventListener implements PoiEventListener {
    private final List<PoiEvent> pending = new ArrayList<>();
    private PoiEventListener listener;

    /**
     * @param clearPending drop the events kept so far instead of handing them over
     */
    public synchronized void setEventListener(final PoiEventListener listener, final boolean clearPending) {
        this.listener = listener;
        if (clearPending) {
            pending.clear();
        }
        if (listener != null) {
            for (PoiEvent event : pending) {
                listener.onEvent(event);
            }
            pending.clear();
        }
    }

    public synchronized void removeEventListener() {
        listener = null;
    }

    @Override
    public synchronized void onEvent(final PoiEvent event) {
        if (listener == null) {
            pending.add(event);
        } else {
            listener.onEvent(event);
        }
    }
}
