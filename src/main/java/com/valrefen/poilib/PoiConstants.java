package com.valrefen.poilib;

/**
 * PoiConstants: Shared constants across the POI Library
 */
public final class PoiConstants {
    /**
     * Shared counts of failed swipe and chip reads, both 3. Changing one changes it for every
     * caller in the library.
     */
    public static final int FAILED_SWIPE_ATTEMPTS_BEFORE_FALLBACK = 3;
    public static final int FAILED_CHIP_ATTEMPTS_BEFORE_FALLBACK = 3;

    /**
     * Entry mode string identifiers
     */
    public static final String ENTRY_MODE_MSR = "swiped";
    public static final String ENTRY_MODE_RFID = "rfid";
    public static final String ENTRY_MODE_EMV_CLESS = "ricc";
    public static final String ENTRY_MODE_EMV_CONTACT = "icc";
    public static final String ENTRY_MODE_MANUAL = "keyed";

    /**
     *This class simply holds constants values, it should not be instantiated
     */
    private PoiConstants() {}

}
