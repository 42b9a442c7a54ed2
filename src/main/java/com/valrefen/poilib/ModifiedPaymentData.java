package com.valrefen.poilib;

import java.math.BigDecimal;

/**
 * The POS's answer once it has seen the card: the amount to charge and how the device goes on.
 */
public class ModifiedPaymentData {
    private final BigDecimal amount;
    private final DeviceBehavior deviceBehavior;

    public ModifiedPaymentData(final BigDecimal amount) {
        this(amount, null);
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

    /** The device goes on with the payment itself, unless the POS takes over the card data. */
    public boolean shouldContinuePayment() {
        return deviceBehavior != DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA;
    }
}
