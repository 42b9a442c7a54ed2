package com.valrefen.poilib.aio;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiAllInOneFactory {

    private PoiAllInOneFactory() { }

    /**
     * @return the driver as a AllInOneDriver
     * @throws PoiLibFailureException NOT_SUPPORTED when its device does not support the screens of an all-in-one terminal
     */
    public static AllInOneDriver from(final PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver instanceof AllInOneDriver) {
            return (AllInOneDriver) driver;
        }
        throw new PoiLibFailureException("Device does not support the screens of an all-in-one terminal", ErrorCodes.NOT_SUPPORTED);
    }
}
