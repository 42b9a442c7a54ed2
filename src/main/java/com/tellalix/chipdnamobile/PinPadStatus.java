package com.tellalix.chipdnamobile;

/**
 * What the PIN pad told about itself: make, model, firmware and serial number, and whether it is
 * connected and configured.
 */
class PinPadStatus {
    private String deviceId;
    private String make;
    private String model;
    private String firmwareName;
    private String firmwareVersion;
    private String serialNumber;
    private String deviceRevision;
    private volatile boolean connected;
    private volatile boolean configured;

    String getDeviceId() { return deviceId; }
    void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    String getMake() { return make; }
    void setMake(String make) { this.make = make; }
    String getModel() { return model; }
    void setModel(String model) { this.model = model; }
    String getFirmwareName() { return firmwareName; }
    void setFirmwareName(String firmwareName) { this.firmwareName = firmwareName; }
    String getFirmwareVersion() { return firmwareVersion; }
    void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    String getSerialNumber() { return serialNumber; }
    void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    String getDeviceRevision() { return deviceRevision; }
    void setDeviceRevision(String deviceRevision) { this.deviceRevision = deviceRevision; }
    boolean isConnected() { return connected; }
    void setConnected(boolean connected) { this.connected = connected; }
    boolean isConfigured() { return configured; }
    void setConfigured(boolean configured) { this.configured = configured; }
}
