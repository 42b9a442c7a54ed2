/*
 * Immutable request, raised with event type LOOKUP_DCC_RATES, carrying the card and amount data a
 * listener needs to fetch DCC rates. The constructor stores each argument and the getters return
 * it unchanged.
 */
package com.valrefen.poilib.flow;

import com.valrefen.poilib.PoiCardType;

import java.math.BigDecimal;

/**
 * This event requests the processor to lookup the DCC rates for the given transaction
 */
public class DccRatesLookupEvent extends PoiEvent{
    private final String bin;
    private final BigDecimal amount;
    private final PoiCardType cardType;
    private final String encryptedTrack2;
    private final String entryMode;
    /**
     * Boxed Integer, so the constructor accepts null for the card currency and getCardCurrency
     * returns it as is.
     */
    private final Integer cardCurrency;
    private final boolean noCvmFlagSet;

    public DccRatesLookupEvent(final String bin, final BigDecimal amount, PoiCardType cardType,
                               final String encryptedTrack2, final String entryMode,
                               final Integer cardCurrency, final boolean noCvmFlagSet){
        // The event type is fixed here; callers supply only the payload.
        super(PoiEventType.LOOKUP_DCC_RATES);
        this.bin = bin;
        this.amount = amount;
        this.cardType = cardType;
        this.encryptedTrack2 = encryptedTrack2;
        this.entryMode = entryMode;
        this.cardCurrency = cardCurrency;
        this.noCvmFlagSet = noCvmFlagSet;
    }

    public String getBin() {
        return bin;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public PoiCardType getCardType() {
        return cardType;
    }

    public String getEncryptedTrack2() {
        return encryptedTrack2;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public Integer getCardCurrency() {
        return cardCurrency;
    }

    public boolean getNoCvmFlagSet(){
        return noCvmFlagSet;
    }
}
