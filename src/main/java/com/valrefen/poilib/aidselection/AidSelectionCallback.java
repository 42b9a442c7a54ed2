package com.valrefen.poilib.aidselection;

import com.valrefen.poilib.chip.Aid;

import java.util.List;

/**
 * Lets the POS choose the application of a card that holds several.
 */
public interface AidSelectionCallback {
    /**
     * @return the index in aids of the chosen application
     */
    int selectAid(List<Aid> aids);
}
