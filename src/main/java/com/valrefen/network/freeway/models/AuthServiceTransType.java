package com.valrefen.network.freeway.models;

/**
 * The kind of an auth service request other than a plain authorisation.
 */
public enum AuthServiceTransType {
    CASHOUT,
    DEACTIVATE,
    INQUIRY;

    public static class AuthServiceTransTypeConverter extends XmlEnumConverter<AuthServiceTransType> {
        public AuthServiceTransTypeConverter() {
            super(AuthServiceTransType.class);
        }

        @Override
        String toValue(AuthServiceTransType value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
