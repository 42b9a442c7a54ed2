package com.tellalix.chipdnamobile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One AID of the TMS configuration with its tags (hex values by tag).
 */
public class TerminalConfigurationApplication {
    private final String identifier;
    private final boolean partialSelection;
    private final Map<String, String> tags = new LinkedHashMap<>();

    TerminalConfigurationApplication(String identifier, boolean partialSelection) {
        this.identifier = identifier;
        this.partialSelection = partialSelection;
    }

    String getIdentifier() { return identifier; }

    boolean getPartialSelection() { return partialSelection; }

    Map<String, String> getTags() { return tags; }
}
