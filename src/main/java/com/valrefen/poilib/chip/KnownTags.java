/*
 * Keeps a static table from EMV tag ids to a display name and a TagFormat, which turns a tag's
 * value bytes into text: ASCII for the text tags, hex digits for the rest. The static block fills
 * the table through the text and hex helpers. registerTag adds entries while the program runs and
 * getTagInfo reads them, both synchronized on the class, so they share the one map under one lock.
 */
package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Hex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of EMV tags and how their values read: as text or as hex digits.
 */
public final class KnownTags {

    /**
     * Each constant gives its own body for format; callers get the constant from TagInfo.getFormat
     * and pass in the tag.
     */
    public enum TagFormat {
        /** The value bytes are ASCII text. */
        TEXT {
            @Override
            public String format(final ChipTag tag) {
                // Decoding with US_ASCII does not fail: bytes above 0x7F come out as the
                // replacement character.
                return new String(tag.getValue(), StandardCharsets.US_ASCII);
            }
        },
        /** The value bytes read as hex digits (binary and BCD values). */
        HEX {
            @Override
            public String format(final ChipTag tag) {
                return Hex.encode(tag.getValue());
            }
        };

        public abstract String format(ChipTag tag);
    }

    public static final class TagInfo {
        private final String name;
        private final TagFormat format;

        TagInfo(final String name, final TagFormat format) {
            this.name = name;
            this.format = format;
        }

        public String getName() {
            return name;
        }

        public TagFormat getFormat() {
            return format;
        }
    }

    /**
     * A plain HashMap keyed by boxed tag id; after class setup it is reached only through the
     * synchronized registerTag and getTagInfo.
     */
    private static final Map<Integer, TagInfo> TAGS = new HashMap<>();

    static {
        text(0x50, "Application Label");
        text(0x5F20, "Cardholder Name");
        text(0x5F2D, "Language Preference");
        text(0x8A, "Authorization Response Code");
        text(0x9F12, "Application Preferred Name");
        hex(0x4F, "Application Identifier (AID)");
        hex(0x57, "Track 2 Equivalent Data");
        hex(0x5A, "Application PAN");
        hex(0x5F24, "Application Expiration Date");
        hex(0x5F2A, "Transaction Currency Code");
        hex(0x5F34, "PAN Sequence Number");
        hex(0x82, "Application Interchange Profile");
        hex(0x84, "Dedicated File Name");
        hex(0x95, "Terminal Verification Results");
        hex(0x9A, "Transaction Date");
        hex(0x9B, "Transaction Status Information");
        hex(0x9C, "Transaction Type");
        hex(0x9F02, "Amount, Authorised");
        hex(0x9F03, "Amount, Other");
        hex(0x9F06, "Application Identifier (AID) - terminal");
        hex(0x9F07, "Application Usage Control");
        hex(0x9F10, "Issuer Application Data");
        hex(0x9F1A, "Terminal Country Code");
        hex(0x9F21, "Transaction Time");
        hex(0x9F26, "Application Cryptogram");
        hex(0x9F27, "Cryptogram Information Data");
        hex(0x9F33, "Terminal Capabilities");
        hex(0x9F34, "CVM Results");
        hex(0x9F35, "Terminal Type");
        hex(0x9F36, "Application Transaction Counter");
        hex(0x9F37, "Unpredictable Number");
        hex(0x9F41, "Transaction Sequence Counter");
    }

    private KnownTags() { }

    /**
     * Both helpers put into the map, so a later call for the same id replaces the earlier name and
     * format.
     */
    private static void text(final int id, final String name) {
        TAGS.put(id, new TagInfo(name, TagFormat.TEXT));
    }

    private static void hex(final int id, final String name) {
        TAGS.put(id, new TagInfo(name, TagFormat.HEX));
    }

    /**
     * Adds a driver's own tag, read as hex digits.
     */
    public static synchronized void registerTag(final int id, final String name) {
        // Registering an id the table already holds overwrites it, even a text tag:
        // registerTag(0x50, name) makes Application Label read as hex.
        hex(id, name);
    }

    /**
     * @return what is known of the tag; an unknown tag reads as hex digits
     */
    public static synchronized TagInfo getTagInfo(final int id) {
        final TagInfo info = TAGS.get(id);
        // A miss is neither stored nor shared, so each call returns a new object; for 0x9F6E,
        // toHexString gives "9f6e", which is upper-cased to "Unknown tag 9F6E".
        return info != null ? info : new TagInfo("Unknown tag " + Integer.toHexString(id).toUpperCase(), TagFormat.HEX);
    }
}
