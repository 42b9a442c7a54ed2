package com.valrefen.poilib;

/**
 * What a contactless card's form factor allows: being inserted, and verifying the card holder
 * on the device itself.
 */
public class FormFactorCapabilities {

    public enum FormFactor {
        STANDARD_CARD,
        MINI_CARD,
        NON_CARD,
        CONSUMER_MOBILE_PHONE,
        WRISTBAND,
        UNKNOWN
    }

    public final FormFactor formFactor;
    /** A card with a chip to insert. */
    public final boolean supportsInsert;
    public final boolean isConsumerDevice;
    public final boolean supportsConsumerDeviceCVM;

    public FormFactorCapabilities(final FormFactor formFactor, final boolean supportsConsumerDeviceCVM) {
        this.formFactor = formFactor;
        this.supportsInsert = formFactor == FormFactor.STANDARD_CARD || formFactor == FormFactor.MINI_CARD;
        this.isConsumerDevice = formFactor == FormFactor.CONSUMER_MOBILE_PHONE
                || formFactor == FormFactor.WRISTBAND || formFactor == FormFactor.NON_CARD;
        this.supportsConsumerDeviceCVM = supportsConsumerDeviceCVM;
    }
}
