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

    private final FormFactor formFactor;
    private final boolean supportsConsumerDeviceCVM;

    public FormFactorCapabilities(final FormFactor formFactor, final boolean supportsConsumerDeviceCVM) {
        this.formFactor = formFactor;
        this.supportsConsumerDeviceCVM = supportsConsumerDeviceCVM;
    }

    public FormFactor getFormFactor() {
        return formFactor;
    }

    /**
     * @return whether it is a card with a chip to insert
     */
    public boolean getSupportsInsert() {
        return formFactor == FormFactor.STANDARD_CARD || formFactor == FormFactor.MINI_CARD;
    }

    public boolean isConsumerDevice() {
        return formFactor == FormFactor.CONSUMER_MOBILE_PHONE || formFactor == FormFactor.WRISTBAND
                || formFactor == FormFactor.NON_CARD;
    }

    public boolean getSupportsConsumerDeviceCVM() {
        return supportsConsumerDeviceCVM;
    }
}
