package com.valrefen.poilib;

import com.valrefen.poilib.vas.VasData;

import java.util.List;

/**
 * RawCardData: Representation of card data coming from external source (encrypted or unencrypted)
 */
public abstract class RawCardData {
    public enum RawCardType {
        CARD,
        VAS,
        BOTH_CARD_AND_VAS,
    }

    /**
     * Either field may be null, because the single-argument constructors leave the other one null.
     */
    protected final byte[] data;
    protected final List<VasData> vasData;

    /**
     * Constructs a new RawCardData instance
     * @param data Byte array of raw card data
     * @param vasData List of value added services data
     */
    protected RawCardData(final byte[] data, final List<VasData> vasData) {
        // The array and list are stored by reference, so later changes by the caller show through
        // getByteArray and getVasData.
        this.data = data;
        this.vasData = vasData;
    }

    /**
     * Constructs a new RawCardData instance
     * @param data Byte array of raw card data
     */
    public RawCardData(final byte[] data) {
        this(data, null);
    }

    /**
     * Constructs a new RawCardData instance
     * @param vasData List of value added services data
     */
    public RawCardData(final List<VasData> vasData) {
        this(null, vasData);
    }

    /**
     * Constructs a new RawCardData instance sharing the card data (but not the VAS data) of another one
     * @param otherRawCardData the instance to take the card data from
     */
    public RawCardData(final RawCardData otherRawCardData) {
        // Shares the other instance's byte array reference and drops its VAS list. A null argument
        // throws NullPointerException.
        this(otherRawCardData.data, null);
    }

    /**
     * @return the entry mode string
     */
    public abstract String getEntryMode();

    /**
     * @return the KSN as a SecretTrackString
     */
    public abstract SecretTrackString getKsn();

    /**
     * @return the track1 data string
     */
    public abstract String getTrack1Data();

    /**
     * @return the track2 data string
     */
    public abstract String getTrack2Data();

    /**
     * @return the string description of the type of card being handled
     */
    public abstract String msrType();

    /**
     * @return the encrypted track 1 string
     */
    public abstract SecretTrackString getTrack1e();

    /**
     * @return the encrypted track 2 string
     */
    public abstract SecretTrackString getTrack2e();

    /**
     * @return the encrypted tracke tag
     */
    public abstract SecretTrackString getTracke();

    /**
     * @return the raw card type
     */
    public abstract RawCardType getRawCardType();

    /**
     * @return the cardholder name string
     */
    public abstract String getCardHolderName();

    /**
     * @return the expiration date string
     */
    public abstract String getExpirationDate();

    /**
     * @return the encryption mode for the card data
     */
    public abstract CardEncryptionMode getEncryptionMode();

    /**
     * @return the list of VasData objects for value added services
     */
    public List<VasData> getVasData() {
        return vasData;
    }

    /**
     * @return the data as a string, or null if there is no data
     */
    public String getDataString() {
        // Decodes with the platform default charset, so non-ASCII bytes may read differently
        // across devices.
        return data == null ? null : new String(data);
    }

    /**
     * @return the data as a byte array, or null if there is no data
     */
    public byte[] getByteArray() {
        // Returns the stored array itself, so writes by the caller change this instance's data.
        return data;
    }

}
