package com.valrefen.network.freeway.models;

/**
 * The kind of a credit service request on a gift card other than a refund.
 */
public enum CreditServiceTransType {
    ACTIVATE,
    ISSUE,
    RELOAD;

    public static class CreditServiceTransTypeConverter extends XmlEnumConverter<CreditServiceTransType> {
        public CreditServiceTransTypeConverter() {
            super(CreditServiceTransType.class);
        }

        @Override
        String toValue(CreditServiceTransType value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
