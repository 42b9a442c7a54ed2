package com.valrefen.network.freeway.models;

/**
 * The industry data of an authorisation. No constant is used yet: read and written by name.
 */
public enum IndustryDataType {
    ;

    public static class IndustryDataTypeConverter extends XmlEnumConverter<IndustryDataType> {
        public IndustryDataTypeConverter() {
            super(IndustryDataType.class);
        }

        @Override
        String toValue(IndustryDataType value) {
            return value.name();
        }
    }
}
