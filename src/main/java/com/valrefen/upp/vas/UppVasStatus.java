package com.valrefen.upp.vas;

import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;

/**
 * The VAS status a contactless mode message reports in its first two characters.
 */
public enum UppVasStatus {
    OK("00"),
    COMPLETE_TAP("01"),
    EXPECT_PMT("02"),
    NO_DATA("03"),
    CANCELLED("04"),
    ERR_UNKNOWN("99");

    private final String code;

    UppVasStatus(final String code) {
        this.code = code;
    }

    /**
     * @throws IllegalArgumentException when the message holds no known status.
     */
    public static UppVasStatus get(final UppMessage message) {
        final String data = message.getData().parseAsString(UppConstants.UPP_CHARSET);
        if (data.length() >= 2) {
            final String code = data.substring(0, 2);
            for (final UppVasStatus status : values()) {
                if (status.code.equals(code)) {
                    return status;
                }
            }
        }
        throw new IllegalArgumentException("Unknown VAS status: " + data);
    }
}
