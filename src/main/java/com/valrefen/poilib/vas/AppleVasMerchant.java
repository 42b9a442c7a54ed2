/*
 * Describes an Apple-type wallet merchant with a URL and an encrypted flag; instances come only
 * from create, which returns null for a null id.
 */
package com.valrefen.poilib.vas;

public class AppleVasMerchant extends VasMerchant {
    private final String url;
    private final boolean encryptedFlag;

    private AppleVasMerchant(final String id, final String url, final boolean encryptedFlag) {
        super(id);
        this.url = url;
        this.encryptedFlag = encryptedFlag;
    }

    /**
     * @return the merchant, or null without an id
     */
    public static AppleVasMerchant create(final String id, final String url, final boolean encryptedFlag) {
        // Only the id is checked; url may be null and is kept as given.
        return id == null ? null : new AppleVasMerchant(id, url, encryptedFlag);
    }

    public String getUrl() {
        return url;
    }

    public boolean isEncryptedFlag() {
        return encryptedFlag;
    }

    @Override
    public VasType getType() {
        return VasType.APPLE;
    }
}
