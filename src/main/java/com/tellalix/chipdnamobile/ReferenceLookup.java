package com.tellalix.chipdnamobile;

import java.util.Map;

/**
 * The reference each updated file was delivered under, by file name.
 */
interface ReferenceLookup {
    Map<String, String> getReferences();
}
