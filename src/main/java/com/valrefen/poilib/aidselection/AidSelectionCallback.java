package com.valrefen.poilib.aidselection;

import com.valrefen.poilib.chip.Aid;

import java.util.List;

/**
 * Lets the POS choose the application of a card that holds several.
 */
public interface AidSelectionCallback {
    /**
     * @return the chosen application, or null to leave the choice to the device's priority list
     */
    Aid getAidSelection(List<? extends Aid> aids);
}
