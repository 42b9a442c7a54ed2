package com.valrefen.network.freeway.models;

/**
 * The action of a promotion service request. No constant is used yet: read and written by name.
 */
public enum PromoServiceAction {
    ;

    public static class PromoServiceActionConverter extends XmlEnumConverter<PromoServiceAction> {
        public PromoServiceActionConverter() {
            super(PromoServiceAction.class);
        }

        @Override
        String toValue(PromoServiceAction value) {
            return value.name();
        }
    }
}
