package com.valrefen.upp.config;

/**
 * Addresses one device configuration value by its group and index.
 */
public interface ConfigId {
    int getGroup();

    int getIndex();
}
