// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

public interface SearchListener {
    void onDeviceDiscovered(Device device);
    void onDiscoveryComplete();
}
