package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal configuration the TMS gives: settings for every interface, and per interface its
 * own settings and applications, which take precedence.
 */
class ConfigSource {
    private final Map<String, String> defaultTerminalSettings = new HashMap<>();
    private final List<Config> configs = new ArrayList<>();

    Map<String, String> getDefaultTerminalSettings() { return defaultTerminalSettings; }

    List<Config> getConfigs() { return configs; }

    /** The interface's own value for key, else the default one, else null. */
    String getConfigValue(String key, Config.InterfaceType interfaceType) {
        for (Config config : configs) {
            if (config.getInterfaceType() == interfaceType && config.getTerminalSettings().containsKey(key)) {
                return config.getTerminalSettings().get(key);
            }
        }
        return defaultTerminalSettings.get(key);
    }
}
