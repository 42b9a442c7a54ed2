package com.valrefen.poilib;

import com.valrefen.binmap.BinMap;
import com.valrefen.poilib.currency.PoiCurrency;
import com.valrefen.poilib.currency.PoiDecimalFormat;

import java.math.BigDecimal;

/**
 * PaymentOptions: Configuration options for the payment request.
 * <p>
 * Build instances using the static PaymentOptionsBuilder obtained
 * from the builder method e.g.:
 * <pre><code>
 * PaymentOptions po = PaymentOptions.builder()
 *   .setTransactionType(PaymentTransactionType.SALE)
 *   .setBaseAmount(new BigDecimal(1.00))
 *   .build();
 * </code></pre>
 * </p>
 * @method getCardReadOptions returns the card read options instance
 * @method getBaseAmount returns the base amount of the transaction
 * @method getTotalAmount returns the base amount with cashback and tip included
 * @method getTransactionType returns the payment transaction type.
 * @method getForceCardType returns the card type that is being requested
 * @method getTipAmount the tip amount of the sale
 * @method isForceSwipe checks if the magnetic stripe reader is the way to read the card
 * @method isForceManualEntry checks if manual entry is the request flow
 * @method isForceRFIDEntry checks if contactless reader is the way to read the card
 * @method setTipAmount set the amount the user enters as the tip
 * @method getBinMap returns the bin map
 * @method isAttemptDcc returns true if the transaction is set to allow for DCC
 * @method canReturnUnencryptedData returns true if the POS can handle unencrypted data
 * @method getGiftCardTransactionType returns the assigned gift card transaction type
 * @method getCashbackAmount returns the cashback amount
 * @method getMaxCashbackAmount returns the maximum allowable cashback amount
 * @method isAttemptCashback returns whether or not cashback should be attempted
 * @method getCashbackOption1 returns cashback option 1
 * @method getCashbackOption2 returns cashback option 2
 * @method getCashbackOption3 returns cashback option 3
 * @method getDisplayCurrency returns the display currency
 * @method getDecimalFormat returns decimal format
 * @method getDccContactlessOnlyAllowedWhenCvmRequired returns whether DCC via contactless is only allowed when CVM is required
 */
public final class PaymentOptions implements PoiLabelModifier {
    /**
     * Only tipAmount and labels can change after construction, through their setters. binMap is
     * non-final, but nothing here reassigns it, and every other field is final.
     */
    private final CardReadOptions cardReadOpts;
    private final BigDecimal baseAmount;
    private final PaymentTransactionType transType;
    private final GiftCardTransactionType giftCardTransType;
    private BigDecimal tipAmount;
    private PoiLabelCollection labels;
    private BinMap binMap;
    private final PoiCardType forceCardType;
    private final boolean attemptDcc;
    private final boolean allowPosToHandleUnencryptedData;
    private final BigDecimal cashbackAmount;
    private final boolean attemptCashback;
    private final BigDecimal maxCashbackAmount;
    private final int cashbackOption1;
    private final int cashbackOption2;
    private final int cashbackOption3;
    private final PoiCurrency displayCurrency;
    private final PoiDecimalFormat decimalFormat;
    private final boolean dccContactlessOnlyAllowedWhenCvmRequired;

    /**
     * Returns a fresh builder. Its booleans default to false, the option ints to 0, and references
     * to null until set.
     */
    public static PaymentOptionsBuilder builder() {
        return new PaymentOptionsBuilder();
    }

    /**
     * Every argument is stored as given except cardReadOptions, so any other field may be null.
     * Calling this directly skips the builder's UNDEFINED default, which leaves a null transaction
     * type possible.
     */
    public PaymentOptions(CardReadOptions cardReadOptions,
                          BigDecimal baseAmount,
                          PaymentTransactionType transactionType,
                          GiftCardTransactionType giftCardTransType,
                          PoiCardType forceCardType,
                          BigDecimal tipAmount,
                          PoiLabelCollection labels,
                          BinMap binMap,
                          boolean attemptDcc,
                          boolean allowPosToHandleUnencryptedData,
                          BigDecimal cashbackAmount,
                          BigDecimal maxCashbackAmount,
                          boolean attemptCashback,
                          int cashbackOption1,
                          int cashbackOption2,
                          int cashbackOption3,
                          PoiCurrency displayCurrency,
                          PoiDecimalFormat decimalFormat,
                          boolean dccContactlessOnlyAllowedWhenCvmRequired) {
        // null may be passed in, fall back to default read options
        cardReadOpts = cardReadOptions != null ? cardReadOptions : new CardReadOptions();
        this.baseAmount = baseAmount;
        this.transType = transactionType;
        this.giftCardTransType = giftCardTransType;
        this.forceCardType = forceCardType;
        this.tipAmount = tipAmount;
        this.labels = labels;
        this.binMap = binMap;
        this.attemptDcc = attemptDcc;
        this.allowPosToHandleUnencryptedData = allowPosToHandleUnencryptedData;
        this.cashbackAmount = cashbackAmount;
        this.attemptCashback = attemptCashback;
        this.maxCashbackAmount = maxCashbackAmount;
        this.cashbackOption1 = cashbackOption1;
        this.cashbackOption2 = cashbackOption2;
        this.cashbackOption3 = cashbackOption3;
        this.displayCurrency = displayCurrency;
        this.decimalFormat = decimalFormat;
        this.dccContactlessOnlyAllowedWhenCvmRequired = dccContactlessOnlyAllowedWhenCvmRequired;
    }

    public CardReadOptions getCardReadOptions() {
        return this.cardReadOpts;
    }

    public BigDecimal getBaseAmount() {
        return this.baseAmount;
    }

    /**
     * Computes the sum of base amount, tip, and cashback.
     * @return the sum.
     */
    public BigDecimal getTotalAmount() {
        // Tip and cashback count as zero when null, but baseAmount does not. A null base returns
        // null when both others are null, and throws NullPointerException as soon as either is
        // added. Example: base 10.00, tip 2.5 and cashback null give 12.50, since BigDecimal.add
        // keeps the larger scale.
        BigDecimal total = baseAmount;
        if (tipAmount != null) {
            total = total.add(tipAmount);
        }
        // Cashback is added whenever it is non-null, whatever attemptCashback says; nothing here
        // checks it against maxCashbackAmount.
        if (cashbackAmount != null) {
            total = total.add(cashbackAmount);
        }
        return total;
    }

    public PaymentTransactionType getTransactionType() {
        return this.transType;
    }

    public PoiCardType getForceCardType() {
        return this.forceCardType;
    }

    public BigDecimal getTipAmount() {
        return this.tipAmount;
    }

    /**
     * The three force checks rely on cardReadOpts never being null, which the constructor
     * guarantees. At most one of them is true for a given forced reader mode.
     */
    public boolean isForceSwipe() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.SWIPE;
    }

    public boolean isForceManualEntry() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.MANUAL_ENTRY;
    }

    public boolean isForceRFIDEntry() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.RFID;
    }

    /**
     * Configure the tipAmount at a later time.
     * @param tipAmount the tip amount
     */
    public void setTipAmount(BigDecimal tipAmount) {
        // getTotalAmount reads tipAmount on each call, so a later change shows up in the total.
        // Passing null drops the tip from it.
        this.tipAmount = tipAmount;
    }

    /**
     * Replaces the whole collection reference; the collection passed in is stored, not copied.
     */
    @Override
    public void setLabels(PoiLabelCollection labels) {
        this.labels = labels;
    }

    @Override
    public PoiLabelCollection getLabels() {
        return this.labels;
    }

    public BinMap getBinMap() {
        return this.binMap;
    }

    public boolean isAttemptDcc() {
        return this.attemptDcc;
    }

    public boolean canReturnUnencryptedData() {
        return this.allowPosToHandleUnencryptedData;
    }

    public GiftCardTransactionType getGiftCardTransactionType() {
        return this.giftCardTransType;
    }

    public BigDecimal getCashbackAmount() {
        return this.cashbackAmount;
    }

    public boolean getHasCashBackAmount() {
        return this.cashbackAmount != null && this.cashbackAmount.signum() > 0;
    }

    public BigDecimal getMaxCashbackAmount() {
        return this.maxCashbackAmount;
    }

    public boolean isAttemptCashback() {
        return this.attemptCashback;
    }

    public int getCashbackOption1() {
        return this.cashbackOption1;
    }

    public int getCashbackOption2() {
        return this.cashbackOption2;
    }

    public int getCashbackOption3() {
        return this.cashbackOption3;
    }

    public PoiCurrency getDisplayCurrency() {
        return this.displayCurrency;
    }

    public PoiDecimalFormat getDecimalFormat() {
        return this.decimalFormat;
    }

    public boolean getDccContactlessOnlyAllowedWhenCvmRequired() {
        return this.dccContactlessOnlyAllowedWhenCvmRequired;
    }

    /**
     * Mutable builder: each setter overwrites the previous value and returns this for chaining.
     * Nothing is validated, and build only defaults the transaction type.
     */
    public static class PaymentOptionsBuilder {
        private CardReadOptions cardOpts;
        private BigDecimal baseAmount;
        private PaymentTransactionType transType;
        private GiftCardTransactionType giftCardTransactionType;
        private BigDecimal tipAmount;
        private PoiLabelCollection labels;
        private BinMap binMap;
        private PoiCardType forceCardType;
        private boolean attemptDcc;
        private boolean allowPosToHandleUnencryptedData;
        private BigDecimal cashbackAmount;
        private boolean attemptCashback;
        private BigDecimal maxCashbackAmount;
        private int cashbackOption1;
        private int cashbackOption2;
        private int cashbackOption3;
        private PoiCurrency displayCurrency;
        private PoiDecimalFormat decimalFormat;
        private boolean dccContactlessOnlyAllowedWhenCvmRequired;

        /**
         * Null is allowed here; the PaymentOptions constructor then substitutes default
         * CardReadOptions.
         */
        public PaymentOptionsBuilder setCardReadOptions(final CardReadOptions cardOpts) {
            this.cardOpts = cardOpts;
            return this;
        }

        public PaymentOptionsBuilder setBaseAmount(final BigDecimal baseAmount) {
            this.baseAmount = baseAmount;
            return this;
        }

        public PaymentOptionsBuilder setTransactionType(final PaymentTransactionType transType) {
            this.transType = transType;
            return this;
        }


        public PaymentOptionsBuilder setGiftCardTransactionType(GiftCardTransactionType giftCardTransType) {
            this.giftCardTransactionType = giftCardTransType;
            return this;
        }

        /**
         * A tip set here gives the same total as one set later through
         * PaymentOptions.setTipAmount.
         */
        public PaymentOptionsBuilder setTipAmount(final BigDecimal tipAmount) {
            this.tipAmount = tipAmount;
            return this;
        }

        public PaymentOptionsBuilder setLabels(final PoiLabelCollection labels) {
            this.labels = labels;
            return this;
        }

        public PaymentOptionsBuilder setBinMap(final BinMap binMap) {
            this.binMap = binMap;
            return this;
        }

        public PaymentOptionsBuilder setForceCardType(final PoiCardType forceCardType) {
            this.forceCardType = forceCardType;
            return this;
        }

        public PaymentOptionsBuilder attemptDcc(boolean attemptDcc) {
            this.attemptDcc = attemptDcc;
            return this;
        }

        public PaymentOptionsBuilder allowPosToHandleUnencryptedData(boolean allowPosToHandleUnencryptedData) {
            this.allowPosToHandleUnencryptedData = allowPosToHandleUnencryptedData;
            return this;
        }

        public PaymentOptionsBuilder setCashbackAmount(BigDecimal cashbackAmount) {
            this.cashbackAmount = cashbackAmount;
            return this;
        }

        public PaymentOptionsBuilder setMaxCashbackAmount(BigDecimal maxCashbackAmount) {
            this.maxCashbackAmount = maxCashbackAmount;
            return this;
        }

        public PaymentOptionsBuilder attemptCashback(boolean attemptCashback) {
            this.attemptCashback = attemptCashback;
            return this;
        }

        /**
         * Option values stay 0 when their setter is never called.
         */
        public PaymentOptionsBuilder cashbackOption1(int cashbackOption1) {
            this.cashbackOption1 = cashbackOption1;
            return this;
        }

        public PaymentOptionsBuilder cashbackOption2(int cashbackOption2) {
            this.cashbackOption2 = cashbackOption2;
            return this;
        }

        public PaymentOptionsBuilder cashbackOption3(int cashbackOption3) {
            this.cashbackOption3 = cashbackOption3;
            return this;
        }

        public PaymentOptionsBuilder displayCurrency(PoiCurrency displayCurrency) {
            this.displayCurrency = displayCurrency;
            return this;
        }

        public PaymentOptionsBuilder decimalFormat(PoiDecimalFormat decimalFormat) {
            this.decimalFormat = decimalFormat;
            return this;
        }

        public PaymentOptionsBuilder dccContactlessOnlyAllowedWhenCvmRequired(boolean dccContactlessOnlyAllowedWhenCvmRequired) {
            this.dccContactlessOnlyAllowedWhenCvmRequired = dccContactlessOnlyAllowedWhenCvmRequired;
            return this;
        }

        /**
         * Build can be called more than once, and each call creates a separate instance from the
         * current builder state. Replacing a null transaction type writes UNDEFINED back into the
         * builder, so later builds see it too.
         */
        public PaymentOptions build() {
            if (transType == null) {
                transType = PaymentTransactionType.UNDEFINED;
            }
            return new PaymentOptions(cardOpts, baseAmount, transType, giftCardTransactionType, forceCardType, tipAmount, labels, binMap, attemptDcc,
                allowPosToHandleUnencryptedData, cashbackAmount, maxCashbackAmount, attemptCashback, cashbackOption1, cashbackOption2, cashbackOption3, displayCurrency, decimalFormat,
                dccContactlessOnlyAllowedWhenCvmRequired);
        }
    }
}
