package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

import com.valrefen.poilib.chip.KnownTagIds;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Logs the UPP traffic of one direction, tagged RX for the input side and TX for the output side.
 * Frames are written as text with control bytes named, e.g. "[STX]24.0[FS]1[ETX]". Card data is
 * never written: card reads are shown by their length only (the card read state logs them
 * scrubbed), and the values of card holder EMV tags are masked.
 */
public class UppMessageDebugLogger {
    private static final String IN_PREFIX = "RX";
    private static final String OUT_PREFIX = "TX";

    private static final String MASK = "******";
    private static final Pattern SENSITIVE_TAGS = sensitiveTagPattern();

    private final List<String> prefixTags;
    private Logger logger = new LogShim(null);

    public UppMessageDebugLogger(final boolean isInputDebugger) {
        this.prefixTags = Collections.singletonList(isInputDebugger ? IN_PREFIX : OUT_PREFIX);
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

    public void log(final LogLevel level, final String message) {
        logger.log(level, prefixTags, message);
    }

    /**
     * Logs a whole frame, from STX to the LRC byte; the LRC itself is left out.
     */
    public void logMessage(final byte[] frame, final int offset, final int len) {
        final StringBuilder builder = new StringBuilder();
        final UppMessageId id = UppMessageId.getId(frame, offset + 1);
        builder.append('(').append(id.name()).append(") ");
        if (id == UppMessageId.CARD_READ || id == UppMessageId.ENC_READ) {
            builder.append("[STX]").append(id).append('<').append(Math.max(0, len - 6)).append(" bytes>[ETX]");
        } else {
            final String text = new String(frame, offset, Math.max(0, len - 1), StandardCharsets.ISO_8859_1);
            final byte[] masked = SENSITIVE_TAGS.matcher(text).replaceAll("$1" + MASK)
                    .getBytes(StandardCharsets.ISO_8859_1);
            formatInnerMessage(builder, masked, 0, masked.length);
        }
        logger.log(LogLevel.DEBUG, prefixTags, builder.toString());
    }

    /**
     * Matches the value of any do-not-log tag, and of the UPP track 2 tag, in the UPP tag form
     * ("T5A:0008:h...").
     */
    private static Pattern sensitiveTagPattern() {
        final StringBuilder ids = new StringBuilder(Integer.toHexString(UppChipTags.UPP_TRACK2_DATA_TAG));
        for (final int id : KnownTagIds.getDoNotLogTags()) {
            ids.append('|').append(Integer.toHexString(id));
        }
        return Pattern.compile("(T(?i:" + ids + "):\\d{4}:[ah])[^\u001c\u001d\u0003]*");
    }

    /**
     * Appends bytes as text: printable ASCII as is, the protocol's control bytes by name and any
     * other byte as its hex value in brackets.
     */
    public static void formatInnerMessage(final StringBuilder builder, final byte[] bytes,
                                          final int offset, final int len) {
        for (int i = offset; i < offset + len; i++) {
            final int b = bytes[i] & 0xFF;
            switch (b) {
                case 0x02:
                    builder.append("[STX]");
                    break;
                case 0x03:
                    builder.append("[ETX]");
                    break;
                case 0x06:
                    builder.append("[ACK]");
                    break;
                case 0x15:
                    builder.append("[NAK]");
                    break;
                case 0x1B:
                    builder.append("[ESC]");
                    break;
                case 0x1C:
                    builder.append("[FS]");
                    break;
                case 0x1D:
                    builder.append("[GS]");
                    break;
                case 0x1E:
                    builder.append("[RS]");
                    break;
                case 0x1F:
                    builder.append("[US]");
                    break;
                default:
                    if (b >= 0x20 && b < 0x7F) {
                        builder.append((char) b);
                    } else {
                        builder.append(String.format("[%02X]", b));
                    }
            }
        }
    }
}
