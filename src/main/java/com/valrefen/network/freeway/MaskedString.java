/*
 * Holds one string, and the XML converter chosen decides how it is written: MaskedStringConverter
 * writes the masked form, RawMaskedStringConverter writes the raw form. Both converters read node
 * text back as the raw value. toString masks too, so concatenating the value into a log line shows
 * only the masked form.
 */
package com.valrefen.network.freeway;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * An identifier that is sent raw and logged with all but its last four characters masked.
 */
public class MaskedString {
    private final String raw;

    public MaskedString(CharSequence raw) {
        // Any CharSequence is copied into a String; null stays null, and its masked form is null
        // as well.
        this.raw = raw == null ? null : raw.toString();
    }

    String getRaw() {
        return raw;
    }

    String getMasked() {
        if (raw == null) {
            return null;
        }
        // Example: "12345678" shows 4 characters, giving "****5678"; "ab" shows both, giving "ab"
        // with no asterisks; an empty string gives an empty result.
        int shown = Math.min(4, raw.length());
        return "*".repeat(raw.length() - shown) + raw.substring(raw.length() - shown);
    }

    /** The raw value, for the receipt, which masks it itself. */
    public String getValue() {
        return raw;
    }

    public boolean valueIsNullOrEmpty() {
        return raw == null || raw.isEmpty();
    }

    @Override
    public String toString() {
        return getMasked();
    }

    public static class MaskedStringConverter implements Converter<MaskedString> {
        @Override
        public MaskedString read(InputNode node) throws Exception {
            // Text read from XML is always taken as the raw value, whichever converter is used.
            return new MaskedString(node.getValue());
        }

        @Override
        public void write(OutputNode node, MaskedString value) throws Exception {
            node.setValue(value.getMasked());
        }
    }

    public static class RawMaskedStringConverter implements Converter<MaskedString> {
        @Override
        public MaskedString read(InputNode node) throws Exception {
            return new MaskedString(node.getValue());
        }

        @Override
        public void write(OutputNode node, MaskedString value) throws Exception {
            node.setValue(value.getRaw());
        }
    }
}
