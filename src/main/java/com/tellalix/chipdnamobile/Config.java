/*
 * Holds an interface type fixed at construction and three collections that start empty. Callers
 * fill them through the getters, which hand out the live map and list rather than copies.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The TMS configuration of one card interface: its terminal tags (hex values by tag), named
 * settings and applications.
 */
class Config {
    enum InterfaceType {
        ContactEMV,
        ContactlessEMV
    }

    private final InterfaceType interfaceType;
    private final Map<String, String> terminalSettings = new HashMap<>();
    /**
     * Read by ConfigSource.getConfigValue, where a key present here overrides the default setting.
     */
    private final Map<String, String> settings = new HashMap<>();
    private final ArrayList<TerminalConfigurationApplication> applications = new ArrayList<>();

    Config(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    InterfaceType getInterfaceType() { return interfaceType; }

    Map<String, String> getTerminalSettings() { return terminalSettings; }

    Map<String, String> getSettings() { return settings; }

    ArrayList<TerminalConfigurationApplication> getApplications() { return applications; }
}
