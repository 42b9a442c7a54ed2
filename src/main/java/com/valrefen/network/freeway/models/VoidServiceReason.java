/*
 * Void reasons. VoidServiceReasonConverter writes each one in lower case, so CHIP_DECLINED becomes
 * chip_declined, and reads it back ignoring case; an unknown reason reads as null.
 */
package com.valrefen.network.freeway.models;

/**
 * Why a transaction is voided.
 */
public enum VoidServiceReason {
    ERROR,
    CHIP_DECLINED,
    BAD_MAC_ADDRESS;

    public static class VoidServiceReasonConverter extends XmlEnumConverter<VoidServiceReason> {
        public VoidServiceReasonConverter() {
            super(VoidServiceReason.class);
        }

        @Override
        String toValue(VoidServiceReason value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
