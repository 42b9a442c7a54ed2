package com.valrefen.poilib.aidselection;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiAidSelectionFactory {

    private PoiAidSelectionFactory() { }

    /**
     * @return the driver as a AidSelectionDriver
     * @throws PoiLibFailureException NOT_SUPPORTED when its device does not support choosing a card application
     */
    public static AidSelectionDriver from(final PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver instanceof AidSelectionDriver) {
            return (AidSelectionDriver) driver;
        }
        throw new PoiLibFailureException("Device does not support choosing a card application", ErrorCodes.NOT_SUPPORTED);
    }
}
