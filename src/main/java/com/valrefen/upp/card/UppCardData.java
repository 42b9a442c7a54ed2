/*
 * Exposes one card read to the POS as CardData, taking each value from the OnGuard data when it is
 * present and otherwise from the raw card data. OnGuard data wins wherever both exist, so the
 * track, holder name and expiry getters ignore rawCardData in that case. Raw card data comes from
 * the third constructor or from setRawCardData, which may be called after construction. Without
 * OnGuard data, the masked PAN and the BIN are derived from its track 2.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.CardData;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.RawCardData;

/**
 * The card of a payment: OnGuard-encrypted card data, or raw data for gift cards.
 */
public class UppCardData implements CardData {
    /**
     * Used as a set of first characters, not as a prefix: a service code starting with '2' or with
     * '6' matches.
     */
    private static final String CHIP_SERVICE_CODE_FIRST_DIGITS = "26";

    private final OnGuardCardData onGuard;
    private final CardSourceByte cardSource;
    private final PoiCardType cardType;
    private final String cardBrand;
    /**
     * Not final: the third constructor and setRawCardData assign it, and it stays null otherwise.
     */
    private RawCardData rawCardData;

    public UppCardData(final OnGuardCardData onGuard, final CardSourceByte cardSource,
                       final PoiCardType cardType) {
        this(onGuard, cardSource, cardType, null);
    }

    public UppCardData(final OnGuardCardData onGuard, final CardSourceByte cardSource,
                       final PoiCardType cardType, final String cardBrand) {
        this.onGuard = onGuard;
        this.cardSource = cardSource;
        this.cardType = cardType;
        this.cardBrand = cardBrand;
    }

    /**
     * Takes cardType before cardSource, the reverse of the other constructors, and sets no OnGuard
     * data or brand.
     */
    public UppCardData(final UppRawCardData rawCardData, final PoiCardType cardType,
                       final CardSourceByte cardSource) {
        this(null, cardSource, cardType, null);
        this.rawCardData = rawCardData;
    }

    public void setRawCardData(final RawCardData rawCardData) {
        this.rawCardData = rawCardData;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    /**
     * The masked PAN shown on the PIN entry form.
     */
    public String maskedPanPinEntry() {
        return maskedCardNumber();
    }

    @Override
    public String maskedCardNumber() {
        if (onGuard != null) {
            return onGuard.getMaskedPan();
        }
        // Without OnGuard data the PAN is track 2 up to '=', or the whole track when it has no
        // '='.
        final String track2 = rawCardData == null ? null : rawCardData.getTrack2Data();
        if (track2 == null) {
            return null;
        }
        final int separator = track2.indexOf('=');
        final String pan = separator < 0 ? track2 : track2.substring(0, separator);
        // PANs of ten characters or fewer are returned unmasked.
        if (pan.length() <= 10) {
            return pan;
        }
        // Keeps the first 6 and last 4 characters with at most 6 stars between them: a 16-digit
        // PAN gives 6+6+4, a 13-digit one 6+3+4, and a 19-digit one still only 16 characters.
        return pan.substring(0, 6) + "******".substring(0, Math.min(6, pan.length() - 10))
                + pan.substring(pan.length() - 4);
    }

    @Override
    public String bin() {
        final String masked = maskedCardNumber();
        // A null value, or one shorter than six characters, passes through unchanged.
        return masked == null || masked.length() < 6 ? masked : masked.substring(0, 6);
    }

    @Override
    public String msrType() {
        return "ingenico";
    }

    @Override
    public String encryptionMode() {
        return onGuard != null && onGuard.isEncrypted() ? "onguard" : "none";
    }

    @Override
    public String encryptedTrack1() {
        return null;
    }

    @Override
    public String encryptedTrack2() {
        return null;
    }

    @Override
    public String encryptedTrackCombined() {
        // OnGuard gives both tracks encrypted together, while the single-track getters above
        // return null.
        return onGuard == null ? null : onGuard.getEncryptedTracks();
    }

    @Override
    public String ksn() {
        return onGuard == null ? null : onGuard.getKsn();
    }

    @Override
    public boolean isEncrypted() {
        return onGuard != null && onGuard.isEncrypted();
    }

    @Override
    public boolean isInterac() {
        return onGuard != null && CardHelper.isInteracServiceCode(onGuard.getServiceCode());
    }

    /**
     * A swiped card whose service code starts with 2 or 6 carries a chip.
     */
    @Override
    public boolean hasChipServiceCode() {
        // Checks for an empty code first, so that charAt(0) is never called on it.
        return onGuard != null && !onGuard.getServiceCode().isEmpty()
                && CHIP_SERVICE_CODE_FIRST_DIGITS.indexOf(onGuard.getServiceCode().charAt(0)) >= 0;
    }

    @Override
    public RawCardData rawCardData() {
        return rawCardData;
    }

    @Override
    public String cardHolderName() {
        return onGuard != null ? onGuard.getCardHolderName()
                : rawCardData == null ? null : rawCardData.getCardHolderName();
    }

    @Override
    public String maskedTrack1() {
        return onGuard != null ? onGuard.getTrack1() : rawCardData == null ? null : rawCardData.getTrack1Data();
    }

    @Override
    public String maskedTrack2() {
        return onGuard != null ? onGuard.getTrack2() : rawCardData == null ? null : rawCardData.getTrack2Data();
    }

    @Override
    public String expiryDate() {
        return onGuard != null ? onGuard.getExpiryDate() : rawCardData == null ? null : rawCardData.getExpirationDate();
    }

    @Override
    public String entryMode() {
        return cardSource == null ? null : cardSource.getAsEntryModeString();
    }

    @Override
    public PoiCardType cardType() {
        return cardType;
    }
}
