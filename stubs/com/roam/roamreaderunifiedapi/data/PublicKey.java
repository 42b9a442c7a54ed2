// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.data;

/** A certification authority public key submitted to the reader. */
public class PublicKey {
    private final String rid;
    private final String caPublicKeyIndex;
    private final String modulusOfPublicKey;
    private final String exponentOfPublicKey;
    private final String checksum;

    public PublicKey(String rid, String caPublicKeyIndex, String modulusOfPublicKey,
                     String exponentOfPublicKey, String checksum) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.modulusOfPublicKey = modulusOfPublicKey;
        this.exponentOfPublicKey = exponentOfPublicKey;
        this.checksum = checksum;
    }

    public String getRid() { return rid; }
    public String getCaPublicKeyIndex() { return caPublicKeyIndex; }
    public String getModulusOfPublicKey() { return modulusOfPublicKey; }
    public String getExponentOfPublicKey() { return exponentOfPublicKey; }
    public String getChecksum() { return checksum; }
}
