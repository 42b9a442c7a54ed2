package com.valrefen.poilib;

import com.valrefen.poilib.file.PoiDeviceFile;

import java.util.List;

/**
 * A device's identity and files, as a driver reports them for device management.
 */
public abstract class DeviceConfiguration {
    /**
     * @return the identifier of the device, unique across devices
     */
    public abstract String poiDeviceIdentifier();

    public abstract String libraryVersion();

    public abstract DeviceDetail deviceDetails();

    public abstract List<PoiDeviceFile> files();

    public abstract String toJson();
}
