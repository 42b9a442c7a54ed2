package com.valrefen.network.freeway.models;

/**
 * The commerce indicator of an authorisation. No constant is used yet: read and written by name.
 */
public enum EciCommerceIndicator {
    ;

    public static class EciCommerceIndicatorConverter extends XmlEnumConverter<EciCommerceIndicator> {
        public EciCommerceIndicatorConverter() {
            super(EciCommerceIndicator.class);
        }

        @Override
        String toValue(EciCommerceIndicator value) {
            return value.name();
        }
    }
}
