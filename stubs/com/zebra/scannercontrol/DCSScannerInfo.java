// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int scannerID;
    private final String scannerName;
    private final String connectionType;
    private final boolean active;

    public DCSScannerInfo(int scannerID, String scannerName, String connectionType, boolean active) {
        this.scannerID = scannerID;
        this.scannerName = scannerName;
        this.connectionType = connectionType;
        this.active = active;
    }

    public int getScannerID() { return scannerID; }
    public String getScannerName() { return scannerName; }
    public String getConnectionType() { return connectionType; }
    public boolean isActive() { return active; }
}
