/*
 * Builds a Parameters from TransactionDetails by copying six fields under fixed keys. A null value
 * is skipped so that an absent field adds no key, and null details yield an empty Parameters. Each
 * call to convert makes a fresh converter, and the caller reads the result through getParameters.
 */
package com.tellalix.chipdnamobile;

/**
 * A transaction's details as the merchant callbacks and the finished transaction report them
 * (reference, auth code, scheme, masked PAN, ...).
 */
class DetailsConverter {
    private final Parameters parameters = new Parameters();

    static DetailsConverter convert(TransactionDetails details) {
        DetailsConverter converter = new DetailsConverter();
        if (details != null) {
            converter.put("TRANSACTION_ID", details.getReference());
            converter.put("AUTH_CODE", details.getAuthCode());
            converter.put("CARD_SCHEME_ID", details.getCardScheme());
            converter.put("MASKED_PAN", details.getMaskedPan());
            converter.put("AUTHORIZED_UNTIL_DATE", details.getAuthorizedUntilDate());
            converter.put("CUSTOMER_VAULT_ID", details.getCustomerVaultId());
        }
        return converter;
    }

    /**
     * Only non-null values are added, so an absent key means the detail was missing.
     */
    private void put(String key, String value) {
        if (value != null) {
            parameters.add(key, value);
        }
    }

    Parameters getParameters() {
        return parameters;
    }
}
