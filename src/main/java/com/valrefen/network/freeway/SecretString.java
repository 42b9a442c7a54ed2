/*
 * Unlike MaskedString, the whole value becomes asterisks of the same length. The raw field is not
 * final: replaceRawWithMasked overwrites it, and from then on getRaw and RawSecretStringConverter
 * yield only asterisks.
 */
package com.valrefen.network.freeway;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Card and key data that is sent raw but never logged: toString and the masking converter show
 * only asterisks, and replaceRawWithMasked drops the raw value once it has been sent.
 */
public class SecretString {
    private String raw;

    public SecretString(CharSequence raw) {
        this.raw = raw == null ? null : raw.toString();
    }

    String getRaw() {
        return raw;
    }

    String getMasked() {
        // Example: "4111" becomes "****", so the length of the secret is still visible.
        return raw == null ? null : "*".repeat(raw.length());
    }

    public void replaceRawWithMasked() {
        // Irreversible: once called, the original value cannot be sent again, so this must come
        // after the last send.
        raw = getMasked();
    }

    public boolean valueIsNullOrEmpty() {
        // A non-empty value stays non-empty after masking, because it turns into asterisks of the
        // same length.
        return raw == null || raw.isEmpty();
    }

    @Override
    public String toString() {
        return getMasked();
    }

    public static class SecretStringConverter implements Converter<SecretString> {
        @Override
        public SecretString read(InputNode node) throws Exception {
            return new SecretString(node.getValue());
        }

        @Override
        public void write(OutputNode node, SecretString value) throws Exception {
            node.setValue(value.getMasked());
        }
    }

    public static class RawSecretStringConverter implements Converter<SecretString> {
        @Override
        public SecretString read(InputNode node) throws Exception {
            return new SecretString(node.getValue());
        }

        @Override
        public void write(OutputNode node, SecretString value) throws Exception {
            node.setValue(value.getRaw());
        }
    }
}
