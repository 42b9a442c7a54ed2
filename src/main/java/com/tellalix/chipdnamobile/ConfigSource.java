package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal configuration the TMS gives: terminal tags (hex values by tag) and named settings
 * for every interface, and per interface its own tags, settings and applications, which take
 * precedence.
 */
class ConfigSource {
    private final Map<String, String> defaultTerminalSettings = new HashMap<>();
    private final Map<String, String> defaultSettings = new HashMap<>();
    final List<Config> configs = new ArrayList<>();

    Map<String, String> getDefaultTerminalSettings() { return defaultTerminalSettings; }

    Map<String, String> getDefaultSettings() { return defaultSettings; }

    List<Config> getConfigs() { return configs; }

    /** The interface's own setting of that name, else the default one, else null. */
    String getConfigValue(String key, Config.InterfaceType interfaceType) {
        for (Config config : configs) {
            if (config.getInterfaceType() == interfaceType && config.getSettings().containsKey(key)) {
                return config.getSettings().get(key);
            }
        }
        return defaultSettings.get(key);
    }
}
