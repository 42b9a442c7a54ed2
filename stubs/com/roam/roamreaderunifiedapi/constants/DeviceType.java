// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

public enum DeviceType {
    RP450c, RP45BT, RP45USB, MOBY5500, MOBY8500
}
