package com.valrefen.poilib.printer;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiPrinterFactory {

    private PoiPrinterFactory() { }

    /**
     * @return the driver as a PrinterDriver
     * @throws PoiLibFailureException NOT_SUPPORTED when its device does not support printing
     */
    public static PrinterDriver from(final PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver instanceof PrinterDriver) {
            return (PrinterDriver) driver;
        }
        throw new PoiLibFailureException("Device does not support printing", ErrorCodes.NOT_SUPPORTED);
    }
}
