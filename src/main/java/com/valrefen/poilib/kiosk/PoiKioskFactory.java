package com.valrefen.poilib.kiosk;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiKioskFactory {

    private PoiKioskFactory() { }

    /**
     * @return the driver as a KioskDriver
     * @throws PoiLibFailureException NOT_SUPPORTED when its device does not support kiosk mode
     */
    public static KioskDriver from(final PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver instanceof KioskDriver) {
            return (KioskDriver) driver;
        }
        throw new PoiLibFailureException("Device does not support kiosk mode", ErrorCodes.NOT_SUPPORTED);
    }
}
