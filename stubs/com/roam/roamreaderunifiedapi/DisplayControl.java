// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.constants.DisplayTextCharset;

/** The reader's screen. */
public interface DisplayControl {
    void writeText(int row, int column, DisplayTextCharset charset, String text, DeviceResponseHandler handler);
}
