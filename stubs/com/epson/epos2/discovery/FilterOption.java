// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2.discovery;

public class FilterOption {
    private int portType;
    private String broadcast;
    private int deviceModel;
    private int epsonFilter;
    private int deviceType;

    public void setPortType(int portType) { this.portType = portType; }
    public void setBroadcast(String broadcast) { this.broadcast = broadcast; }
    public void setDeviceModel(int deviceModel) { this.deviceModel = deviceModel; }
    public void setEpsonFilter(int epsonFilter) { this.epsonFilter = epsonFilter; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
}
