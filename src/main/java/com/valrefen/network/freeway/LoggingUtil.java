package com.valrefen.network.freeway;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Patterns for the secret elements of a stored request; group 2 is the value to mask.
 */
public final class LoggingUtil {
    private LoggingUtil() {
    }

    public static final List<Pattern> SENSITIVE_LOGGING_REGEX = Arrays.asList(
            secret("esKey"), secret("pinBlock"), secret("pinKsn"), secret("track2"), secret("trackKsn"),
            secret("track1e"), secret("track2e"), secret("tracke"), secret("chipData"),
            secret("hostControlData"), secret("macKey"), secret("pinKey"), secret("fieldKey"));

    private static Pattern secret(String element) {
        return Pattern.compile("(<" + element + ">)(.*?)(</" + element + ">)", Pattern.DOTALL);
    }
}
