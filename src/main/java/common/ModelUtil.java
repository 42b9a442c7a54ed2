package common;

/**
 * Helpers shared by the request models.
 */
public final class ModelUtil {
    private ModelUtil() {
    }

    /**
     * A month or two-digit year as the two characters a card date holds, e.g. 5 gives "05"; null
     * stays null.
     */
    public static String coerceIntToDate(Integer value) {
        return value == null ? null : String.format(java.util.Locale.US, "%02d", value);
    }
}
