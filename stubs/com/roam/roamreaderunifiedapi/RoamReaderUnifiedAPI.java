// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.constants.DeviceType;

import java.util.EnumMap;
import java.util.Map;

/** Hands out one simulated reader a device type (see SimulatedReader). */
public final class RoamReaderUnifiedAPI {
    private static final Map<DeviceType, SimulatedReader> READERS = new EnumMap<>(DeviceType.class);
    private static boolean productionMode;
    private static boolean debugLogging;

    private RoamReaderUnifiedAPI() {}

    public static synchronized DeviceManager getDeviceManager(DeviceType type) {
        return READERS.computeIfAbsent(type, SimulatedReader::new);
    }

    public static String getApiVersion() {
        return "stand-in";
    }

    public static void setProductionMode(boolean production) {
        productionMode = production;
    }

    public static void enableDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }
}
