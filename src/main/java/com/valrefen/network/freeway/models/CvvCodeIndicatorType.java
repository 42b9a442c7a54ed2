package com.valrefen.network.freeway.models;

/**
 * Whether a card verification value comes with the card data. No constant is used yet: read and written by name.
 */
public enum CvvCodeIndicatorType {
    ;

    public static class CvvCodeIndicatorTypeConverter extends XmlEnumConverter<CvvCodeIndicatorType> {
        public CvvCodeIndicatorTypeConverter() {
            super(CvvCodeIndicatorType.class);
        }

        @Override
        String toValue(CvvCodeIndicatorType value) {
            return value.name();
        }
    }
}
