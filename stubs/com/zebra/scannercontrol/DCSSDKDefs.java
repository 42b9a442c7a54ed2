// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

public class DCSSDKDefs {
    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS,
        DCSSDK_RESULT_FAILURE
    }

    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_SNAPI
    }

    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_DEVICE_SCAN_ENABLE,
        DCSSDK_DEVICE_SCAN_DISABLE
    }

    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_BARCODE(1),
        DCSSDK_EVENT_SCANNER_APPEARANCE(1 << 1),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(1 << 2),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(1 << 3),
        DCSSDK_EVENT_SESSION_TERMINATION(1 << 4);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }
}
