/*
 * Device application families, with a parser that maps a product name to one of them.
 */
package com.valrefen.upp;

public enum ApplicationType {
    RBA, UPP, ARC, UNKNOWN;

    static ApplicationType fromString(String type) {
        if (type == null) {
            return UNKNOWN;
        }
        // Upper-casing makes the match case-insensitive. Null or any unlisted name yields UNKNOWN.
        switch (type.toUpperCase()) {
            case "RETAIL BASE":
                return RBA;
            case "UNIFIED PAYMENT PLATFORM":
                return UPP;
            case "AXIUM RETAIL CORE":
                return ARC;

            default:
                return UNKNOWN;
        }
    }
}
