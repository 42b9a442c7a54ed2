package com.valrefen.network.freeway.models;

/**
 * The level of an end-of-day request. No constant is used yet: read and written by name.
 */
public enum EodLevel {
    ;

    public static class EodLevelTypeConverter extends XmlEnumConverter<EodLevel> {
        public EodLevelTypeConverter() {
            super(EodLevel.class);
        }

        @Override
        String toValue(EodLevel value) {
            return value.name();
        }
    }
}
