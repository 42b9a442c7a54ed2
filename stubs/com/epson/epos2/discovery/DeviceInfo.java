// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String deviceName;
    private final String ipAddress;
    private final String target;

    public DeviceInfo(String deviceName, String ipAddress, String target) {
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
        this.target = target;
    }

    public String getDeviceName() { return deviceName; }
    public String getIpAddress() { return ipAddress; }
    public String getTarget() { return target; }
}
