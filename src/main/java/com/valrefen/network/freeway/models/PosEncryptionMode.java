package com.valrefen.network.freeway.models;

/**
 * The encryption of the card data; the names are the readers' encryption modes in upper case.
 */
public enum PosEncryptionMode {
    NONE,
    TDES,
    ONGUARD;

    public static class PosEncryptionModeConverter extends XmlEnumConverter<PosEncryptionMode> {
        public PosEncryptionModeConverter() {
            super(PosEncryptionMode.class);
        }

        @Override
        String toValue(PosEncryptionMode value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
