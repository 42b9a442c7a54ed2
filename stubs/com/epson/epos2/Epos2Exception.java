// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
