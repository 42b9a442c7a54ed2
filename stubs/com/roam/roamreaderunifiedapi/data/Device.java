// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

/** A reader found by a search: its type, link and name. */
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public DeviceType getDeviceType() { return deviceType; }
    public CommunicationType getConnectionType() { return connectionType; }
    public String getName() { return name; }
    public String getIdentifier() { return identifier; }

    @Override
    public String toString() {
        return deviceType + " " + name + " (" + connectionType + ", " + identifier + ")";
    }
}
