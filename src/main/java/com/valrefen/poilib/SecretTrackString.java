/*
 * Holds a card-track secret whose toString always returns a fixed mask; package code reads the raw
 * text through getRawValue, and replaceRawWithMasked overwrites it with that mask.
 */
package com.valrefen.poilib;

public final class SecretTrackString {
    static final String MASKED_VALUE;

    static {
        MASKED_VALUE = "********";
    }

    private String mValue;

    /**
     * Takes the text via value.toString(), so a null argument throws here, while the String
     * overload stores null.
     */
    public SecretTrackString(CharSequence value) {
        this.mValue = value.toString();
    }

    public SecretTrackString(String value) {
        this.mValue = value;
    }

    String getRawValue() {
        return this.mValue;
    }

    void replaceRawWithMasked() {
        this.mValue = "********";
    }

    @Override
    public String toString() {
        return MASKED_VALUE;
    }

    public boolean valueIsNullOrEmpty() {
        return this.mValue == null || this.mValue.isEmpty();
    }
}
