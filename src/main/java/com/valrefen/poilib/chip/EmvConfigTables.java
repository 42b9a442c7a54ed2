package com.valrefen.poilib.chip;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of an EMV configuration file: the terminal's general settings, one block per
 * application (AID) and one per certification authority public key. EmvConfigSerializer reads
 * and writes them.
 */
public abstract class EmvConfigTables {
    final TerminalBaseConfig terminalGeneralConfig = new TerminalBaseConfig();
    final List<TerminalBaseConfig> terminalAidConfigs = new ArrayList<>();
    final List<TerminalBaseConfig> terminalCpaKeyConfigs = new ArrayList<>();

    public TerminalBaseConfig getTerminalGeneralConfig() {
        return terminalGeneralConfig;
    }

    public List<TerminalBaseConfig> getTerminalAidConfigs() {
        return terminalAidConfigs;
    }

    public List<TerminalBaseConfig> getTerminalCpaKeyConfigs() {
        return terminalCpaKeyConfigs;
    }
}
