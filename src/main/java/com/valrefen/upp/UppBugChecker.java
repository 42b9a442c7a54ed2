package com.valrefen.upp;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.SemanticVersion;

/**
 * Work-arounds for known faults of particular UPP firmware versions.
 */
public final class UppBugChecker {
    private static final SemanticVersion UPP_6_80 = SemanticVersion.parse("6.80.0");
    private static final SemanticVersion UPP_6_81 = SemanticVersion.parse("6.81.0");
    /** Firmware before this version keeps a tapped card active after the first cancel. */
    private static final SemanticVersion SINGLE_CANCEL_RFID_VERSION = SemanticVersion.parse("6.70.0");
    /** Milliseconds the error form needs before older firmware shows it after a bad insert. */
    private static final int BAD_INSERT_DELAY_MILLIS = 500;

    private UppBugChecker() { }

    /**
     * True for firmware 6.80.x.
     */
    public static boolean isUppVersion6_80(final UppContext context) {
        final SemanticVersion version = context.getVersion();
        return version != null && version.compareTo(UPP_6_80) >= 0 && version.compareTo(UPP_6_81) < 0;
    }

    /**
     * On firmware that needs it, cancels the contactless read a second time so the card is
     * released.
     */
    public static void requiresSecondCancelRFID(final UppContext context) throws PoiLibFailureException {
        final SemanticVersion version = context.getVersion();
        if (context.getAppType() != ApplicationType.RBA && version != null
                && version.compareTo(SINGLE_CANCEL_RFID_VERSION) < 0) {
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        }
    }

    /**
     * Older firmware drops a form sent right after a failed chip read; this waits first.
     */
    public static void delayForBadInsert(final UppContext context) {
        final SemanticVersion version = context.getVersion();
        if (version == null || version.compareTo(UPP_6_80) < 0) {
            context.addDelay(BAD_INSERT_DELAY_MILLIS);
        }
    }
}
