/*
 * Adapts a RawCardData to the BasicCardData view: the card-content accessors read through to the
 * raw data, while MSR type, entry mode and card type are kept as given at construction. All fields
 * are final, so an instance never changes after it is built.
 */
package com.valrefen.poilib;

/**
 * Card details taken from raw card data, for a raw card read.
 */
public class BasicRawCardData implements BasicCardData {
    private final String msrType;
    private final String entryMode;
    private final RawCardData rawCardData;
    private final PoiCardType cardType;

    public BasicRawCardData(final String msrType, final String entryMode,
                            final RawCardData rawCardData, final PoiCardType cardType) {
        this.msrType = msrType;
        this.entryMode = entryMode;
        this.rawCardData = rawCardData;
        this.cardType = cardType;
    }

    public String msrType() {
        return msrType;
    }

    public RawCardData getRawCardData() {
        return rawCardData;
    }

    /**
     * Each card-content accessor gives null when the object was built without raw data, rather
     * than throwing, so callers must handle null here.
     */
    @Override
    public String cardHolderName() {
        return rawCardData == null ? null : rawCardData.getCardHolderName();
    }

    @Override
    public String maskedTrack1() {
        return rawCardData == null ? null : rawCardData.getTrack1Data();
    }

    @Override
    public String maskedTrack2() {
        return rawCardData == null ? null : rawCardData.getTrack2Data();
    }

    @Override
    public String expiryDate() {
        return rawCardData == null ? null : rawCardData.getExpirationDate();
    }

    @Override
    public String entryMode() {
        return entryMode;
    }

    @Override
    public PoiCardType cardType() {
        return cardType;
    }
}
