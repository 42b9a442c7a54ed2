package com.valrefen.poilib.aidselection;

/**
 * A driver whose device supports choosing a card application.
 */
public interface AidSelectionDriver {
    void registerAidSelectionCallback(AidSelectionCallback callback);
}
