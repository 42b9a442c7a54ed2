package com.valrefen.network.freeway.models;

/**
 * Whether goods or services are sold. No constant is used yet: read and written by name.
 */
public enum GoodsIndicatorType {
    ;

    public static class GoodsIndicatorTypeConverter extends XmlEnumConverter<GoodsIndicatorType> {
        public GoodsIndicatorTypeConverter() {
            super(GoodsIndicatorType.class);
        }

        @Override
        String toValue(GoodsIndicatorType value) {
            return value.name();
        }
    }
}
