package com.valrefen.network.freeway.models;

/**
 * The reader family that produced the card data; the names are the readers' MSR types in upper case.
 */
public enum PosMsrType {
    INGENICO,
    CASTLESTECH;

    public static class PosMsrTypeConverter extends XmlEnumConverter<PosMsrType> {
        public PosMsrTypeConverter() {
            super(PosMsrType.class);
        }

        @Override
        String toValue(PosMsrType value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
