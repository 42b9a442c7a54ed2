package com.valrefen.poilib.chip;

import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.FormFactorCapabilities;
import com.valrefen.poilib.FormFactorCapabilities.FormFactor;

public final class FormFactorHelper {

    private static final int TAG_FORM_FACTOR_INDICATOR = 0x9F6E;
    private static final int TAG_CARD_TRANSACTION_QUALIFIERS = 0x9F6C;

    private FormFactorHelper() { }

    /**
     * Reads the form factor from the Form Factor Indicator (9F6E): the low five bits of its first
     * byte give the device type (0 card, 1 mini card, 2 non-card, 3 mobile phone, 4 wristband).
     * Mastercard's 9F6E (third party data) carries no form factor and Discover's only when
     * useFormFactorIndicator is set; without one the card counts as a standard card. Consumer
     * device CVM is supported when the Card Transaction Qualifiers (9F6C) set bit 8 of byte 2.
     */
    public static FormFactorCapabilities getFormFactorCapabilities(final ChipTagHolder tags,
                                                                   final CardBrand brand,
                                                                   final boolean useFormFactorIndicator) {
        FormFactor formFactor = FormFactor.STANDARD_CARD;
        final ChipTag indicator = tags.get(TAG_FORM_FACTOR_INDICATOR);
        final boolean readIndicator = brand != CardBrand.MASTERCARD
                && (brand != CardBrand.DISCOVER || useFormFactorIndicator);
        if (readIndicator && indicator != null && indicator.getValue().length > 0) {
            switch (indicator.getValue()[0] & 0x1F) {
                case 0:
                    formFactor = FormFactor.STANDARD_CARD;
                    break;
                case 1:
                    formFactor = FormFactor.MINI_CARD;
                    break;
                case 2:
                    formFactor = FormFactor.NON_CARD;
                    break;
                case 3:
                    formFactor = FormFactor.CONSUMER_MOBILE_PHONE;
                    break;
                case 4:
                    formFactor = FormFactor.WRISTBAND;
                    break;
                default:
                    formFactor = FormFactor.UNKNOWN;
                    break;
            }
        }
        final ChipTag qualifiers = tags.get(TAG_CARD_TRANSACTION_QUALIFIERS);
        final boolean consumerDeviceCvm = qualifiers != null && qualifiers.getValue().length > 1
                && (qualifiers.getValue()[1] & 0x80) != 0;
        return new FormFactorCapabilities(formFactor, consumerDeviceCvm);
    }
}
