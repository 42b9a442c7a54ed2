// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

public class CommandPacket {
    private final String smsPackagePath;

    public CommandPacket(String smsPackagePath) {
        this.smsPackagePath = smsPackagePath;
    }

    public String getSmsPackagePath() {
        return smsPackagePath;
    }
}
