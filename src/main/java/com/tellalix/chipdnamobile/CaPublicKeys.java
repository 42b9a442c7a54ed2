package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * The CA public keys of the TMS configuration.
 */
class CaPublicKeys {
    private final List<CaPublicKey> keys = new ArrayList<>();

    void add(CaPublicKey key) {
        keys.add(key);
    }

    List<CaPublicKey> getAllCAPublicKeys() {
        return keys;
    }
}
