package com.valrefen.poilib.host;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;

/**
 * Makes the host support named in the device configuration.
 */
public final class HostSupportFactory {

    private HostSupportFactory() { }

    /**
     * @param hostSupportClass the full name of a HostSupport class with a (PoiDeviceProperties,
     *                         LocalStorageHelper, Logger) constructor
     * @return the host support, or null when the class is empty, unknown or cannot be made
     */
    public static HostSupport getHostSupportInstance(final String hostSupportClass,
                                                     final PoiDeviceProperties properties,
                                                     final LocalStorageHelper localStorageHelper,
                                                     final Logger logger) {
        if (hostSupportClass == null || hostSupportClass.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(hostSupportClass)
                    .asSubclass(HostSupport.class)
                    .getConstructor(PoiDeviceProperties.class, LocalStorageHelper.class, Logger.class)
                    .newInstance(properties, localStorageHelper, logger);
        } catch (ReflectiveOperationException | ClassCastException e) {
            if (logger != null) {
                logger.e("Cannot create host support " + hostSupportClass, e);
            }
            return null;
        }
    }
}
