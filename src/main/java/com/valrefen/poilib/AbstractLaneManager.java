package com.valrefen.poilib;

import com.valrefen.poilib.flow.PoiEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the attached device drivers by lane id, routes each lane's events to the listener set
 * for it, and reports lanes attached, removed, opened and closed.
 */
public abstract class AbstractLaneManager<T> {

    private final Map<T, PoiDeviceDriver> lanes = new LinkedHashMap<>();
    private LaneConnectionListener<T> connListener;
    private volatile LaneStatusListener<? super T> laneStatusListener;

    /**
     * @return an id no attached lane has
     * @throws IllegalStateException when no lane is free
     */
    protected abstract T nextLaneId(Map<T, PoiDeviceDriver> attachedLanes);

    /**
     * Attaches a driver to a free lane; the driver reports its lane's state to this manager.
     */
    public T attachLane(final PoiDeviceDriver driver) {
        final T laneId;
        final LaneConnectionListener<T> listener;
        synchronized (this) {
            laneId = nextLaneId(lanes);
            lanes.put(laneId, driver);
            listener = connListener;
        }
        driver.setDeviceCallbacks(new PoiDeviceCallbacks() {
            @Override
            public void onLaneOpened(final PoiDevice device) {
                final LaneStatusListener<? super T> status = laneStatusListener;
                if (status != null) {
                    status.onLaneOpened(laneId);
                }
            }

            @Override
            public void onLaneClosed(final PoiDevice device) {
                final LaneStatusListener<? super T> status = laneStatusListener;
                if (status != null) {
                    status.onLaneClosed(laneId);
                }
            }

            @Override
            public void deviceRemoved(final PoiDevice device) {
                detachLane(laneId);
            }
        });
        if (listener != null) {
            listener.onLaneAttached(laneId, driver);
        }
        return laneId;
    }

    private void detachLane(final T laneId) {
        final PoiDeviceDriver driver;
        final LaneConnectionListener<T> listener;
        synchronized (this) {
            driver = lanes.remove(laneId);
            listener = connListener;
        }
        if (driver != null) {
            driver.removeEventListener();
            if (listener != null) {
                listener.onLaneRemoved(laneId, driver);
            }
        }
    }

    public synchronized PoiDeviceDriver getLane(final T laneId) {
        return lanes.get(laneId);
    }

    public synchronized Map<T, PoiDeviceDriver> enumerateAllLanes() {
        return new LinkedHashMap<>(lanes);
    }

    public synchronized void setConnListener(final LaneConnectionListener<T> connListener) {
        this.connListener = connListener;
    }

    public synchronized void setLaneStatusListener(final LaneStatusListener<? super T> laneStatusListener) {
        this.laneStatusListener = laneStatusListener;
    }

    /**
     * Sends the lane's events to the listener.
     *
     * @param clearPending drop the events the lane kept while it had no listener
     */
    public void setLaneListener(final T laneId, final boolean clearPending, final PoiEventListener listener) {
        final PoiDeviceDriver driver = getLane(laneId);
        if (driver != null) {
            driver.attachEventListener(listener, clearPending);
        }
    }

    public void removeLaneListener(final T laneId) {
        final PoiDeviceDriver driver = getLane(laneId);
        if (driver != null) {
            driver.removeEventListener();
        }
    }
}
