// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/** Sends transaction commands (a map with Parameter.Command and its inputs) to the reader. */
public interface TransactionManager {
    void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler);
    void cancelLastCommand();
    void waitForCardRemoval(int timeoutSeconds, DeviceResponseHandler handler);
}
