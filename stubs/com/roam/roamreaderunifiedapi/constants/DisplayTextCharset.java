// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

public enum DisplayTextCharset {
    EMVL1
}
