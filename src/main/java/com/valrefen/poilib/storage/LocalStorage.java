package com.valrefen.poilib.storage;

/**
 * Key/value storage the app hands to a driver.
 */
public interface LocalStorage {
    String get(String key);

    void put(String key, String value);
}
