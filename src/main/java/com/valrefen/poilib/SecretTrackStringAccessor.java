package com.valrefen.poilib;

/**
 * The idea is that only poi-lib can touch the raw values of secrets.
 *
 * By using this class, users of poi-lib can get secrets out of RawCardData without
 * anyone tripping over them.
 *
 */
public final class SecretTrackStringAccessor {
    /**
     * getRawValue is package-private, so this class is the public route to raw secret values from
     * outside the package.
     */
    private SecretTrackStringAccessor() {
        // Don't instantiate me
    }

    /**
     * Provides access to underlying SecretTrackString in RawCardData
     * @param data The RawCardData
     */
    public static String rawCardDataKsn(final RawCardData data) {
        // Each accessor returns null when the data, the secret or its stored value is null. The
        // getter is called twice, so it must stay non-null on the second call whenever the first
        // was non-null.
        if (data != null && data.getKsn() != null) {
            return data.getKsn().getRawValue();
        }
        return null;
    }

    /**
     * Provides access to underlying SecretTrackString in RawCardData
     * @param data The RawCardData
     */
    public static String rawCardDataTracke(final RawCardData data) {
        if (data != null && data.getTracke() != null) {
            return data.getTracke().getRawValue();
        }
        return null;
    }

    /**
     * Provides access to underlying SecretTrackString in RawCardData
     * @param data The RawCardData
     */
    public static String rawCardDataTrack1e(final RawCardData data) {
        if (data != null && data.getTrack1e() != null) {
            return data.getTrack1e().getRawValue();
        }
        return null;
    }

    /**
     * Provides access to underlying SecretTrackString in RawCardData
     * @param data The RawCardData
     */
    public static String rawCardDataTrack2e(final RawCardData data) {
        if (data != null && data.getTrack2e() != null) {
            return data.getTrack2e().getRawValue();
        }
        return null;
    }
}
