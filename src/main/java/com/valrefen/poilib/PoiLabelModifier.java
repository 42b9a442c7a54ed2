package com.valrefen.poilib;

/**
 * A request whose form labels can be set before it goes to the device.
 */
public interface PoiLabelModifier {
    PoiLabelCollection getLabels();

    void setLabels(PoiLabelCollection labels);
}
