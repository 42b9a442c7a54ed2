package com.valrefen.poilib;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagSerializer;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.util.Base64_2;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Data object for payment data to be sent to the POSLib layer
 */
public final class PaymentData {

    private final CardData cardData;

    // Chip data as delivered from the POS service to the Poslib layer in
    // AuthorizeTransactionRequest.
    private final Map<Integer, ChipTag> tagMap;

    private final BigDecimal transactionAmount;

    private final BigDecimal cashbackAmount;

    private final FallbackMode fallbackMode;

    private final PinData pinData;

    private final PaymentTransactionType paymentTransactionType;

    /**
     * These fields are set after construction and are absent from both constructors.
     */
    private InteracData interacData;

    private DccSelectionData dccSelectionData;

    private boolean scaUpgrade;

    /**
     * Create a new object for sending payment data to the POSLib layer
     *
     * @param cardData 'cardData' and 'tags' should not both be populated
     * @param transactionAmount Amount to pay for the transaction
     * @param paymentTransactionType Type of payment
     */
    public PaymentData(final CardData cardData,
                       final BigDecimal transactionAmount,
                       final PaymentTransactionType paymentTransactionType
    ) {
        // No tags, zero cashback, no PIN and NoFallback. The fallback would be forced anyway
        // unless the card data is keyed or swiped with a chip service code.
        this(cardData, null, transactionAmount, BigDecimal.ZERO,
                FallbackMode.NoFallback,paymentTransactionType, null);
    }

    /**
     * Create a new object for sending payment data to the POSLib layer
     *
     * @param cardData       'cardData' and 'tags' should not both be populated
     * @param tags           Map of tag-value pairs, indexed by tag number.
     * @param transactionAmount Amount to pay for transaction
     * @param cashbackAmount Amount for cash back
     * @param fallbackMode   FallbackMode to use (used only in keyed transactions and swiped chip cards).
     * @param paymentTransactionType Type of payment; UNDEFINED is treated as SALE
     */
    public PaymentData(final CardData cardData,
                       final Map<Integer, ChipTag> tags,
                       final BigDecimal transactionAmount,
                       final BigDecimal cashbackAmount,
                       final FallbackMode fallbackMode,
                       final PaymentTransactionType paymentTransactionType,
                       final PinData pinData
    ) {
        this.cardData = cardData;
        this.tagMap = tags;
        this.transactionAmount = transactionAmount;
        this.cashbackAmount = cashbackAmount;
        // Fallback is normalised once, here, so getFallbackMode can return NoFallback even when
        // another mode was passed in.
        this.fallbackMode = determineRealFallbackMode(cardData, fallbackMode);
        // Only UNDEFINED is replaced with SALE. A null type is stored as null.
        this.paymentTransactionType = paymentTransactionType == PaymentTransactionType.UNDEFINED
                ? PaymentTransactionType.SALE
                : paymentTransactionType;
        this.pinData = pinData;
    }


    public boolean hasChipData() {
        // An empty map counts the same as no chip data.
        return tagMap != null && tagMap.size() > 0;
    }

    /**
     * Gives null, not an empty string, when there are no tags. Only tags allowed by
     * FREEWAY_TAG_FILTER are encoded, so the result can hold fewer tags than the map.
     */
    public String getBase64ChipData() {
        String base64ChipData = null;
        if (hasChipData()) {
            base64ChipData = Base64_2.encodeToString(
                    ChipTagSerializer.serializeWithLength(tagMap.values(),
                            KnownTagIds.FREEWAY_TAG_FILTER), 0);
        }
        return base64ChipData;
    }

    public CardData getCardData() {
        return cardData;
    }

    public Map<Integer, ChipTag> getTagMap() {
        return tagMap;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public BigDecimal getCashbackAmount() {
        return cashbackAmount;
    }

    public FallbackMode getFallbackMode() {
        return fallbackMode;
    }

    public PinData getPinData() {
        return pinData;
    }

    // The fallback mode only applies to keyed entries and to swiped cards with a chip service code.
    private FallbackMode determineRealFallbackMode(
            final CardData cardData,
            final FallbackMode fallbackMode) {

        // A null entryMode would make the string switch below throw NullPointerException. Matching
        // is case-sensitive, so "Keyed" gets NoFallback.
        if (cardData == null) {
            return FallbackMode.NoFallback;
        }

        switch (cardData.entryMode()) {
            case "swiped":
                if (cardData.hasChipServiceCode()) {
                    return fallbackMode;
                }
                return FallbackMode.NoFallback;

            case "keyed":
                return fallbackMode;

            default:
                return FallbackMode.NoFallback;
        }
    }

    public PaymentTransactionType getPaymentTransactionType() { return paymentTransactionType; }


    /**
    * Set the interacData, used to pass custom processing requests to the interac payment device.
    *
    * @param interacData   data for custom interac processing requests
    */
    public void setInteracData(InteracData interacData) {
        this.interacData = interacData;
    }

    public InteracData getInteracData() {
        return interacData;
    }

    public DccSelectionData getDccSelectionData() {
        return dccSelectionData;
    }

    public void setDccSelectionData(DccSelectionData dccSelectionData) {
        this.dccSelectionData = dccSelectionData;
    }

    public boolean isScaUpgrade() {
        return scaUpgrade;
    }

    public void setScaUpgrade(boolean scaUpgrade) {
        this.scaUpgrade = scaUpgrade;
    }
}
