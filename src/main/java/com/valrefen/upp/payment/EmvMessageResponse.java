/*
 * Holds one parsed EMV message as a set of references handed in by its parser. The getters return
 * those same objects, so the tag holder and the AID list are the ones the builder passed in.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;

import java.util.List;

/**
 * One parsed EMV_MESSAGE from the device: its subcommand, the tags gathered so far, and the card
 * data and AIDs it carried, if any.
 */
public class EmvMessageResponse {
    private final int subcommand;
    private final ChipTagHolder tagHolder;
    private final UppCardData cardData;
    private final List<UppAid> aids;

    public EmvMessageResponse(final int subcommand, final ChipTagHolder tagHolder,
                              final UppCardData cardData, final List<UppAid> aids) {
        this.subcommand = subcommand;
        this.tagHolder = tagHolder;
        this.cardData = cardData;
        this.aids = aids;
    }

    public int getSubcommand() {
        return subcommand;
    }

    public ChipTagHolder getTagHolder() {
        return tagHolder;
    }

    public UppCardData getCardData() {
        return cardData;
    }

    public List<UppAid> getAids() {
        return aids;
    }

    @Override
    public String toString() {
        // Prints only whether card data is present, not its contents; the AID list is printed
        // through its own toString.
        return "EmvMessageResponse{subcommand=" + subcommand
                + ", cardData=" + (cardData != null)
                + ", aids=" + aids + "}";
    }
}
