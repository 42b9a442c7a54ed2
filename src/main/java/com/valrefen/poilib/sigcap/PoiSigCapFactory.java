package com.valrefen.poilib.sigcap;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiSigCapFactory {

    private PoiSigCapFactory() { }

    /**
     * @return the driver as a SigCapDriver
     * @throws PoiLibFailureException NOT_SUPPORTED when its device does not support signature capture
     */
    public static SigCapDriver from(final PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver instanceof SigCapDriver) {
            return (SigCapDriver) driver;
        }
        throw new PoiLibFailureException("Device does not support signature capture", ErrorCodes.NOT_SUPPORTED);
    }
}
