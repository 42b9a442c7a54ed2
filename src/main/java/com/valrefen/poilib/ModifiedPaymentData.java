package com.valrefen.poilib;

import java.math.BigDecimal;

/**
 * The POS's answer once it has seen the card: the amount to charge and how the device goes on.
 */
public class ModifiedPaymentData {
    private final BigDecimal amount;
    private final DeviceBehavior deviceBehavior;

    public ModifiedPaymentData(final BigDecimal amount) {
        this(amount, DeviceBehavior.FORCE_POS_TO_CONTINUE);
    }

    public ModifiedPaymentData(final BigDecimal amount, final DeviceBehavior deviceBehavior) {
        this.amount = amount;
        this.deviceBehavior = deviceBehavior;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public DeviceBehavior getDeviceBehavior() {
        return deviceBehavior;
    }

    /** The device goes on with the payment itself, rather than leaving the card data to the POS. */
    public boolean shouldContinuePayment() {
        return deviceBehavior == DeviceBehavior.FORCE_POS_TO_CONTINUE;
    }
}
