package com.tellalix.chipdnamobile;

import java.util.Map;

/**
 * The reader's terminal data: its major configuration and its tags (hex values by tag).
 */
public class IdTechTerminalData {
    private final int terminalMajorConfiguration;
    private final Map<String, String> tlvStringHashMap;

    IdTechTerminalData(int terminalMajorConfiguration, Map<String, String> tlvStringHashMap) {
        this.terminalMajorConfiguration = terminalMajorConfiguration;
        this.tlvStringHashMap = tlvStringHashMap;
    }

    int getTerminalMajorConfiguration() { return terminalMajorConfiguration; }

    Map<String, String> getTlvStringHashMap() { return tlvStringHashMap; }
}
