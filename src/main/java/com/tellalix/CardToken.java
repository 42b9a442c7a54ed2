package com.tellalix;

/**
 * A token standing for a card: the algorithm and key that made it, and its value.
 */
public class CardToken {
    private final String algorithm;
    private final String key;
    private final String value;

    public CardToken(String algorithm, String key, String value) {
        this.algorithm = algorithm;
        this.key = key;
        this.value = value;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
