/*
 * Names the kinds of follow-up authorisation.
 */
package com.valrefen.network.freeway.models;

/**
 * The kind of a follow-up authorisation.
 */
public enum AuthType {
    ADJUSTMENT,
    REAUTH;

    public static class AuthTypeConverter extends XmlEnumConverter<AuthType> {
        public AuthTypeConverter() {
            super(AuthType.class);
        }

        @Override
        String toValue(AuthType value) {
            // Lower-cases the name, so ADJUSTMENT becomes "adjustment". Locale.US keeps the result
            // the same whatever the device's default locale is.
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
