package com.valrefen.poilib.printer;

/**
 * A driver whose device supports printing.
 */
public interface PrinterDriver {
    void print(String text) throws com.valrefen.poilib.PoiLibFailureException;
}
