/*
 * The two wallet kinds a VasMerchant or VasData can name.
 */
package com.valrefen.poilib.vas;

public enum VasType {
    APPLE,
    GOOGLE
}
