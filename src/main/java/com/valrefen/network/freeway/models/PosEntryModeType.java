package com.valrefen.network.freeway.models;

/**
 * How the card was read; the names are the readers' entry modes in upper case.
 */
public enum PosEntryModeType {
    ICC,
    KEYED,
    RFID,
    RICC,
    SCANNED,
    SWIPED;

    public static class PosEntryModeTypeConverter extends XmlEnumConverter<PosEntryModeType> {
        public PosEntryModeTypeConverter() {
            super(PosEntryModeType.class);
        }

        @Override
        String toValue(PosEntryModeType value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
