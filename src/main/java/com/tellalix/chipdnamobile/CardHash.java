package com.tellalix.chipdnamobile;

/**
 * A card's hash, with where it is valid and who made it.
 */
class CardHash {
    enum Scope { Platform }

    enum Source { Platform }

    private final String hash;
    private final Scope scope;
    private final Source source;

    CardHash(String hash, Scope scope, Source source) {
        this.hash = hash;
        this.scope = scope;
        this.source = source;
    }

    String getHash() {
        return hash;
    }
}
