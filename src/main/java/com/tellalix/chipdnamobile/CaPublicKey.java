package com.tellalix.chipdnamobile;

/**
 * A CA public key from the TMS configuration (hex strings), or one named on the reader by RID
 * and index alone.
 */
public class CaPublicKey {
    private final String rid;
    private final String scheme;
    private final String index;
    private final String exponent;
    private final String modulus;
    private final String checksum;
    private final String expiryDate;

    CaPublicKey(String rid, String scheme, String index, String exponent, String modulus, String checksum, String expiryDate) {
        this.rid = rid;
        this.scheme = scheme;
        this.index = index;
        this.exponent = exponent;
        this.modulus = modulus;
        this.checksum = checksum;
        this.expiryDate = expiryDate;
    }

    String getRid() { return rid; }

    String getScheme() { return scheme; }

    String getIndex() { return index; }

    String getExponent() { return exponent; }

    String getModulus() { return modulus; }

    String getChecksum() { return checksum; }

    String getExpiryDate() { return expiryDate; }
}
