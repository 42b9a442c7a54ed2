package vmos.vitamojo.common.payment.valrefen;

import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.FccLane;
import com.valrefen.fcc.LaneProgressListener;
import com.valrefen.poilib.LaneConnectionListener;
import com.valrefen.poilib.LaneStatusListener;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.properties.PoiDeviceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 *      SimpleFccManager ensures that each FccSingleLaneManager is only created once for every lane id,
 *      and forwards lane attach, remove, open, close and progress events to it.
 */


public class SimpleFccManager {

    /**
     * Guards creation of FccSingleLaneManager entries, so the attach callback and
     * getSingleLaneManager never create two managers for the same lane id.
     */
    private final Object laneLock = new Object();
    private final FccKernel kernel;
    /**
     * Keyed by lane id and kept sorted by the TreeMap. This class adds entries but never removes
     * them, so a lane that detaches keeps its manager here.
     */
    private final TreeMap<Integer, FccSingleLaneManager> fccLanes;
    /**
     * Optional application listener. While it is null, attach and remove events are not passed on
     * to the application.
     */
    private LaneConnectionListener<Integer> laneConnectionListener;
    private HashMap<Integer, FccCompositeLaneListener> singleLaneListeners;

    /**
     * @param fccKernel            An instance of FccKernel
     * @param listenForMsgProgress true if the application should be notified of progress messages
     *                             from the lane.
     */
    public SimpleFccManager(final FccKernel fccKernel, final boolean listenForMsgProgress) {
        // The callbacks registered below capture this instance, so kernel lane events are routed
        // into this manager's fccLanes map.
        this.kernel = fccKernel;
        this.fccLanes = new TreeMap<>();
        this.laneConnectionListener = null;
        this.singleLaneListeners = new HashMap<>();

        // Set up the callback so we will know when a lane is attached/removed
        fccKernel.setLaneConnListener(new LaneConnectionListener<Integer>() {
            @Override
            public void onLaneRemoved(Integer laneId, PoiDeviceDriver poiDeviceDriver) {
                // The application listener is told before the lane's own listener receives
                // LaneRemoved.
                if (laneConnectionListener != null) {
                    laneConnectionListener.onLaneRemoved(laneId, poiDeviceDriver);
                }
                // Dropping the status listener stops open and close events for a lane that is
                // gone. The FccSingleLaneManager stays in fccLanes and is reused if the same id
                // attaches again.
                if (laneId != null) {
                    fccKernel.removeLaneStatusListener(laneId);
                }

                if(fccLanes.get(laneId) !=null){
                    FccCompositeLaneListener listener = fccLanes.get(laneId).getListener();
                    if (listener != null) {
                        listener.onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneRemoved.INSTANCE);
                    }else{
                        System.err.println("Listener is null for laneId: " + laneId);
                    }
                }else {
                    System.err.println("FccLane is null for laneId: " + laneId);
                }
            }

            @Override
            public void onLaneAttached(Integer laneId, PoiDeviceDriver poiDeviceDriver) {
                // A manager is created only when the id is absent, so a lane that is detached and
                // re-attached keeps its earlier FccSingleLaneManager.
                synchronized (laneLock) {
                    if (fccLanes.get(laneId) == null) {
                        fccLanes.put(laneId, new FccSingleLaneManager(SimpleFccManager.this, laneId));
                    }
                }
                // A new status listener is registered on every attach. Events for ids that have no
                // manager in fccLanes are ignored.
                fccKernel.addLaneStatusListener(laneId, new LaneStatusListener<Integer>() {
                    @Override
                    public void onLaneOpened(Integer laneId) {
                        System.out.println("on lane opened listener");
                        if (fccLanes.get(laneId) != null) {
                            fccLanes.get(laneId).getListener().onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen.INSTANCE);
                        }
                    }

                    @Override
                    public void onLaneClosed(Integer laneId) {
                        System.out.println("on lane closed listener");
                        if (fccLanes.get(laneId) != null) {
                        fccLanes.get(laneId).getListener().onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneClosed.INSTANCE);
                        }
                    }
                });
                // The application is told only after the lane entry and status listener exist, so
                // a call to getSingleLaneManager from its callback finds the same instance.
                if (laneConnectionListener != null) {
                    laneConnectionListener.onLaneAttached(laneId, poiDeviceDriver);
                }

                // Report open if the lane is already open, otherwise just attached
                FccSingleLaneManager lane = fccLanes.get(laneId);
                if (lane != null) {
                    if (lane.isOpen()) {
                        lane.getListener().onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneOpen.INSTANCE);
                    } else {
                        lane.getListener().onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus.LaneAttached.INSTANCE);
                    }

                }

            }
        });

        // Optional progress listener
        if (listenForMsgProgress) {
            // Progress for a lane id with no manager is dropped. Otherwise the latest message is
            // stored on that lane.
            fccKernel.setProgressListener(new LaneProgressListener() {
                @Override
                public void onProgress(int laneId, PoiDeviceProgressMessage message) {
                    System.out.println("LaneProgressListener "+message);
                    FccSingleLaneManager lane = fccLanes.get(laneId);
                    if (lane != null) {
                        lane.setCurrentProgressMessage(message);
                    }
                }
            });
        }
    }



    /**
     * @return the current LaneConnectionListener attached to the FccManager.
     */
    public LaneConnectionListener<Integer> getLaneConnectionListener() {
        return laneConnectionListener;
    }

    /**
     * Set a reference to a LaneConnectionListener for FccManager to pass along lane attach and remove events
     * to the application.
     *
     * @param laneConnectionListener a listener the application has defined to listen for lane
     *                               connection events.
     */
    public void setLaneConnectionListener(LaneConnectionListener<Integer> laneConnectionListener) {
        this.laneConnectionListener = laneConnectionListener;
    }

    /**
     * @return a map of lane ids to their composite lane listeners.
     */

    public HashMap<Integer, FccCompositeLaneListener> getSingleLaneListeners() {
        return singleLaneListeners;
    }

    /**
     * @return a reference to the current running instance of {@link FccKernel}.
     */
    public FccKernel getKernel() {
        return this.kernel;
    }

    /**
     * @param laneId a lane id.
     * @return a FccSingleLaneManager instance for the provided lane id
     */
    public FccSingleLaneManager getSingleLaneManager(int laneId) {
        // Uses the same lock as the attach callback, so whichever runs first creates the manager
        // and the other gets the same instance. This also means a caller may create a manager
        // before its lane is attached.
        synchronized (laneLock) {
            FccSingleLaneManager lane = fccLanes.get(laneId);
            if (lane == null) {
                lane = new FccSingleLaneManager(this, laneId);
                fccLanes.put(laneId, lane);
            }
            return lane;
        }
    }

    /**
     * @return true if the given device is already attached to the kernel as one of its pin pads,
     * otherwise false.
     */
    public boolean isAttached(PoiDevice intendedPoiDevice) {
        // A device with no properties or no name counts as not attached, so attachLane will go on
        // to attach it.
        PoiDeviceProperties props = intendedPoiDevice.getProperties();
        if (props == null) {
            return false;
        }
        String deviceName = props.getName();
        if (deviceName == null) {
            return false;
        }
        // Devices are matched by name only, so two devices with the same name are treated as the
        // same pin pad.
        for (FccLane lane : kernel.getLanes()) {
            PoiDeviceProperties attachedDeviceProps = lane.getDriver().getUnderlyingDevice().getProperties();
            if (deviceName.equals(attachedDeviceProps.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * attach a pin pad to the kernel, and allow 60 seconds for the attachment process to complete.
     *
     * @param device to attach
     * @throws PoiDeviceConnectionError if there was an issue connecting to the device
     */
    public void attachLane(PoiDevice device)
            throws PoiDeviceConnectionError {
        // Skips a device already on a lane, so calling this twice does not add a second lane. The
        // name is non-null here because isAttached returned true.
        if (isAttached(device)) {
            kernel.getLogger().i("Device " + device.getProperties().getName() + " is already attached!");
            return;
        }
        // 60000 ms gives the 60-second attach window.
        kernel.attachLane(device.getDeviceDriver(), 60000);
    }

    /**
     * Removes a pin pad from the kernel if it exists.
     *
     * @param deviceName the name of the device to remove from the kernel if it exists.
     */
    public void removeLaneIfAttached(String deviceName) {
        if (deviceName == null) {
            return;
        }
        // A null result means no lane holds this device, and nothing is removed.
        Integer existingLaneId = kernel.getLaneIdIfAttached(deviceName);
        if (existingLaneId != null) {
            kernel.getLogger().w("Lane " + existingLaneId + " device was removed. Attempting driver cleanup.");
            kernel.removeLane(existingLaneId);
        }
    }

    /**
     * @return a list of all lanes with attached devices.
     */
    public List<FccSingleLaneManager> getLanesWithAttachedDevices() {
        // Builds a new list on each call, in ascending lane id order from the TreeMap.
        List<FccSingleLaneManager> lanes = new ArrayList<>();
        synchronized (laneLock) {
            for (FccSingleLaneManager lane : fccLanes.values()) {
                if (lane.hasDeviceAttached()) {
                    lanes.add(lane);
                }
            }
        }
        return lanes;
    }


}
