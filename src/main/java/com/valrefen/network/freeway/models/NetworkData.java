/*
 * Carries Interac MAC and sequence data in a networkData element, and on the way back the keys of
 * a key exchange. The fields that hold host data or keys are SecretString rather than String. The
 * builder gives each secret field two setters: one takes plain text and wraps it, the other stores
 * a SecretString as given.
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
 * Network data of a request or reply: the Interac MAC and sequence number, and the keys a key exchange returns.
 */
@Root(name = "networkData", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class NetworkData {
    @Element(required = false)
    private String mac;

    @Element(required = false)
    private String posSeqNum;

    @Element(required = false)
    private String network;

    /**
     * The getters of the secret fields return the SecretString wrapper, not plain text.
     */
    @Element(required = false)
    private SecretString hostControlData;

    @Element(required = false)
    private SecretString macKey;

    @Element(required = false)
    private SecretString pinKey;

    @Element(required = false)
    private SecretString fieldKey;

    /** The secret fields take plain text and wrap it as secrets. */
    public static class NetworkDataBuilder {
        /**
         * A null string stays null instead of being wrapped, so the field, and with it the
         * element, stays unset.
         */
        public NetworkDataBuilder hostControlData(String s) {
            this.hostControlData = s == null ? null : new SecretString(s);
            return this;
        }

        /**
         * Takes a value that is already wrapped, or null, and stores it unchanged.
         */
        public NetworkDataBuilder hostControlData(SecretString hostControlData) {
            this.hostControlData = hostControlData;
            return this;
        }

        /**
         * Follows the same pattern as hostControlData, for the MAC key.
         */
        public NetworkDataBuilder macKey(String s) {
            this.macKey = s == null ? null : new SecretString(s);
            return this;
        }

        public NetworkDataBuilder macKey(SecretString macKey) {
            this.macKey = macKey;
            return this;
        }

        public NetworkDataBuilder pinKey(String s) {
            this.pinKey = s == null ? null : new SecretString(s);
            return this;
        }

        public NetworkDataBuilder pinKey(SecretString pinKey) {
            this.pinKey = pinKey;
            return this;
        }

        public NetworkDataBuilder fieldKey(String s) {
            this.fieldKey = s == null ? null : new SecretString(s);
            return this;
        }

        public NetworkDataBuilder fieldKey(SecretString fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }
    }
}
