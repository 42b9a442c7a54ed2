package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TMS configuration of one card interface: its terminal settings (hex values by tag or
 * name) and its applications.
 */
class Config {
    enum InterfaceType {
        ContactEMV,
        ContactlessEMV
    }

    private final InterfaceType interfaceType;
    private final Map<String, String> terminalSettings = new HashMap<>();
    private final List<TerminalConfigurationApplication> applications = new ArrayList<>();

    Config(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    InterfaceType getInterfaceType() { return interfaceType; }

    Map<String, String> getTerminalSettings() { return terminalSettings; }

    List<TerminalConfigurationApplication> getApplications() { return applications; }
}
