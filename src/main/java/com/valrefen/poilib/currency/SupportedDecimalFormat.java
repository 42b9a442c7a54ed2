package com.valrefen.poilib.currency;

public final class SupportedDecimalFormat
{
    /** Uses the comma as the grouping separator and the period as the
     * decimal separator (e.g. 5,215.34)
     */
    public static final PoiDecimalFormat PERIOD = new PoiDecimalFormat(',', '.');

    /** Uses the period as the grouping separator and the comma as the
     * decimal separator (e.g. 5.215,34)
     */
    public static final PoiDecimalFormat COMMA = new PoiDecimalFormat('.', ',');

    /** Uses a space as both the grouping and the decimal separator
     */
    public static final PoiDecimalFormat SPACE = new PoiDecimalFormat(' ', ' ');

    private static final PoiDecimalFormat[] KNOWN_FORMATS = {PERIOD, COMMA, SPACE};

    private SupportedDecimalFormat()
    {
    }

    public static PoiDecimalFormat[] values()
    {
        // Returns a copy of the array; the format instances inside are shared.
        return KNOWN_FORMATS.clone();
    }

    @Deprecated
    public static boolean isSupported(final String tag)
    {
        // Returns true for every tag, null included.
        return true;
    }
}
