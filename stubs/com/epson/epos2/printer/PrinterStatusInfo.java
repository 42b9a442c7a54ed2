// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2.printer;

/** Printer status: 1 is true, 0 false, -1 a field the model does not report. */
public class PrinterStatusInfo {
    private final int connection;

    PrinterStatusInfo(boolean connected) {
        this.connection = connected ? 1 : 0;
    }

    public int getConnection() { return connection; }
    public int getOnline() { return connection; }
    public int getCoverOpen() { return 0; }
    public int getPaper() { return 0; }
    public int getPaperFeed() { return 0; }
    public int getPanelSwitch() { return 0; }
    public int getWaitOnline() { return -1; }
    public int getDrawer() { return 0; }
    public int getErrorStatus() { return 0; }
    public int getAutoRecoverError() { return -1; }
    public int getBuzzer() { return -1; }
    public int getAdapter() { return -1; }
    public int getBatteryLevel() { return -1; }
    public int getRemovalWaiting() { return -1; }
    public int getUnrecoverError() { return -1; }
}
