/*
 * Describes how the card was read and carries its track and chip data in a pos element. The enums
 * set entry mode, card presence, encryption and reader type, and the six card data fields are
 * SecretString. The builder has a plain-text setter that wraps its argument and a SecretString
 * setter that stores it as given.
 */
package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The point-of-sale part of a request: how the card was read and its encrypted tracks or chip data.
 */
@Root(name = "pos", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class PosData {
    /**
     * PosEntryModeTypeConverter writes each mode in lower case, so SWIPED goes out as swiped.
     */
    @Element(required = false)
    private PosEntryModeType entryMode;

    @Element(required = false)
    private YesNoParam cardPresent;

    /**
     * Also written as lower-case names, so NONE becomes none; a value the converter cannot match
     * reads back as null.
     */
    @Element(required = false)
    private PosEncryptionMode encMode;

    @Element(required = false)
    private PosMsrType msrType;

    /**
     * Uses Integer rather than int, so an unset register number stays null and is not written as
     * 0.
     */
    @Element(required = false)
    private Integer registerNumber;

    @Element(required = false)
    private String fallbackReason;

    /** When the card was presented, ISO 8601 in UTC. */
    @Element(required = false)
    private String paymentDate;

    /**
     * From here down, card data is held only as SecretString, and the getters return the wrapper.
     */
    @Element(required = false)
    private SecretString track2;

    @Element(required = false)
    private SecretString trackKsn;

    @Element(required = false)
    private SecretString track1e;

    @Element(required = false)
    private SecretString track2e;

    @Element(required = false)
    private SecretString tracke;

    @Element(required = false)
    private SecretString chipData;

    /** The secret fields take plain text and wrap it as secrets. */
    public static class PosDataBuilder {
        /**
         * A null string passes through as null, so an unset track is left out instead of being
         * wrapped.
         */
        public PosDataBuilder track2(String s) {
            this.track2 = s == null ? null : new SecretString(s);
            return this;
        }

        /**
         * Stores the given wrapper, or null, as it is.
         */
        public PosDataBuilder track2(SecretString track2) {
            this.track2 = track2;
            return this;
        }

        public PosDataBuilder trackKsn(String s) {
            this.trackKsn = s == null ? null : new SecretString(s);
            return this;
        }

        public PosDataBuilder trackKsn(SecretString trackKsn) {
            this.trackKsn = trackKsn;
            return this;
        }

        public PosDataBuilder track1e(String s) {
            this.track1e = s == null ? null : new SecretString(s);
            return this;
        }

        public PosDataBuilder track1e(SecretString track1e) {
            this.track1e = track1e;
            return this;
        }

        public PosDataBuilder track2e(String s) {
            this.track2e = s == null ? null : new SecretString(s);
            return this;
        }

        public PosDataBuilder track2e(SecretString track2e) {
            this.track2e = track2e;
            return this;
        }

        public PosDataBuilder tracke(String s) {
            this.tracke = s == null ? null : new SecretString(s);
            return this;
        }

        public PosDataBuilder tracke(SecretString tracke) {
            this.tracke = tracke;
            return this;
        }

        public PosDataBuilder chipData(String s) {
            this.chipData = s == null ? null : new SecretString(s);
            return this;
        }

        public PosDataBuilder chipData(SecretString chipData) {
            this.chipData = chipData;
            return this;
        }
    }
}
