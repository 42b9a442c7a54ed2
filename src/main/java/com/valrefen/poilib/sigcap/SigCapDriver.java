package com.valrefen.poilib.sigcap;

/**
 * A driver whose device supports signature capture.
 */
public interface SigCapDriver {
    void sigCap(com.valrefen.poilib.SigCapRequest request) throws com.valrefen.poilib.PoiLibFailureException;
}
