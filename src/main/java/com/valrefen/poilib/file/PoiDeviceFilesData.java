/*
 * Holds a device's answer to a files request, with the device configuration when one was given.
 */
package com.valrefen.poilib.file;

import com.valrefen.poilib.DeviceConfiguration;

import java.util.List;

public class PoiDeviceFilesData {
    private final DeviceConfiguration configuration;
    private final List<PoiDeviceFile> files;

    /**
     * The one-argument form leaves the configuration null, so getDeviceConfiguration may return
     * null.
     */
    public PoiDeviceFilesData(final List<PoiDeviceFile> files) {
        this(null, files);
    }

    public PoiDeviceFilesData(final DeviceConfiguration configuration, final List<PoiDeviceFile> files) {
        this.configuration = configuration;
        this.files = files;
    }

    public DeviceConfiguration getDeviceConfiguration() {
        return configuration;
    }

    public List<PoiDeviceFile> getFiles() {
        return files;
    }
}
