/*
 * Stand-in for the IDTech device SDK (not served by any registry): the firmware updater a reader
 * is handed; it reports to its FirmwareUpdateToolMsg.
 */
package com.idtechproducts.device.audiojack.tools;

import android.content.Context;

public class FirmwareUpdateTool {
    final FirmwareUpdateToolMsg callback;

    public FirmwareUpdateTool(FirmwareUpdateToolMsg callback, Context context) {
        this.callback = callback;
    }

    public FirmwareUpdateToolMsg getCallback() {
        return callback;
    }
}
