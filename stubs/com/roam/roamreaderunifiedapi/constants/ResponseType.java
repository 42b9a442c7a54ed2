// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

public enum ResponseType {
    LIST_OF_AIDS, MAGNETIC_CARD_DATA, CONTACT_AMOUNT_DOL, CONTACT_ONLINE_DOL, CONTACT_RESPONSE_DOL, CONTACTLESS_ONLINE_DOL, CONTACTLESS_RESPONSE_DOL
}
